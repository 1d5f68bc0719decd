// Stand-in for cling-support (org.fourthline.cling:cling-support, not served): a DIDL-Lite container.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;

public class Container extends DIDLObject {
    public Container() {
    }
}

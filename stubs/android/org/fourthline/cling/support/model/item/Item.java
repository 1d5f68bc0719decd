// Stand-in for cling-support (org.fourthline.cling:cling-support, not served): a DIDL-Lite item in a
// container.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;

public class Item extends DIDLObject {
    public Item(String id, Container parent, String title, String creator, Res... resources) {
        super(id, parent.getId(), title, creator, resources);
    }
}

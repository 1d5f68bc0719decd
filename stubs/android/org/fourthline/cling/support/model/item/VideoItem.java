// Stand-in for cling-support (org.fourthline.cling:cling-support, not served): a DIDL-Lite video item.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;

public class VideoItem extends Item {
    public VideoItem(String id, Container parent, String title, String creator, Res... resource) {
        super(id, parent, title, creator, resource);
    }
}

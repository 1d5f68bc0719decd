/*
 * Holds a Cling DIDL object behind the content item interface. Subclasses read the protected field
 * directly, and getTitle needs it to be non-null.
 */
package org.evvizo.model.cling.didl;

import org.evvizo.core.upnp.didl.ContentItem;
import org.fourthline.cling.support.model.DIDLObject;

public class ClingDidlObject implements ContentItem {
    protected DIDLObject didlObject;

    public ClingDidlObject(DIDLObject didlObject) {
        this.didlObject = didlObject;
    }

    public DIDLObject getDidlObject() {
        return didlObject;
    }

    @Override
    public String getTitle() {
        return didlObject.getTitle();
    }
}

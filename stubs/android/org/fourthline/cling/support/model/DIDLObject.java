// Stand-in for cling-support (org.fourthline.cling:cling-support, not served): a DIDL-Lite object
// with its id, parent id, title, creator and resources.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resources are copied into a growable list; with none, getFirstResource gives null.
 */
public abstract class DIDLObject {
    protected String id;
    protected String parentID;
    protected String title;
    protected String creator;
    protected List<Res> resources = new ArrayList<>();

    protected DIDLObject() {
    }

    protected DIDLObject(String id, String parentID, String title, String creator, Res... resources) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.resources = new ArrayList<>(Arrays.asList(resources));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Res getFirstResource() {
        return resources.size() > 0 ? resources.get(0) : null;
    }
}

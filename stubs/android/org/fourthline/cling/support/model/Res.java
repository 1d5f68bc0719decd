// Stand-in for cling-support (org.fourthline.cling:cling-support, not served): a DIDL-Lite resource,
// whose value is the URL a renderer fetches.
package org.fourthline.cling.support.model;

public class Res {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

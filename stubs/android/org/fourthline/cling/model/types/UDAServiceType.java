// Stand-in for cling-core (org.fourthline.cling:cling-core, not served): a service type of the UPnP
// Device Architecture namespace, version 1.
package org.fourthline.cling.model.types;

public class UDAServiceType extends ServiceType {
    public static final String DEFAULT_NAMESPACE = "schemas-upnp-org";

    public UDAServiceType(String type) {
        super(DEFAULT_NAMESPACE, type, 1);
    }
}

// Stand-in for cling-core (org.fourthline.cling:cling-core, not served): the devices the UPnP stack
// knows; here the one local renderer.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.ServiceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Registry {
    private final List<Device> devices;

    public Registry(Device... devices) {
        this.devices = Arrays.asList(devices);
    }

    public Collection<Device> getDevices(ServiceType serviceType) {
        List<Device> found = new ArrayList<>();
        for (Device device : devices) {
            if (device.findService(serviceType) != null) found.add(device);
        }
        return found;
    }
}

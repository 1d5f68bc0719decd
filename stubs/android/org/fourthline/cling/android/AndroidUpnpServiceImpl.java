// Stand-in for cling-core's Android service (org.fourthline.cling:cling-core, not served): no network;
// its registry holds ONE local renderer that records what it is asked to play (getLocalRenderer is
// stand-in only, for checks).
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {
    private static final Device LOCAL_RENDERER = new Device(new DeviceDetails("Локальный рендерер"),
            new org.fourthline.cling.model.meta.Service(new UDAServiceType("AVTransport")));

    protected Binder binder = new Binder();
    private final Registry registry = new Registry(LOCAL_RENDERER);
    private final ControlPoint controlPoint = new ControlPoint();

    public static Device getLocalRenderer() {
        return LOCAL_RENDERER;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}

package org.evvizo.controller.upnp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.evvizo.core.upnp.ContentDirectory;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UDAServiceType;

/**
 * Binds the UPnP service and keeps the renderer the user has chosen. The binding uses the
 * application context, so the controller outlives the activity that created it.
 */
public class UpnpController {

	public static final UDAServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");

	private final Context context;
	private final ServiceListener serviceListener = new ServiceListener();
	private Device selectedRenderer;
	private ContentDirectory selectedContentDirectory;

	public UpnpController(Activity activity) {
		this.context = activity.getApplicationContext();
	}

	public ServiceListener getServiceListener() {
		return serviceListener;
	}

	public Device getSelectedRenderer() {
		return selectedRenderer;
	}

	public void setSelectedRenderer(Device renderer) {
		selectedRenderer = renderer;
	}

	/**
	 * Stays null: the list shows the current season or movie, not a media server's directory.
	 */
	public ContentDirectory getSelectedContentDirectory() {
		return selectedContentDirectory;
	}

	/**
	 * The devices that can play (they offer AVTransport). Empty while the service is not bound.
	 */
	public List<Device> getRenderers() {
		AndroidUpnpService upnpService = serviceListener.getUpnpService();
		if (upnpService == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(upnpService.getRegistry().getDevices(AV_TRANSPORT));
	}

	public void resume(Activity activity) {
		activity.getApplicationContext().bindService(new Intent(activity, AndroidUpnpServiceImpl.class),
				serviceListener.getServiceConnection(), Context.BIND_AUTO_CREATE);
	}

	public void pause() {
		context.unbindService(serviceListener.getServiceConnection());
	}
}

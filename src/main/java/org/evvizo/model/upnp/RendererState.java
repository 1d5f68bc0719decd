package org.evvizo.model.upnp;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;

/**
 * The renderer to play on and the UPnP service that reaches it.
 */
public class RendererState {

	private final AndroidUpnpService upnpService;
	private final Device renderer;

	public RendererState(AndroidUpnpService upnpService, Device renderer) {
		this.upnpService = upnpService;
		this.renderer = renderer;
	}

	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	public Device getRenderer() {
		return renderer;
	}
}

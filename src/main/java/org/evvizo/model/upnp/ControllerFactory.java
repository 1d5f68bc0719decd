package org.evvizo.model.upnp;

import android.app.Activity;

import org.evvizo.controller.upnp.RendererCommand;
import org.evvizo.controller.upnp.UpnpController;

/**
 * Makes the UPnP controller and the commands sent to its selected renderer.
 */
public interface ControllerFactory {
	UpnpController createController(Activity activity);

	RendererState getState();

	RendererCommand createCommand(RendererState state);
}

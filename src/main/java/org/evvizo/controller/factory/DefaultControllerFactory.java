/*
 * Makes a new UpnpController on each createController call and remembers the latest one. getState
 * pairs that controller's bound UPnP service with its selected renderer, and createCommand wraps
 * such a state. getState needs createController to have run first.
 */
package org.evvizo.controller.factory;

import android.app.Activity;

import org.evvizo.controller.upnp.RendererCommand;
import org.evvizo.controller.upnp.UpnpController;
import org.evvizo.model.upnp.ControllerFactory;
import org.evvizo.model.upnp.RendererState;

/**
 * Cling based controller and renderer commands. The state is taken from the controller made last.
 */
public class DefaultControllerFactory implements ControllerFactory {

	private UpnpController controller;

	@Override
	public UpnpController createController(Activity activity) {
		controller = new UpnpController(activity);
		return controller;
	}

	@Override
	public RendererState getState() {
		// The service part is null while the controller's service is not bound, so a state made
		// then carries no service.
		return new RendererState(controller.getServiceListener().getUpnpService(),
				controller.getSelectedRenderer());
	}

	@Override
	public RendererCommand createCommand(RendererState state) {
		return new RendererCommand(state);
	}
}

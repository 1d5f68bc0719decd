/*
 * Plays an item on a renderer with two chained AVTransport actions sent through the service's
 * control point: the item's resource URL becomes the transport URI, then Play follows. Play is
 * issued only from the first action's success callback, so it never runs after the URI was
 * refused. Failures of either step are only logged.
 */
package org.evvizo.controller.upnp;

import android.util.Log;

import org.evvizo.core.upnp.didl.PlayableItem;
import org.evvizo.model.upnp.RendererState;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;

/**
 * Sends an item to the state's renderer: its URL becomes the transport URI, then playing starts.
 */
public class RendererCommand {

	private static final String TAG = RendererCommand.class.getSimpleName();

	private final RendererState state;

	public RendererCommand(RendererState state) {
		this.state = state;
	}

	public void play(PlayableItem item) {
		// Both lookups need the state to hold a renderer and a bound service; the same avTransport
		// service is reused for the second action.
		final Service avTransport = state.getRenderer().findService(UpnpController.AV_TRANSPORT);
		final ControlPoint controlPoint = state.getUpnpService().getControlPoint();
		controlPoint.execute(new SetAVTransportURI(avTransport, item.getResourceUrl()) {
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				// Only failure is overridden here, so success of Play is left to the callback's
				// default handling.
				controlPoint.execute(new Play(avTransport) {
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						Log.e(TAG, "Play failed: " + defaultMsg);
					}
				});
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				Log.e(TAG, "Setting the URI failed: " + defaultMsg);
			}
		});
	}
}

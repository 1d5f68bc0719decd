/*
 * Keeps the AndroidUpnpService handed over by the Android binding callbacks. The same connection
 * object is given to bindService and unbindService, and the field is set on connect and cleared on
 * disconnect.
 */
package org.evvizo.controller.upnp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * Holds the UPnP service while it is bound.
 */
public class ServiceListener {

	private static final String TAG = ServiceListener.class.getSimpleName();

	private AndroidUpnpService upnpService;

	/**
	 * Created once per listener, so the connection passed to unbind is the very object that was
	 * bound.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "Service connected");
			// The binder itself is cast, so the bound service's binder must implement
			// AndroidUpnpService.
			upnpService = (AndroidUpnpService) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Service disconnected");
			upnpService = null;
		}
	};

	public ServiceConnection getServiceConnection() {
		return serviceConnection;
	}

	/**
	 * Null while the service is not bound.
	 */
	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}
}

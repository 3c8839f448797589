/*
 * Binding callback for SipServiceWrapper: on connect it turns the binder into the owner's
 * ISipService, tells the ready listener, then registers the owner's callback as a UI listener; on
 * disconnect it clears the service, so the wrapper's calls fall back to their not-bound paths.
 */
package com.jalreto.mcclient.gui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipServiceBase;

final class SipServiceConnection implements ServiceConnection {
	final SipServiceWrapper owner;

	SipServiceConnection(SipServiceWrapper wrapper) {
		this.owner = wrapper;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder service) {
		// The service is assigned before the listener is notified, so onServiceBound can already
		// use getService.
		this.owner.service = SipServiceBase.fromBinder(service);
		if (this.owner.listener != null) {
			this.owner.listener.onServiceBound();
		}
		if (this.owner.callback != null) {
			try {
				this.owner.service.addUiListener(this.owner.callback);
			} catch (final RemoteException ex) {
				Logger.logException(ex);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		// unbindService does not lead here; this runs when the connection to the service is lost.
		this.owner.service = null;
	}
}

/*
 * Binds to SipService and forwards UI requests to its ISipService interface. Construction starts
 * the bind and makes the new wrapper the static instance; the service arrives later through
 * SipServiceConnection, and until then most forwarding methods log a warning and return false or
 * do nothing. disconnect removes the UI callback, drops the ready listener and unbinds once, but
 * leaves both the service reference and the static instance in place.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.ISipService;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.util.Date;

public final class SipServiceWrapper {
	private static final String logTag = "SipServiceWrapper";
	ISipService service;
	/**
	 * Guards unbindService so disconnect unbinds at most once; it is set true even if bindService
	 * reported failure.
	 */
	private boolean bound = false;
	private static SipServiceWrapper mInstance = null;
	private final Context context;
	/**
	 * Created by the field initializer, which runs before the constructor body, so it exists when
	 * bindService uses it.
	 */
	ServiceConnection connection = new SipServiceConnection(this);
	final CallActionListener callback;
	ServiceReadyListener listener;

	private SipServiceWrapper(final Context context) {
		this(context, null);
	}

	private SipServiceWrapper(final Context context, final CallActionListener callback) {
		this.callback = callback;
		this.context = context;
		// Returns before the service is connected; service stays null until onServiceConnected.
		context.bindService(new Intent(context, SipService.class), this.connection, Context.BIND_AUTO_CREATE);
		bound = true;

		// Each new wrapper replaces the previous one here.
		mInstance = this;
	}

	public SipServiceWrapper(final Context ctx, final CallActionListener cb, final ServiceReadyListener l) {
		this(ctx, cb);
		// Set after bindService; connection callbacks are posted to the main thread, so when this
		// runs there the listener is in place before onServiceBound can fire.
		this.listener = l;
	}

	/**
	 * Never returns null: with no wrapper it throws NullPointerException.
	 */
	public static SipServiceWrapper getInstance() {
		if (mInstance == null) {
			throw new NullPointerException("SipServiceWrapper is not created yet (or already has been destroyed).");
		}
		return mInstance;
	}

	/**
	 * The UI callback is removed before unbinding, while the service can still be reached.
	 */
	public final void disconnect() {
		if (this.service != null && this.callback != null) {
			try {
				this.service.removeUiListener(this.callback);
			} catch (final RemoteException ex) {
				Logger.logException(ex);
			}
		}
		this.listener = null;
		if (bound) {
			try {
				// unbindService throws if the connection is not registered; bound is cleared
				// either way.
				this.context.unbindService(this.connection);
			} catch (final Exception e) {
				AppUtils.logException(logTag, "Exception while trying to unbind service: ", e);
			}
			bound = false;
		}
	}

	public final void sendCommand(final String command) {
		if (this.service == null) {
			Logger.warn(logTag, "getService(): service is not bound yet!");
		} else {
			try {
				this.service.sendCommand(command);
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
	}

	public final void placeCall(final String registeredNumber, final boolean start, final int forceSim) {
		if (this.service == null) {
			Logger.warn(logTag, "getService(): service is not bound yet!");
		} else {
			try {
				// connectAttempted below becomes true only for a non-empty number, so "" leaves it
				// false; it is not set when this call throws.
				this.service.placeCall(registeredNumber, start, forceSim);
				// A pending feature is not cleared when the main screen resumes (MCClient.onResume)
				// until SipService has sent it with the dialled number.
				MCClient.connectAttempted = registeredNumber.length() > 0;
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * While a BIND_AUTO_CREATE binding is held, the platform keeps the service running despite
	 * stopService.
	 */
	public final void stopSipService() {
		this.context.stopService(new Intent(this.context, SipService.class));
	}

	private void startSipService() {
		this.context.startService(new Intent(this.context, SipService.class));
	}

	/**
	 * A false result covers both a rejected code and an unbound or failing service.
	 */
	public final boolean activate2(final String code) {
		boolean activated = false;
		if (this.service == null) {
			Logger.warn(logTag, "activate(String code): service is not bound yet!");
		} else {
			try {
				activated = this.service.activate(code);
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
		return activated;
	}

	public final ISipService getService() {
		return this.service;
	}

	/**
	 * Returns SipService's in-process instance, whether or not the binding is connected.
	 */
	public final SipService getController() {
		return SipService.getInstance();
	}

	/**
	 * Falls back to the current time when the service is null, fails, or reports a start of zero
	 * or less, so the elapsed time is then about 0 ms.
	 */
	private long getServiceTime() {
		long start;
		try {
			start = this.service.getStartTime();
			if (start <= 0) {
				start = System.currentTimeMillis();
			}
		} catch (final Exception e) {
			start = System.currentTimeMillis();
		}

		return start;
	}

	private long getElapsedSinceService() {
		return new Date().getTime() - getServiceTime();
	}

	public final void reregister() {
		if (this.service != null) {
			try {
				this.service.reregister();
			} catch (final Exception ex) {
				Logger.logException(ex);
			}
		}
	}

	/**
	 * Only mode 2 counts; the mode is fetched twice, once for the log. A null service throws
	 * inside the try, so an unbound wrapper answers false.
	 */
	public final boolean isRegistered() {
		boolean registered = false;
		try {
			Logger.info(logTag, "getRegistrationMode() is: " + this.service.getRegistrationMode());
			// mode 2 means fully registered
			if (this.service.getRegistrationMode() == 2) {
				registered = true;
			}
		} catch (final Exception ex) {
			Logger.logException(ex);
		}
		return registered;
	}

	/**
	 * @return <code>true</code> if client is fully registered, <code>false</code> otherwise.
	 */
	private boolean isFullRegistered() {
		boolean isRegistered = false;
		try {
			// The log line calls isRegistered too, so each check makes four getRegistrationMode
			// calls.
			Logger.debug(logTag, "isFullRegistered()? " + isRegistered());
			isRegistered = isRegistered();
		} catch (final Exception e) {
			Logger.logException(e);
		}
		return isRegistered;
	}

	public final void answerCall() {
		if (this.service == null) {
			Logger.warn(logTag, "answerCall(): service is not bound yet!");
		} else {
			try {
				this.service.answerIncomingCall();
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
	}

	public final void hangupCall() {
		if (this.service == null) {
			Logger.warn(logTag, "hangupCall(): service is not bound yet!");
		} else {
			try {
				this.service.hangupCall();
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Answers false while unbound or on RemoteException, like the other query methods.
	 */
	public final boolean isCallActive() {
		boolean isCallActive = false;
		if (this.service == null) {
			Logger.warn(logTag, "getService(): service is not bound yet!");
		} else {
			try {
				isCallActive = this.service.isCallActive();
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
		return isCallActive;
	}

	public final boolean isActivationNeeded2() {
		boolean isActivationNeeded = false;
		if (this.service == null) {
			Logger.warn(logTag, "isActivationNeeded(): service is not bound yet!");
		} else {
			try {
				isActivationNeeded = this.service.isActivationNeeded();
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
		return isActivationNeeded;
	}

	private boolean isGsmCallActive() {
		boolean isGsmCallActive = false;
		if (this.service == null) {
			Logger.warn(logTag, "isGsmCallActive(): service is not bound yet!");
		} else {
			try {
				isGsmCallActive = this.service.isGsmCallActive();
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		}
		return isGsmCallActive;
	}
}

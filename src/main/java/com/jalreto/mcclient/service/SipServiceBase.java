/*
 * Binder base class for the service's in-process interface.
 */
package com.jalreto.mcclient.service;

import android.os.Binder;
import android.os.IBinder;

/**
 * The binder SipService returns from onBind. Client and service share one process, so the
 * binder itself is the interface.
 */
public abstract class SipServiceBase extends Binder implements ISipService {
	public static ISipService fromBinder(IBinder binder) {
		// A plain cast, so it only works for a binder object from the same process that implements
		// ISipService; any other binder throws ClassCastException.
		return (ISipService) binder;
	}
}

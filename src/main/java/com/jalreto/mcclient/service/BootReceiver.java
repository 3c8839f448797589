/*
 * Acts only on the boot-completed broadcast, and only when either auto-start setting is on. It
 * then starts SipService, which handles registration from there.
 */
package com.jalreto.mcclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalreto.mcclient.ClientSettings;

/**
 * Phone started: with automatic start on, the client's service is started (it registers by
 * itself, see StartupThread).
 */
public final class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& (ClientSettings.isAutoStart(context) || ClientSettings.isAastraAutoStart(context))) {
			Logger.log("BootReceiver", "automatic start after boot");
			Intent service = new Intent(context, SipService.class);
			// A service started from the background must go to the foreground (it does, in onCreate).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(service);
			} else {
				context.startService(service);
			}
		}
	}
}

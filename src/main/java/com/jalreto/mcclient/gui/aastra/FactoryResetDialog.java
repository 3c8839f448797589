/*
 * Shows a confirmation dialog that asks the user to restart the client after an Aastra factory
 * reset, using the restart layout and the factory reset title. The OK, Cancel and key listeners
 * are separate classes, each built with this instance, and the fields they could read (restarting,
 * enabled, context, logTag) are package-visible. showRestartDialog sets restarting, builds a fresh
 * AlertDialog with those listeners and shows it.
 */
package com.jalreto.mcclient.gui.aastra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;

public final class FactoryResetDialog  {

    private AlertDialog dialog;

    /**
     * Stays false until showRestartDialog runs, which sets it to true before the dialog is built.
     */
    boolean restarting;
    String logTag = "AastraFactoryReset";
    
    boolean enabled = true;
    /**
     * The listeners are created during field initialization, before the constructor body runs, so
     * context is still null when each listener receives this instance.
     */
    private DialogInterface.OnClickListener positiveListener = new FactoryResetOkListener(this);
    DialogInterface.OnClickListener negativeListener = new FactoryResetCancelListener(this);
    private DialogInterface.OnKeyListener keyListener;
    {
    	this.keyListener = new FactoryResetKeyListener(this);
    }

    Context context;
    private SipService sipService;
    
	public FactoryResetDialog(Context context) {
		this.context = context;

		// The SipService singleton is captured once at construction; here it only appears in the
		// log line of showRestartDialog.
		sipService = SipService.getInstance();
	}

	private void showDialog(View layout, int title) {
		Logger.log(logTag, "about to show dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, positiveListener);
		builder.setNegativeButton(android.R.string.cancel, negativeListener);
		builder.setOnKeyListener(keyListener);

		// And create it
		builder.setView(layout);
		dialog = builder.create();

		if (title != -1) {
			dialog.setTitle(title);
		}

		dialog.show();
	}

	public final void showRestartDialog() {
		Logger.log(logTag, "restart the client; mContext= " + context + "mService=" + sipService);

		// Set before the dialog exists, so restarting already reads true when any button of this
		// dialog is pressed.
		restarting = true;

		// inflate main layout
		LayoutInflater factory = LayoutInflater.from(context);
		// Inflated with a null parent, so the view gets no layout params from a parent; the dialog
		// hosts it through setView.
		View resetLayout = factory.inflate(R.layout.aastra_settings_restart_client, null);
		
		Logger.log(logTag, "about to show dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Set the main layout
		builder.setView(resetLayout);
		// Set the ok and cancel buttons
		builder.setPositiveButton(android.R.string.ok, positiveListener);
		builder.setNegativeButton(android.R.string.cancel, negativeListener);
		builder.setOnKeyListener(keyListener);

		// And create it
		builder.setView(resetLayout);
		// Each call replaces the dialog field; a dialog from an earlier call is not dismissed
		// here.
		dialog = builder.create();

		dialog.setTitle(R.string.aastra_settings_factory_reset_title);

		dialog.show();
	}

}

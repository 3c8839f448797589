/*
 * Reports the outcome of an Aastra settings download: a true result shows the restart-client
 * prompt, a false result shows the download failure notice. Both use one AlertDialog setup whose
 * OK, Cancel and key listeners are built with this instance, and restartRequired keeps the result
 * where code in the same package can read it.
 */
package com.jalreto.mcclient.gui.aastra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.jalreto.mcclient.gui.R;

public final class SettingsDialog {

	Context context;
	
    private AlertDialog dialog;

	/**
	 * Holds the last value passed to showSettingsResult; true means the restart layout is the one
	 * on screen.
	 */
	boolean restartRequired;
	String logTag = "AsstraSettingsDialog";
    
    boolean enabled = true;
    
    private DialogInterface.OnClickListener positiveListener = new SettingsOkListener(this);
    DialogInterface.OnClickListener negativeListener = new SettingsCancelListener(this);
    private DialogInterface.OnKeyListener keyListener;
    {
    	keyListener = new SettingsKeyListener(this);
    }
    	    
	public SettingsDialog(Context context) {
		this.context = context;
	}

	/**
	 * A title of -1 leaves the dialog untitled; showSettingsResult always passes a real string id.
	 */
	private void showDialog(View layout, int title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Set the main layout
		builder.setView(layout);
		// Set the ok and cancel buttons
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

	
	/**
	 * Example: showSettingsResult(false) stores false in restartRequired, inflates the download
	 * failure layout and shows it under the download failure title.
	 */
	public final void showSettingsResult(boolean result) {
		restartRequired = result;

		// inflate main layout
		LayoutInflater factory = LayoutInflater.from(context);

		View mainLayout = null;
		int title = -1;
		if (result) {
			mainLayout = factory.inflate(R.layout.aastra_settings_restart_client, null);

			title = R.string.aastra_settings_restart_client_title;

		} else {
			mainLayout = factory.inflate(R.layout.aastra_settings_download_failure_dialog, null);

			title = R.string.aastra_settings_download_failure_title;
		}

		showDialog(mainLayout, title);
	}
	
}

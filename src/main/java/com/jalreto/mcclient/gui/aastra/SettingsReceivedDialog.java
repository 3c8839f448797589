/*
 * Acts on the body of the last SMS held by SmsIntentReceiver, testing it with
 * ProvisioningSmsProcessor. A general config message gets a confirmation dialog whose OK, Cancel
 * and key listeners are built with this instance. Other config messages only set
 * MCClient.aastraSmsPending. License and license reset messages are processed at once, and the
 * boolean result picks the SettingsDialog shown, followed by a toast. A body that matches none of
 * these tests leads to no action.
 */
package com.jalreto.mcclient.gui.aastra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SmsIntentReceiver;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

public final class SettingsReceivedDialog  {

    private AlertDialog dialog;

    String logTag = "AsstraSettingsDialog";
    
    boolean enabled = true;
    private DialogInterface.OnClickListener positiveListener = new ReceivedOkListener(this);
    DialogInterface.OnClickListener negativeListener = new ReceivedCancelListener(this);
    private DialogInterface.OnKeyListener keyListener;
    {
    	keyListener = new ReceivedKeyListener(this);
    }

    Context context;


	public SettingsReceivedDialog(Context context) {
		this.context = context;
	}

	private void showDialog(View layout) {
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

		int title = R.string.aastra_config_settings_received_title;
		dialog.setTitle(title);

		dialog.show();
	}

	public final void handleReceivedSettings() {
		ProvisioningSmsProcessor processor = new ProvisioningSmsProcessor(context);
		// inflate main layout
		LayoutInflater factory = LayoutInflater.from(context);
		// Inflated before the message type is known; only the general-config branch puts it on
		// screen.
		View mainLayout = factory.inflate(R.layout.aastra_settings_received_dialog, null);
		// Config is tested first, so a body that also passes a license test takes the config
		// branch. Each test reads getLastMessageBody again rather than a saved copy.
		boolean isConfig = ProvisioningSmsProcessor.isConfigMessage(SmsIntentReceiver.getLastMessageBody());
		if (isConfig) {
			boolean isGeneralConfigMessage = ProvisioningSmsProcessor
					.isGeneralConfigMessage(SmsIntentReceiver.getLastMessageBody());
			if (isGeneralConfigMessage) {
				// show popup
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				// Set the main layout
				builder.setView(mainLayout);
				// Set the ok and cancel buttons
				builder.setPositiveButton(android.R.string.ok, positiveListener);
				builder.setNegativeButton(android.R.string.cancel, negativeListener);
				builder.setOnKeyListener(keyListener);

				// And create it
				builder.setView(mainLayout);
				dialog = builder.create();

				int title = R.string.aastra_config_settings_received_title;
				dialog.setTitle(title);

				dialog.show();

			} else {
				Logger.log(logTag, "isSMSProcessNeeded: ");
				// No dialog here: the message is left unprocessed and the static flag on MCClient
				// marks it as pending.
				MCClient.aastraSmsPending = true;
			}
		} else if (ProvisioningSmsProcessor.isLicenseMessage(SmsIntentReceiver.getLastMessageBody())) {
			// processReceivedSms returns the flag that showSettingsResult turns into either the
			// restart prompt (true) or the download failure notice (false).
			boolean result = new ProvisioningSmsProcessor(context).processReceivedSms();
			new SettingsDialog(context).showSettingsResult(result);
			AppUtils.showToast(context, R.string.aastra_license_settings_received_title);
		}else if (ProvisioningSmsProcessor.isLicenseResetMessage(SmsIntentReceiver.getLastMessageBody())) {
			// Same flow as the license branch; only the toast text differs.
			boolean result = new ProvisioningSmsProcessor(context).processReceivedSms();
			new SettingsDialog(context).showSettingsResult(result);

			AppUtils.showToast(context, R.string.aastra_license_reset_settings_received_title);
		}

	}
	
}

/*
 * OK button of the notice after a factory reset: it dismisses the notice, then resets the
 * application through AppUtils with the MCClient instance, not the dialog's activity, as context.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.util.AppUtils;

/**
 * After the factory reset the service starts again, with the default settings.
 */
final class ResetDoneListener implements DialogInterface.OnClickListener {

	final FactoryResetConfirmListener resetListener;

	ResetDoneListener(FactoryResetConfirmListener resetListener) {
		this.resetListener = resetListener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		AppUtils.resetApplication(MCClient.getInstance(), false);
	}
}

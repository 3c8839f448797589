/*
 * Handles every button click of the activation dialog as one state machine: it dismisses the
 * dialog first, then reads the dialog's dialogState and either shows the next state, submits the
 * typed key to the service, or reports success through notifyActivated.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

import com.jalreto.mcclient.service.Logger;

final class ActivationClickListener implements DialogInterface.OnClickListener {
	final ActivationDialog activationDialog;

	ActivationClickListener(ActivationDialog activationDialog) {
		this.activationDialog = activationDialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activationDialog.dismiss();
		boolean activated;
		// States missing from this switch only get the dismiss above.
		switch (activationDialog.dialogState) {
		case ACTIVATE_NOW_OR_LATER:
			// then ok leads to ENTERING activation key
			activationDialog.showState(ActivationState.ENTERING_ACTIVATION_KEY);
			break;
		case EXIPIRED_TRAIL:
			// then ok leads to ENTERING activation key
			activationDialog.showState(ActivationState.ENTERING_ACTIVATION_KEY);
			break;
		case ENTERING_ACTIVATION_KEY:
			// then leads either to ACTIVATION_SUCCESS or to ACTIVATION_FAILED...
			try {
				activationDialog.pendingKey = activationDialog.keyEditText.getText().toString();
				// getInstance throws instead of returning null when no wrapper exists, so that
				// case falls into the catch below; activate2 itself returns false while the
				// service is unbound, which also ends in ACTIVATION_FAILED.
				activated = SipServiceWrapper.getInstance() != null ? SipServiceWrapper.getInstance().activate2(activationDialog.pendingKey) : false;
				// ...depending on the result
				activationDialog.showState(activated ? ActivationState.ACTIVATION_SUCCESS : ActivationState.ACTIVATION_FAILED);
			} catch (final Exception ex) {
				Logger.logException(ex);
				activationDialog.showState(ActivationState.ACTIVATION_FAILED);
			}
			break;
		case ACTIVATION_SUCCESS:
			activationDialog.notifyActivated();
			break;
		case ACTIVATION_FAILED:
			activationDialog.showState(ActivationState.ENTERING_ACTIVATION_KEY);
			break;
		}
	}
}

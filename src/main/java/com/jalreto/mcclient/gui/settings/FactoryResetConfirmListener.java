/*
 * Runs the factory reset once the user confirms it in a dialog. It stops the SIP service if it is
 * running, resets stored settings and refreshes contacts. It then deletes the feature, LCR and CA
 * files, clears the cached registrar list, closes the settings screen and shows a non-cancelable
 * completion dialog whose OK button goes to a ResetDoneListener. Failures are logged rather than
 * thrown.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.jalreto.mcclient.contacts.ContactChangeNotifier;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SdCardHandler;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.sip.RegistrarList;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.io.File;

final class FactoryResetConfirmListener implements DialogInterface.OnClickListener {

    final FactoryReset screen;

    FactoryResetConfirmListener(FactoryReset screen) {
        this.screen = screen;
    }

    /**
     * Internal files live in the private files directory of the SipService context. Each one is
     * deleted only if it exists, and the logged boolean is the result of File.delete. The external
     * copies of the feature and LCR files are removed through SdCardHandler without an existence
     * check. No external CA file is touched.
     */
    private static void deleteResetFiles() {
        String fileLocation = SipService.getContext()
                .getFilesDir().getAbsolutePath()
                + File.separator;

        File internalFeatureFile = new File(fileLocation+"feature_c.txt");
        File internalLCRFile = new File(fileLocation+"lcr.dat");
        File internalCAFile = new File(fileLocation+"CA.crt");
        if (internalFeatureFile.exists()) {
            AppUtils.log("FactoryReset", "internalFeature deleted?: " + internalFeatureFile.delete(), LogLevel.DEBUG);
        }
        if (internalLCRFile.exists()) {
            AppUtils.log("FactoryReset", "internalLCR deleted?: " + internalLCRFile.delete(), LogLevel.DEBUG);
        }
        if (internalCAFile.exists()) {
            AppUtils.log("FactoryReset", "internalCA deleted?: " + internalCAFile.delete(), LogLevel.DEBUG);
        }

        File externalFeatureFile = new File(SdCardHandler.getExternalDir()+"feature_c.txt");
        Logger.log("FactoryReset", "externalFeature deleted?: " + SdCardHandler.deleteFile(externalFeatureFile));
        File externalLCRFile = new File(SdCardHandler.getExternalDir()+"lcr.dat");
        Logger.log("FactoryReset", "externalLCR deleted?: " +  SdCardHandler.deleteFile(externalLCRFile));
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        AppUtils.log("FactoryReset", "OK key pressed", LogLevel.DEBUG);

        /* disconnect service from Sip Core while it is running */
        try {
            // The service is stopped first and in its own try block, so a failure to reach it or
            // shut it down is only logged and the reset still goes on.
            SipServiceWrapper sSWrapper = SipServiceWrapper.getInstance();
            if (sSWrapper.getService().isRunning()) {
                sSWrapper.getService().shutdown();
            }
        } catch (Exception ex) {
            AppUtils.logException("FactoryReset", ex);
        }

        // One try block covers all the remaining steps, so an exception in any of them skips every
        // step after it, including the completion dialog.
        try {
        	// Without a context, preferences and contacts are left alone, but the files, the
        	// registrar cache and the screen are still reset.
        	if (screen.context != null) {
        		/* reset all shared preferences */
                SettingsStore.factoryReset(screen.context);
	            /* refresh contacts */
                ContactChangeNotifier notifier = ContactChangeNotifier.getInstance(screen.context);
                notifier.refresh();
        	}
            
            /* Delete feature, lcr and CA files */
            deleteResetFiles();

            /* reset cached data */
            RegistrarList.getInstance().clear();

            // close the settings screen
            SettingsScreen.getSelf().finish();
            // The settings screen has just been finished, so the dialog is built on the MCClient
            // instance instead.
            AlertDialog.Builder builder = new AlertDialog.Builder(MCClient.getInstance());
            builder.setMessage(R.string.factory_reset_done)
                     .setCancelable(false)
                     .setNegativeButton(R.string.dialog_ok, new ResetDoneListener(this));
            Dialog resetDoneDialog = builder.create();
            resetDoneDialog.show();
        } catch (Exception ex) {
            AppUtils.logException("FactoryReset", ex);
        }
    }

    private void showResetDoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MCClient.getInstance());
        builder.setMessage(R.string.factory_reset_done)
                 .setCancelable(false)
                 .setNegativeButton(R.string.dialog_ok, new ResetDoneListener(this));
        Dialog resetDoneDialog = builder.create();
        resetDoneDialog.show();        
    }
}

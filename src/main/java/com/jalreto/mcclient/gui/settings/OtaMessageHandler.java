/*
 * Routes progress and result messages for an OTA settings download to a looper's thread, keyed on
 * msg.what codes 0 to 4. It reads shared state from the owning OtaDownloadHelper: the context for
 * settings and strings, uiHandler and alertDialog for display, and messageHandler for follow-up
 * messages. Text goes to the owner's alert dialog when one is set; otherwise it goes through
 * AppUtils.showMessage. Code 1 chains into code 4 when the network is up, so showing a message can
 * trigger an activation check. handleMessage is synchronized on the handler instance.
 */
package com.jalreto.mcclient.gui.settings;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

final class OtaMessageHandler extends Handler
{
	/**
	 * Read on every message, so the owner must have its context, uiHandler and messageHandler
	 * ready before any message is posted.
	 */
	final OtaDownloadHelper owner;
	
	OtaMessageHandler(OtaDownloadHelper otaDownloadHelper, Looper mainLooper)
	{
		// Binding to the given looper makes handleMessage run on that looper's thread.
		super(mainLooper);
		owner = otaDownloadHelper;
	}

	@Override
	public synchronized void handleMessage(Message msg) 
	{
	    switch(msg.what)
	    {
	    	case 0:
	    		// Records the current time in epoch milliseconds as a decimal string before the
	    		// result text is shown.
	    		SettingsStore.setLastOtaDownload(owner.context, "" + System.currentTimeMillis());
	    		AppUtils.showMessage(owner.context, (String)msg.obj, owner.uiHandler);
	    		break;
	    	case 1:
	    		// The network check only controls whether code 4 is queued; the message below is
	    		// shown either way.
	    		if(AppUtils.isNetworkAvailable())
	    			owner.messageHandler.sendEmptyMessage(4);
	    		if(owner.alertDialog != null){
	    			owner.alertDialog.showMessage((String)msg.obj);
	    		}else{
	    			AppUtils.showMessage(owner.context, (String)msg.obj, owner.uiHandler);
	    		}
	    		break;
	    	case 2:
	    		AppUtils.dismissMessages(owner.context);
	    		break;
	    	case 3:
	    		if(owner.alertDialog != null){
	    			// The mode only chooses which string resource is shown; both branches use the
	    			// same display path.
	    			if(AppUtils.isNfonMode())
	    				owner.alertDialog.showMessage(owner.context.getString(R.string.ota_empty_nfon));
	    			else
	    				owner.alertDialog.showMessage(owner.context.getString(R.string.ota_empty));
	    		}else{
	    			if(AppUtils.isNfonMode())
	    				AppUtils.showMessage(owner.context, owner.context.getString(R.string.ota_empty_nfon), owner.uiHandler);
	    			else
	    				AppUtils.showMessage(owner.context, owner.context.getString(R.string.ota_empty), owner.uiHandler);
	    		}
	    		break;
	    	case 4:
	    		if(AppUtils.isNetworkAvailable()){
	    			boolean activationNeeded = false;
	    			// A failure here is logged and leaves activationNeeded false, so activate is
	    			// not attempted.
	    			try {
                        activationNeeded = SipServiceWrapper.getInstance().isActivationNeeded2();
                    } catch (Exception e) {
                        AppUtils.logException("OtaDownloadHelper", e);
                    }
	    			if(activationNeeded){
	    				AppUtils.log("OtaDownloadHelper", "activationNeeded.", LogLevel.DEBUG);
	    				try {
                            // Activation errors are logged and swallowed so the handler keeps
                            // processing later messages.
                            SipService.getInstance().activate();
                        } catch (Exception e) {
                            AppUtils.logException("OtaDownloadHelper", e);
                        }
	    			}
	    		}
	    		break;
	    	// Unknown codes are ignored.
	    	default:
		}
	}
}

/*
 * Runs the licensing prompt as a small state machine. dialogState (an ActivationState) chooses
 * which AlertDialog to build, so showState, refresh and restoreState can rebuild the same screen
 * after it has been torn down. Every screen goes through showDialog, which dismisses the previous
 * dialog before the new one is shown, so the dialog field holds one dialog at a time. Button
 * presses and keys go to listener objects that hold a reference back to this instance. The outcome
 * reaches the caller only through ActivationListener.onActivationResult.
 */
package com.jalreto.mcclient.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

public final class ActivationDialog {
	
	private final String TAG = "ActivationDialog";
		
	/**
	 * Starts in EXIPIRED_TRAIL with an empty pending key, and licenseState stays null until a show
	 * or start method sets it. The click and key listeners are built once here and reused for
	 * every dialog this instance creates.
	 */
	public ActivationDialog(Context context, ActivationListener activationListener)
	{
	    cancelable = true;
	    pendingKey = "";
	    keyListener = new ActivationKeyListener(this);
	    positiveListener = new ActivationClickListener(this);
	    negativeListener = new ActivationClickListener2(this);  
	    this.context = context;
	    listener = activationListener;
	    dialogState = ActivationState.EXIPIRED_TRAIL;
	}
	
	/**
	 * A label of -1 leaves that button out, and a title of -1 leaves the title unset. For example,
	 * the result screens pass -1 as the negative label and get a single OK button. A failure in
	 * show() is logged, not thrown, so dialog can end up holding a dialog that never appeared.
	 */
	private void showDialog(View view, int title, int positiveLabel, int negativeLabel)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setView(view);
	    if(positiveLabel != -1)
	        builder.setPositiveButton(positiveLabel, positiveListener);
	    if(negativeLabel != -1)
	        builder.setNegativeButton(negativeLabel, negativeListener);
	    builder.setOnKeyListener(keyListener);
	    builder.setView(view);
	    dismiss();
	    dialog = builder.create();
	    if(title != -1)
	        dialog.setTitle(title);
		
	    try {
	        dialog.show();
		} catch (Exception ex) {
			AppUtils.logException(TAG,ex);
		}	    
	}
	
	/**
	 * Records the state before building the screen, so refresh and saveState see the one being
	 * shown. A state not listed here is recorded, but nothing is shown.
	 */
	final void showState(ActivationState state)
	{
	    dialogState = state;
	    View view;
	    switch(state)
	    {		
		case EXIPIRED_TRAIL:
		    showExpired();
		    break;
	
		case ACTIVATE_NOW_OR_LATER:
		    showActivateOrLater();
		    break;
	
		case ENTERING_ACTIVATION_KEY:
		    showKeyEntry();
		    break;
		case ACTIVATION_SUCCESS:
		    view = LayoutInflater.from(context).inflate(R.layout.activation_result_dialog, null);
		    ((TextView)view.findViewById(R.id.TextView01)).setText(R.string.activation_result_title_success_message);
		    showDialog(view, R.string.activation_result_title_success, android.R.string.ok, -1);
		    break;
	
		case ACTIVATION_FAILED:
		    view = LayoutInflater.from(context).inflate(R.layout.activation_result_dialog, null);
		    ((TextView)view.findViewById(R.id.TextView01)).setText(R.string.activation_result_title_fail_message);
		    showDialog(view, R.string.activation_result_title_failed, android.R.string.ok, -1);
		    break;
	
		default:
		    break;
	    }
	}

    /**
     * Sets both states before the screen is built, so a snapshot reports ACTIVATE_NOW_OR_LATER
     * even when showActivateOrLater returns early or shows nothing.
     */
    private void promptActivateOrLater()
    {
        
        licenseState = LicenseState.ACTIVATE_NOW_OR_LATER;
        dialogState = ActivationState.ACTIVATE_NOW_OR_LATER;
        showActivateOrLater();
    }

    private void showKeyEntry()
    {
		View view = LayoutInflater.from(context).inflate(R.layout.settings_text_entry_dialog, null);
		// The telephony service is looked up once and cached for later key-entry screens.
		if(telephonyManager == null)
			telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		((TextView)view.findViewById(R.id.dialogSubtitle)).setText(R.string.licensing_settings_key_label);
		((TextView)view.findViewById(R.id.dialogSubtitle)).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.dialogTextBottom)).setText(String.format("%s : %s", new Object[] {
				context.getResources().getString(R.string.licensing_settings_imei), telephonyManager.getDeviceId()
				}));
		((TextView)view.findViewById(R.id.dialogTextBottom)).setVisibility(View.VISIBLE);
		// Kept so saveState can read a partly typed key. The field is prefilled from pendingKey,
		// which restoreState fills when the snapshot was taken during key entry.
		keyEditText = (EditText)view.findViewById(R.id.dialogEditText);
		keyEditText.setText(pendingKey);
	
		showDialog(view, R.string.licensing_settings_key, R.string.activation_request_activate, android.R.string.cancel);
    }

    private void showActivateOrLater()
    {
		View view = LayoutInflater.from(context).inflate(R.layout.activation_result_dialog, null);
		long timeDelta = 0;
		
		long installDate = 0;
		// The install time is read as a millisecond string. If it is missing or not a number, the
		// exception is logged and no dialog is shown at all.
		try{
			 	installDate = Long.parseLong(SettingsStore.getValue(context, "LicensingSettings", "install"));
			 }catch(Exception ex)
			 {
			 	Logger.logException(ex);
			 	return ;
			 }
			
		// trial period of 30 days in milliseconds
		long texpireDate =  Long.parseLong("2592000000") ;
			
		// Milliseconds left in the trial, which turns negative after expiry. For example,
		// installing 10.25 days ago leaves 19.75 days.
		timeDelta = texpireDate + installDate - System.currentTimeMillis();
		double daysToExpire=(double)timeDelta/(24*60*60*1000);
			Logger.info(TAG, "texpireDate is :::: "+texpireDate);
			Logger.info(TAG, "installDate is :::: "+installDate);
			Logger.info(TAG, "Current Time is :::: "+System.currentTimeMillis());
			Logger.info(TAG, "time Delta is :::: "+timeDelta);
			Logger.info(TAG, "daysToExpire is :::: "+daysToExpire);
		
		try
		{
			TextView tv=((TextView)view.findViewById(R.id.TextView01));
			// Anything under one day, including a negative value, is shown as 1. Otherwise the
			// days are rounded to the nearest whole day, so 19.75 shows 20 and 19.4 shows 19.
			if(daysToExpire<1)
				tv.setText("1 " + context.getString(R.string.activation_remainder));
			else
				tv.setText((int)(0.5+daysToExpire) + " " + context.getString(R.string.activation_remainder));
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
		}	
		// With activation disabled only an OK button is offered. A brand with activation hidden
		// gets no dialog, only a log warning, and any earlier dialog is left as it was.
		if(AppUtils.isActivationDisabled())
		    showDialog(view, R.string.activation_trial_period, -1, android.R.string.ok);
		else if(AppUtils.isActivationHiddenForBrand(MCClient.clientBrand))
		{
			Logger.warn(TAG, "do not show activate dialog!!!!");
		}
		else
		{
		    showDialog(view, R.string.activation_trial_period, R.string.activation_request_activate, R.string.activate_later);	
		}
	}

    private void showSuccess()
    {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.activation_result_dialog, null);
        ((TextView)view.findViewById(R.id.TextView01)).setText(R.string.activation_result_title_success_message);
        showDialog(view, R.string.activation_result_title_success, android.R.string.ok, -1);
    }

    private void showFailure()
    {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.activation_result_dialog, null);
        ((TextView)view.findViewById(R.id.TextView01)).setText(R.string.activation_result_title_fail_message);
        showDialog(view, R.string.activation_result_title_failed, android.R.string.ok, -1);
    }

    
    final void notifyActivated()
    {
		if(listener != null)
		    listener.onActivationResult(true);
    }


    private void notifyDeactivated()
    {
		if(listener != null)
		    listener.onActivationResult(false);
    }

    /**
     * Leaves the flow without activating; the listener decides what follows (the client carries on
     * during the trial or as a free user, and exits once the trial has expired).
     */
    final void showFirst()
    {
		dismiss();
		notifyDeactivated();
    }

    /**
     * Ends the flow unactivated where free use is offered (and when the key entry of the licensing
     * settings is cancelled); the listener is told that no licence was entered.
     */
    final void showBecomeFreeUserDialog()
    {
		dismiss();
		notifyDeactivated();
    }


    /**
     * Does nothing before the first dialog is built, or when the dialog is already hidden.
     */
    public final void dismiss()
    {
		if(dialog != null && dialog.isShowing())
		    dialog.dismiss();
    }

    public final void setListener(ActivationListener activationlistener)
    {
		listener = activationlistener;
    }
    
    /**
     * Copies the states, plus the pending key for ENTERING_ACTIVATION_KEY. Nothing is shown until
     * refresh or showState runs. A null snapshot leaves the current state untouched.
     */
    public final void restoreState(ActivationSnapshot activationSnapshot)
    {
		if(activationSnapshot != null)
		{
		    licenseState = activationSnapshot.getLicenseState();
		    dialogState = activationSnapshot.getDialogState();
		    switch(dialogState)
		    {
			case ENTERING_ACTIVATION_KEY:
			    pendingKey = activationSnapshot.getPendingKey();
			    break;
	
			default:
			    break;
		    }	
		}
    }
    
    public final void showExpired()
    {
    	// For a brand equal to "MC Client", ignoring case, this changes no state and shows
    	// nothing.
    	if(!"MC Client".equalsIgnoreCase(MCClient.clientBrand))
    	{
		    licenseState = LicenseState.LICENSE_EXPIRED;
		    dialogState = ActivationState.EXIPIRED_TRAIL;
		    
		    View view = LayoutInflater.from(context).inflate(R.layout.activation_request_dialog, null);
		    // bring the main activity to the front
		    Intent PIntent = new Intent(AppUtils.getContext(), MCClient.class);
		    // NEW_TASK lets startActivity run from a context that need not be an activity.
		    PIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    AppUtils.getContext().startActivity(PIntent);
		    if(AppUtils.isActivationDisabled())
		    	showDialog(view, R.string.activation_request, -1, android.R.string.ok);
		    else
		        showDialog(view, R.string.activation_request, R.string.activation_request_activate, R.string.activate_later);    	    		
    	}
    		
    }
    
    public final void startKeyEntry()
    {
    	licenseState = LicenseState.KEY_INPUT_STARTED;
	    dialogState = ActivationState.ENTERING_ACTIVATION_KEY;
	    showKeyEntry();
    }
    
    public final String getPendingKey()
    {
    	return pendingKey;
    }
    
    /**
     * In ENTERING_ACTIVATION_KEY the key is read from the live EditText rather than from
     * pendingKey. This requires showKeyEntry to have run already, since that is where keyEditText
     * is assigned.
     */
    public final ActivationSnapshot saveState()
    {
    	ActivationSnapshot activationSnapshot = new ActivationSnapshot();
		
	    activationSnapshot.setDialogState(dialogState);
	    activationSnapshot.setLicenseState(licenseState);
	    switch(dialogState)
	    {
		case ENTERING_ACTIVATION_KEY:
		    activationSnapshot.setPendingKey(keyEditText.getText().toString());
		    break;
	
		default:
		    break;
	    }
	    
		return activationSnapshot;
    }
    
    /**
     * Rebuilds whichever screen dialogState names, for example after restoreState.
     */
    public final void refresh()
    {
    	showState(dialogState);
    }
    
    private AlertDialog dialog;
	private final Context context;
	private final boolean cancelable;
	private TelephonyManager telephonyManager;
	LicenseState licenseState;
	ActivationState dialogState;
	ActivationListener listener;
	String pendingKey;
	EditText keyEditText;
	private final DialogInterface.OnKeyListener keyListener;
	private final DialogInterface.OnClickListener positiveListener;
	final DialogInterface.OnClickListener negativeListener;
}

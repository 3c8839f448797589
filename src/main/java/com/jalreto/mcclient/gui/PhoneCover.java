/*
 * Activity shown during a call. It displays the contact name, or the number when no name is given,
 * under an incoming or dialing title, with a close button. The number, name and direction arrive
 * as intent extras. All setup happens in onStart rather than onCreate, so each return to the
 * foreground rebuilds the view and schedules another PhoneCoverFinishTask 20 seconds later.
 */
package com.jalreto.mcclient.gui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalreto.mcclient.service.DelayedRunner;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

public class PhoneCover extends SherlockActivity {

	public final static String LOG_TAG = "PhoneCover";
    public final static String EXTRA_NUMBER = "com.jalreto.mcclient.PhoneCover.Number";
    public final static String EXTRA_NAME = "com.jalreto.mcclient.PhoneCover.Name";
    public final static String EXTRA_INCOMING_CALL = "com.jalreto.mcclient.PhoneCover.IncomingCall";
    public final static long TIMEOUT_MS = 20000L; // 20 seconds

    private String contactName;
    private String phoneNumber;
    private boolean incomingCall;

    private static void logOnBind() {
        Logger.debug("PhoneCover", "onBind() - Enter");
        Logger.debug("PhoneCover", "onBind() - Exit");
    }

    private void startTimeout() {
        DelayedRunner delay = new DelayedRunner();
        delay.runAfter(new PhoneCoverFinishTask(this), TIMEOUT_MS);
    }

    @Override
    public void onCreate(Bundle bundle) {
        Logger.debug("PhoneCover", "onCreate() - Enter");

        super.onCreate(bundle);

        Logger.debug("PhoneCover", "onCreate() - Exit");
    }

    @Override
    public void onStart() {
        Logger.debug("PhoneCover", "onStart() - Enter");
        super.onStart();

        // getExtras() must be non-null, so the activity has to be started with extras. A missing
        // number or name is read as null, and a missing direction means outgoing.
        phoneNumber = getIntent().getExtras().getString(EXTRA_NUMBER);
        contactName = getIntent().getExtras().getString(EXTRA_NAME);
        incomingCall = getIntent().getExtras().getBoolean(EXTRA_INCOMING_CALL, false);

        Logger.debug("PhoneCover", (new StringBuilder()).append("mPhone: ").append(phoneNumber).toString());

        setContentView(R.layout.phone_cover);
        if (incomingCall) {
            setTitle(getString(R.string.callcard_utitle_incoming)+"...");
        }
        else {
            setTitle(getString(R.string.callcard_utitle_dialing)+"...");
        }

        TextView textview = (TextView)findViewById(R.id.text);
        textview.setTextSize(25F);
        // When AppUtils.isEmpty reports the name as empty, the number is shown instead.
        if(!AppUtils.isEmpty(contactName))
            textview.setText(contactName);
        else
            textview.setText(phoneNumber);

        Button button = (Button)findViewById(R.id.Button01);
        button.setOnClickListener(new PhoneCoverCloseClickListener(this));

        ((ImageView)findViewById(R.id.image)).setImageResource(android.R.drawable.sym_call_outgoing);
        Logger.debug("PhoneCover", (new StringBuilder()).append("onStart() - Exit").toString());

        // Each onStart schedules its own finish task, and nothing here cancels earlier ones.
        DelayedRunner delay = new DelayedRunner();
        delay.runAfter(new PhoneCoverFinishTask(this), TIMEOUT_MS);
    }
}

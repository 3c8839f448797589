/*
 * Runs an in-call twelve-key pad that turns on-screen button clicks and hardware keys into DTMF
 * characters. Each character is appended to the digits field and sent as a command through
 * SipServiceWrapper. Clicks and hardware key-downs become KeyPress tasks on one shared background
 * thread; each task may wait for SIP registration there, then posts itself to the view's UI
 * thread, where ensureCallActive decides between sending the digit and closing the in-call
 * screens. setupDialer must be given the CallCard before any input arrives: it binds the listeners
 * and stores the card that onClick, onKeyDown and onKeyUp use.
 */
package com.jalreto.mcclient.gui.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dialer that sends DTMF tones for the keys entered during a call.
 */
public class DTMFTwelveKeyDialer extends RelativeLayout implements View.OnClickListener,
        View.OnKeyListener {

    /**
     * Key listener for the digits field; accepts the twelve dialer characters.
     */
    private class DialerKeyListener extends NumberKeyListener {

        /**
         * NumberKeyListener lets typed input through only when it is one of these twelve
         * characters.
         */
        private final char[] acceptedChars = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'
        };

        @Override
        protected char[] getAcceptedChars() {
            return acceptedChars;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_PHONE;
        }

        /**
         * Always returns false, so forwardKeyEvent never reports an event as consumed.
         */
        public boolean handleKeyEvent(final KeyEvent event) {

            Logger.log(logTag, "handleKeyEvent(): keyEvent=" + event.getKeyCode());

            return false;
        }
    }// end inner class DialerKeyListener

    /**
     * One key press. It first runs on the key-press thread, where a lost registration gets its
     * moment to come back (SipService.waitForRegistration sleeps), and then on the UI thread,
     * where the digit is shown and sent, or the in-call screens are closed.
     */
    private final class KeyPress implements Runnable {

        /**
         * Each KeyPress runs exactly twice: first on the KEY_PRESSES thread, then on the UI thread
         * through post.
         */
        private final char digit;

        /**
         * False on the first run (background thread), true on the second (UI thread).
         */
        private boolean waited = false;

        KeyPress(final char digit) {
            this.digit = digit;
        }

        @Override
        public void run() {
            if (!waited) {
                waited = true;
                if (SipService.getContext() != null) {
                    // Blocking here holds the single executor thread, so later presses queue
                    // behind this one and keep their order.
                    SipService.waitForRegistration();
                }
                // Hands the same object to the UI thread, where waited is now true and the else
                // branch runs.
                post(this);
            } else if (ensureCallActive()) {
                sendDigit(digit);
            }
        }
    }

    private static final String logTag = "dtmf dialer";

    /** One thread for all key presses, so the digits are sent in the order they were pressed. */
    private static final ExecutorService KEY_PRESSES = Executors.newSingleThreadExecutor();

    /**
     * Being false, onHardKeyDown and onHardKeyUp log nothing.
     */
    private static final boolean DEBUG = false;

    private DialerKeyListener keyListener;

    /*
     * Maps the dialer characters to their digit values.
     */
    private static final HashMap DIGIT_VALUES = new HashMap(12);
    /**
     * Keys are boxed Integer view ids and values boxed Characters; onClick and onKey look them up
     * with int ids, which box to Integer, so the lookups match.
     */
    private static final HashMap KEY_CHARS = new HashMap(12);

    private CallCard callCard;

    private EditText digitsView;

    /**
     * Keeps ensureCallActive from closing the screens more than once while registration stays
     * lost; reset to false once a check finds the call active.
     */
    private boolean incallShutdownPending = false;

    /**
     * Holds the last character handed to playRemoteTone.
     */
    private char toneChar;
    
    static {
        // Keys are the twelve dialer characters as boxed Characters; sendDigit only checks whether
        // a character is among them.
        DIGIT_VALUES.put('1', 1);
        DIGIT_VALUES.put('2', 2);
        DIGIT_VALUES.put('3', 3);
        DIGIT_VALUES.put('4', 4);
        DIGIT_VALUES.put('5', 5);
        DIGIT_VALUES.put('6', 6);
        DIGIT_VALUES.put('7', 7);
        DIGIT_VALUES.put('8', 8);
        DIGIT_VALUES.put('9', 9);
        DIGIT_VALUES.put('0', 0);
        DIGIT_VALUES.put('#', 11);
        DIGIT_VALUES.put('*', 10);

        // Map the view ids to DTMF chars
        KEY_CHARS.put(R.id.one, '1');
        KEY_CHARS.put(R.id.two, '2');
        KEY_CHARS.put(R.id.three, '3');
        KEY_CHARS.put(R.id.four, '4');
        KEY_CHARS.put(R.id.five, '5');
        KEY_CHARS.put(R.id.six, '6');
        KEY_CHARS.put(R.id.seven, '7');
        KEY_CHARS.put(R.id.eight, '8');
        KEY_CHARS.put(R.id.nine, '9');
        KEY_CHARS.put(R.id.zero, '0');
        KEY_CHARS.put(R.id.pound, '#');
        KEY_CHARS.put(R.id.star, '*');
    }

    public DTMFTwelveKeyDialer(final Context context) {
        super(context);
    }

    public DTMFTwelveKeyDialer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public DTMFTwelveKeyDialer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on the UI thread. is12Key accepts 0 to 9, * and #; for these the digit is appended to
     * the field and then sent, and any other character is ignored.
     */
    private final void sendDigit(final char digit) {
    if (PhoneNumberUtils.is12Key(digit)) {

        Logger.log(logTag, "updating display and sending dtmf tone for '" + digit + "'");
        
        if (digitsView != null) {
            digitsView.getText().append(digit);
        }
        if(DIGIT_VALUES.containsKey(digit)){
            playRemoteTone(digit);
        }
    }
    }

    /**
     * @param debugMsg the message to log
     */
    private static void logDebug(final String debugMsg) {
        Logger.log(logTag, debugMsg);
    }

    
    /**
     * A hardware key of the call card went down (the digit itself comes through onKey).
     */
    static void onHardKeyDown() {
        if (DEBUG) {
            logDebug("hard key down");
        }
    }

    static void onHardKeyUp() {
        if (DEBUG) {
            logDebug("hard key up");
        }
    }

    protected static boolean isTestingMode() {
        return false;
    }
    
    /**
     * Notices that a phone key has been pressed.
     * @param digit
     * @param event
     * @return whether the event was consumed
     */
    private boolean handleKeyDigit(char digit, final KeyEvent event) {
        
        // Only ACTION_DOWN with repeat count 0 queues a KeyPress; auto-repeats of a held key are
        // consumed without sending again, and ACTION_UP returns false.
        boolean consumed = false;
        
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                KEY_PRESSES.execute(new KeyPress(digit));
            }
            consumed = true;
        }
        
        return consumed;
    }
    
    /**
     * @param digit
     */
    final void playRemoteTone(final char digit){

        // When SipServiceWrapper has no instance, the digit is still shown by sendDigit but no
        // command is sent.
        Logger.log(logTag, "starting remote tone.");
        
        //set the char
        this.toneChar = digit;
        // send the tone char to the service side
        if(SipServiceWrapper.getInstance() != null){
            SipServiceWrapper.getInstance().sendCommand(String.valueOf(toneChar));
        }
    }   
    
    protected static boolean isInCallDisabled() {
        return false;
    }
    
    
    /**
     * Routes each of the twelve pad buttons to onClick; each id must exist in the layout.
     */
    private void bindKeyListeners() {
        findViewById(R.id.one).setOnClickListener(this);
        findViewById(R.id.two).setOnClickListener(this);
        findViewById(R.id.three).setOnClickListener(this);
        findViewById(R.id.four).setOnClickListener(this);
        findViewById(R.id.five).setOnClickListener(this);
        findViewById(R.id.six).setOnClickListener(this);
        findViewById(R.id.seven).setOnClickListener(this);
        findViewById(R.id.eight).setOnClickListener(this);
        findViewById(R.id.nine).setOnClickListener(this);
        findViewById(R.id.star).setOnClickListener(this);
        findViewById(R.id.zero).setOnClickListener(this);
        findViewById(R.id.pound).setOnClickListener(this);
    }
    
    /**
     * When SipService has no context, the call counts as active whatever the registration state.
     */
    private boolean ensureCallActive() {
        // Returns false while the service runs and is not registered (KeyPress has waited for the
        // registration before); the incall screens are closed the first time only.
        if(SipService.getContext() != null && !SipService.isRegistered()){
            // shut down only once
            if(this.incallShutdownPending){
                return false;
            }
            this.incallShutdownPending = true;
            Logger.log(logTag, "Let's shut down the incall screen!");

            if(this.callCard != null){
                // Closing order: the call card, then the native in-call screen unless the UI is
                // HTC Sense, then MCClient and DialtactsActivity, whose exceptions are ignored.
                this.callCard.finish();
            }

            if(!AppUtils.isHtcSenseUi(getContext())){
                Logger.log(logTag, "Not HTC Sence UI; Let's get the native incall screen!");
                AppUtils.openNativeInCallScreen(getContext());
            }

            try {
                if(MCClient.getInstance() != null){
                    MCClient.getInstance().finish();
                }
                if(DialtactsActivity.getInstance() != null){
                    DialtactsActivity.getInstance().finish();
                }
            } catch (Exception e) {
                // we may fail in certain cases...
            }

            Logger.log(logTag, "mCallCard.onDestroy()");
            return false;
        }
        // Reset so that a later loss of registration closes the screens again.
        this.incallShutdownPending = false;
        return true;
    }
     
    @SuppressLint("NewApi")
	protected final void setupDialer(final CallCard callCard){

        // Stored first, because onClick, onKeyDown, onKeyUp and the window flags below all use it.
        this.callCard = callCard;

        // hide the plus/delete view
        final View plusDeleteView = findViewById(R.id.plusDialDelete);    
        // The layout must contain plusDialDelete, or findViewById returns null and this line
        // throws.
        plusDeleteView.setVisibility(View.GONE);

        // use our own key listener
        this.keyListener = new DialerKeyListener();

        this.digitsView = (EditText)findViewById(R.id.digits);
        digitsView.setKeyListener(keyListener);
        digitsView.setOnKeyListener(this);
        // TYPE_NULL keeps the soft keyboard away; digits come from the dialpad or hardware
        // keys.
        digitsView.setInputType(InputType.TYPE_NULL);
        
        // Setup the offline overlay button listener on the OfflineModeImageView
        findViewById(R.id.dialer_offline_overlay).setOnClickListener(this);
        // Prevent long clicks -- input not allowed
        digitsView.setLongClickable(false);
        
        // A layout without pad buttons gets a hint instead, and digits then come only from
        // hardware keys.
        if(this.findViewById(R.id.one) != null){
            bindKeyListeners();
        }
        else{
            digitsView.setHint(R.string.dialerKeyboardHintText);
        }
        
        View dialpad = findViewById(R.id.dialpad);
    Configuration config = getResources().getConfiguration();
    // screenWidthDp and screenHeightDp exist from Honeycomb MR2 on. Example: a tablet at 1280x800
    // dp gives 1.6, at least 0.8, so the pad hides (keeping its space) and the top turns
    // transparent; a phone with no hardware keyboard shows the pad on black with cheek presses
    // ignored.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
        if ((AppUtils.isTablet() || config.keyboard != Configuration.KEYBOARD_NOKEYS) &&
            ((float)config.screenWidthDp / config.screenHeightDp) >= 0.8f) {
        	dialpad.setVisibility(View.INVISIBLE);
        	findViewById(R.id.top).setBackgroundColor(0);
            } else {
            dialpad.setVisibility(View.VISIBLE);
            findViewById(R.id.top).setBackgroundColor(Color.BLACK);
            this.callCard.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);            
        }
    }else{
        dialpad.setVisibility(View.VISIBLE);
        findViewById(R.id.top).setBackgroundColor(Color.BLACK);
        this.callCard.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
    }
    
    }
       
    /**
     * Returns false before setupDialer has created keyListener, and also after, since
     * handleKeyEvent returns false.
     */
    protected final boolean forwardKeyEvent(final KeyEvent event){
        
        boolean consumed = false;
        if(this.keyListener != null){
            consumed = this.keyListener.handleKeyEvent(event);
        }
        return consumed;
    }

    @Override
    public void onClick(View view) {
        final int resId = view.getId();

        // Perform overlay click logic, if required
        if (resId == R.id.dialer_offline_overlay) {
            //All but HTC opens the default dial screen
            if(!AppUtils.isHtcSenseUi(getContext())){
                Logger.log(logTag, "Not HTC Sense UI; Let's get the native dial screen!");
                // callCard is used here without a null check, so setupDialer must have run before
                // this click.
                this.callCard.startActivity(new Intent("android.intent.action.DIAL"));
                this.callCard.showCallPage();
            }
            //This is HTC Sense so we close and show the default main page
            else{
                try {
                    if(this.callCard != null){
                        this.callCard.finish();
                    }
                    if(MCClient.getInstance() != null){
                        MCClient.getInstance().finish();
                    }
                    if(DialtactsActivity.getInstance() != null){
                        DialtactsActivity.getInstance().finish();
                    }
                } catch (Exception e) {
                    // we may fail in certain cases...
                }
            }
            return;
        }
        // The digit is sent once the call is known to be active (KeyPress)
        if(DTMFTwelveKeyDialer.KEY_CHARS.containsKey(resId)){
            //retrieve the neumeric char
            char digit = ((Character) DTMFTwelveKeyDialer.KEY_CHARS.get(resId)).charValue();
            // The int id boxes to Integer, matching the KEY_CHARS keys; the digit is sent only
            // after KeyPress has checked the call.
            KEY_PRESSES.execute(new KeyPress(digit));
        }
    }

    /**
     * Hardware key handler.
     * <p>
     * Processes hardware keys mapping them to on-screen keys.
     * 
     * @param view
     * @param keyCode
     * @param event
     * 
     * @return boolean
     */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {

        boolean handled = false;
        // Letter keys stand in for digits: W 1, E 2, R 3, S 4, D 5, F 6, Y and Z 7, X 8, C 9, A *,
        // Q #; shift or alt turns 3 into # and 8 into *. Any other key returns false so default
        // handling goes on.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return handleKeyDigit('0', event);
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_W:
                return handleKeyDigit('1', event);
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_E:
                return handleKeyDigit('2', event);
            case KeyEvent.KEYCODE_3:
                // shifted 3 gives the pound sign
                if (event.isShiftPressed() || event.isAltPressed()) {
                    return handleKeyDigit('#', event);
                }
                return handleKeyDigit('3', event);
            case KeyEvent.KEYCODE_R:
                return handleKeyDigit('3', event);
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_S:
                return handleKeyDigit('4', event);
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_D:
                return handleKeyDigit('5', event);
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_F:
                return handleKeyDigit('6', event);
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_Z:
                return handleKeyDigit('7', event);
            case KeyEvent.KEYCODE_8:
                // shifted 8 gives the star
                if (event.isShiftPressed() || event.isAltPressed()) {
                    return handleKeyDigit('*', event);
                }
                return handleKeyDigit('8', event);
            case KeyEvent.KEYCODE_X:
                return handleKeyDigit('8', event);
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_C:
                return handleKeyDigit('9', event);
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_A:
                return handleKeyDigit('*', event);
            case KeyEvent.KEYCODE_POUND:
            case KeyEvent.KEYCODE_Q:
                return handleKeyDigit('#', event);
            // A pad button activated by D-pad centre sends its digit straight away on the UI
            // thread, bypassing KeyPress and ensureCallActive; ACTION_UP clears the pressed look
            // and is consumed.
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                final int viewId = view.getId();
                if (KEY_CHARS.containsKey(viewId)) {
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            if (event.getRepeatCount() == 0) {
                                sendDigit(((Character) KEY_CHARS.get(viewId)).charValue());
                                handled = true;
                            }
                            return handled;
                        case KeyEvent.ACTION_UP:
                            view.setPressed(false);
                            return true;
                        default:
                            return handled;
                    }
                }
                return handled;
            }
            default:
                return handled;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The returned value follows the View contract, where true means consumed: BACK is not
        // consumed here, CALL is swallowed, and every other key goes to callCard, which must
        // already be set.
        boolean bNotHandled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                bNotHandled = false;
                break;
            case KeyEvent.KEYCODE_CALL:
                bNotHandled = true;
                break;
            default:
                bNotHandled = callCard.onKeyDown(keyCode, event);
        }

        return bNotHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // BACK returns false so it is not consumed here; every other key-up goes to callCard.
        boolean bNotHandled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                bNotHandled = false;
                break;
            default:
                bNotHandled = callCard.onKeyUp(keyCode, event);
        }

        return bNotHandled;
    }

}

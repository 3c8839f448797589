/*
 * Runs a twelve-key phone dialer screen: button taps and hardware keys become synthetic key-down
 * events on the digits field, and the dial, OK and long-press paths hand the entered number to the
 * SIP service. Text changes come back through afterTextChanged, which resizes the digits and
 * refreshes button states, so the field's listeners drive most of the UI. A tone generator is
 * created in onResume, used by playTone and released in onPause, with every access guarded by
 * toneLock. Presence updates arrive through the listener registered in onCreateView and are posted
 * to a handler before the icon changes.
 */
package com.jalreto.mcclient.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.calllog.CallHistoryRegistry;
import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceListener;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

/**
 * Acts as its own listener for clicks, long clicks, keys, text changes, list items and presence
 * changes, so every callback dispatches on the view id or key code it receives.
 */
public class DialerFragment extends SherlockFragment implements View.OnClickListener, TextWatcher, View.OnLongClickListener,
		View.OnKeyListener, AdapterView.OnItemClickListener, PresenceListener {

	private View rootView;

	/**
	 * Intent extra read by handleDialIntent to set addCallMode for dial and view intents.
	 */
	static final String addCallModeExtra = "add_call_mode";
	private static final String logTag = "TwelveKeyDialer";

	private EditText digits;
	ImageView presenceIcon;
	private View deleteButton;
	private TextView dialerLabel;

	private View plusDialDeleteContainer;
	private View plusButton;
	private View dialButton;
	private View okButton;

	private boolean addCallMode;

	static final String sendEmptyFlashExtra = "com.android.phone.extra.SEND_EMPTY_FLASH";

	private static int getDialerLayout() {
		return R.layout.twelve_key_dialer;
	}

	/**
	 * Volume passed to the ToneGenerator constructor in onResume, together with toneStream.
	 */
	private static final int toneVolume = 80;
	private static final int toneStream = 8;

	/**
	 * Guards toneGenerator, which onResume creates, playTone uses and onPause releases and nulls.
	 */
	private final Object toneLock = new Object();

	private ToneGenerator toneGenerator;

	/**
	 * Read from the system dial-tone setting in each onResume; when it is false, playTone returns
	 * at once.
	 */
	private boolean dtmfToneEnabled;

	/**
	 * Ids for the options items added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int addToContactsItemId = 1;
	private static final int pauseItemId = 2;
	private static final int waitItemId = 3;
	private MenuItem addToContactsItem;
	private MenuItem pauseItem;
	private MenuItem waitItem;

	private final Handler handler = new Handler();
	/**
	 * Key action recorded by the first DEL event in onKey; -1 means no action has been recorded
	 * yet.
	 */
	private int lastKeyAction = -1;

	/**
	 * Checks that no wait character (';') is next to the given insertion
	 * point, so that a wait character may be inserted there.
	 */
	private static boolean isInsertionPointValid(int pos, int selectionLength, String input) {
		if (pos == selectionLength) {
			if (pos <= input.length()) {
				// Character code 59 is ';'. With no selection, a wait is refused when ';' sits
				// just before or just after the cursor. Example: input "12;3" with pos 3 has ';'
				// at index 2, so the result is false.
				if (input.charAt(pos - 1) == 59) {
					return false;
				}
				if ((input.length() > pos) && (input.charAt(pos) == 59)) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			// With a selection, both ends must lie inside the text, and only the character before
			// the start is checked for ';'.
			if ((pos > input.length()) || (selectionLength > input.length())) {
				return false;
			}
			if (input.charAt(pos - 1) == 59) {
				return false;
			}

		}
		return true;

	}

	/**
	 * Forwards a key-down event to the digits field.
	 * 
	 * @param keyCode
	 *            , event
	 */
	private boolean dispatchKeyDown(int keyCode, KeyEvent event) {

		// Only ACTION_DOWN is forwarded, and it goes out as a new event carrying the given key
		// code, so a letter key reaches the field as the dialpad key it is mapped to.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			digits.onKeyDown(keyCode, new KeyEvent(event.getAction(), keyCode));
			return true;
		}
		return false;
	}

	/**
	 * Method implements call
	 * 
	 * @param number
	 */
	private boolean placeCall(String number, boolean isVideoCall) {
		boolean completed = false;

		if (!AppUtils.isEmpty(number)) {
			// Dashes added by the formatting watcher are stripped before dialing, for example
			// "555-1234" becomes "5551234".
			number = number.replaceAll("-", "");

			DialtactsActivity dtActivity = null;

			if (getActivity() instanceof DialtactsActivity) {
				dtActivity = (DialtactsActivity) getActivity();
			} else {
				dtActivity = null;
			}

			String deskPhone = ClientSettings.getDeskPhoneNumber();

			// While the desk phone setting holds the placeholder "to set", the dialed number is
			// saved as the desk phone before the call goes ahead; onPause and the back key reset
			// the placeholder to an empty value instead.
			if ("to set".equalsIgnoreCase(deskPhone)) {
				SettingsStore.setDeskPhone(getActivity(), number);

			}

			SipService sipService = null;
			// getInstance can throw IllegalStateException; the error is logged and the method
			// returns false.
			try {
				sipService = SipService.getInstance();
			} catch (IllegalStateException e) {
				AppUtils.logException(logTag, e);
			}

			if (sipService != null) {
				// The result is true as soon as the service exists, whether the call is a voice
				// call or goes through the call type selector.
				completed = true;

				if (isVideoCall) {
					sipService.showCallTypeSelector(number, getActivity(), dtActivity);
				} else {
					sipService.makeCall(number);

					// Only a voice call closes the hosting dialer activity; the video path leaves
					// it open for the selector.
					if (dtActivity != null) {
						dtActivity.finish();
					}
				}
			}

		}

		return completed;
	}

	/*
	 * Sends a key-down event for the given key code to the EditText object
	 * digits
	 * 
	 * @param keyCode
	 */
	private void simulateKeyDown(int keyCode) {
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);

		digits.onKeyDown(keyCode, event);
	}

	/**
	 * Format phone number and replace the digits with it
	 * 
	 * @param number
	 */
	private void setFormattedNumber(String number) {
		// The network portion is extracted and then formatted; if that yields nothing, the field
		// is left as it was.
		String formattedNumber = PhoneNumberUtils.formatNumber(PhoneNumberUtils.extractNetworkPortion(number));
		if (!TextUtils.isEmpty(formattedNumber)) {
			Editable digits = this.digits.getText();
			digits.replace(0, digits.length(), formattedNumber);

			// Called directly so that the label, text size and buttons refresh right after the
			// whole text is replaced.
			afterTextChanged(digits);
		}
	}

	/**
	 * Fill in the number passed by a dial or view intent
	 * 
	 * @return the intent's "ignore-state" extra
	 */
	private boolean handleDialIntent() {

		Intent intent = getActivity().getIntent();
		boolean ignoreState = intent.getBooleanExtra("ignore-state", false);
		// Reset on every call, so add-call mode holds only when a dial or view intent carries the
		// extra.
		addCallMode = false;
		String action = intent.getAction();
		if (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			// this action is used for dialer intents

			addCallMode = intent.getBooleanExtra(addCallModeExtra, false);

			Uri data = intent.getData();
			if (data != null) {
				String scheme = data.getScheme();
				// A tel URI supplies the number directly, for example "tel:5551234" gives
				// "5551234".
				if ("tel".equals(scheme)) {
					setFormattedNumber(data.getSchemeSpecificPart());
				} else {
					String type = intent.getType();
					if ("vnd.android.cursor.item/person".equals(type) || "vnd.android.cursor.item/phone".equals(type)) {
						Cursor c = null;
						try {
							Uri uri = intent.getData();

							// For person or phone item types, the "number" column of the first row
							// at the intent's URI is used; the cursor is closed in the finally
							// block even when the query fails.
							c = getActivity().getContentResolver().query(uri, new String[] { "number" }, null,
									null, null);

							if (c != null && c.moveToFirst()) {
								setFormattedNumber(c.getString(0));
							}
						} catch (Exception e) {
							AppUtils.logException(logTag, e);
						} finally {
							if (c != null) {
								c.close();
							}
						}
					}
				}
			}
		} else if (Intent.ACTION_MAIN.equals(action)) {
			// no number is filled in for the main action
		}

		return ignoreState;
	}

	/**
	 * Retrieve last phone number and append to digits
	 */
	private void appendPreviousNumber() {
		String lastPhoneNumber = CallHistoryRegistry.getLastDialedNumber(getActivity());
		// Appends the last dialed number only when the call history has one and it passes the
		// number check.
		if (null != lastPhoneNumber && AppUtils.isValidNumber(lastPhoneNumber)) {
			digits.append(lastPhoneNumber);
		}
	}

	/**
	 * Plays a short local DTMF tone for a pressed key, unless DTMF tones are
	 * disabled or the ringer is silent or on vibrate.
	 */
	private void playTone(int tone) {

		boolean shouldPlay = dtmfToneEnabled;
		if (shouldPlay) {
			int ringerMode = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
			// Silent and vibrate ringer modes suppress the local tone even when dial tones are
			// enabled.
			if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				shouldPlay = false;
			}
		}

		if (!shouldPlay) {
			return;
		}

		synchronized (toneLock) {
			// The generator is null before onResume, after onPause, or when its creation failed,
			// so the tone is skipped and logged.
			if (toneGenerator == null) {
				Logger.log("TwelveKeyDialer", "playTone: mToneGenerator == null, tone: " + tone);
				return;
			}

			// Start the new tone.
			int toneLength = 100;
			// Tone values follow ToneGenerator's DTMF constants: 0 to 9 for the digits, 10 for
			// star and 11 for pound. Each tone lasts 100 ms.
			toneGenerator.startTone(tone, toneLength);
		}
	}

	/**
	 * Insert the given text at the current cursor position.
	 * 
	 * @param newDigits
	 */
	private void insertText(String newDigits) {
		int selectionStart;
		int selectionEnd;

		selectionStart = digits.getSelectionStart();
		selectionEnd = digits.getSelectionEnd();
		// The selection ends are put in order, because the start may lie after the end when the
		// selection was made backwards.
		if (selectionStart > selectionEnd) {
			int tmp = selectionEnd;
			selectionEnd = selectionStart;
			selectionStart = tmp;
		}
		if (selectionStart != -1) {
			Editable digitsText = digits.getText();
			if (selectionStart == selectionEnd) {
				digitsText.replace(selectionStart, selectionStart, newDigits);
			} else {
				digitsText.replace(selectionStart, selectionEnd, newDigits);

				// After a range is replaced, the cursor goes one past the range start. Example:
				// "12345" with 1..3 selected and "," inserted becomes "1,45" with the cursor at 2.
				digits.setSelection(selectionStart + 1);
			}
		} else {
			// no cursor position: append at the end of the field
			int lengthToInsert;
			Editable digitsText;

			// A selection start of -1 means the field has no cursor, so the text is appended at
			// the end.
			lengthToInsert = digits.length();
			digitsText = digits.getText();

			digitsText.replace(lengthToInsert, lengthToInsert, newDigits);
		}
	}

	/**
	 * Update the enabledness of the dial, ok and delete buttons.
	 */
	private void updateButtons() {
		boolean hasText = digits.length() != 0;

		// Any exception, such as one from SipService.getInstance, skips the dial and OK updates,
		// but the delete button is still updated below.
		try {

			if (dialButton != null) {
				dialButton.setEnabled(true);
			}

			if (okButton != null) {
				// During an active call the OK button stays disabled, whatever the field holds.
				if (SipService.getInstance().isInCall()) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(hasText);
				}
			}
		} catch (Exception e) {
		}

		deleteButton.setEnabled(hasText);
	}

	/**
	 * Open the presence state selection dialog.
	 */
	private void showPresenceDialog() {
		// get the presence state names from the proper resources
		String[] presenceStates = null;
		// The state names come from one of three arrays, chosen by the presence flavor AppUtils
		// reports.
		if (AppUtils.isBasicPresence()) {
			presenceStates = getActivity().getResources().getStringArray(R.array.presence_telecom_italia_states);
		} else if (AppUtils.isAmc()) {
			presenceStates = getActivity().getResources().getStringArray(R.array.presence_amc_states);
		} else {
			presenceStates = getActivity().getResources().getStringArray(R.array.presence_states);
		}

		PresenceListAdapter adapt = new PresenceListAdapter(this, getActivity(), presenceStates);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.change_presence_state);
		// The adapter and the click listener both receive this fragment, so a choice made in the
		// dialog can reach it.
		builder.setAdapter(adapt, new PresenceStateClickListener(this));
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(getActivity());
		try {
			alert.show();
		} catch (Exception e) {
			AppUtils.logException(logTag, e);
		}
	}

	@Override
	public final void onPresenceChanged(final int state) {
		if (handler != null) {
			// The callback may arrive off the UI thread, so the icon update is posted to the
			// handler created with the fragment.
			handler.post(new PresenceUpdateTask(this, state));
		}
	}

	@Override
	public final void onUserChanged(final String note) {
		/*
		 * Nothing to do.
		 */
	}

	@Override
	public void afterTextChanged(Editable input) {
		// The dialer label is hidden while the field holds digits. Numbers longer than 10
		// characters drop to 25sp so they fit, for example "+3912345678" has 11 characters and
		// gets 25sp.
		boolean hasDigits = digits == null || digits.length() == 0 ? false : true;
		if (hasDigits) {
			digits.setCursorVisible(false);
			// TYPE_NULL keeps the soft keyboard away once digits exist, so input comes from the
			// on-screen keys.
			digits.setInputType(android.text.InputType.TYPE_NULL);
			dialerLabel.setVisibility(View.GONE);
			if (digits.length() > 10)
				digits.setTextSize(25f);
			else
				digits.setTextSize(33f);
		} else {
			digits.setCursorVisible(false);
			dialerLabel.setVisibility(View.VISIBLE);
		}

		updateButtons();
	}

	@Override
	public void beforeTextChanged(CharSequence chains, int startPos, int lengthBefore, int lengthAfter) {

	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Registered here because onCreateView has already created the digits field by the time
		// onActivityCreated runs.
		digits.addTextChangedListener(this);

	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Digit, star and pound keys play their tone first and then send the matching key code to
		// the field; plus sends a key but plays no tone.
		switch (view.getId()) {
		case R.id.one: {
			playTone(1);
			simulateKeyDown(KeyEvent.KEYCODE_1);
			break;
		}
		case R.id.two: {
			playTone(2);
			simulateKeyDown(KeyEvent.KEYCODE_2);
			break;
		}
		case R.id.three: {
			playTone(3);
			simulateKeyDown(KeyEvent.KEYCODE_3);
			break;
		}
		case R.id.four: {
			playTone(4);
			simulateKeyDown(KeyEvent.KEYCODE_4);
			break;
		}
		case R.id.five: {
			playTone(5);
			simulateKeyDown(KeyEvent.KEYCODE_5);
			break;
		}
		case R.id.six: {
			playTone(6);
			simulateKeyDown(KeyEvent.KEYCODE_6);
			break;
		}
		case R.id.seven: {
			playTone(7);
			simulateKeyDown(KeyEvent.KEYCODE_7);
			break;
		}
		case R.id.eight: {
			playTone(8);
			simulateKeyDown(KeyEvent.KEYCODE_8);
			break;
		}
		case R.id.nine: {
			playTone(9);
			simulateKeyDown(KeyEvent.KEYCODE_9);
			break;
		}
		case R.id.star: {
			playTone(10);
			simulateKeyDown(KeyEvent.KEYCODE_STAR);
			break;
		}
		case R.id.zero: {
			playTone(0);
			simulateKeyDown(KeyEvent.KEYCODE_0);
			break;
		}
		case R.id.pound: {
			playTone(11);
			simulateKeyDown(KeyEvent.KEYCODE_POUND);
			break;
		}
		case R.id.plusButton: {
			simulateKeyDown(KeyEvent.KEYCODE_PLUS);
			break;
		}

		case R.id.dialButton: {
			String phoneNumber = digits.getText().toString();
			// A valid number is called and the field cleared. Otherwise the last dialed number, if
			// any, is appended, so pressing dial on an empty field fills in a redial.
			if (AppUtils.isValidNumber(phoneNumber)) {
				placeCall(digits.getText().toString(), false);
				digits.getText().clear();
			} else {
				phoneNumber = CallHistoryRegistry.getLastDialedNumber(getActivity());
				if (null != phoneNumber) {
					if (AppUtils.isValidNumber(phoneNumber)) {
						digits.append(phoneNumber); // append last PN
					}
				}
			}
			break;
		}

		case R.id.okButton: {
			// Unlike the dial button, OK passes the text to placeCall without the number check;
			// placeCall does nothing for an empty number.
			placeCall(digits.getText().toString(), false);
			digits.getText().clear();
			break;
		}

		case R.id.deleteButton: {
			simulateKeyDown(KeyEvent.KEYCODE_DEL);
			break;
		}

		case R.id.presence: {
			showPresenceDialog();
			break;
		}
		case R.id.digits: {
			// A tap on the field shows the cursor only when there is text to place it in.
			if (digits.length() != 0) {
				digits.setCursorVisible(true);
			}
			break;
		}
		default: {
			return;
		}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Pause, wait and add-to-contacts items are only added when the host is not MCClient;
		// onPrepareOptionsMenu and onOptionsItemSelected skip the same hosts, so the item fields
		// are only used when set.
		if (!(getActivity() instanceof MCClient)) {
			addToContactsItem = menu.add(0, addToContactsItemId, 0, "add to contacts").setIcon(
					android.R.drawable.ic_menu_add);

			pauseItem = menu.add(0, pauseItemId, 0, "pause").setIcon(android.R.drawable.ic_menu_preferences);

			waitItem = menu.add(0, waitItemId, 0, "wait").setIcon(android.R.drawable.ic_menu_agenda);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getDialerLayout(), container, false);
		rootView.setOnKeyListener(this);

		// The returned resources are not used.
		getResources();

		digits = (EditText) rootView.findViewById(R.id.digits);
		digits.setKeyListener(DialerKeyListener.getInstance());
		digits.setOnClickListener(this);
		digits.setOnLongClickListener(this);
		digits.setOnKeyListener(this);
		digits.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		dialerLabel = (TextView) rootView.findViewById(R.id.dialerLabel);
		// In number entry mode the label shows the requested title and OK replaces the dial
		// button; the mode is cleared again in onDestroyView or by the back key.
		if (MCClient.numberEntryMode) {
			dialerLabel.setText(MCClient.numberEntryTitle);
			rootView.findViewById(R.id.dialButton).setVisibility(View.GONE);
			rootView.findViewById(R.id.okButton).setVisibility(View.VISIBLE);
		} else {
			dialerLabel.setText(R.string.app_name);
			if (AppUtils.useCustomLabelFont()) {
				Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Belgacom_medium.ttf");
				dialerLabel.setTypeface(customFont);
			}
		}
		// Longer labels get smaller text: above 33 characters 16sp, 28 to 33 characters 18sp, else
		// 22sp.
		if (dialerLabel.length() > 33)
			dialerLabel.setTextSize(16f);
		else if (dialerLabel.length() >= 28)
			dialerLabel.setTextSize(18f);
		else
			dialerLabel.setTextSize(22f);
		dialerLabel.setVisibility(View.VISIBLE);

		View one = rootView.findViewById(R.id.one);
		// The keypad keys are wired only when the layout contains them. One and zero also take
		// long clicks, and only one has a long-click action.
		if (one != null) {

			one.setOnClickListener(this);
			one.setOnLongClickListener(this);
			rootView.findViewById(R.id.two).setOnClickListener(this);
			rootView.findViewById(R.id.three).setOnClickListener(this);
			rootView.findViewById(R.id.four).setOnClickListener(this);
			rootView.findViewById(R.id.five).setOnClickListener(this);
			rootView.findViewById(R.id.six).setOnClickListener(this);
			rootView.findViewById(R.id.seven).setOnClickListener(this);
			rootView.findViewById(R.id.eight).setOnClickListener(this);
			rootView.findViewById(R.id.nine).setOnClickListener(this);
			rootView.findViewById(R.id.star).setOnClickListener(this);
			final View zero = rootView.findViewById(R.id.zero);
			zero.setOnClickListener(this);
			zero.setOnLongClickListener(this);
			rootView.findViewById(R.id.pound).setOnClickListener(this);
		}

		plusDialDeleteContainer = rootView.findViewById(R.id.plusDialDelete);
		plusButton = plusDialDeleteContainer.findViewById(R.id.plusButton);
		plusButton.setOnClickListener(this);

		dialButton = plusDialDeleteContainer.findViewById(R.id.dialButton);
		okButton = plusDialDeleteContainer.findViewById(R.id.okButton);
		dialButton.setOnClickListener(this);
		dialButton.setOnLongClickListener(this);

		okButton.setOnClickListener(this);

		deleteButton = plusDialDeleteContainer.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(this);

		View dialpad = rootView.findViewById(R.id.dialpad);
		android.content.res.Configuration config = getResources().getConfiguration();
		boolean isSquare = false;
		// screenWidthDp and screenHeightDp exist from HONEYCOMB_MR2, so older devices always count
		// as not square. Example: 360 by 640 dp gives 0.5625, below 0.8, so the dialpad is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			float ratio = (float) config.screenWidthDp / (float) config.screenHeightDp;
			isSquare = ratio >= 0.8f;
		}

		// The dialpad shows on an opaque black background unless a near-square screen has a
		// keyboard or allows a hidden dialpad; otherwise it is made invisible and the background
		// transparent.
		if ((!AppUtils.allowHiddenDialpad() && config.keyboard == Configuration.KEYBOARD_NOKEYS) || !isSquare) {
			if (dialpad != null) {
				dialpad.setVisibility(View.VISIBLE);
			}
			rootView.setBackgroundColor(0xff000000);

		} else {
			if (dialpad != null) {
				dialpad.setVisibility(View.INVISIBLE);
			}
			rootView.setBackgroundColor(0x00000000);

		}
		// Without a dialpad in the layout the field takes phone input from the keyboard; with one,
		// TYPE_NULL keeps input on the on-screen keys.
		if (dialpad == null) {
			digits.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		} else {
			digits.setInputType(android.text.InputType.TYPE_NULL);
		}

		// hook up presence icon click
		presenceIcon = (ImageView) rootView.findViewById(R.id.presence);
		// The icon shows the currently published presence state and opens the state dialog on
		// click, but only when IM is enabled.
		if (ClientSettings.isImEnabled()) {
			// load the presence icon
			PresenceManager pm = PresenceManager.getInstance(getActivity());
			presenceIcon.setImageResource(PresenceIcons.getIconForState(pm.getPublishedState()));

			// add click listener to capture clicks
			presenceIcon.setOnClickListener(this);
			presenceIcon.setVisibility(View.VISIBLE);
		} else {
			presenceIcon.setVisibility(View.GONE);
		}

		// register for presence updates
		PresenceManager.addListener(this);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// unregister for presence updates
		PresenceManager.removeListener(this);
		// Number entry mode and its title are static on MCClient, so they are reset here to keep
		// them from carrying over to the next dialer view.
		MCClient.numberEntryMode = false;
		MCClient.numberEntryTitle = "";

		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {

		DialpadChoice choice = (DialpadChoice) parent.getItemAtPosition(position);
		if (choice != null) {
			int itemId = choice.id;

			switch (itemId) {
			// Ids 101 to 103 are accepted without any action; any other id is only logged.
			case 101:
			case 102:
			case 103:
				break;
			default:
				Log.w(logTag, "onItemClick: unexpected itemId: " + itemId);
				break;
			}
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When a redirect was requested, the back key first sends a fixed DTMF string through
			// the SIP service.
			if (DialtactsActivity.sRedirectRequested) {
				try {
					SipService.getInstance().sendDtmf("**42", -1);
				} catch (IllegalStateException e) {
					AppUtils.logException(logTag, e);
				}
			}
			if (MCClient.numberEntryMode) {
				try {
					// Leaving number entry mode by back also clears the pending DTMF sequence of
					// the call tracker.
					SipService.getInstance().getFeatureCallTracker().setDtmfSequence("");
				} catch (IllegalStateException e) {
					AppUtils.logException(logTag, e);
				}
				MCClient.numberEntryMode = false;
				MCClient.numberEntryTitle = "";
			}
			if ("to set".equalsIgnoreCase(ClientSettings.getDeskPhoneNumber())) {
				SettingsStore.setDeskPhone(getActivity(), "");
			}
			// Returns false so the back key still goes on to its normal handling.
			return handled;

		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENTER:
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				// A call or enter key held past the long-press timeout starts a voice command
				// activity; if none exists, nothing happens. The press is consumed either way.
				if ((SystemClock.uptimeMillis() - event.getDownTime()) >= ViewConfiguration.getLongPressTimeout()) {
					Intent mButtonPressDialogIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
					mButtonPressDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					try {
						this.startActivity(mButtonPressDialogIntent);
					} catch (ActivityNotFoundException e) {
						;
					}
				}
				return true;
			case KeyEvent.ACTION_UP:
				// Releasing the key places the call and clears the field, returning whether
				// placeCall found the SIP service.
				handled = placeCall(digits.getText().toString(), false);
				digits.getText().clear();

				return handled;
			default:
				break;
			}
			break;

		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			// The events reach the field through dispatchKeyDown, which forwards only key-down
			// events, but all are reported as handled.
			dispatchKeyDown(keyCode, event);
			return true;

		// letter keys of a hardware keyboard are mapped to dialpad keys
		case KeyEvent.KEYCODE_A:
			dispatchKeyDown(KeyEvent.KEYCODE_STAR, event);
			return true;
		case KeyEvent.KEYCODE_C:
			dispatchKeyDown(KeyEvent.KEYCODE_9, event);
			return true;
		case KeyEvent.KEYCODE_D:
			dispatchKeyDown(KeyEvent.KEYCODE_5, event);
			return true;
		case KeyEvent.KEYCODE_E:
			dispatchKeyDown(KeyEvent.KEYCODE_2, event);
			return true;
		case KeyEvent.KEYCODE_F:
			dispatchKeyDown(KeyEvent.KEYCODE_6, event);
			return true;
		case KeyEvent.KEYCODE_O:
			dispatchKeyDown(KeyEvent.KEYCODE_PLUS, event);
			return true;
		case KeyEvent.KEYCODE_Q:
			dispatchKeyDown(KeyEvent.KEYCODE_POUND, event);
			return true;
		case KeyEvent.KEYCODE_R:
			dispatchKeyDown(KeyEvent.KEYCODE_3, event);
			return true;
		case KeyEvent.KEYCODE_S:
			dispatchKeyDown(KeyEvent.KEYCODE_4, event);
			return true;
		case KeyEvent.KEYCODE_W:
			dispatchKeyDown(KeyEvent.KEYCODE_1, event);
			return true;
		case KeyEvent.KEYCODE_X:
			dispatchKeyDown(KeyEvent.KEYCODE_8, event);
			return true;
		case KeyEvent.KEYCODE_Y:
		case KeyEvent.KEYCODE_Z:
			dispatchKeyDown(KeyEvent.KEYCODE_7, event);
			return true;

		case KeyEvent.KEYCODE_DEL:
			break;

		default:
			return handled;
		}

		// The first DEL event that is not ACTION_MULTIPLE records its action and deletes a
		// character. Later DEL events delete only when their action matches the recorded one, for
		// example repeated ACTION_DOWN events, while events with other actions do nothing.
		if (lastKeyAction == event.getAction()) {
			simulateKeyDown(KeyEvent.KEYCODE_DEL);
			handled = true;
		} else if (lastKeyAction == -1 && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
			lastKeyAction = event.getAction();
			simulateKeyDown(KeyEvent.KEYCODE_DEL);
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onLongClick(View view) {
		final Editable digitsText = digits.getText();
		switch (view.getId()) {

		case R.id.one: {
			try {
				// Long-pressing 1 calls voicemail; when the service is unavailable, the error is
				// logged and the click is still consumed.
				SipService.getInstance().callVoicemail();
			} catch (IllegalStateException e) {
				Logger.log("TwelveKeyDialer", "onPreferenceTreeClick(): exception while trying to call voice mail.");
				Logger.logException(e);
			}
			return true;
		}

		case R.id.deleteButton: {
			// Long-pressing delete clears the whole field, and the button's pressed state is
			// reset.
			digitsText.clear();

			// They want to clear the existing text.
			deleteButton.setPressed(false);
			return true;
		}

		case R.id.dialButton: {

			// Long-pressing dial sends a valid number through the video path of placeCall, which
			// shows the call type selector. An invalid number is consumed with no action.
			if (AppUtils.isValidNumber(digits.getText().toString())) {
				boolean completed = placeCall(digits.getText().toString(), true);
				digits.getText().clear();
				return completed;
			}
			return true;
		}
		case R.id.digits: {
			// On an empty field a long press switches to phone input, shows the cursor and hides
			// the label, then returns false so the default long-click handling also runs.
			if (digits.length() == 0) {
				digits.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
				digits.setCursorVisible(true);
				dialerLabel.setVisibility(View.GONE);
				return false;

			}
			return true;
		}
		default: {
			return false;
		}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getActivity() instanceof MCClient)
			return false;

		switch (item.getItemId()) {
		case pauseItemId: {
			// ',' is inserted as the pause character and ';' as the wait character, at the cursor
			// or over the selection.
			insertText(",");
			return true;
		}
		case waitItemId: {

			insertText(";");
			return true;
		}
		default: {
			break;
		}
		}

		return false;
	}

	@Override
	public void onPause() {

		String deskPhone = ClientSettings.getDeskPhoneNumber();

		// The placeholder desk phone value is reset when the dialer pauses, matching the back-key
		// handling.
		if ("to set".equalsIgnoreCase(deskPhone)) {
			SettingsStore.setDeskPhone(getActivity(), "");

		}

		super.onPause();

		// The generator is released under the lock so that a concurrent playTone never uses a
		// released instance.
		synchronized (toneLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() instanceof MCClient)
			return;

		Editable text = digits.getText();

		// When the field holds no visible characters, all three items are hidden and no contact
		// intent is built.
		boolean textVisible = text != null && TextUtils.isGraphic(text);
		if (!textVisible) {
			addToContactsItem.setVisible(false);
			pauseItem.setVisible(false);
			waitItem.setVisible(false);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		// The add-to-contacts item carries an insert-or-edit intent with the current text in its
		// "phone" extra.
		intent.putExtra("phone", digits.getText());
		intent.setType("vnd.android.cursor.item/person");
		addToContactsItem.setIntent(intent);
		addToContactsItem.setVisible(true);

		// if the cursor is in a position containing pause
		// or wait characters, need to
		// disable pause and wait menu items.
		String digitsText = text.toString();
		int end = digits.getSelectionStart();
		int start = digits.getSelectionEnd();
		boolean visible = true;
		boolean enable = true;

		// With no cursor, only the wait item is updated, based on inserting at the end; the pause
		// item keeps its previous visibility.
		if (end == -1) { // if cursor does not point to a valid location
			// check whether a wait character may be added at the end
			int lengthToInsert = digitsText.length();

			enable = isInsertionPointValid(lengthToInsert, lengthToInsert, digitsText);
			waitItem.setVisible(enable);

			return;

		} else if (end == 0)
			visible = false;
		// The two ends are put in order so that start is the smaller one before the checks.
		if (start > end) {
			int tmp = start;
			start = end;
			end = tmp;
		}
		// At position 0 both pause and wait are hidden; elsewhere pause shows unless the cursor
		// end is 0, and wait follows isInsertionPointValid.
		if (start != 0) {

			if (!isInsertionPointValid(start, end, digitsText))
				enable = false;

			pauseItem.setVisible(visible);
			waitItem.setVisible(enable);
		} else {
			pauseItem.setVisible(false);
			waitItem.setVisible(false);
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// if the tone generator cannot be created, continue without it.

		dtmfToneEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING,
				1) == 1;

		synchronized (toneLock) {
			if (toneGenerator == null) {
				try {

					// Created only when missing. On failure it stays null and playTone skips tones
					// until the next successful onResume.
					toneGenerator = new ToneGenerator(toneStream, toneVolume);

				} catch (RuntimeException e) {
					Log.w(logTag, "Exception caught while creating local tone generator: " + e);
					toneGenerator = null;
				}
			}
		}

		// The dial intent is processed only when the hosting dialer activity hands over a pending
		// URI; its ignore-state result is not used here.
		if (this.getActivity() instanceof DialtactsActivity && null != ((DialtactsActivity) this.getActivity()).consumePendingUri()) {
			handleDialIntent();
		}

		// Buttons and the presence icon are refreshed on every resume, since call state and IM
		// settings may have changed while paused.
		updateButtons();
		// load the presence icon
		if (ClientSettings.isImEnabled()) {
			PresenceManager pm = PresenceManager.getInstance(getActivity());
			presenceIcon.setImageResource(PresenceIcons.getIconForState(pm.getPublishedState()));
			presenceIcon.setVisibility(View.VISIBLE);
		} else {
			presenceIcon.setVisibility(View.GONE);
		}

	}

	@Override
	public void onTextChanged(CharSequence chars, int startPos, int lengthBefore, int lengthAfter) {

	}

}

/*
 * Runs the in-call screen for SIP and GSM calls. It turns three inputs into a CallViewState
 * through setViewState: the launching intent, numeric SIP service states and call snapshots from
 * the service. setViewState redraws buttons, header color and status text in updateViewForState,
 * then runs side effects for that state, such as ringing, switching the volume stream or
 * scheduling dismissal, and finally calls checkSwiping. A ViewPager holds the DTMF dialer, call
 * and features pages. Much of the call data (viewState, currentState, contactName, contactNumber,
 * callType, speakerOn) is kept in static fields, so a recreated card can pick it up. The proximity
 * sensor blanks the screen and blocks touch and most keys while something is near.
 */
package com.jalreto.mcclient.gui.call;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.internal.telephony.ITelephony;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SafeViewPager;
import com.jalreto.mcclient.gui.ServiceReadyListener;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.gui.features.FeatureCallCounter;
import com.jalreto.mcclient.gui.features.FeatureDialogHolderActivity;
import com.jalreto.mcclient.media.AudioEventListener;
import com.jalreto.mcclient.media.AudioHandler;
import com.jalreto.mcclient.media.AudioRouteListener;
import com.jalreto.mcclient.media.JitterMonitor;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.DelayedRunner;
import com.jalreto.mcclient.service.RingtonePlayer;
import com.jalreto.mcclient.service.ServiceInitializer;
import com.jalreto.mcclient.service.SipEventListener;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.callstatus.Alert;
import com.jalreto.mcclient.service.callstatus.CallEntry;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.mcclient.sip.SipUtil;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;
import com.device.sensor.proximity.monitor.ProximitySensorMonitor;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Call screen activity. It shows the state of the current call and offers pages for the DTMF
 * dialer, the call details and the in-call features. It handles incoming, outgoing and in-call
 * scenarios.
 */
public class CallCard extends FeatureDialogHolderActivity implements SensorEventListener,
		ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, SlidingTab.CallFinisher,
		ServiceReadyListener, AudioRouteListener, AudioEventListener, SipEventListener {

	// Layout elements
	private SafeViewPager viewPager;
	/**
	 * Supplies the three pages; initViews pulls each page out of it by its PAGE_ index, so the
	 * adapter must be set on the pager before initViews runs.
	 */
	private CallPagerAdapter pagerAdapter;

	private ToggleButton speakerButton;
	private ToggleButton muteButton;
	/**
	 * Checked means the primary call is held; it is set from applyPrimary's result on click and
	 * from hasPendingPrimary in updateHoldButton.
	 */
	private ToggleButton holdButton;

	/**
	 * Bluetooth button, always hidden
	 */
	private ToggleButton bluetoothButton;

	/**
	 * Disabled while featureTerminated is set; both updateViewForState and onStart apply that
	 * rule.
	 */
	private Button endButton;

	// Dialog box id for GSM to SIP Handover when warning the user
	// that not all calls can be muted anymore
	protected static final int DIALOG_CALL_NOT_MUTED = 1;

	// Pages in call card
	private static final int PAGE_DIALER = 0;
	/**
	 * The page set at creation, and the one forced by checkSwiping whenever swiping is turned off.
	 */
	private static final int PAGE_CALL = 1;
	/**
	 * When this page is settled in a wide layout, the header is hidden.
	 */
	private static final int PAGE_FEATURES = 2;

	/**
	 * Values stored in callType by setCallType; setCallType also accepts 4 and 5 for the
	 * after-handover labels. For VoIP types the bad quality button stays visible.
	 */
	public static final int CALL_TYPE_VOIP_WIFI = 0;
	public static final int CALL_TYPE_VOIP_3G = 1;
	/**
	 * updateViewFromIntent also treats phone types 2, 3 and 4 as GSM when it picks the outgoing
	 * state.
	 */
	public static final int CALL_TYPE_GSM = 2;
	public static final int CALL_TYPE_CALLBACK = 3;

	/**
	 * Log tag shared by every log call in this class.
	 */
	private static final String TAG = "McClientCallCard";

	/**
	 * Static, so it outlives the activity. An onCreate without an intent action re-applies it,
	 * turning END_CALL into UNKNOWN first.
	 */
	protected static CallViewState viewState = CallViewState.UNKNOWN;

	/**
	 * Numeric call state written by updateViewFromCallSnapshot (10, 11, 12, 120, 16) and reset to
	 * 0 in onCreate. updateViewForState reads 12 and 120 to draw hold states instead of IN_CALL.
	 * It is saved in onSaveInstanceState and replayed to callActionHandler on restore.
	 */
	static int currentState;

	/**
	 * Assigned in onCreate; updateCallerNameOnUi reaches the live card's handler through it.
	 */
	static CallCard instance;

	/**
	 * @return the call card that is open, or null
	 */
	public static CallCard getInstance() {
		return instance;
	}

	/**
	 * Delay before DelayedEndCallTask runs after the END_CALL state is applied.
	 */
	private static final long DELAY_MS = 1000L;

	/**
	 * Passed straight to ToneGenerator as its volume.
	 */
	private static final int TONE_VOLUME = 100; // range is 0-100

	/**
	 * Filled from intent extras, call entry display names and contact lookups. onDestroy clears
	 * this and contactNumber only when the service reports no call in progress.
	 */
	protected static String contactName;
	protected static String contactNumber;

	/**
	 * Holds -1 after a destroy with no call left, and whatever the intent carried otherwise.
	 */
	protected static int callType;

	private final static String PREVIOUS_AUDIO_STATE = "mPreviousAudioState";
	/**
	 * Bundle key under which currentState is saved and restored.
	 */
	private final static String CURRENT_STATE = "mCurrentState";

	/**
	 * Set true in onCreate and onResume, and false in onPause and onDestroy.
	 */
	protected static boolean visible = false;

	public static boolean isVisible() {
		return visible;
	}

	/**
	 * Only records the flag read by isVisible; it does not call the Activity implementation, so
	 * window visibility is untouched.
	 */
	@Override
	public void setVisible(boolean value) {
		visible = value;
	}

	/**
	 * Hidden while the proximity sensor reports an object near, and shown again when it moves away
	 * or the sensor is disabled.
	 */
	private View callCardLayout;
	View dialerPage;
	View callPage;
	View featuresPage;
	private ViewGroup slidingTabHolder;
	private SlidingTab slidingTab;
	private TitlePageIndicator pageIndicator;
	private View headerBottom;
	private View header;
	private TextView stateText;
	private TextView callTypeText;
	private TextView featuresUnavailableText;
	protected TextView callerNameText;
	protected TextView callerNumberText;
	/**
	 * Its visibility follows the call type in setCallType; onCreate hides it again after that.
	 */
	ImageButton badQualityButton;
	private ImageView contactImage;
	private TextView diversionText; // text view for call divert
	private View anotherOngoingCallView;
	private View onHoldCallView;
	private TextView ongoingCallNameText;
	private TextView onHoldCallNameText;
	private View quickButtons;
	private Chronometer chronometer;
	private ActionBar actionBar;
	/**
	 * Makes onCallConnected set the chronometer base once per run and lets stop calls skip an idle
	 * chronometer.
	 */
	private boolean chronometerRunning = false;
	private int previousAudioState;
	/**
	 * CallHandler created at the end of onCreate; onCallEvent sends to it and updateCallerNameOnUi
	 * posts to it.
	 */
	Handler handler;
	LayoutInflater layoutInflater;

	/**
	 * Cleared in onDestroy; the key handlers test it before notifying the dialer.
	 */
	DTMFTwelveKeyDialer dialer;
	View dialerOfflineOverlay;
	InCallFeaturesView inCallFeatures;

	/**
	 * The bad call quality dialog. It is kept so that hold, end-call and SIP-to-GSM handover
	 * states can cancel it.
	 */
	AlertDialog currentDialog;

	/**
	 * Used by endCall to cancel the ongoing call notification.
	 */
	protected Notifier callUi;

	// When the proximity sensor is present on the device make the screen black,
	// don't allow buttons to be pressed, and don't make display dim
	private static ProximitySensorMonitor proximitySensor;
	/**
	 * Last reported proximity distance, where 0 means near. The initial -1 matches no sensor
	 * value, so the first sensor event is always applied.
	 */
	protected float lastProximityDistance = -1.0F;
	/**
	 * -1 means no stream is saved; setViewState saves the previous stream when it switches to the
	 * voice call stream for IN_CALL.
	 */
	private static int savedVolumeControlStream = -1;

	/**
	 * Static, so the speaker choice is re-applied to AudioHandler by a recreated card. onDestroy
	 * resets it when no call remains.
	 */
	private static boolean speakerOn = false;

	/**
	 * Switch to disable the proximity sensor handling
	 */
	private static boolean proximityEnabled = true;

	/**
	 * True between onPause and the next onResume; onDestroy clears it.
	 */
	public static boolean paused = false;
	/**
	 * Records in onDestroy whether the service still had a call; onResume clears it.
	 */
	public static boolean sipConnectedAtDestroy = false;
	/**
	 * Set through setDtmfPending; onDestroy resets it to false.
	 */
	public static boolean featureTerminated = false;

	/**
	 * False while the proximity sensor reports near. onClick then does nothing, onTouchEvent
	 * swallows events and onKeyDown lets only volume and end-call keys through.
	 */
	public static boolean touchEnabled = true;
	/**
	 * Mirrors the pager indicator's swiping flag; onTouch consumes pager touches while it is
	 * false.
	 */
	public static boolean swipingEnabled = true;
	/**
	 * Reset by each non-empty snapshot with alerts, then set if any alert has type CallWaiting.
	 */
	public static boolean callWaiting = false;
	/**
	 * Once a contact picture is loaded, this stays true for the instance, so updateViewForState
	 * stops replacing it with the default image.
	 */
	private boolean hasContactPhoto = false; // Flag indicating the contact
												// has a photo attached, to not
												// override it

	private static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
	/**
	 * Value of the system brightness mode setting for automatic brightness; 0 below is manual.
	 */
	private static final int BRIGHTNESS_MODE_AUTO = 1;
	private static final int BRIGHTNESS_MODE_MANUAL = 0;

	// Saving possible user's preference. Save it here to restore after the call
	private static int savedBrightnessMode = -1;

	// Flag indicating if the answer action has already been triggered
	private boolean answerCallPressed = false;
	/**
	 * True when the screen width-to-height ratio is at least 0.8 on API 13 and later. It selects
	 * the header hiding and the call type text view.
	 */
	private boolean wideLayout;

	/** Service wrapper */
	protected SipServiceWrapper serviceWrapper;

	/**
	 * Thread that runs endCallRunnable on the GSM hangup path of endCall.
	 */
	private Thread endCallThread;

	/**
	 * Receives call state changes through SipServiceWrapper. onServiceBound and
	 * onRestoreInstanceState also feed state codes into it directly.
	 */
	protected final CallActionListener callActionHandler = new CallStateHandler(
			this);

	/**
	 * Runnable called to end the call on a separate thread.
	 */
	private final Runnable endCallRunnable = new EndCallRunnable(this);

	/**
	 * Creates and returns the alert dialog for the GSM to SIP Handover warning
	 * the user that the call is not muted anymore.
	 * 
	 * @return the Alert Dialog containing the warning to the user
	 */
	private Dialog createCallNotMutedDialog() {
		// Declaring the dialog object
		AlertDialog dialog = null;

		// Any failure while building is logged and null is returned to onCreateDialog.
		try {
			// Creating a new instance of Alert Dialog
			AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
			// Not cancelable, so the dialog closes only through the OK button handled by
			// MutedWarningOkListener.
			dBuilder
					.setTitle(
							getResources().getString(R.string.warning) + "!")
					.setMessage(
									getResources()
											.getString(
													R.string.call_not_muted_anymore)
											+ "!")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setNeutralButton(
							getResources().getString(R.string.dialog_ok),
							new MutedWarningOkListener(this));

			dialog = dBuilder.create();
		} catch (Exception e) {
			AppUtils.logException(TAG,
					"Exception when preparing the call-not-muted-anymore dialog: ",
					e);
		}

		return dialog;
	}

	/**
	 * Updates the UI elements in CallCard with the data from CallSnapshot
	 * object, this CallSnapshot should contain the current state of a call:
	 * incoming, in call, on hold, put on hold, calling.
	 * 
	 * @param snapshot
	 *            the CallSnapshot object containing the data to update the view
	 */
	void updateViewFromCallSnapshot(CallSnapshot snapshot) {
		// RemoteException from the CallEntry getters is logged; view changes made before the throw
		// stay in place.
		try {
			// The labelled block lets a null snapshot, or one with no active and no parked calls,
			// skip every update, leaving the view as it was.
			okToGo: if (snapshot != null) {
				if (snapshot.getParkedCalls().isEmpty() && snapshot.getActiveCalls().isEmpty()) {
					break okToGo;
				}

				List<CallEntry> activeCalls = snapshot.getActiveCalls();
				List<CallEntry> onHoldCalls = snapshot.getParkedCalls();
				List<Alert> alerts = snapshot.getAlerts();

				// A Hold snapshot is ignored while a handover is active, but the caller lines,
				// hold list and alerts below are still refreshed.
				if ("Hold".equals(snapshot.getState())) {
					if (!(SipService.isHandoverActive())) {
							Logger
									.info(TAG,
											"updateViewFromCallStatus() new state: ON_HOLD");
							currentState = 12;
							setViewState(CallViewState.ON_HOLD);
					}
				} else if (!activeCalls.isEmpty() && isRinging(activeCalls.get(0), alerts)) {
						Logger
								.info(TAG,
										"updateViewFromCallStatus() new state: In-Ringing");
						if (viewState != CallViewState.IN_CALL) {
							currentState = 11;
							// The same ringing report shows INCOMING_CALL for an incoming call and
							// DIALING for an outgoing one.
							if (activeCalls.get(0).isIncoming()) {
								setViewState(CallViewState.INCOMING_CALL);
							} else {
								setViewState(CallViewState.DIALING);
							}
						}
				} else {
					// Loss of registration wins over the held and in-call cases unless the card is
					// in CALLBACK. Here currentState is set after setViewState, unlike the other
					// branches.
					if (!SipService.getInstance().isRegistered() && viewState != CallViewState.CALLBACK) {
							Logger
									.info(TAG,
											"updateViewFromCallStatus() not registered and no callback, therefore state: NO_NETWORK_CONNECTION");
							setViewState(CallViewState.NO_NETWORK_CONNECTION);
							currentState = 16;
					} else if (!activeCalls.isEmpty() && activeCalls.get(0).isHeld()) {
							Logger
									.info(TAG,
											"updateViewFromCallStatus() new state: ON_HELD");
							currentState = 120;
							setViewState(CallViewState.PUT_ON_HOLD);
					} else {
						// currentState must be set before setViewState, because the IN_CALL branch
						// of updateViewForState redraws as a hold state when the value is 12 or
						// 120.
						currentState = 10;
							Logger
									.info(TAG,
											"updateViewFromCallStatus() new state: IN_CALL;"
													+ " sCurrentState: "
													+ currentState);
							setViewState(CallViewState.IN_CALL);
					}
				}

				// Sets the main caller line and the other-active-calls view from the active list.
				updateActiveCallers(activeCalls, snapshot.getState());
				snapshot.getState();

				// update the onHold icon
				updateOnHoldCalls(activeCalls, onHoldCalls);
				inCallFeatures.startFeaturesUpdate();

				// A new AlertDialog is shown for every CallWaiting alert in every snapshot that
				// carries it, so repeated snapshots with the same alert show repeated dialogs.
				if (alerts != null) {
					callWaiting = false;
					for (Alert alert : alerts) {
						if ("CallWaiting".equals(alert.getType())) {
							String details = alert.getText();
							// Dispatch the Call Waiting alert to user using a
							// dialog
							new AlertDialog.Builder(this)
									.setTitle(details)
									.setMessage(
											getString(R.string.answer_call))
									.setPositiveButton(
											getString(android.R.string.yes),
											new CallWaitingAnswerListener(
													this))
									.setNegativeButton(
											getString(android.R.string.no),
											new CallWaitingDeclineListener(
													this)).show();
							callWaiting = true;
						}
					}
				}
			}
		} catch (RemoteException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Create a dialog asking if the user want to answer the incoming call
	 * @param details any relevant information about the call; such as
	 * 			the person/number calling
	 */
	private void showCallWaitingDialog(String details) {
		// Yes goes to CallWaitingAnswerListener and No to CallWaitingDeclineListener; the dialog
		// is not stored in currentDialog, so state changes do not cancel it.
		new AlertDialog.Builder(this)
				.setTitle(details)
				.setMessage(getString(R.string.answer_call))
				.setPositiveButton(getString(android.R.string.yes),
						new CallWaitingAnswerListener(this))
				.setNegativeButton(getString(android.R.string.no),
						new CallWaitingDeclineListener(this)).show();
	}

	/**
	 * Sets the caller data for the current call
	 * 
	 * @param contact
	 *            the number of the other party
	 * 
	 * @param divertName
	 *            the name or number the call was diverted from, if any
	 */
	private void setCallData(String contact, String divertName) {
		// Three outcomes. With an empty contact and no skipNumberCheck, both lines show the
		// unknown name. For an out-call feature, both lines show the feature text. Otherwise the
		// number, name, diversion text and contact picture are filled in.
		if (!SipService.skipNumberCheck && AppUtils.isEmpty(contact)) {
			callerNumberText.setText(getString(R.string.unknownName));
			callerNumberText.setVisibility(View.VISIBLE);
			callerNameText.setText(getString(R.string.unknownName));
			callerNameText.setVisibility(View.VISIBLE);
			AppUtils.log(TAG,
					"setCallData(): number is empty or null, aborting...",
					LogLevel.ERROR);
		} else if (SipService.getInstance().isOutCallFeature()) {
			// outbound items scenario
			callerNumberText.setText(getString(R.string.outcall_feature_text_in_incall_screen));
			callerNumberText.setVisibility(View.VISIBLE);
			callerNameText.setText(getString(R.string.outcall_feature_text_in_incall_screen));
			callerNameText.setVisibility(View.VISIBLE);
		} else {
			// %23 is the percent-encoding of the hash sign; it is decoded so the number shows as
			// dialed.
			if (contact.contains("%23")) {
				Logger.debug(TAG, "the number contains %23");
				contact = contact.replaceAll("%23", "#");
			}
			callerNumberText.setText(contact);
			callerNumberText.setVisibility(View.VISIBLE);

			// A name already held in contactName (from the intent or a call entry) is kept; the
			// address book lookup runs only when it is empty.
			if (AppUtils.isEmpty(contactName)) {
				contactName = AppUtils.lookupContactName(contact);
			}
			
			// Diversion text is shown whichever way the name line is filled, as long as divertName
			// is not empty.
			if (contactName != null && contactName.length() > 0) {
				callerNameText.setText(contactName);
				callerNameText.setVisibility(View.VISIBLE);
				if (!AppUtils.isEmpty(divertName)) {
					diversionText.setText(getString(R.string.callcard_utitle_callforwarding) +" "+divertName);
					diversionText.setVisibility(View.VISIBLE);
				}
			} else {
				// No contact name known, show the calling party number.
				callerNameText.setText(contact);
				if (!AppUtils.isEmpty(divertName)) {
					diversionText.setText(getString(R.string.callcard_utitle_callforwarding) +" "+divertName);
					diversionText.setVisibility(View.VISIBLE);
				}
				
				Logger.warn(TAG, "Name shown in call card is: "
						+ callerNameText.getText());
				callerNameText.setVisibility(View.VISIBLE);
			}

			/**
			 * Load the name, ringtone and image of the contact if any
			 */
			if (AppUtils.isNotEmpty(contact)) {
				// The contacts lookup below can override the name chosen above; the contact's custom
				// ringtone is played only while the incoming call rings.
				Uri contactUri;

				// Projection column order matters below: 0 is the contact id, 1 the display name,
				// 2 the custom ringtone.
				Cursor contactLookupCursor = null;
				String[] phoneLookupProjection = new String[] {
						ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup.CUSTOM_RINGTONE };

				// Uri.encode keeps characters such as the hash sign from being read as URI syntax
				// in the filter path.
				contactUri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
								.encode(contact));
				// An IllegalArgumentException leaves the cursor null, which skips the whole lookup
				// block.
				try {
					contactLookupCursor = getContentResolver().query(
							contactUri, phoneLookupProjection, null, null,
							null);
				} catch (IllegalArgumentException e) {
					Logger.logException(e);
				}

				try {
					if (contactLookupCursor != null) {
						// isFirst after moveToFirst is true only when at least one row matched;
						// only that first match is used.
						contactLookupCursor.moveToFirst();
						if (contactLookupCursor.isFirst()) {
							// This lookup name overrides the name line chosen above but does not
							// update contactName.
							String contactName2 = contactLookupCursor
									.getString(1);
							Logger.warn(TAG, "Contact found: "
									+ contactName2);
							callerNameText.setText(contactName2);
							callerNameText.setVisibility(View.VISIBLE);
							String ringtone = contactLookupCursor.getString(2);
							// The contact's ringtone plays only while the card is in
							// INCOMING_CALL.
							if (AppUtils.isNotEmpty(ringtone) && viewState == CallViewState.INCOMING_CALL) {
								RingtonePlayer.play(Uri.parse(ringtone));
							}
							// The picture is loaded by the contact id from column 0.
							Bitmap loadedBitmap = ContactsHandler
									.loadContactPicture(this,
											contactLookupCursor.getLong(0),
											true);
							if (loadedBitmap != null) {
								Logger.info(TAG,
										"Contact has a picture");

								contactImage.setImageBitmap(loadedBitmap);
								hasContactPhoto = true;
							}
						}
					}
				} catch (Exception e) {
					AppUtils.logException(TAG, e);
				} finally {
					// The cursor is closed on every path, including exceptions from getString or
					// the picture load.
					if (contactLookupCursor != null) {
						contactLookupCursor.close();
					}
				}

				/**
				 * If there is no photo associated with the contact, show the
				 * standard picture instead.
				 */
				if (!hasContactPhoto) {
					// Without a loaded picture, the default picture is shown for any non-empty
					// contact.
					contactImage
							.setImageResource(R.drawable.ic_contact_picture_large);
				}
			}
		}
	}

	/**
	 * Method that specifies the names of the active calls in CallCard
	 * 
	 * @param activeCalls
	 *            the List containing all the active calls
	 * @param status
	 *            the current status of the call
	 */
	private void updateActiveCallers(List<CallEntry> activeCalls, String status) {
		// Empty or null lists hide the other-ongoing-call view.
		if (activeCalls != null && !activeCalls.isEmpty()) {
			String name = "";
			// Example: one active call with display name empty and number 123 sets contactName to
			// 123, so setCallData skips the address book name lookup.
			if (activeCalls.size() == 1) {// there's only 1 call active
				// show the name or number of that call on the name box
				try {
					String displayName = activeCalls.get(0).getDisplayName();
					if (AppUtils.isNotEmpty(displayName)) {
						contactName = displayName;
					} else {
						contactName = activeCalls.get(0).getNumber();
					}
					CallEntry lastCallEntry = activeCalls.get(0);
					// The diversion name is preferred, with the diversion number as fallback.
					setCallData(
							activeCalls.get(0).getNumber(),
							AppUtils.isNotEmpty(lastCallEntry
									.getDiversionName()) ? lastCallEntry
									.getDiversionName() : lastCallEntry
									.getDiversionNumber());
					// The early return keeps the other-call view hidden when there is a single
					// call.
					anotherOngoingCallView.setVisibility(View.GONE);
					// If a RemoteException is thrown above, this return is skipped and the code
					// below shows the other-call view with an empty name.
					return;
				} catch (RemoteException e) {
					Logger.logException(e);
				}
			} else if (activeCalls.size() > 1) {
				// there is more than 1 active call, the last one is shown
				// on the top
				try {
					// With several active calls, the last entry becomes the main caller. Example:
					// calls A, B, C show C on top and list A and B in the other-call view.
					CallEntry lastCallEntry = activeCalls
							.get(activeCalls.size() - 1);
					String displayName = lastCallEntry.getDisplayName();
					if (AppUtils.isNotEmpty(displayName)) {
						contactName = displayName;
					}
					setCallData(lastCallEntry.getNumber(), AppUtils.isNotEmpty(lastCallEntry
							.getDiversionName()) ? lastCallEntry.getDiversionName() : lastCallEntry
							.getDiversionNumber());
				} catch (RemoteException e) {
					Logger.logException(e);
				}

				// the name shown in the anotherCall icon
				for (int i = 0; i < activeCalls.size() - 1; i++) {
					try {
						if (!AppUtils.isEmpty(name)) {
							name += "\n";
						}
						if (!AppUtils.isEmpty(activeCalls.get(i)
								.getDisplayName())) {
							name += activeCalls.get(i).getDisplayName();
						} else {
							name += activeCalls.get(i).getNumber();
						}
					} catch (RemoteException e) {
						Logger.logException(e);
						e.printStackTrace();
					}
				}

				Logger.warn(TAG, "activeCallers.size() is "
						+ activeCalls.size() + "name of the second call: "
						+ name + " status: " + status);
			}
			// Reached for several calls, or for one call whose getters threw.
			ongoingCallNameText.setText(name);
			anotherOngoingCallView.setVisibility(View.VISIBLE);
		} else {
			anotherOngoingCallView.setVisibility(View.GONE);
		}
	}

	/**
	 * Method that specifies which calls are on hold, if any
	 * 
	 * @param activeCalls
	 *            the List containing all the active calls
	 * @param onHoldCalls
	 *            the List containing all the calls on hold
	 */
	private void updateOnHoldCalls(List<CallEntry> activeCalls,
			List<CallEntry> onHoldCalls) {
		// Names are joined with newlines in list order, using the display name or, failing that,
		// the number.
		String name = "";

		// Shown unless the list is null or empty, or holds exactly one call while no call is
		// active. Examples: 1 held and 0 active hides the view; 1 held and 1 active shows it; 2
		// held and 0 active shows it.
		if (onHoldCalls != null
				&& (!onHoldCalls.isEmpty() && (onHoldCalls.size() != 1 || !activeCalls
						.isEmpty()))) {
			try {
				for (int i = 0; i < onHoldCalls.size(); i++) {
					if (!AppUtils.isEmpty(name)) {
						name += "\n";
					}

					if (!AppUtils.isEmpty(onHoldCalls.get(i).getDisplayName())) {
						name += onHoldCalls.get(i).getDisplayName();
					} else {
						name += onHoldCalls.get(i).getNumber();
					}

					Logger.warn(TAG, "displayOnHoldCallStatus; name [" + i
							+ "]:" + name);
				}

				// If every name and number was empty, the unknown name string is shown instead of
				// a blank line.
				if (AppUtils.isEmpty(name)) {
					name = getString(R.string.unknownName);
				}
			} catch (RemoteException e) {
				Logger.logException(e);
			}
		} else {
			// Returns early so the name text stays as it was.
			onHoldCallView.setVisibility(View.GONE);
			return;
		}

		onHoldCallNameText.setText(name);
		onHoldCallView.setVisibility(View.VISIBLE);
	}

	/**
	 * Method that specifies a status for the feature
	 * 
	 * @param isFeatureTerminated
	 *            the status of the feature to be specified
	 */
	public static void setDtmfPending(boolean isFeatureTerminated) {
		// Stores the flag that updateViewForState and onStart use to disable the end button.
		featureTerminated = isFeatureTerminated;
	}

	/**
	 * When the proximity is triggered set the Brightness to the lowest level to
	 * turn off the screen
	 * 
	 * @param dimScreen
	 * @param brightness
	 */
	private void setScreenDimmed(boolean dimScreen, float brightness) {
		// Brightness 0.01 is used while near; -1 is Android's override-none value, which hands
		// brightness back to the system.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness;
		if (dimScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// The edited attributes take effect only once they are set back on the window.
		getWindow().setAttributes(params);
	}

	/**
	 * Pass key events to DialPad.
	 */
	private boolean handleDialerKey(KeyEvent event) {
		// False when the dialer is gone (after onDestroy) or does not take the key.
		return dialer != null && dialer.forwardKeyEvent(event);
	}

	/**
	 * Checks if the call is ringing, either by its own flag or by a 180
	 * alert for its call id.
	 */
	private static boolean isRinging(CallEntry call, List<Alert> alerts) {
		try {
			// The call's own ringing flag is checked first; alerts are searched only when it is
			// false and the call has a call id.
			if (call.isRingingNow()) {
				return true;
			}

			if (AppUtils.isNotEmpty(call.getCallId())) {
				for (Alert alert : alerts) {
					// An alert counts when its type equals the reason phrase the SIP stack returns
					// for 180 and its call id matches this call's.
					if (alert.getType().equals(
							com.jalreto.stack.gov.nist.siplite.message.SipResponse.getReasonPhrase(180))
							&& call.getCallId().equals(alert.getCallId())) {
						return true;
					}
				}
			}
		} catch (Exception e2) {
			AppUtils.logException(TAG,
					"checkIsRinging() exception occurred:", e2);
		}

		return false;
	}

	/**
	 * Updates the UI elements of CallCard according to the desired current
	 * state
	 * 
	 * @param lastViewState
	 *            the current state of the call
	 */
	private void updateViewForState(CallViewState lastViewState) {
		// Without native mute, the mute button is hidden whenever no SIP call is active. With
		// native mute, it is always visible. When visible, it mirrors SipService.muted.
		if (!AppUtils.isNativeMuteAvailable()) {
			// if the mute is controlled via media
			// we must not reset the mute based on the call state.
			if (!SipService.getInstance().isSipCallActive()) {
				// the user is in GSM mode
				muteButton.setVisibility(View.GONE);
			}else{
				muteButton.setVisibility(View.VISIBLE);
				muteButton.setChecked(SipService.muted);
			}
		}else {
			muteButton.setVisibility(View.VISIBLE);
			muteButton.setChecked(SipService.muted);
		}
		
		// Hold is offered only while registered.
		if (SipService.getInstance().isRegistered()) {
			holdButton.setVisibility(View.VISIBLE);
		} else {
			holdButton.setVisibility(View.GONE);
		}

		// When call control is not supported, the speaker button's visibility is left as it is.
		if (AppUtils.isCallControlSupported()) {
			if (SipService.getInstance().isSipCallActive()) {
				speakerButton.setVisibility(View.VISIBLE);
			} else {
				speakerButton.setVisibility(View.GONE);
			}
		}
		
		// Checked on every redraw, so a pending terminated feature keeps the end button disabled
		// across states.
		if (featureTerminated) {
			Logger
					.info(TAG,
							"Incall....Terminated feature, do not show red button");
			endButton.setEnabled(false);
		} else {
			Logger
					.info(TAG,
							"Incall....Not Terminated feature, show red button");
			endButton.setEnabled(true);
		}
		Logger.info(TAG, "isHavingPhoto is: " + hasContactPhoto);
		if (!hasContactPhoto) {
			contactImage
					.setImageResource(R.drawable.ic_contact_picture_large);
		}
		
		// Each case sets the status text, footer color, offline overlay, feature-unavailable text
		// and hold enablement for its state.
		switch (lastViewState) {
		case IN_CALL:
			Logger.verbose(TAG, "IN_CALL; sCurrentState: "
					+ currentState);
			stateText.setVisibility(View.INVISIBLE);
			setFooterColor(R.color.call_card_color_state_green);

			dialerOfflineOverlay.setVisibility(View.INVISIBLE);
			featuresUnavailableText.setText(R.string.menu_noFeature);
			holdButton.setEnabled(true);
			inCallFeatures.startFeaturesUpdate();
			// The recursive call redraws for the hold state but does not change viewState, so
			// viewState stays IN_CALL while the screen shows the held look.
			if (currentState == 12) {
				// the correct state is ON_HOLD
				updateViewForState(CallViewState.ON_HOLD);
			} else if (currentState == 120) {
				updateViewForState(CallViewState.PUT_ON_HOLD);
			}
			break;
		case ON_HOLD:
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.call_card_state_on_hold);
			setFooterColor(R.color.call_card_color_state_orange);

			dialerOfflineOverlay.setVisibility(View.INVISIBLE);
			featuresUnavailableText.setText(R.string.menu_noFeature);
			holdButton.setEnabled(true);
			break;
		case PUT_ON_HOLD:
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.call_card_state_held);
			setFooterColor(R.color.call_card_color_state_orange);

			dialerOfflineOverlay.setVisibility(View.INVISIBLE);
			featuresUnavailableText.setText(R.string.menu_noFeature);
			holdButton.setEnabled(true);
			break;
		// A ringing incoming call swaps the end and quick buttons for the sliding tab, which
		// answers or rejects through onCallAction.
		case INCOMING_CALL:
			endButton.setVisibility(View.GONE);
			quickButtons.setVisibility(View.GONE);
			slidingTabHolder.setVisibility(View.VISIBLE);

			dialerOfflineOverlay.setVisibility(View.INVISIBLE);
			featuresUnavailableText.setText(R.string.menu_noFeature);
			holdButton.setEnabled(false);

			stateText.setVisibility(View.VISIBLE);
			stateText.setText(getString(R.string.EXTRA_FEATURE_HERO_CALL) + " "
					+ getString(R.string.call_card_via_office));
			setFooterColor(R.color.call_card_color_state_blue);
			break;
		case CALLBACK:
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.call_card_state_callback);
			setFooterColor(R.color.call_card_color_state_blue);

			dialerOfflineOverlay.setVisibility(View.INVISIBLE);
			featuresUnavailableText.setText(R.string.menu_noFeature);
			holdButton.setEnabled(false);
			break;
		case DIALING:
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.call_card_state_dialing);
			setFooterColor(R.color.call_card_color_state_blue);

			dialerOfflineOverlay.setVisibility(View.INVISIBLE);
			featuresUnavailableText.setText(R.string.menu_noFeature);
			holdButton.setEnabled(false);
			break;
		case END_CALL:
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.call_card_state_end_call);
			setFooterColor(R.color.call_card_color_state_red);

			dialerOfflineOverlay.setVisibility(View.INVISIBLE);
			featuresUnavailableText.setText(R.string.menu_noFeature);
			holdButton.setEnabled(false);
			break;
		// The footer color is left unchanged here; the dialer page gets the offline overlay and
		// the features page the no-data text.
		case NO_NETWORK_CONNECTION:
			stateText.setVisibility(View.INVISIBLE);

			dialerOfflineOverlay.setVisibility(View.VISIBLE);
			featuresUnavailableText.setText(R.string.menu_noData_noFeature);
			holdButton.setEnabled(false);
			break;
		// Only the common part above applies; setViewState then puts the previous state back.
		case END_CALL_HANDOVER:
			Logger.verbose(TAG, "END_CALL_HANDOVER; sCurrentState: "
					+ currentState);
			break;
		default:
			break;
		}

		// Every state except INCOMING_CALL brings back the end and quick buttons and hides the
		// sliding tab.
		if (lastViewState != CallViewState.INCOMING_CALL) {
			slidingTabHolder.setVisibility(View.GONE);
			endButton.setVisibility(View.VISIBLE);
			quickButtons.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posts the given caller info to the UI thread of the current call card.
	 */
	private static void updateCallerNameOnUi(String gsmCallerInfo) {
		// Does nothing until onCreate has created the handler; the runnable then runs on the UI
		// thread.
		if ((instance != null && instance.handler != null)) {
			instance.handler.post(new WarningToneRunnable(gsmCallerInfo));
		}
	}

	/**
	 * Shows or hides the secure call icon.
	 */
	final void setSecureCallIconVisible(boolean isSecure) {
		// INVISIBLE keeps the icon's space in the layout; a layout without the icon is left alone.
		ImageView secureCallImg = (ImageView) callPage
				.findViewById(R.id.call_card_secure_call_img);
		if(secureCallImg != null){
			if(isSecure){
				secureCallImg.setVisibility(View.VISIBLE);
			}else{
				secureCallImg.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Update the displayed UI according to the sip service state notifications.
	 * 
	 * @param state
	 *            the sip service state
	 */
	void updateViewFromSipState(int state) {
		// The SIP branch maps a service state to a new view state, or returns after a refresh. The
		// GSM branch mostly redraws the current viewState and sets the dialer overlay itself.
		if(!SipService.gsmCallActive) {
			CallViewState newState = CallViewState.UNKNOWN;
			switch (state) {
			// After registration returns, a card showing NO_NETWORK_CONNECTION is redrawn from the
			// service's current snapshot; other states are kept.
			case 2:
			case 14:
				// Registered again: a card that showed the lost connection is redrawn from the
				// current call snapshot.
				if (viewState == CallViewState.NO_NETWORK_CONNECTION) {
					try {
						updateViewFromCallSnapshot(serviceWrapper.getService().getCallSnapshot());
					} catch (RemoteException e) {
						AppUtils.logException(TAG,
								"Exception when getting current signaling state: ",
								e);
					}
				}
	
				inCallFeatures.startFeaturesUpdate();
				return;
			// These states refresh only the features page.
			case 3:
			case 5:
				inCallFeatures.startFeaturesUpdate();
				return;
			// All three codes show END_CALL, which in setViewState schedules the card's dismissal.
			case 7:
			case 8:
			case 9:
				Logger.verbose(TAG, "updateViewFromSipState new state: END_CALL");
				newState = CallViewState.END_CALL;
				break;
			case 10:
				Logger.verbose(TAG, "CALL_ACCEPTED; updateViewFromSipState new state: IN_CALL");
				newState = CallViewState.IN_CALL;
				break;
			// Ignored here; ringing is drawn from snapshots and intents.
			case 11:
				return;
			// newState stays UNKNOWN, so after finish the code still falls through to
			// setViewState(UNKNOWN) and the overlay update.
			case 13:
				finish();
				break;
			case 15:
				// Silences the ringer and returns without changing the view.
				AudioHandler.getInstance(getApplicationContext()).silenceRinger();
				return;
			case 16:
				Logger.verbose(TAG, "updateViewFromSipState new state: NO_CONNECTION");
				newState = CallViewState.NO_NETWORK_CONNECTION;
				break;
			// Switches the call type label to the after-handover Wi-Fi text and shows the secure
			// icon when TLS transport is selected.
			case 17:
				Logger.verbose(TAG, "GSM to SIP HANDOVER ended");
				
				setCallType(5);
				setSecureCallIconVisible(ClientSettings.isTlsTransportSelected());
				
				Logger.info(TAG, "::::::is SipService.isMute? " + SipService.muted);
				// When not muted and audio goes to the speaker or a wired headset, the mic is
				// muted for 200 ms and then unmuted. Otherwise the mic is set to the shared muted
				// flag. The sleep blocks the calling thread.
				if(!SipService.muted && (AppUtils.isSpeakerRouted() || AppUtils.isWiredHeadsetOn())){
					AppUtils.setMicMuted(true);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					AppUtils.setMicMuted(false);
				}else{
					AppUtils.setMicMuted(SipService.muted);
				}
				
				// dismissDialog throws if that dialog was never shown; the exception is ignored on
				// purpose.
				try {
					dismissDialog(DIALOG_CALL_NOT_MUTED);
				} catch (Exception e) {
				}
				invalidateOptionsMenu();
	
				// setViewState treats END_CALL_HANDOVER as a one-off and restores the previous
				// state.
				newState = CallViewState.END_CALL_HANDOVER;
				Logger.verbose(TAG, "ViewStates.END_CALL_HANDOVER;");
				break;
			default:
				Logger.error(TAG, "Unknown view state");
				return;
			}
	
			setViewState(newState);
			
			try {
				// The offline overlay follows registration on every path that reaches here.
				dialerOfflineOverlay.setVisibility(SipService.getInstance().isRegistered() ? View.INVISIBLE
						: View.VISIBLE);
			} catch (Exception e) {
				AppUtils.logException(TAG, e);
			}
		} else {
			switch (state) {
			case 2:
			case 14:
				if (viewState == CallViewState.NO_NETWORK_CONNECTION) {
					// Here the snapshot comes straight from the service instance instead of the
					// bound wrapper.
					updateViewFromCallSnapshot(SipService.getInstance()
							.getCallStatus());
				}
				inCallFeatures.startFeaturesUpdate();
				// Re-applying the current state redraws buttons that depend on registration and
				// call type without moving to a new state.
				setViewState(viewState);
				dialerOfflineOverlay.setVisibility(View.INVISIBLE);
				break;
			case 3:
			case 5:
				inCallFeatures.startFeaturesUpdate();
				setViewState(viewState);
				// These states keep the current view state but show the dialer's offline overlay.
				dialerOfflineOverlay.setVisibility(View.VISIBLE);
				break;
			case 7:
			case 8:
			case 9:
				Logger.verbose(TAG, "updateViewFromSipState new state: END_CALL");
				setViewState(CallViewState.END_CALL);
				break;
			case 16:
				Logger.verbose(TAG,
						"updateViewFromSipState new state: NO_CONNECTION");
				// A callback in progress keeps its state; otherwise viewState is set before
				// setViewState and features are refreshed first.
				if (viewState != CallViewState.CALLBACK) {
					viewState = CallViewState.NO_NETWORK_CONNECTION;
					inCallFeatures.startFeaturesUpdate();
					setViewState(viewState);
				}
				break;
			case 17:
				Logger.verbose(TAG, "SIP to GSM HANDOVER: SipService.isMute: " + SipService.muted);
				// Switches the call type label to the after-handover GSM text; the secure icon is
				// hidden for the GSM leg.
				setCallType(4);
				setSecureCallIconVisible(false);
				
				// When muted and native mute exists, the mic mute is re-applied up to 9 times, 100
				// ms apart (about 900 ms), whenever it is found off.
				if(SipService.muted && AppUtils.isNativeMuteAvailable()){
					for(int i=0;i<9;i++){
						if(!AppUtils.isNativeMuted()){
							// keep the native audio muted
							AppUtils.setMicMuted(true);
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				//rebuild the state
				setViewState(viewState);
				
				// Without native mute, a muted call cannot stay muted. The user gets the not-muted
				// dialog plus NotMutedWarningRunnable, and the shared muted flag is cleared.
				if (SipService.muted && !AppUtils.isNativeMuteAvailable() && handler != null) {
					try {
						showDialog(DIALOG_CALL_NOT_MUTED);
						handler.post(new NotMutedWarningRunnable(this));
					} catch (Exception e) {
						AppUtils.logException(TAG, "Exception while trying to show call-not-muted-anymore dialog: ", e);
					}
					
					SipService.muted = false;
				}
				invalidateOptionsMenu();
				break;
			// These codes refresh features, redraw the current state and set the overlay by
			// registration.
			case 18:
			case 19:
				inCallFeatures.startFeaturesUpdate();
				setViewState(viewState);
	
				try {
					dialerOfflineOverlay.setVisibility(SipService.getInstance().isRegistered() ? View.INVISIBLE
							: View.VISIBLE);
				} catch (Exception e) {
					AppUtils.logException(TAG, e);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Header hiding applies to wide layouts only; narrow layouts always keep the header.
	 */
	private void setHeaderVisible(boolean visible) {
		if (!wideLayout)
			return;

			if (visible) {
				headerBottom.setVisibility(View.VISIBLE);
				header.setVisibility(View.VISIBLE);
			} else {
				headerBottom.setVisibility(View.GONE);
				header.setVisibility(View.GONE);
			}
	}

	/**
	 * Takes a color resource id and applies the resolved color to both the page indicator footer
	 * and the header strip.
	 */
	private synchronized void setFooterColor(int color) {
		pageIndicator.setFooterColor(getResources().getColor(color));
		headerBottom.setBackgroundColor(getResources().getColor(color));
	}

	/**
	 * Calls the hidden AudioSystem.setDeviceConnectionState through reflection with the same
	 * device argument for both cases and a connection state of 1 or 0. Any missing class or method
	 * is logged.
	 */
	private static void setBluetoothDeviceState(boolean connected) {

		try {

			// Get AudioSystem class
			Class<?> _audioSystem = Class
					.forName("android.media.AudioSystem");

			Object[] arg1 = new Object[3];
			arg1[0] = Integer.valueOf(4);
			arg1[1] = Integer.valueOf(0); // Disconnect
			arg1[2] = new String("");

			Object[] arg2 = new Object[3];
			arg2[0] = Integer.valueOf(4);
			arg2[1] = Integer.valueOf(1); // Connect
			arg2[2] = new String("");

			Method setConnectionState = _audioSystem.getMethod("setDeviceConnectionState",
					new Class[] { int.class, int.class, String.class });
			setConnectionState.setAccessible(true);

			if (connected) {
				setConnectionState.invoke(null, arg2);
			} else {
				setConnectionState.invoke(null, arg1);
			}

		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}
	}

	/**
	 * @param type
	 *            the connection type as an integer
	 */
	final void setCallType(int type) {
		// Example: type -1 (no intent extra) keeps the current label because stringRes stays 0,
		// and leaves the warning button visible.
		int stringRes = 0;
		boolean showWarningButton = true;

		callType = type;
		Logger.info(TAG,
				"mCallType: " + callType);
		switch (callType) {
		case CALL_TYPE_VOIP_WIFI:
			stringRes = R.string.call_voip_via_wifi;
			break;
		case CALL_TYPE_VOIP_3G:
			stringRes = R.string.call_voip_via_3g;
			break;
		case CALL_TYPE_GSM:
			stringRes = R.string.call_via_gsm;
			// GSM, callback and after-handover-GSM calls hide the bad quality button; the other
			// known types leave it showing.
			showWarningButton = false;
			break;
		case CALL_TYPE_CALLBACK:
			stringRes = R.string.callback_via_gsm;
			showWarningButton = false;
			break;
		case 4:
			stringRes = R.string.call_after_handover_via_gsm;
			showWarningButton = false;
			break;
		case 5:
			stringRes = R.string.call_after_handover_via_wifi;
			break;
		default:
			break;
		}

		if (badQualityButton != null) {
			badQualityButton
					.setVisibility(showWarningButton ? View.VISIBLE : View.GONE);
		}
		// Both views may be absent before initViews; an unknown type leaves the text unchanged.
		if (callTypeText != null && stringRes != 0) {
			callTypeText.setText(stringRes);
		}
	}

	/**
	 * Play a short warning tone twice.
	 */	
	protected static void playWarningTone() {
		// Plays two 500 ms tones on the voice call stream, blocking the calling thread for about
		// one second.
		AppUtils.log(TAG, "Playing warning sound.", LogLevel.DEBUG);

		ToneGenerator toneGenerator = null;
		
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);

			for (int i = 0; i < 2; i++) {
				toneGenerator.startTone(28);
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
					// Just continue
				}
				// The tone is stopped even if the sleep was interrupted, so each round ends
				// silent.
				toneGenerator.stopTone();
			}
		} catch (Exception e) {
			AppUtils
					.logException(
							TAG,
							"Exception when playing the call-not-muted-anymore dialog warning sound: ",
							e);
		} finally {
			if (toneGenerator != null) {
				// The generator is released in every case, including a failed start.
				toneGenerator.release();
			}
		}
	}

	/**
	 * Cache layout elements
	 */
	private void initViews() {
		Logger.info(TAG, ":::callcard initMembers:::");
		callCardLayout = findViewById(R.id.call_card_layout);
		// instantiateItem pulls each page out of the adapter by index; the views of each page are
		// then looked up inside it.
		dialerPage = (View) viewPager.getAdapter().instantiateItem(viewPager, PAGE_DIALER);
		dialer = (DTMFTwelveKeyDialer) dialerPage
				.findViewById(R.id.call_card_twelve_key_dialer);
		// The dialer is given this activity as its host before use.
		dialer.setupDialer(this);
		dialerOfflineOverlay = dialerPage.findViewById(R.id.dialer_offline_overlay);
		callPage = (View) viewPager.getAdapter().instantiateItem(viewPager, PAGE_CALL);
		AppUtils.trace();
		featuresPage = (View) viewPager.getAdapter().instantiateItem(viewPager, PAGE_FEATURES);
		inCallFeatures = (InCallFeaturesView) featuresPage.findViewById(R.id.call_card_incall_features);
		// The features view is set up with this activity; many state handlers later call
		// startFeaturesUpdate on it.
		inCallFeatures.setup(this);
		featuresUnavailableText = (TextView) featuresPage.findViewById(R.id.call_card_incall_features_unavailable);
		slidingTabHolder = (ViewGroup) findViewById(R.id.call_card_sliding_tab_holder);
		slidingTab = (SlidingTab) findViewById(R.id.call_card_sliding_tab);
		// Slide results come back through onCallAction.
		slidingTab.setOnTriggerListener(this);
		headerBottom = findViewById(R.id.call_card_header_bottom);
		header = findViewById(R.id.call_card_header);
		stateText = (TextView) callPage.findViewById(R.id.call_card_state);
		actionBar = getSupportActionBar();
		// The chronometer lives in a custom action bar view; onCallConnected starts it and onPause
		// stops it.
		actionBar.setCustomView(R.layout.actionbar_chronometer);
		actionBar.setDisplayShowCustomEnabled(true);
		chronometer = (Chronometer) actionBar.getCustomView().findViewById(R.id.abChronometer);
		
		// At creation the secure icon shows only for a TLS transport with a call active or
		// incoming.
		setSecureCallIconVisible((ClientSettings.isTlsTransportSelected() && SipUtil.isCallActiveOrIncoming()));
		callerNameText = (TextView) findViewById(R.id.call_card_caller_name);
		callerNumberText = (TextView) findViewById(R.id.call_card_caller_number);
		contactImage = (ImageView) callPage.findViewById(R.id.call_card_contact_img);
		badQualityButton = (ImageButton) findViewById(R.id.bad_call_quality_button);
		badQualityButton.setOnClickListener(this);
		// Hidden until setCallType decides.
		badQualityButton.setVisibility(View.GONE);
		diversionText = (TextView) findViewById(R.id.call_card_diversion_number);
		anotherOngoingCallView = callPage.findViewById(R.id.call_card_another_ongoing_call);
		ongoingCallNameText = (TextView) callPage.findViewById(R.id.call_card_another_ongoing_call_name);
		onHoldCallView = callPage.findViewById(R.id.call_card_another_onhold_call);
		onHoldCallView.setOnClickListener(this);
		onHoldCallNameText = (TextView) callPage.findViewById(R.id.call_card_another_onhold_call_name);
		quickButtons = callPage.findViewById(R.id.call_card_quick_btns);
		speakerButton = (ToggleButton) callPage.findViewById(R.id.call_card_speaker_btn);
		speakerButton.setOnClickListener(this);
		// The speaker button works only where AudioHandler reports a speaker.
		speakerButton.setEnabled(AudioHandler.getInstance(getApplicationContext()).isSpeakerAvailable());
		muteButton = (ToggleButton) callPage.findViewById(R.id.call_card_mute_btn);
		muteButton.setOnClickListener(this);
		holdButton = (ToggleButton) callPage.findViewById(R.id.call_card_hold_btn);
		holdButton.setOnClickListener(this);
		bluetoothButton = (ToggleButton) callPage.findViewById(R.id.call_card_bluetooth_btn);
		bluetoothButton.setVisibility(View.GONE);
		endButton = (Button) findViewById(R.id.call_card_end_btn);
		endButton.setOnClickListener(this);
		// Wide layouts hide the contact picture and take the call type label from the alternate
		// view id.
		if (wideLayout) {
			contactImage.setVisibility(View.INVISIBLE);
			stateText.setBackgroundColor(Color.TRANSPARENT);
			callTypeText = (TextView) findViewById(R.id.call_card_call_type_bak);
		} else {
			callTypeText = (TextView) callPage.findViewById(R.id.call_card_call_type);
			callTypeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swiping between pages is allowed only in IN_CALL, ON_HOLD, PUT_ON_HOLD and
	 * NO_NETWORK_CONNECTION; any other state pins the call page.
	 */
	private void checkSwiping() {
		Logger.info(TAG, "checkSwiping() viewState: "
				+ viewState);

		// Checking and handling if the swiping shall be enabled or disabled
		if (viewState != CallViewState.IN_CALL
				&& viewState != CallViewState.ON_HOLD
				&& viewState != CallViewState.PUT_ON_HOLD
				&& viewState != CallViewState.NO_NETWORK_CONNECTION) {
			pageIndicator.setSwipingEnabled(false);
			swipingEnabled = false;
			showCallPage();
		} else {
			pageIndicator.setSwipingEnabled(true);
			swipingEnabled = true;
		}
	}

	/**
	 * @return the call type from the intent
	 */
	private int getCallTypeFromIntent() {
		// Returns -1 when the extra is missing or reading it fails.
		int callType = -1;
		try {
			callType = getIntent().getIntExtra(
					"com.jalreto.mcclient.service.PHONE_TYPE", -1);
			Logger.warn(TAG,
					"callType: " + callType);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return callType;
	}

	/**
	 * Loads the contact name from the intent
	 */
	private void loadContactNameFromIntent() {
		try {
			// getStringExtra gives null for a missing extra; an exception gives an empty string.
			contactName = getIntent().getStringExtra("com.jalreto.mcclient.service.CONTACT_NAME");
			Logger.debug(TAG,
					"setContactName(): " + contactName);
		} catch (Exception e) {
			Logger.logException(e);
			contactName = "";
			Logger.debug(TAG,
					"Exception: setContactName(): " + contactName);
		}
	}

	private void loadContactNumberFromIntent() {
		try {
			contactNumber = getIntent().getStringExtra("com.jalreto.mcclient.service.PHONE_NUMBER");
			Logger.debug(TAG,
					"setContactNumber(): " + contactNumber);
		} catch (Exception e) {
			Logger.logException(e);
			contactNumber = "";
			Logger.debug(TAG,
					"Exception: setContactNumber(): " + contactNumber);
		}
	}

	/**
	 * @return true if the intent is for an outgoing call. False, if it's not an
	 *         outgoing call.
	 */
	private boolean isOutgoingCallIntent() {
		// Checks the launching intent. onNewIntent does not replace it, so later intents do not
		// change this answer.
		Intent intent = getIntent();
		if (intent.getAction() != null
				&& intent.getAction().equals(
						"com.jalreto.mcclient.service.OUTGOING_CALL_STARTED")) {
			return true;
		}
		return false;
	}

	/**
	 * Restores the volume control stream once the call ends
	 */
	private void restoreVolumeControlStream() {
		// Restores the stream saved when IN_CALL was applied, then marks nothing as saved so a
		// second call does nothing.
		if (savedVolumeControlStream != -1) {
			setVolumeControlStream(savedVolumeControlStream);
			savedVolumeControlStream = -1;
		}
	}

	/**
	 * Schedules the dismissal of the CallCard after a delay
	 */
	private void scheduleCardDismiss() {
		// Dismisses the card through DelayedEndCallTask after DELAY_MS.
		new DelayedRunner().runAfter(new DelayedEndCallTask(this),
				DELAY_MS);
	}

	/**
	 * Schedules a timeout on the Callback call after the service's callback delay
	 */
	private void scheduleCallbackTimeout() {
		// Schedules a timeout on the callback call after the service's callback delay,
		// SipService.CALLBACK_TIMEOUT_MS.
		new DelayedRunner()
				.runAfter(new CallbackTimeoutTask(this),
						SipService.CALLBACK_TIMEOUT_MS);
	}

	/**
	 * End the Chronometer timer
	 */
	void stopChronometer() {
		// Does nothing when the chronometer is not running.
		if (chronometerRunning) {
			chronometer.stop();
			chronometerRunning = false;
		}
	}

	/**
	 * Removes the Sliding Tab once the Incoming Call is no longer ringing
	 */
	private void resetSlidingTab() {
		// Removes the sliding tab from its holder for good on this instance and clears its
		// listener, so a second slide cannot fire onCallAction.
		slidingTabHolder.setVisibility(View.GONE);
		endButton.setVisibility(View.VISIBLE);
		quickButtons.setVisibility(View.VISIBLE);
		slidingTab.clearTriggerListener();
		slidingTabHolder.removeAllViews();
		slidingTab = null;
	}
	
	/**
	 * Shows a dialog asking the user to manually hang up the call
	 */
	void showManualHangupDialog() {
		// Cancelable; OK goes to ManualHangupListener. A failure while showing is logged.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.please_hangup_manually)
					.setCancelable(true)
					.setNegativeButton(R.string.dialog_ok,
							new ManualHangupListener(this));
			AlertDialog alert = builder.create();
			alert.setOwnerActivity(this);

			try {
				alert.show();
			} catch (Exception e) {
				AppUtils.logException(TAG,
						"Exception while trying to show ManualHangupDialog: ", e);
			}
		} catch (Exception e) {
			AppUtils.logException(TAG,
					"Exception in showManualHangupDialog(): ", e);
		}
	}
	
	/**
	 *  Present a dialog asking the user to handover, or decide later.
	 */
	void showBadCallQualityDialog() {
		// The dialog is kept in currentDialog so that hold, end-call and handover states can
		// cancel it.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.bad_call_quality_alert)
					.setCancelable(true)
					.setNegativeButton(R.string.sim_switched_button_later,
							new BadQualityLaterListener(this))
					.setPositiveButton(R.string.EXTRA_FEATURE_HANDOVER,
							new BadQualityHandoverListener(this));
			currentDialog = builder.create();
			currentDialog.setOwnerActivity(this);

			try {
				currentDialog.show();
			} catch (Exception e) {
				AppUtils.logException(TAG,
						"Exception while trying to show ManualHangupDialog: ", e);
			}
		} catch (Exception e) {
			AppUtils.logException(TAG,
					"Exception in showManualHangupDialog(): ", e);
		}
	}

	/**
	 * Enable the proximity sensor handling, if not yet enabled.
	 */
	private synchronized void enableProximitySensor() {
		// Runs once until disabled, because a non-null monitor blocks re-entry. Automatic
		// brightness is switched to manual for the call and remembered in savedBrightnessMode.
		if (proximityEnabled && proximitySensor == null) {
			// save the user's current brightness mode
			try {
				if (Settings.System.getInt(getContentResolver(), SCREEN_BRIGHTNESS_MODE) == BRIGHTNESS_MODE_AUTO) {
					savedBrightnessMode = BRIGHTNESS_MODE_AUTO;
					// temporary change the brightness mode to manual
					Settings.System.putInt(getContentResolver(), SCREEN_BRIGHTNESS_MODE,
							BRIGHTNESS_MODE_MANUAL);
				}
			} catch (Settings.SettingNotFoundException e) {
				AppUtils.logException(TAG, e);
			}

			Logger.info(TAG, "proximitySensorOn() - mLastDistance: "
					+ lastProximityDistance);

			// Check the last Proximity situation to avoid missing the previous
			// events
			if (lastProximityDistance == 0.0f) {
				// Near to object... set the screen off!
				setScreenDimmed(true, 0.01f);
				callCardLayout.setVisibility(View.GONE);
				touchEnabled = false;
				supportInvalidateOptionsMenu();
			}
			
			Logger.info(TAG, "Registering SensorEventListener.");

			// The monitor reports to onSensorChanged.
			proximitySensor = new ProximitySensorMonitor(
					(SensorManager) getSystemService(Context.SENSOR_SERVICE));

			proximitySensor.register(this);
		}
	}

	/**
	 * Re-enable touch and return the brightness back to the default, then
	 * stop the proximity sensor handling
	 */
	synchronized void disableProximitySensor() {
		// The screen, touch and layout are restored even when no monitor is registered.
		touchEnabled = true;
		supportInvalidateOptionsMenu();
		callCardLayout.setVisibility(View.VISIBLE);
		setScreenDimmed(false, -1);

		if (proximitySensor != null) {
			if (proximityEnabled) {
				Logger.info(TAG, "Unregistering SensorEventListener...");
				proximitySensor.unregister();
			}
			// restore the brightness mode backup if it was saved before
			if (savedBrightnessMode != -1) {
				Settings.System.putInt(getContentResolver(), SCREEN_BRIGHTNESS_MODE,
						savedBrightnessMode);
				savedBrightnessMode = -1;
			}
			proximitySensor = null;
		}
		// With no call left, the last reading is set to far so the next enable does not start
		// blanked. A failing service also resets it.
		try {
			if (!SipService.getInstance().isInCall()) {
				lastProximityDistance = 1.0F;
			}
		} catch (Exception e) {
			lastProximityDistance = 1.0f;
			AppUtils.logException(TAG, e);
		}
	}

	/**
	 * Shows a dialog to the user where the mic gain level can be adjusted.
	 */
	private void showMicVolumeDialog() {
		// Builds the same dialog as the mic volume menu item.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.call_card_menu_mic_volume));

		LinearLayout parent = new LinearLayout(this);
		parent.setOrientation(LinearLayout.VERTICAL);

		// Mic Volume
		final TextView status = new TextView(this);
		// The label shows the stored level minus 4, so seek bar progress 0..13 is shown as -4..9.
		status.setText(getString(R.string.call_card_menu_mic_volume) + ": "
				+ (ClientSettings.getMicVolume() - 4));
		status.setPadding(10, 10, 10, 10);
		SeekBar micVolumeSeekBar = new SeekBar(this);
		AppUtils.trace();
		micVolumeSeekBar.setMax(13);
		micVolumeSeekBar.setProgress(ClientSettings.getMicVolume());
		micVolumeSeekBar.setOnSeekBarChangeListener(new MicVolumeSeekListener(
				this, status));

		// Peak Gain
		final TextView status2 = new TextView(this);
		// The peak threshold is shown as 0..100 percent.
		status2.setText(getString(R.string.peak_threshold) + ": "
				+ ClientSettings.getPeakThreshold() + "%");
		status2.setPadding(10, 10, 10, 10);
		SeekBar peakThresholdSeekBar = new SeekBar(this);
		peakThresholdSeekBar.setMax(100);
		peakThresholdSeekBar.setProgress(ClientSettings.getPeakThreshold());
		peakThresholdSeekBar
				.setOnSeekBarChangeListener(new PeakThresholdSeekListener(this,
						status2));

		parent.addView(micVolumeSeekBar);
		parent.addView(status);
		parent.addView(peakThresholdSeekBar);
		parent.addView(status2);

		alert.setView(parent);

		alert.setPositiveButton(R.string.dialog_ok, null);

		alert.show();
	}

	/**
	 * Finish all the open GUI elements
	 */
	final void finishAllGuis() {
		// Finishes this card and the main and dialer activities when they exist; an exception is
		// logged.
		AppUtils.log(TAG, "finish all the GUIs...", LogLevel.DEBUG);

		try {
			finish();
			if (MCClient.getInstance() != null) {
				MCClient.getInstance().finish();
			}
			if (DialtactsActivity.getInstance() != null) {
				DialtactsActivity.getInstance().finish();
			}
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}
	}

	@Override
	public final void onCallAction(int action) {
		// Action 1 answers and 2 ends; in both cases the sliding tab is removed.
		if (action == 0x1) {
			acceptCall();
			resetSlidingTab();
		} else if (action == 0x2) {
			endCall();
			resetSlidingTab();
		}
	}

	@Override
	public final void onCallConnected(long timeOffset) {
		// timeOffset is the call's elapsed time in milliseconds. Example: 65000 sets the base 65 s
		// back, so the chronometer starts at 01:05. Later calls are ignored while it runs.
		if (!chronometerRunning) {
			chronometerRunning = true;
			long _timeOffset = SystemClock.elapsedRealtime() - timeOffset;
			chronometer.setBase(_timeOffset);
			chronometer.start();
		}
	}
	
	/**
	 * Updates the view according to the action of the given call intent.
	 */
	protected void updateViewFromIntent(Intent intent) {
		// An intent without an action leaves the view unchanged.
		if (intent.getAction() == null) {
			return;
		}

		Logger.info(TAG, "updateViewFromCallIntent()");
		
		int phoneType = intent.getIntExtra("com.jalreto.mcclient.service.PHONE_TYPE", -1);
		
		boolean gsm = false;

		// Example: an outgoing intent with phone type 3 is GSM and shows NO_NETWORK_CONNECTION
		// instead of DIALING.
		if (phoneType == 2
				|| phoneType == 3
				|| phoneType == 4) {
			gsm = true;
		}

		if (intent.getAction().equals(
				"com.jalreto.mcclient.service.OUTGOING_CALL_STARTED")) {
			AppUtils.trace();
			if(gsm == false) {
				setViewState(CallViewState.DIALING);
			}else {
				setViewState(CallViewState.NO_NETWORK_CONNECTION);
			}
		} else if (intent.getAction().equals(
				"com.jalreto.mcclient.service.CALLBACK_STARTED")) {
			Logger.info(TAG, "updateView to CALLBACK");

			setViewState(CallViewState.CALLBACK);

		} else if (intent.getAction().equals(
				"com.jalreto.mcclient.service.INCOMING_CALL_RECEIVED")) {
			setViewState(CallViewState.INCOMING_CALL);
		} else if (intent.getAction()
				.equals("com.jalreto.mcclient.service.IN_CALL")) {
			setViewState(CallViewState.IN_CALL);
		} else if (intent.getAction()
				.equals("com.jalreto.mcclient.service.HANDOVER_END")) {
			Logger.info(TAG, "updateViewFromIntent: END_CALL_HANDOVER");
			setViewState(CallViewState.END_CALL_HANDOVER);
		}
	}

	/**
	 * The order is: record the state, redraw, run the side effects of that state, then update
	 * swiping.
	 */
	protected final void setViewState(CallViewState newState) {
		CallViewState viewStateBeforeChange = viewState;
		viewState = newState;

		// Update the UI
		updateViewForState(viewState);
		
		switch (viewState) {
		case NO_NETWORK_CONNECTION:
			Logger.info(TAG, "NO_NETWORK_CONNECTION received: "
					+ this);
			break;
		case IN_CALL:
			Logger.info(TAG, "IN_CALL received: " + this);
			// Call audio is enabled, and the volume keys are moved to the voice call stream,
			// saving the previous stream once.
			AudioHandler.getInstance(getApplicationContext()).enableCallAudio();
			if (getVolumeControlStream() != AudioManager.STREAM_VOICE_CALL) {
				savedVolumeControlStream = getVolumeControlStream();
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			}
			
			// The bad quality dialog is dropped once a SIP-to-GSM handover is active.
			if(currentDialog != null && SipService.getInstance().isSip2GsmHandoverActive()){
				currentDialog.cancel();
				currentDialog = null;
			}
			
			break;
		case DIALING:
			Logger.info(TAG, "DIALING received: " + this);
			break;
		case INCOMING_CALL:
			// Do not ring while a GSM call is active
			if(!SipService.getInstance().isGsmCallActive()){
				AudioHandler.getInstance(getApplicationContext()).startRinging();
			}
			break;
		case PUT_ON_HOLD:
		case ON_HOLD:
			if(currentDialog != null){
				currentDialog.cancel();
				currentDialog = null;
			}
			break;
		case END_CALL:
			Logger.info(TAG, "END_CALL received: " + this);

			if(currentDialog != null){
				currentDialog.cancel();
				currentDialog = null;
			}
			// Restores the volume stream, silences the ringer and closes the card after DELAY_MS.
			restoreVolumeControlStream();
			
			AudioHandler.getInstance(getApplicationContext()).silenceRinger();
			new DelayedRunner().runAfter(new DelayedEndCallTask(this),
					DELAY_MS);
			break;
		case CALLBACK:
			Logger.info(TAG,
						"CALLBACK waiting received: " + this);
			// The callback gets a timeout through CallbackTimeoutTask.
			scheduleCallbackTimeout();
			break;
		case END_CALL_HANDOVER:
			// The handover state is not kept. viewState goes back to the state before the change,
			// so checkSwiping and later redraws use it. The mute button rules from
			// updateViewForState are applied again.
			viewState = viewStateBeforeChange;
			Logger.info(TAG,
					"END_CALL_HANDOVER received: " + this);
			Logger.info(TAG,
					"mIsGSM2SipHandoverActive: "
							+ SipService.gsm2SipHandover);

			if (!AppUtils.isNativeMuteAvailable()) {
				// if the mute is controlled via media
				// we must not reset the mute based on the call state.
				if (!SipService.getInstance().isSipCallActive()) {
					// the user is in GSM mode
					muteButton.setVisibility(View.GONE);
				}else{
					muteButton.setVisibility(View.VISIBLE);
					muteButton.setChecked(SipService.muted);
				}
			}else {
				muteButton.setVisibility(View.VISIBLE);
				muteButton.setChecked(SipService.muted);
			}
			break;
		case UNKNOWN:
			Logger.info(TAG, "UNKNOWN received: " + this);
			break;
		default:
			break;
		}

		checkSwiping();
	}

	public final void updateHoldButton() {
		// Checked when the features view reports a pending primary action.
		holdButton.setChecked(inCallFeatures.hasPendingPrimary());
	}

	@Override
	public final void onCallEvent(int event) {
		// Events may come from other threads, so they are passed to the UI thread as
		// MSG_AUDIO_EVENT with the event in arg1.
		final Message msg = Message.obtain(handler);
		msg.what = CallHandler.MSG_AUDIO_EVENT;
		msg.arg1 = event;
		handler.sendMessage(msg);
	}

	@Override
	public final void setSpeakerEnabled(boolean enabled) {
		// Disabling the speaker also clears the button and the static speaker flag; enabling
		// leaves both unchanged.
		speakerButton.setEnabled(enabled);
		if (!enabled) {
			speakerButton.setChecked(false);
			speakerOn = false;
		}
	}

	@Override
	public void onServiceBound() {
		// With no active call, state 8 is reported to the state handler with empty text; otherwise
		// the card is redrawn from the current snapshot.
		try {
			if (!serviceWrapper.getService().isCallActive()) {
				callActionHandler.onStateChanged(8, "");
			} else {
				// Some other call may be ongoing when we're bound to the
				// service, so update the screen to reflect current state
				CallSnapshot snapshot = serviceWrapper.getService()
						.getCallSnapshot();
				updateViewFromCallSnapshot(snapshot);
				// contactName is updated after the redraw, so only later redraws use this display
				// name; active calls take precedence over parked ones.
				if (snapshot != null) {
					String displayName;
					if (!snapshot.getActiveCalls().isEmpty()) {
						displayName = snapshot.getActiveCalls().get(0).getDisplayName();
						if (AppUtils.isNotEmpty(displayName)) {
							contactName = displayName;
						}
					} else if (!snapshot.getParkedCalls().isEmpty()) {
						displayName = snapshot.getParkedCalls().get(0).getDisplayName();
						if (AppUtils.isNotEmpty(displayName)) {
							contactName = displayName;
						}
					}
				}
			}
		} catch (RemoteException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Method that executes the user's request of answering the incoming call
	 */
	protected void acceptCall() {
		Logger.info(TAG,
				"acceptButton is pressed. isAnswerCallPressed:"
						+ answerCallPressed);

		// In GSM mode the ringing call is answered through the hidden ITelephony interface via
		// reflection; if that fails (platforms without it), the service answers instead.
		if (SipService.gsmCallActive) {
			TelephonyManager telMgr = (TelephonyManager) getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				Class<?> cTelephonyManager = Class.forName(telMgr.getClass()
						.getName());
				Method mITelephony = cTelephonyManager
						.getDeclaredMethod("getITelephony");
				mITelephony.setAccessible(true);
				ITelephony iTelephony = (ITelephony) mITelephony
						.invoke(telMgr);

				iTelephony.getClass().getMethod("answerRingingCall").invoke(iTelephony);

			} catch (Exception e) {
				Logger.logException(e);
				
				// Fallback answering through the service is skipped for an outgoing-call intent or
				// when an answer was already sent.
				if (isOutgoingCallIntent() || answerCallPressed) {
					return;
				}
				serviceWrapper.answerCall();
				answerCallPressed = true;
			}
			// The proximity sensor is turned on after either GSM answer path.
			enableProximitySensor();
		} else if (!isOutgoingCallIntent() && !answerCallPressed && !SipService.gsmCallActive) {
			serviceWrapper.answerCall();
			answerCallPressed = true;
			enableProximitySensor();
		}
	}

	/**
	 * Method that executes the user's request to end the call
	 */
	protected void endCall() {
		AppUtils.log(TAG, "red key pressed",
				LogLevel.DEBUG);
		try {
			// The flag is cleared and the call notification cancelled before any hangup path runs.
			SipService.userHangup = false;

			callUi.cancelNotification(Notifier.NOTIFICATION_CALL);
			// With more than one call active or parked in total, the service sends the DTMF string
			// **49 instead of hanging up.
			if (FeatureCallCounter.getCurrentActive() + FeatureCallCounter.getCurrentParked() > 1) {
				AppUtils.log(TAG,
						"activeAndParkedCallsNum > 1, sending **49...",
						LogLevel.DEBUG);
				serviceWrapper.getService().sendDtmf("**49", -1);
				SipService.skipNumberCheck = false;

			} else if (!SipService.gsmCallActive
					&& (!AppUtils.isNetworkAvailable() || !SipService.isSip2GsmHandoverActive())) {

				// On the SIP path: an active SIP call is hung up by the wrapper, an active
				// callback closes the card and reports state 9, and anything else just closes the
				// card.
				if (SipService.getInstance().isSipCallActive()) {
					try {
						AppUtils.log(TAG, "sending bye...",
								LogLevel.DEBUG);
						serviceWrapper.hangupCall();
					} catch (Exception e) {
						AppUtils.logException(TAG,
								"Eror finishing the call:", e);
						// If the hangup throws, the GUIs are closed anyway.
						finishAllGuis();
					}

				} else if (SipService.getInstance().isCallbackActive()) {
					Logger.debug(TAG,
							"no call is active. Finish the call card.");

					// No call back is in progress now
					SipService.callCardFinishing = false;
					finishAllGuis();

					SipService.getInstance().notifyCallState(9, "");

				} else {
					// default
					Logger.debug(TAG,
							"default; finish the call card.");
					finishAllGuis();
				}

			} else {

				AppUtils.log(TAG, "GSM ACTIVE...",
						LogLevel.DEBUG);
				// On the GSM path the hangup runs on its own thread unless call control is
				// supported or hangup is blocked. In that case the code waits for registration and
				// sends **49, or asks the user to hang up by hand.
				if(!AppUtils.isCallControlSupported() && !AppUtils.isHangupBlocked()) {
					endCallThread = new Thread(endCallRunnable, "CallCard-EndCall");
					endCallThread.start();
				} else {
					AppUtils.log(TAG,
							"Using alternate hangup method due to device restrictions...",
							LogLevel.DEBUG);
					if(SipService.getInstance().waitForRegistration()){
						serviceWrapper.getService().sendDtmf("**49", -1);
						SipService.skipNumberCheck = false;
					}else{
						showManualHangupDialog();
					}
				}
			}

		} catch (RemoteException e) {
			Logger.logException(e);
		}

	}

	/**
	 * Activates the Call View
	 */
	public final void showCallPage() {
		viewPager.setCurrentItem(PAGE_CALL, true);
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	@Override
	public void onClick(View view) {
		// Clicks are dropped while the proximity sensor has touch disabled.
		if (touchEnabled) {
			switch (view.getId()) {
						
			// primary button initiate hold / unhold
			case R.id.call_card_hold_btn:
				// applyPrimary returns the new hold state, which the button mirrors.
				boolean newHoldState = inCallFeatures.applyPrimary();
				Logger.warn(TAG, "mInCallFeatures.onClickHoldBtn() = " + newHoldState);
				// Checked means held (see updateHoldButton).
				holdButton.setChecked(newHoldState);
				break;
			// secondary button applies hold from selected call
			case R.id.call_card_another_onhold_call:
				inCallFeatures.applySecondary();
				break;
			case R.id.call_card_mute_btn:
				// Toggles the shared muted flag, the button and the microphone together.
				if (!SipService.muted) {
					muteButton.setChecked(true);
					SipService.muted = true;					
					AppUtils.setMicMuted(true);
				} else {
					muteButton.setChecked(false);
					SipService.muted = false;
					AppUtils.setMicMuted(false);
				}
				
				break;
			case R.id.call_card_speaker_btn:
				AudioHandler ah = AudioHandler.getInstance(getApplicationContext());
				Logger.warn(TAG, "Speaker button clicked - is currently active ?" + ah.isSpeakerOn());
				
				// Switching to on opposite speaker status
				speakerOn = ah.isSpeakerOn() ? false : true;

				speakerButton.setChecked(speakerOn);
				ah.setSpeakerOn(speakerOn);
				break;
			case R.id.call_card_end_btn: {
				endCall();
				break;
			}
			// Builds the same dialog as showBadCallQualityDialog.
			case R.id.bad_call_quality_button:
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.bad_call_quality_alert)
							.setCancelable(true)
							.setNegativeButton(
									R.string.sim_switched_button_later,
									new BadQualityLaterListener(this))
							.setPositiveButton(
									R.string.EXTRA_FEATURE_HANDOVER,
									new BadQualityHandoverListener(this));
					currentDialog = builder.create();
					currentDialog.setOwnerActivity(this);
					try {
						currentDialog.show();
					} catch (Exception e) {
						AppUtils.logException(TAG,
								"Exception while trying to show ManualHangupDialog: ",
								e);
					}
				} catch (Exception e) {
					AppUtils.logException(TAG,
							"Exception in showManualHangupDialog(): ", e);
				}
				break;
			
			default:
					break;
			}

		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Published before the views exist; handler is set at the end of onCreate.
		instance = this;
		currentState = 0;

		setContentView(R.layout.call_card_frame);

		Configuration config = getResources().getConfiguration();
		// Example: 600 x 960 dp gives 0.625, a narrow layout; 1280 x 800 dp gives 1.6, a wide one.
		// Before API 13, layouts are narrow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			float width = (float) config.screenWidthDp;
			float height = (float) config.screenHeightDp;
			float ratio = width / height;
			wideLayout = (ratio >= 0.8f);
		} else {
			wideLayout = false;
		}
		
		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pagerAdapter = new CallPagerAdapter(this);
		viewPager = (SafeViewPager) findViewById(R.id.call_card_view_pager);
		viewPager.setOnTouchListener(this);
		// The adapter must be set before initViews instantiates the pages from it.
		viewPager.setAdapter(pagerAdapter);

		pageIndicator = (TitlePageIndicator) findViewById(R.id.call_card_indicator);
		pageIndicator.setViewPager(viewPager);
		viewPager.setCurrentItem(PAGE_CALL);
		pageIndicator.setOnPageChangeListener(this);

		// Every view field is cached here; the state methods below need them.
		initViews();

		callUi = new Notifier(this);

		// Binds to the service; onServiceBound later redraws from the service's call state.
		serviceWrapper = new SipServiceWrapper(this, callActionHandler, this);
		
		// Re-applies the static speaker choice, so a recreated card keeps the route.
		AudioHandler.getInstance(getApplicationContext()).setSpeakerOn(speakerOn);
		speakerButton.setChecked(speakerOn);

		AudioHandler.registerRouteListener(this);
		
		/**
		 * Display the screen over the lock screen, turn the screen on and
		 * show it fullscreen
		 */
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// With an action, caller data comes from the intent. contactName and contactNumber are
		// then read back from the text views, so they hold what was displayed, which may be the
		// unknown or feature text.
		if (getIntent().getAction() != null) {
			loadContactNameFromIntent();
			
			// the intent action is NOT null, this means that there is an intent assigned and this must be executed
			setCallData(getIntent().getStringExtra("com.jalreto.mcclient.service.PHONE_NUMBER"),
					getIntent().getStringExtra("com.jalreto.mcclient.service.DIVERSION_NAME"));
			contactName = callerNameText.getText().toString();
			contactNumber = callerNumberText.getText().toString();
			
			setCallType(getCallTypeFromIntent());
			Logger.info(TAG, "current intent is: "
					+ getIntent().getAction());

			// When not registered, the card opens in NO_NETWORK_CONNECTION, except for a callback
			// intent.
			if (!SipService.getInstance().isRegistered()
					&& !getIntent().getAction().equals(
							"com.jalreto.mcclient.service.CALLBACK_STARTED")) {
				setViewState(CallViewState.NO_NETWORK_CONNECTION);
			} else {
				updateViewFromIntent(getIntent());
			}

		} else {
			// No intent
			if(AppUtils.isEmpty(contactName)){
				// Without an action, the static caller data from an earlier instance is reused and
				// the intent is read only for missing values.
				loadContactNameFromIntent();
			}
			if(AppUtils.isEmpty(contactNumber)){
				loadContactNumberFromIntent();
			}
			callerNameText.setText(contactName);
			callerNumberText.setText(contactNumber);
			setCallType(callType);

			// END_CALL is not re-applied, because setViewState(END_CALL) would schedule another
			// dismissal.
			if (viewState == CallViewState.END_CALL) {
				viewState = CallViewState.UNKNOWN;
			}
			// Update the UI
			setViewState(viewState);
		}

		// The sensor is not used while an incoming call rings; acceptCall turns it on after
		// answering.
		if (viewState != CallViewState.INCOMING_CALL) {
			enableProximitySensor();
		}

		// show the call card activity
		setVisible(true);

		// Hidden here whatever setCallType decided above.
		badQualityButton.setVisibility(View.GONE);

		// Last, set up the Handler that will process messages
		handler = new CallHandler(this);
		Logger.info(TAG,"End of onCreate with viewstate: "
						+ viewState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_CALL_NOT_MUTED is built here for showDialog; other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CALL_NOT_MUTED:
			dialog = createCallNotMutedDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item id 3 is handled in onOptionsItemSelected as the mic volume dialog.
		menu.add(0, 3, 3, R.string.call_card_menu_mic_volume).setIcon(
						android.R.drawable.ic_menu_call);

		return true;
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy() finishing? "
				+ isFinishing());

		// Clears the visible and paused flags and records whether the service still has a call.
		setVisible(false);
		paused = false;
		try{
			// When the service instance is missing, isInCall throws IllegalStateException and no
			// call is assumed.
			sipConnectedAtDestroy = SipService.getInstance().isInCall();
		}catch(IllegalStateException e){
			//SipService instance is still null.
			sipConnectedAtDestroy = false;
		}
		restoreVolumeControlStream();
		
		AudioHandler.unregisterRouteListener(this);
		
		ServiceInitializer.unregister(this);
		try {
			// A failing disconnect is logged so the rest of the teardown still runs.
			serviceWrapper.disconnect();
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}

		dialer = null;

		// Restores the screen and brightness mode and unregisters the sensor.
		disableProximitySensor();
		lastProximityDistance = 1.0f;
		featureTerminated = false;
		boolean hasSipConn;
		try {
			hasSipConn = SipService.getInstance().isInCall();
		} catch (Exception e) {
			hasSipConn = false;
		}
		// While a call continues, the static caller data and speaker flag are kept for the next
		// card.
		if (!hasSipConn) {
			contactName = null;
			contactNumber = null;
			callType = -1;
			speakerOn = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are swallowed while touch is disabled, except volume and end call
		boolean handled = true;
		if (touchEnabled || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_ENDCALL) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
				// The call key answers a SIP call once per card and is consumed in any case.
				if (!isOutgoingCallIntent() && !answerCallPressed
						&& !SipService.gsmCallActive) {
					Logger.verbose(TAG, "Call key pressed");
					if (serviceWrapper != null) {
						serviceWrapper.answerCall();
						answerCallPressed = true;
					} else {
						Logger.warn(TAG,
								"Cannot answer call, ServiceWrapper is null!");
					}
				}
				return true;

			// Hang up the call
			case KeyEvent.KEYCODE_ENDCALL:
				endCall();
				return true;
			case KeyEvent.KEYCODE_BACK: {

				// Back with an active call returns false without calling the superclass. Back on
				// an unanswered incoming call hangs it up. Otherwise it falls through to the
				// default back handling below.
				if (serviceWrapper == null) {
					Logger
							.warn(TAG,
									"Cannot handle KEYCODE_BACK keyevent, mService is null!");

				} else if (serviceWrapper.getService() == null) {
					Logger
							.warn(TAG,
									"Cannot handle KEYCODE_BACK keyevent, mService.getService() is null!");

				} else {
					try {
						boolean hasActiveCall = serviceWrapper.getService()
								.isCallActive();
						if (hasActiveCall) {
							Logger.info(TAG,
									"onKeyDown for KeyEvent" + hasActiveCall);
							return false;
						}
					} catch (RemoteException e) {
						Logger.logException(e);
					}

					// End the incoming call
					Intent tmpIntent = getIntent();
					if (tmpIntent != null) {
						String action = tmpIntent.getAction();
						if (action != null
								&& action.equals("com.jalreto.mcclient.service.INCOMING_CALL_RECEIVED")) {
							
							if (!answerCallPressed) {
								serviceWrapper.hangupCall();
								return true;
							}
						}
					} else {
						Logger
								.warn(TAG,
										"Cannot check intent action, intent is null!");
					}
				}

			}

				break;

			// Volume down silences a ringing incoming call and is consumed; otherwise volume works
			// as usual.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (viewState == CallViewState.INCOMING_CALL) {
					// silence the ringing incoming call
					AudioHandler.getInstance(getApplicationContext()).silenceRinger();
					return true;
				}
				break;
			// ignore menu button if an incoming call is ringing
			case KeyEvent.KEYCODE_MENU:
				// The menu key is consumed while an incoming call rings.
				if (viewState == CallViewState.INCOMING_CALL) {
					return true;
				}
				break;
			default:
				break;
			}

			// The dialer is notified on the first press of a key only, not on repeats.
			if (event != null && event.getRepeatCount() == 0 && dialer != null) {
				DTMFTwelveKeyDialer.onHardKeyDown();
			}
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The dialer is notified on every key release while it exists.
		if (dialer != null) {
			DTMFTwelveKeyDialer.onHardKeyUp();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.info(TAG, "onNewIntent @ CallCard: "
				+ intent.getAction());
		// getIntent is not replaced, so later checks still see the launching intent.
		updateViewFromIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Ids 0 to 2 jump to the dialer, call and features pages with animation.
		case 0:
				viewPager.setCurrentItem(PAGE_DIALER, true);
			return true;
		case 1:
				viewPager.setCurrentItem(PAGE_CALL, true);
			return true;
		case 2:
				viewPager.setCurrentItem(PAGE_FEATURES, true);
			return true;
			// Setting Mic Volume
		case 3:
			{
				Logger.info(TAG,
						"instantiateItem: DIALOG_MIC_VOLUME");

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.call_card_menu_mic_volume));

				LinearLayout parent = new LinearLayout(this);
				parent.setOrientation(LinearLayout.VERTICAL);

				// Mic Volume
				final TextView status = new TextView(this);
				status.setText(getString(R.string.call_card_menu_mic_volume) + ": "
						+ (ClientSettings.getMicVolume() - 4));
				status.setPadding(10, 10, 10, 10);
				SeekBar micVolumeSeekBar = new SeekBar(this);
				AppUtils.trace();
				micVolumeSeekBar.setMax(13);
				micVolumeSeekBar.setProgress(ClientSettings.getMicVolume());
				micVolumeSeekBar
						.setOnSeekBarChangeListener(new MicVolumeSeekListener(this,
								status));

				// Peak Gain
				final TextView status2 = new TextView(this);
				status2.setText(getString(R.string.peak_threshold) + ": "
						+ ClientSettings.getPeakThreshold() + "%");
				status2.setPadding(10, 10, 10, 10);
				SeekBar peakThresholdSeekBar = new SeekBar(this);
				peakThresholdSeekBar.setMax(100);
				peakThresholdSeekBar.setProgress(ClientSettings.getPeakThreshold());
				peakThresholdSeekBar
						.setOnSeekBarChangeListener(new PeakThresholdSeekListener(this,
								status2));

				parent.addView(micVolumeSeekBar);
				parent.addView(status);
				parent.addView(peakThresholdSeekBar);
				parent.addView(status2);

				alert.setView(parent);

				alert.setPositiveButton(R.string.dialog_ok, null);

				alert.show();
			}
			// The mic volume item returns false after showing its dialog.
			return false;
		default:
			break;
		}

		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Header visibility is changed once a scroll has settled, not during the drag.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			if (viewPager.getCurrentItem() == PAGE_FEATURES) {
				setHeaderVisible(false);
			} else {
				setHeaderVisible(true);
			}
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	protected void onPause() {

		// The chronometer stops here; it restarts only on the next onCallConnected.
		if (chronometerRunning) {
			chronometer.stop();
			chronometerRunning = false;
		}

		setVisible(false);
		paused = true;

		Logger.info(TAG, "onPause @ CallCard");

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the options menu when no SIP call is active.
		if (SipService.getInstance().isSipCallActive()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		try {
			// The saved numeric state is replayed to the state handler with empty text.
			callActionHandler.onStateChanged(savedInstanceState.getInt(CURRENT_STATE), "");
		} catch (RemoteException e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.info(TAG, "onResume @ CallCard");

		// show the call card activity
		setVisible(true);
		// Resuming clears the paused and destroyed-during-call flags.
		paused = false;
		sipConnectedAtDestroy = false;
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		// Only currentState is saved; the view state itself stays in the static field.
		icicle.putInt(CURRENT_STATE, currentState);
		super.onSaveInstanceState(icicle);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Only react when the reported distance changes; a value of 0 means
		// an object is near the sensor.
		if (lastProximityDistance != event.values[0]) {
			Logger.info(TAG, "onSensorChanged() oldValue="
					+ lastProximityDistance + ", newValue=" + event.values[0]);
			// Near blanks the screen at brightness 0.01, hides the layout, disables touch and
			// refreshes the menu; any non-zero reading undoes all four.
			if (event.values[0] == 0.0f) {
				// Near to object... set the screen off!
				setScreenDimmed(true, 0.01f);
				callCardLayout.setVisibility(View.GONE);

				touchEnabled = false;
				supportInvalidateOptionsMenu();

			} else {
				touchEnabled = true;
				supportInvalidateOptionsMenu();

				callCardLayout.setVisibility(View.VISIBLE);

				// Set the screen on, since user is no longer near the device
				setScreenDimmed(false, -1);
			}

			// Update Last Proximity Event
			lastProximityDistance = event.values[0];
		}

	}

	@Override
	protected void onStart() {
		Logger.info(TAG, "onStart()");
		super.onStart();
		// Registered here and removed again in onStop and onDestroy.
		ServiceInitializer.register(this);

		// With no active call, an empty placeCall is sent to the wrapper, as its log message
		// describes, to clear the memorized feature list.
		if (serviceWrapper != null && !serviceWrapper.isCallActive()) {
			Logger.info(TAG,
					"empty the memorized feature list");
			serviceWrapper.placeCall("", false, -1);
		}

		// check whether the feature is terminated
		if (featureTerminated) {
			Logger
					.info(TAG,
							"onStart....Terminated feature, do not show red button");
			endButton.setEnabled(false);
		} else {
			Logger
					.info(TAG,
							"onStart....Not Terminated feature, show red button");
			endButton.setEnabled(true);
		}

		// When registration is lost while the card was stopped, it is drawn as
		// NO_NETWORK_CONNECTION, except during a callback.
		if (!SipService.getInstance().isRegistered()
				&& viewState != CallViewState.CALLBACK) {
			viewState = CallViewState.NO_NETWORK_CONNECTION;
			setViewState(viewState);
		}
		if (viewState != CallViewState.INCOMING_CALL) {
			enableProximitySensor();
		}

		// A bad quality dialog still open is dropped when a SIP-to-GSM handover is active on
		// return.
		if(currentDialog != null && SipService.getInstance().isSip2GsmHandoverActive()){
			currentDialog.cancel();
			currentDialog = null;
		}
		
		// Removed again in onStop.
		JitterMonitor.getInstance().addListener(this);
	}

	@Override
	protected void onStop() {
		Logger.info(TAG, "onStop()");
		super.onStop();
		ServiceInitializer.unregister(this);

		// Stopping undoes every proximity effect and resets the last reading to far, so onStart
		// does not start blanked.
		disableProximitySensor();
		lastProximityDistance = 1.0f;
		touchEnabled = true;
		callCardLayout.setVisibility(View.VISIBLE);
		setScreenDimmed(false, -1);
		JitterMonitor.getInstance().removeListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Consume the touch while swiping is disabled
		return !swipingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is disabled, events are reported as handled so they go no further.
		boolean toReturn = false;
		if (touchEnabled) {
			toReturn = super.onTouchEvent(event);
		} else {
			toReturn = true;
		}
		return toReturn;
	}
}

/*
 * Runs the widget's features panel, an activity that shows and changes call forwarding,
 * do-not-disturb and presence. onCreate binds the views into static fields, picks the presence
 * labels for the operator variant and calls refreshViews. refreshViews reads forwarding and DND
 * text from WidgetStatusService and the published presence state from PresenceManager. Taps send
 * forwarding codes as DTMF through the SIP service when it is registered, and otherwise open
 * MCClient on its features tab; long taps on forwarding rows place a call and open number entry.
 * The shared dtmfState counter lets the panel survive the pauses those actions cause, and any
 * other pause closes it.
 */
package com.jalreto.mcclient.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.Logger;

public class WidgetFeatures extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	public static final String TAG = "WidgetFeatures";
	
	/**
	 * Text colours for option rows: opaque white marks the current choice and grey marks the rest.
	 */
	private static final int INACTIVE_COLOR = 0xFF626263;
	private static final int ACTIVE_COLOR = 0xFFFFFFFF;
	
	/**
	 * Presence labels chosen in onCreate from one of three arrays. refreshViews compares the
	 * published state text against them by index, and the rows take their text from them.
	 */
	private static String[] presenceStates;
	
	/**
	 * Application context held statically so the static refreshViews can read strings and reach
	 * PresenceManager without an instance.
	 */
	private static Context appContext;
	static boolean dndActive = false;
	/**
	 * Forwarding flags. refreshViews sets them from the status text, and the cancel button clears
	 * the main flag locally.
	 */
	private static boolean callForwardActive = false;
	private static boolean alwaysForwardActive = false;
	private static boolean busyForwardActive = false;
	private static boolean noAnswerForwardActive = false;
	
	private Intent clientIntent;
	
	private View featuresMain;
	ScrollView featuresScroll;
	private LinearLayout cfLayout,
						 dndLayout,
						 cfStatusLayout;
	/**
	 * Views kept in static fields so the static refreshViews can reach them. They point at the
	 * views of the latest onCreate, so refreshViews needs onCreate to have run first.
	 */
	private static LinearLayout presenceLayout;
	private static ImageView callForwardIcon,
							 dndIcon,
							 presenceStateIcon;
	private ImageView cfSeparatorTop;
	private View imDropdown;
	private static FrameLayout cfCancelButton;
	private FrameLayout alwaysButton,
						busyButton,
						noAnswerButton;
	private static ImageView cfSeparatorBottom;
	private static TextView alwaysForwardText,
							busyForwardText,
							noAnswerForwardText,
							presenceOnlineText,
							presenceAwayText,
							presenceDndText,
							presenceUnavailableText,
							presenceOfflineText,
							cfStatusText,
							dndToggleText;
	
	// prevent activity from dying after returning from start dtmf dialog
	private static int dtmfState = 0;
		
		
	/**
	 * Rebuilds the panel from current service state. A non-empty forwarding text marks forwarding
	 * active, while a null or empty one also clears all three kind flags. The DND text gets the
	 * same test and also picks the toggle label.
	 */
	public static void refreshViews() {
		Logger.log(TAG, "refreshing views");
		String forwardingStatus = WidgetStatusService.getForwardingText(),
			   dndStatus = WidgetStatusService.getDoNotDisturbText();
		if (forwardingStatus != null && forwardingStatus.length() != 0) {
			callForwardIcon.setImageResource(R.drawable.widget_call_forward);
			callForwardActive = true;
		} else {
			callForwardIcon.setImageResource(R.drawable.widget_call_forward_false);
			callForwardActive = false;
			alwaysForwardActive = false;
			busyForwardActive = false;
			noAnswerForwardActive = false;
		}
		
		if (dndStatus != null && dndStatus.length() != 0) {
			dndIcon.setImageResource(R.drawable.widget_do_not_disturb);
			dndToggleText.setText(R.string.DTMF_ID_117);
			dndActive = true;
		} else {
			dndIcon.setImageResource(R.drawable.widget_do_not_disturb_false);
			dndToggleText.setText(R.string.DTMF_ID_116);
			dndActive = false;
		}
		
		String status;
		// The status text comes from AppUtils only while registered; otherwise it is the
		// not-available string followed by a newline.
		if (isSipReady()) {
			status = AppUtils.getForwardingStatus();
		} else {
			status = appContext.getString(R.string.call_forwarding_not_available) + '\n'; 
		}
		
		cfStatusText.setText(status);
		
		// Each forwarding kind counts as active when its label string occurs in the status text. A
		// status containing only the DTMF_ID_163 text lights just the busy row.
		if (callForwardActive) {
			alwaysForwardActive = status.contains(appContext.getString(R.string.DTMF_ID_160));
			busyForwardActive = status.contains(appContext.getString(R.string.DTMF_ID_163));
			noAnswerForwardActive = status.contains(appContext.getString(R.string.DTMF_ID_166));
		} else {
			// With forwarding off, the cancel row and its lower separator are hidden, even when
			// the status panel is open.
			cfCancelButton.setVisibility(View.GONE);
			cfSeparatorBottom.setVisibility(View.GONE);
		}
		
		alwaysForwardText.setTextColor(alwaysForwardActive ? ACTIVE_COLOR : INACTIVE_COLOR);
		busyForwardText.setTextColor(busyForwardActive ? ACTIVE_COLOR : INACTIVE_COLOR);
		noAnswerForwardText.setTextColor(noAnswerForwardActive ? ACTIVE_COLOR : INACTIVE_COLOR);
		
		// Presence is shown only with IM enabled and presence not set to run without IM.
		if (ClientSettings.isImEnabled() && !ClientSettings.isPresenceWithoutIm()) {
			presenceLayout.setVisibility(View.VISIBLE);
			PresenceManager manager = PresenceManager.getInstance(appContext);
	        String myPresenceState = PresenceMapper.getStateText(appContext,
	        		manager.getPublishedState());
	        
	        // The published state is matched by text against the label array; no match leaves the
	        // icon and colours as they were. In the first operator variant, index 1 takes the DND
	        // icon and row, because that variant hides the away row.
	        if (AppUtils.isNotEmpty(myPresenceState)) {
	        	if (myPresenceState.equals(presenceStates[0])) {
	        		presenceStateIcon.setImageResource(PresenceIcons.getOnlineIcon());
	        		presenceOnlineText.setTextColor(ACTIVE_COLOR);
	        	} else if(myPresenceState.equals(presenceStates[1])) {
	        		if (AppUtils.isTelecomItalia()) {
	        			presenceStateIcon.setImageResource(PresenceIcons.getDndIcon());
		        		presenceDndText.setTextColor(ACTIVE_COLOR);
	        		} else {
	        			presenceStateIcon.setImageResource(PresenceIcons.getBusyIcon());
	        			presenceAwayText.setTextColor(ACTIVE_COLOR);
	        		}
	        	} else if (myPresenceState.equals(presenceStates[2])) {
	        		presenceStateIcon.setImageResource(PresenceIcons.getDndIcon());
	        		presenceDndText.setTextColor(ACTIVE_COLOR);
	        	} else if (myPresenceState.equals(presenceStates[3])) {
	        		presenceStateIcon.setImageResource(PresenceIcons.getUnavailableIcon());
	        		presenceUnavailableText.setTextColor(ACTIVE_COLOR);
	        	} else if (myPresenceState.equals(presenceStates[4])) {
	        		presenceStateIcon.setImageResource(PresenceIcons.getOfflineIcon());
	        		presenceOfflineText.setTextColor(ACTIVE_COLOR);
	        	}
	        }
	        
	        // Labels go only into rows the variant keeps visible (two, three or all five), which
	        // matches what onCreate hides.
	        if (AppUtils.isTelecomItalia()) {
		        presenceOnlineText.setText(presenceStates[0]);
		        presenceDndText.setText(presenceStates[1]);
	        } else if (AppUtils.isAmc()) {
	        	presenceOnlineText.setText(presenceStates[0]);
	        	presenceAwayText.setText(presenceStates[1]);
	        	presenceDndText.setText(presenceStates[2]);
	        } else {
	        	presenceOnlineText.setText(presenceStates[0]);
		        presenceAwayText.setText(presenceStates[1]);
		        presenceDndText.setText(presenceStates[2]);
		        presenceUnavailableText.setText(presenceStates[3]);
		        presenceOfflineText.setText(presenceStates[4]);
	        }
		} else {
			presenceLayout.setVisibility(View.GONE);
		} 
	}
	
	
	/**
	 * Sends the feature's label as DTMF through the bound SIP service and arms one tolerated
	 * pause. On RemoteException the arm is undone, so the next pause closes the panel.
	 */
	private static void sendDtmf(long feature) {
		dtmfState = 1;
        try {
			Logger.log(TAG, "Sending dtmf: '" + feature + "'");
			
			SipServiceWrapper.getInstance().getService().sendDtmf(FeatureManager.getFeatureLabel(feature),
						1);
		} catch (RemoteException e) {
			AppUtils.logException(TAG, e);
			dtmfState = 0;
		}
	}
	
	/**
	 * Places a call with the feature label, puts MCClient into number-entry mode and opens
	 * DialtactsActivity, arming two tolerated pauses. The title uses feature - 1: for 161 it looks
	 * up index 160, and falls back to FeatureManager's name for 160 when that string is empty.
	 */
	private void showDtmfNumberDialog(long feature) {
		dtmfState = 2;
    	Logger.log(TAG, "Sending dtmf: '" + feature + "', showing number dialog");
    	String featureString = FeatureManager.getFeatureLabel(feature);
    	SipServiceWrapper.getInstance().placeCall(featureString, false,
    			1);
    	MCClient.numberEntryMode = true;
    	String dialogText = getString(AppUtils.getStringResId((int)(feature - 1)));
    	if (!AppUtils.isNotEmpty(dialogText)) {
    		dialogText = FeatureManager.getFeatureName(feature - 1);
    	}
    	MCClient.numberEntryTitle = getString(R.string.DTMF_ID_109) + " - " + dialogText;
    	Intent launchMCIntent = new Intent(this, DialtactsActivity.class);
    	launchMCIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(launchMCIntent);
	}
	
	
	/**
	 * True only when SipService reports registration. Callers use it to choose between sending
	 * DTMF and opening MCClient.
	 */
	private static boolean isSipReady() {
		SipService.getInstance();
		return SipService.isRegistered();
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Tapping the backdrop outside the options closes the panel.
		case R.id.featuresMain:
			finish();
			break;
		// Cancel sends code 110 when registered and otherwise opens MCClient. In both cases the
		// rows are greyed and the cancel row hidden at once, before any new status arrives.
		case R.id.frameLayoutCFCancel:
			if (isSipReady()) {
    			sendDtmf(110L);
    		} else {
    			startActivity(clientIntent);
    		}
			callForwardActive = false;
			alwaysForwardText.setTextColor(INACTIVE_COLOR);
			busyForwardText.setTextColor(INACTIVE_COLOR);
			noAnswerForwardText.setTextColor(INACTIVE_COLOR);
			cfCancelButton.setVisibility(View.GONE);
			cfSeparatorBottom.setVisibility(View.GONE);
			break;
		// Toggles the forwarding status panel. The cancel row opens with it only while forwarding
		// is active, and closing hides all four parts.
		case R.id.linearLayoutCF:
			if (cfStatusLayout.getVisibility() == View.GONE) {
				cfStatusLayout.setVisibility(View.VISIBLE);
				cfSeparatorTop.setVisibility(View.VISIBLE);
				if (callForwardActive) {
					cfCancelButton.setVisibility(View.VISIBLE);
					cfSeparatorBottom.setVisibility(View.VISIBLE);
				}
			} else {
				cfStatusLayout.setVisibility(View.GONE);
				cfCancelButton.setVisibility(View.GONE);
				cfSeparatorTop.setVisibility(View.GONE);
				cfSeparatorBottom.setVisibility(View.GONE);
			}
			break;
		case R.id.linearLayoutDND:
			// DND is toggled on a background thread only when the SIP service is running, the
			// https DND feature is enabled and DND is supported; otherwise MCClient opens.
			if (!WidgetStatusService.isSipServiceRunning() ||
					!AppUtils.isFeatureEnabled("dnd feature via https")
					|| !AppUtils.isDndSupported()) {
				startActivity(clientIntent);
			} else {
				(new Thread(new DndToggleTask(this))).start();
			}
			break;
		// Short taps send codes 162, 165 and 168. The long-tap codes, one lower each, open number
		// entry instead.
		case R.id.frameLayoutCFAlways:
    		if (isSipReady()) {
    			sendDtmf(162L);
    		} else {
    			startActivity(clientIntent);
    		}
			break;
		case R.id.frameLayoutCFOnBusy:
    		if (isSipReady()) {
    			sendDtmf(165L);
    		} else {
    			startActivity(clientIntent);
    		}
			break;
		case R.id.frameLayoutCFOnNoAnswer:
    		if (isSipReady()) {
    			sendDtmf(168L);
    		} else {
    			startActivity(clientIntent);
    		}
			break;
		case R.id.linearLayoutIM:
			if (imDropdown.getVisibility() == View.GONE) {
				imDropdown.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the opened dropdown has been laid out,
				// which brings the dropdown into view.
				featuresScroll.post(new ScrollToBottomTask(this));
			} else {
				imDropdown.setVisibility(View.GONE);
			}
			break;
		// Each presence row lights itself, greys the other four, sets the matching icon and
		// publishes its state number in row order: online 1, away 2, dnd 3, unavailable 4, offline
		// 5.
		case R.id.presenceListOnline:
			presenceOnlineText.setTextColor(ACTIVE_COLOR);
			presenceAwayText.setTextColor(INACTIVE_COLOR);
			presenceDndText.setTextColor(INACTIVE_COLOR);
			presenceUnavailableText.setTextColor(INACTIVE_COLOR);
			presenceOfflineText.setTextColor(INACTIVE_COLOR);
			presenceStateIcon.setImageResource(PresenceIcons.getOnlineIcon());
			PresenceManager.getInstance(appContext).setPresenceState(1);
			break;
		case R.id.presenceListAway:
			presenceOnlineText.setTextColor(INACTIVE_COLOR);
			presenceAwayText.setTextColor(ACTIVE_COLOR);
			presenceDndText.setTextColor(INACTIVE_COLOR);
			presenceUnavailableText.setTextColor(INACTIVE_COLOR);
			presenceOfflineText.setTextColor(INACTIVE_COLOR);
			presenceStateIcon.setImageResource(PresenceIcons.getBusyIcon());
			PresenceManager.getInstance(appContext).setPresenceState(2);
			break;
		case R.id.presenceListDnd:
			presenceOnlineText.setTextColor(INACTIVE_COLOR);
			presenceAwayText.setTextColor(INACTIVE_COLOR);
			presenceDndText.setTextColor(ACTIVE_COLOR);
			presenceUnavailableText.setTextColor(INACTIVE_COLOR);
			presenceOfflineText.setTextColor(INACTIVE_COLOR);
			presenceStateIcon.setImageResource(PresenceIcons.getDndIcon());
			PresenceManager.getInstance(appContext).setPresenceState(3);
			break;
		case R.id.presenceListUnavailable:
			presenceOnlineText.setTextColor(INACTIVE_COLOR);
			presenceAwayText.setTextColor(INACTIVE_COLOR);
			presenceDndText.setTextColor(INACTIVE_COLOR);
			presenceUnavailableText.setTextColor(ACTIVE_COLOR);
			presenceOfflineText.setTextColor(INACTIVE_COLOR);
			presenceStateIcon.setImageResource(PresenceIcons.getUnavailableIcon());
			PresenceManager.getInstance(appContext).setPresenceState(4);
			break;
		case R.id.presenceListOffline:
			presenceOnlineText.setTextColor(INACTIVE_COLOR);
			presenceAwayText.setTextColor(INACTIVE_COLOR);
			presenceDndText.setTextColor(INACTIVE_COLOR);
			presenceUnavailableText.setTextColor(INACTIVE_COLOR);
			presenceOfflineText.setTextColor(ACTIVE_COLOR);
			presenceStateIcon.setImageResource(PresenceIcons.getOfflineIcon());
			PresenceManager.getInstance(appContext).setPresenceState(5);
			break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The WidgetStatusService flags are set first: no longer pending, and enabled. onPause
		// clears the enabled flag when it closes the panel.
		WidgetStatusService.setFeaturesPending(false);
		WidgetStatusService.setFeaturesEnabled(true);
		setContentView(R.layout.widget_features);
		appContext = getApplicationContext();
		boolean isTidOperator = AppUtils.isTelecomItalia();
		// The first operator check takes precedence over the second; when neither matches, the
		// default array is used.
		presenceStates = (isTidOperator) ?
				getResources().getStringArray(R.array.presence_telecom_italia_states):
				(AppUtils.isAmc()) ?
					getResources().getStringArray(R.array.presence_amc_states):
					getResources().getStringArray(R.array.presence_states);
		
		// Fallback intent for actions that need the full client. CLEAR_TOP reuses an existing
		// MCClient, and the extra opens its features tab.
		clientIntent = new Intent(getApplicationContext(), MCClient.class);
		// launch features dtmf tab
		clientIntent.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "features");
		clientIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		featuresScroll = (ScrollView) findViewById(R.id.featuresScroll);
		// listeners
		featuresMain = findViewById(R.id.featuresMain);
		cfLayout = (LinearLayout) findViewById(R.id.linearLayoutCF);
		dndLayout = (LinearLayout) findViewById(R.id.linearLayoutDND);
		presenceLayout = (LinearLayout) findViewById(R.id.linearLayoutIM);
		// views
		callForwardIcon = (ImageView) findViewById(R.id.imageViewFeature1);
		dndIcon = (ImageView) findViewById(R.id.imageViewFeature2);
		cfStatusLayout = (LinearLayout) findViewById(R.id.linearLayoutCFStatus);
		cfCancelButton = (FrameLayout) findViewById(R.id.frameLayoutCFCancel);
		cfSeparatorTop = (ImageView) findViewById(R.id.separator7);
		cfSeparatorBottom = (ImageView) findViewById(R.id.separator6);
		alwaysButton = (FrameLayout) findViewById(R.id.frameLayoutCFAlways);
		busyButton = (FrameLayout) findViewById(R.id.frameLayoutCFOnBusy);
		noAnswerButton = (FrameLayout) findViewById(R.id.frameLayoutCFOnNoAnswer);
		cfStatusText = (TextView) findViewById(R.id.textViewCFStatus);
		alwaysForwardText = (TextView) findViewById(R.id.textViewCFAlways);
		busyForwardText = (TextView) findViewById(R.id.textViewCFOnBusy);
		noAnswerForwardText = (TextView) findViewById(R.id.textViewCFOnNoAnswer);
		dndToggleText = (TextView) findViewById(R.id.textViewDNDToggle);
		imDropdown = findViewById(R.id.imDropdown);
		presenceStateIcon = (ImageView) findViewById(R.id.imageViewPresenceState);
		presenceOnlineText = (TextView) findViewById(R.id.presenceListOnline);
		presenceAwayText = (TextView) findViewById(R.id.presenceListAway);
		presenceDndText = (TextView) findViewById(R.id.presenceListDnd);
		presenceUnavailableText = (TextView) findViewById(R.id.presenceListUnavailable);
		presenceOfflineText = (TextView) findViewById(R.id.presenceListOffline);
		
		// The first variant keeps only the online and DND rows. The second keeps three rows and
		// draws each row's presence icon beside its text.
		if (AppUtils.isTelecomItalia()) {
			presenceAwayText.setVisibility(View.GONE);
			presenceUnavailableText.setVisibility(View.GONE);
			presenceOfflineText.setVisibility(View.GONE);
		} else if (AppUtils.isAmc()) {
			presenceOnlineText.setCompoundDrawablesWithIntrinsicBounds(
					PresenceIcons.getOnlineIcon(), 0, 0, 0);
			presenceAwayText.setCompoundDrawablesWithIntrinsicBounds(
					PresenceIcons.getBusyIcon(), 0, 0, 0);
			presenceDndText.setCompoundDrawablesWithIntrinsicBounds(
					PresenceIcons.getDndIcon(), 0, 0, 0);
			presenceUnavailableText.setVisibility(View.GONE);
			presenceOfflineText.setVisibility(View.GONE);
		}
		
		featuresMain.setOnClickListener(this);
		cfLayout.setOnClickListener(this);
		dndLayout.setOnClickListener(this);
		presenceLayout.setOnClickListener(this);
		cfCancelButton.setOnClickListener(this);
		alwaysButton.setOnClickListener(this);
		busyButton.setOnClickListener(this);
		noAnswerButton.setOnClickListener(this);
		presenceOnlineText.setOnClickListener(this);
		presenceAwayText.setOnClickListener(this);
		presenceDndText.setOnClickListener(this);
		presenceUnavailableText.setOnClickListener(this);
		presenceOfflineText.setOnClickListener(this);
		
		// Long clicks go only to the sections and forwarding rows; the single presence rows get
		// none.
		cfLayout.setOnLongClickListener(this);
		dndLayout.setOnLongClickListener(this);
		presenceLayout.setOnLongClickListener(this);
		alwaysButton.setOnLongClickListener(this);
		busyButton.setOnLongClickListener(this);
		noAnswerButton.setOnLongClickListener(this);
		
		// The panel opens collapsed, and refreshViews then fills in current state.
		cfStatusLayout.setVisibility(View.GONE);
		cfCancelButton.setVisibility(View.GONE);
		cfSeparatorTop.setVisibility(View.GONE);
		cfSeparatorBottom.setVisibility(View.GONE);
		imDropdown.setVisibility(View.GONE);
        refreshViews();
	}


	/**
	 * Long clicks open the client or the number-entry DTMF variant (codes 161, 164, 167).
	 * Forwarding options consume the press. Otherwise returning false lets the platform also
	 * treat the press as a normal click.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.linearLayoutCF:
			// launch MCClient
			startActivity(clientIntent);
			break;
		case R.id.frameLayoutCFAlways:
			if (isSipReady()) {
				showDtmfNumberDialog(161L);
			} else {
				startActivity(clientIntent);
			}
			return true;
		case R.id.frameLayoutCFOnBusy:
			if (isSipReady()) {
				showDtmfNumberDialog(164L);
			} else {
				startActivity(clientIntent);
			}
			return true;
		case R.id.frameLayoutCFOnNoAnswer:
			if (isSipReady()) {
				showDtmfNumberDialog(167L);
			} else {
				startActivity(clientIntent);
			}
			return true;
		case R.id.linearLayoutDND:
			// launch MCClient
			startActivity(clientIntent);
			break;
		case R.id.linearLayoutIM:
			// Opens MCClient on its presence tab, reusing an existing instance through CLEAR_TOP.
			Intent presenceIntent = new Intent(getApplicationContext(), MCClient.class);
			// launch presence tab
				presenceIntent.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "presence");
				presenceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(presenceIntent);
			break;
		}
		return false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		Logger.log(TAG, "onPause - startDTMF: " + dtmfState);
		// With no DTMF action pending, leaving the panel clears the enabled flag and closes it.
		// Otherwise one tolerated pause is used up: after a number dialog the counter goes 2, 1,
		// 0, and the third pause closes the panel.
		if(dtmfState == 0) {
			WidgetStatusService.setFeaturesEnabled(false);
			finish();
		} else {
			--dtmfState;
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		isSipReady();
	}
	
}

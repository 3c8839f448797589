/*
 * Posts, replaces and cancels the client's status bar notifications: connection status (driven by
 * onStateChanged), missed calls, unread messages, voicemail, forwarding, do-not-disturb, errors,
 * limited functionality, hotspot reminders and the ongoing call. Most postings are mirrored to
 * WidgetStatusService through startService intents, each carrying one extra, and the status,
 * voicemail, forwarding and do-not-disturb changes are also pushed to every registered
 * NotificationListener. The last-built status, forwarding, do-not-disturb and voicemail
 * notifications are held in static fields so that addListener can replay the current state to a
 * new listener. cancelNotification and clearAllNotifications set these fields back to null. A
 * static flag lets showCallNotification post only one call notification until it is cancelled.
 */
package com.jalreto.mcclient.service.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;
import com.jalreto.mcclient.widget.WidgetStatusService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * An instance of this class handles the status bar notifications of the
 * client: connection status, errors, missed calls, unread messages,
 * voicemail, forwarding and do-not-disturb.
 * 
 */
public final class Notifier implements CallActionListener {

	/**
	 * Used as a boolean extra key, set to true on the intent that the voicemail notification sends
	 * to SipService.
	 */
	public static final String VOICE_MAIL_ACTION = "com.jalreto.mcclient.service.VOICE_MAIL";
	public static final String ENTERPRISE_NUMBER_ACTION = "com.jalreto.mcclient.service.ENTERPRISE_NUMBER_SETTINGS ";
	public static final String ENTERPRISE_AASTRA_ACTION = "com.jalreto.mcclient.service.ENTERPRISE_AASTRA_SETTINGS";
	/**
	 * Put as a true extra on the MCClient intent of the limited-functionality notification.
	 */
	public static final String LIMITED_FUNCTIONALITY_ACTION = "com.jalreto.mcclient.service.LIMITED_FUNCTIONALITY_POPUP";

	/**
	 * Opaque ARGB colours given to setColor on the status notification. onStateChanged chooses
	 * them per state: orange only for state 1, green for state 2, cyan for state 14, red for state
	 * 3 and grey for the rest.
	 */
	private static final int COLOR_GREEN = 0xFF1EDC00;
	private static final int COLOR_ORANGE = 0xFFffd800;
	private static final int COLOR_RED = 0xFFff0000;
	private static final int COLOR_GREY = 0xFF7f7f7f;
	private static final int COLOR_CYAN = 0xFF00ffff;

	
	/**
	 * Notification ids passed to notify and cancel. Posting again under the same id replaces the
	 * earlier entry instead of adding a second one.
	 */
	public static final int NOTIFICATION_ERROR = 1;
	public static final int NOTIFICATION_CALL = 2;
	public static final int NOTIFICATION_VOICEMAIL = 3;
	public static final int NOTIFICATION_SLOT_4 = 4;
	public static final int NOTIFICATION_SLOT_5 = 5; 
	public static final int NOTIFICATION_SLOT_6 = 6; 
	public static final int NOTIFICATION_SLOT_7 = 7; 
	public static final int NOTIFICATION_SLOT_8 = 8; 
	public static final int NOTIFICATION_SLOT_9 = 9; 
	public static final int NOTIFICATION_MISSED_CALL = 10;
	public static final int NOTIFICATION_FORWARDING = 11;
	public static final int NOTIFICATION_SLOT_12 = 12;
	public static final int NOTIFICATION_DND = 13;
	public static final int NOTIFICATION_IM = 14;
	public static final int NOTIFICATION_STATUS = 15;
	public static final int NOTIFICATION_LIMITED = 16;
	public static final int NOTIFICATION_HOTSPOT = 17;
	
	
	
	static final String TAG = "Notifier";

	/**
	 * Holds NotificationListener entries and also serves as the lock for addListener and
	 * removeListener. addListener never adds null or a duplicate.
	 */
	private static final ArrayList listeners = new ArrayList();
	/**
	 * The last notification built of each kind, with null meaning none is shown. They are static
	 * and volatile, so every Notifier instance and thread reads the same value, and addListener
	 * uses them for its replay.
	 */
	private static volatile Notification ongoingNotification;
	private static volatile Notification forwardingNotification;
	private static volatile Notification dndNotification;
	private static volatile Notification voicemailNotification;
	/**
	 * Set once a call notification is posted and cleared by cancelNotification(NOTIFICATION_CALL)
	 * or clearAllNotifications. While it is true, showCallNotification posts nothing.
	 */
	private static boolean callNotificationActive = false;

	private final NotificationManager notificationManager;
	
	private final Context context;

	/**
	 * Request code for PendingIntents that must not collide. Each use post-increments it, so
	 * FLAG_CANCEL_CURRENT on one notification's intent does not cancel another's. It is static,
	 * yet each constructor resets it to a value from 0 to 100 inclusive.
	 */
	private static int pendingIntentCounter;

	/**
	 * The constructor.
	 */
	public Notifier(Context context) {
		this.context = context;
		// The show methods check this for null and only log when it is null. cancelNotification
		// and clearAllNotifications use it without a check.
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// the request codes of the PendingIntents start at a random value
		// and are incremented for each new one
		pendingIntentCounter = (int) Math.round(Math.random() * 100);

	}

	/**
	 * Create and return the ongoing call notification.
	 * 
	 * @param takeCare
	 *            if <code>true</code>, a custom <code>RemoteViews</code>
	 *            layout is used below API level 14.
	 * @param text
	 *            the text to use as the notification content text
	 * @return the notification
	 */
	private Notification buildOngoingCallNotification(boolean takeCare,
			String text) {
		// A fixed request code of 0. Tapping the notification opens the call card intent.
		final PendingIntent pi = android.app.PendingIntent.getActivity(
				context, 0, InCallIntents.newCallCardIntent(context), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.stat_notify_call_ongoing)
			.setOngoing(true)
			.setContentTitle(context.getString(R.string.ongoing))
			.setContentText(text)
			.setUsesChronometer(true)
			.setContentIntent(pi)
			.build();

		// The custom layout is used only when takeCare is true and the device is below API 14. The
		// chronometer starts at the current elapsedRealtime, so it counts from the moment of
		// building. If this part throws, showCallNotification calls again with takeCare false and
		// gets the plain builder layout.
		if (takeCare
				&& Build.VERSION.SDK_INT < /* android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH */14) {
			final RemoteViews view = new RemoteViews(context.getPackageName(),
					R.layout.ongoing_call_notification);
			view.setImageViewResource(R.id.icon, R.drawable.stat_notify_call_ongoing);
			view.setChronometer(R.id.text1, SystemClock.elapsedRealtime(),
					context.getString(R.string.notification_ongoing_call_format),
					true);
			view.setTextViewText(R.id.text2, text);
			notification.contentView = view;
		}
		return notification;
	}

	
	private void showStatusNotification(int icon, int color, String message, String widgetText) {
		
		// When the brand is still empty, readAppName runs first so it can be filled in. The log
		// line then shows whatever value resulted.
		if(AppUtils.isEmpty(MCClient.clientBrand)){
			AppUtils.readAppName(context);
			Logger.warn(TAG, "read the appname @ Notifier"+MCClient.clientBrand);
		}
	    
		if (notificationManager != null) {
	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			AppUtils.trace();
			// BigTextStyle lets a long status message expand in full rather than being cut to one
			// line.
			builder.setSmallIcon(icon)
				.setContentText(message)
				.setTicker(message)
				.setStyle(new NotificationCompat.BigTextStyle()
					    .bigText(message))
				.setColor(color);
			// The widget receives the icon resource id as its state, along with the short widget
			// text such as "online" or "offline".
			updateWidgetState(icon, widgetText);
			builder.setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle(context.getString(R.string.app_name));

			final Intent notificationIntent = new Intent(context, MCClient.class);
			// 0x14000000 combines FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP, so tapping
			// the notification brings up MCClient from a non-activity context.
			notificationIntent.addFlags(0x14000000);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous status PendingIntent
			// on every state change. getOngoingNotification uses the same code and target.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent,
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			// Kept so that addListener can replay its icon and ticker and so that
			// getOngoingNotification returns the current status rather than building a new one.
			ongoingNotification = builder.build();
			this.notificationManager.notify(NOTIFICATION_STATUS, ongoingNotification);
			
			// Each non-null listener receives the same icon id and message that the status bar
			// shows.
			if(listeners != null && !listeners.isEmpty()){
				final ListIterator weakListeners = listeners.listIterator();
				while (weakListeners.hasNext()) {
					final NotificationListener listener = (NotificationListener) weakListeners.next();
					if (listener != null) {
						// skip null entries
						listener.registrationChangeNotified(icon,message);
					}
				}
			}
		}
		else {
			Logger.info(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
    }

	/**
	 * Register a status notification listener to be updated whenever something
	 * relevant happens.
	 * 
	 * @param listener
	 *            the listener to add; it is told the current states at once
	 */
	public static void addListener(final NotificationListener listener) {
		// Synchronizing on the list keeps a concurrent removeListener from changing it during the
		// add and the replay.
		synchronized (listeners) {
			// A null listener or one already registered is ignored, and no replay happens for it.
			if (listener != null && listeners != null
					&& !listeners.contains(listener)) {
				listeners.add(listener);
				// Replay: for each of the four tracked kinds, the new listener is told either the
				// stored notification's ticker or that it is cancelled, so its view matches the
				// bar at once. The icon and tickerText fields hold the small icon and ticker that
				// the builder set.
				if(ongoingNotification!=null){
					listener.registrationChangeNotified(ongoingNotification.icon, ongoingNotification.tickerText);
				}
				else{
					listener.registrationChangeCanceled();
				}
				
				if(forwardingNotification!=null){
					listener.callForwardingNotified(forwardingNotification.tickerText);
				}
				else{
					listener.callForwardingCanceled();
				}
				
				if(dndNotification!=null){
					listener.dndNotified(dndNotification.tickerText);
				}
				else{
					listener.dndCanceled();
				}
				
				if(voicemailNotification!=null){
					listener.voiceMessagesWaitingNotified(voicemailNotification.tickerText);
				}
				else{
					listener.voiceMessagesWaitingCanceled();
				}
			}
		}
	}

	public static void removeListener(final NotificationListener listener) {
		// synchronize to avoid breaking while addListener is
		// changing the list
		synchronized (listeners) {
			if (listeners != null) {
				// Removing a listener that was never added leaves the list unchanged.
				listeners.remove(listener);
			}
		}
	}

	/**
	 * This and the other updateWidget methods each start WidgetStatusService with a single extra,
	 * so one field of the widget changes per call.
	 */
	private void updateWidgetState(int state,String text) {
		final Intent intent = new Intent(context, WidgetStatusService.class);
		intent.putExtra("stateIcon", state);
		intent.putExtra("stateTxt", text);
		context.startService(intent);
	}

	private void updateWidgetMissedCalls(int missedCalls) {
		final Intent intent = new Intent(context, WidgetStatusService.class);
		intent.putExtra("missedCalls", missedCalls);
		context.startService(intent);
	}

	private void updateWidgetImMessages(int imNewMsgs) {
		final Intent intent = new Intent(context, WidgetStatusService.class);
		intent.putExtra("imNewMsgs", imNewMsgs);
		context.startService(intent);
	}

	private void updateWidgetVoicemails(String voicemails) {
		// Only the part before the first "/" is sent, as an integer: "2/5" gives 2 and "0" gives
		// 0. A text that does not start with a number makes Integer.valueOf throw
		// NumberFormatException.
		final String[] split = voicemails.split("/");
		final Intent intent = new Intent(context, WidgetStatusService.class);
		intent.putExtra("voicemails", Integer.valueOf(split[0]));
		context.startService(intent);
	}

	private void updateWidgetForwarding(String forwarding) {
		final Intent intent = new Intent(context, WidgetStatusService.class);
		intent.putExtra("forwarding",forwarding);
		context.startService(intent);
	}
	
	private void updateWidgetDnd(String dnd) {
		final Intent intent = new Intent(context, WidgetStatusService.class);
		intent.putExtra("doNotDisturb", dnd);
		context.startService(intent);
	}

	/**
	 * onReset and the callbacks below, apart from onStateChanged, do nothing. asBinder returns
	 * null.
	 */
	@Override
	public final void onReset() {

	}

	/**
	 * First the widget field and stored notification for the kind are reset, then the id is always
	 * cancelled, even when it falls in no case. For example, an alertID from
	 * showNumberNotSetNotification is still removed.
	 */
	public final void cancelNotification(int whichNotification) {		
		switch(whichNotification){
			case(NOTIFICATION_MISSED_CALL):{
				updateWidgetMissedCalls(0);
				break;
			}
			case(NOTIFICATION_IM):{
				updateWidgetImMessages(0);
				break;
			}
			case(NOTIFICATION_VOICEMAIL):{
				updateWidgetVoicemails("0");
				voicemailNotification = null;
				break;
			}
			case(NOTIFICATION_FORWARDING):{
				updateWidgetForwarding("");
				forwardingNotification = null;
				break;
			}
			case(NOTIFICATION_DND):{
				updateWidgetDnd("");
				dndNotification = null;
				break;
			}
			case(NOTIFICATION_STATUS):{
				ongoingNotification = null;
				break;
			}
		    case (NOTIFICATION_CALL):{
		    	AppUtils.log(TAG, "cancelNotification "+whichNotification, LogLevel.DEBUG);
		    	// Clearing the flag lets the next showCallNotification post again.
		    	callNotificationActive = false;
		    	break;
		    }
		    default:break;
		}
		
		notificationManager.cancel(whichNotification);
		
		if(listeners != null && !listeners.isEmpty()){
			final ListIterator weakListeners = listeners.listIterator();			
			while (weakListeners.hasNext()) {
				final NotificationListener listener = (NotificationListener) weakListeners.next();
				if (listener != null) {
					// skip null entries
					switch(whichNotification){				
						case(NOTIFICATION_VOICEMAIL):{
							listener.voiceMessagesWaitingCanceled();
							break;
						}
						case(NOTIFICATION_FORWARDING):{
							listener.callForwardingCanceled();
							break;
						}
						case(NOTIFICATION_DND):{
							listener.dndCanceled();
							break;
						}
						case(NOTIFICATION_STATUS):{
							listener.registrationChangeCanceled();
							break;
						}					
						default:break;
					}
				}
			}
		}
	}

	@Override
	public final void onStateChanged(int newState,String result) {
		Logger.debug(TAG,
				"::::::newState @ Notifier::::::" + newState + ":::result:::"
						+ result);
		// Each known state reposts the status notification with its own icon, colour, text and
		// widget word. States 0, 5, 3 and 16 also cancel forwarding and do-not-disturb, which
		// clears those widget fields and tells listeners. Any other state changes nothing.
		switch (newState) {		
		
			case 1: {
					showStatusNotification(R.drawable.ap_registering, COLOR_ORANGE, context.getString(R.string.connecting), "conn.");
				break;
			}
			
		  	case 2: {
			  	showStatusNotification(R.drawable.ap_ready, COLOR_GREEN,context.getString(R.string.sip_registered), "online");
			  	AppUtils.trace();
			  	AppUtils.trace();
			  	break;
			}
			
			case 0: {
				showStatusNotification(R.drawable.ap_ready_gprs, COLOR_GREY,context.getString(R.string.sip_unregistered), "offline");
				// Cancelling after the status post means listeners hear the new status first and
				// then the two cancellations.
				cancelNotification(NOTIFICATION_FORWARDING);
				cancelNotification(NOTIFICATION_DND);
				break;
			}			
			
			case 20: {
				// Shows the quitting text with an appended ellipsis. Unlike the other grey states,
				// it leaves forwarding and do-not-disturb in place.
				showStatusNotification(R.drawable.ap_ready_gprs, COLOR_GREY,context.getString(R.string.quitting) + "...", "offline");
				break;			
			}
			
			case 5:{
					// Same text and icon as state 0, but the widget word is "off" instead of
					// "offline".
					showStatusNotification(R.drawable.ap_ready_gprs, COLOR_GREY,context.getString(R.string.sip_unregistered), "off");
					cancelNotification(NOTIFICATION_FORWARDING);					
					cancelNotification(NOTIFICATION_DND);
				break;
			}
			
			case 14:{
				// Uses the same registered text as state 2 but a different icon and the cyan
				// colour.
				showStatusNotification(R.drawable.ap_inforeg_ready, COLOR_CYAN,
						context.getString(R.string.sip_registered), "online");
				AppUtils.trace();
				AppUtils.trace();
				break;
			}

			case 3:{		
				showStatusNotification(R.drawable.ap_fail, COLOR_RED,
						context.getString(R.string.sip_unregistered), "offline");
				cancelNotification(NOTIFICATION_FORWARDING);				
				cancelNotification(NOTIFICATION_DND);
				break;
			}		
			
			case 16:{
				showStatusNotification(R.drawable.ap_ready_gprs, COLOR_GREY,
						context.getString(R.string.sip_no_connection), "offline");
				cancelNotification(NOTIFICATION_FORWARDING);				
				cancelNotification(NOTIFICATION_DND);
				break;
			}			
			
			default:	
				break;
		}
	}

	@Override
	public final void onFlag(boolean newFlag){
	}

	@Override
	public final IBinder asBinder() {
		return null;
	}

	@Override
	public final void onText(String from) {
	}

	@Override
	public final void onClear() {
	}

	@Override
	public final void onEvent(CallSnapshot call) {
	}

	public final void refreshUnreadMessages(int imNewMsgs) {
			// Only delegates, so a count of 0 cancels the message notification.
			showUnreadMessages(imNewMsgs);
	}

	/**
	 * Display the missed call notification. This will add an entry in the
	 * system's notification bar to indicate one or more missed calls
	 * occurred.<br/>
	 * Pressing the notification entry will open the call history tab, clearing
	 * it will reset the missed calls count of the widget.<br/>
	 * If only one missed call occurred, the latest call is shown in the
	 * notification entry. If several calls occurred, a text indicating how many
	 * calls were missed will be displayed.
	 * 
	 * @param missedNo
	 *            the number of new missed calls.
	 * @param firstCallDisplayName
	 *            the display name of the latest call.
	 */
	public final void showMissedCallNotification(int missedNo,
			String firstCallDisplayName) {
		if (notificationManager != null) {
			final Intent intentCall = new Intent(context,
					MCClient.class);
			intentCall.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "history");
			intentCall.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The post-incremented counter gives this PendingIntent a request code of its own, so
			// FLAG_CANCEL_CURRENT here does not cancel another notification's intent.
			final PendingIntent pi = PendingIntent.getActivity(context, pendingIntentCounter++, intentCall,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// the delete intent resets the missed calls count of the widget
			final Intent intent = new Intent(context, WidgetStatusService.class);
			intent.putExtra("missedCalls", 0);
			// The delete intent uses request code 0 with FLAG_UPDATE_CURRENT, so the same service
			// PendingIntent is reused and only its extras are refreshed.
			final PendingIntent clearPi = PendingIntent.getService(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			final String tickerText = context.getString(R.string.missed_call)
					+ ": " + firstCallDisplayName;
			final String contentTitle;
			final String contentText;
			// get an appropriate displayed text for 1 call, or make it clear
			// how many calls were missed
			if (missedNo < 2) {
				contentTitle = context.getString(R.string.missed_call);
				contentText = firstCallDisplayName;
			} else {
				contentTitle = context.getString(R.string.missed_calls);
				contentText = missedNo + " "
						+ context.getString(R.string.missed_calls_nr);
			}
			
			Notification notification = new NotificationCompat.Builder(context)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setTicker(tickerText)
			.setSmallIcon(R.drawable.stat_notify_missed_call)
			.setWhen(System.currentTimeMillis())			
			.setContentIntent(pi)
			.setDeleteIntent(clearPi)
			.setAutoCancel(true)
			.setLights(Color.BLUE, 500, 1000)
			.build();

			notificationManager.notify(NOTIFICATION_MISSED_CALL, notification);
			// The widget gets at least 1: a missedNo of 0 or 1 sends 1, and 3 sends 3.
			updateWidgetMissedCalls(missedNo<2 ? 1: missedNo);
		} else {
			Logger.info(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}

	/**
	 * Display an error notification with the given message. Pressing this
	 * notification will open the MCClient activity.
	 * 
	 * @param msg
	 *            The message to display, it is used for the ticker as well.
	 */
	public final void showErrorNotification(String msg) {
		if (notificationManager != null) {
			// 0x04000000 as a PendingIntent flag is FLAG_IMMUTABLE. Each error gets a fresh
			// request code.
			final PendingIntent pi = PendingIntent.getActivity(context, pendingIntentCounter++,
					new Intent(context, MCClient.class), 0x04000000);
			Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msg)
				.setTicker(msg)
				.setSmallIcon(R.drawable.stat_notify_error)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.build();
			
			// A new error replaces the previous error entry, because they share one id.
			notificationManager.notify(NOTIFICATION_ERROR, notification);
		} else {
			Logger.warn(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}

	/**
	 * Remove all notifications and reset the widget state.
	 */
	public final void clearAllNotifications() {
		callNotificationActive = false;
		// cancelAll removes every notification of the app, including the call notification, which
		// is why the call flag is reset first. The widget is then put into its empty offline
		// state.
		notificationManager.cancelAll();
		updateWidgetMissedCalls(0);
		updateWidgetImMessages(0);
		updateWidgetVoicemails("0");
		updateWidgetForwarding("");
		updateWidgetDnd("");
		updateWidgetState(R.drawable.ap_ready_gprs, "off");
		// Clearing the stored notifications means a listener added afterwards is told that all
		// four kinds are cancelled.
		ongoingNotification = null;
		forwardingNotification = null;
		dndNotification = null;
		voicemailNotification = null;
		Logger.info(TAG, "cancelNotifications");
	}

	public final void showUnreadMessages(int imNewMsgs) {
		// When this setting is on, the method does nothing at all, not even cancel an existing
		// message notification.
		if (!ClientSettings.isPresenceWithoutIm()) {
			if (imNewMsgs == 0) {
				cancelNotification(NOTIFICATION_IM);
			} else {
				final String text;
				// One message uses the singular string. For 4, the text becomes "4 " followed by
				// the plural unread_messages string.
				if (imNewMsgs == 1) {
					text = "1 "
							+ context
									.getString(R.string.unread_message);
				} else {
					text = imNewMsgs
							+ " "
							+ context
									.getString(R.string.unread_messages);
				}				
				final Intent intentMsg = new Intent(context,
						MCClient.class);
				intentMsg.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "presence");
				intentMsg.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final PendingIntent pi =
				android.app.PendingIntent.getActivity(context, pendingIntentCounter++, intentMsg,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
									
				Notification notification = new NotificationCompat.Builder(context)		
					.setContentTitle(context.getString(R.string.chat))				
					.setContentText(text)					
					.setTicker(text)
					.setSmallIcon(R.drawable.stat_notify_presence)		
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pi)
					.setAutoCancel(true)
					.setDefaults(3)
					.setLights(Color.BLUE, 500, 1000)
					.build();
					
				notificationManager.notify(NOTIFICATION_IM, notification);
				updateWidgetImMessages(imNewMsgs);
			}
		}
	}

	public final void showVoicemailNotification(String text) {		
		if (notificationManager != null) {
			
			final String voicemailNotificationText = context.getString(R.string.voice_messages) + " " + text;
			
			final Intent playVoiceMessages = new Intent(context,
					SipService.class);
			playVoiceMessages.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			playVoiceMessages.putExtra(VOICE_MAIL_ACTION, true);
			// Tapping the notification sends the intent to SipService with VOICE_MAIL_ACTION set
			// to true. The request code is fixed at 0, and 0x04000000 marks it immutable.
			final PendingIntent pi = PendingIntent.getService(
					context, 0, playVoiceMessages,
					0x04000000);
			
			// Stored so that addListener can replay its ticker to listeners that register later.
			voicemailNotification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))				
				.setContentText(voicemailNotificationText)					
				.setTicker(voicemailNotificationText)
				.setSmallIcon(R.drawable.stat_notify_voicemail)		
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.build();

			notificationManager.notify(NOTIFICATION_VOICEMAIL, voicemailNotification);
			// The raw text goes to the widget, which keeps only the number before any "/".
			updateWidgetVoicemails(text);
			
			if(listeners != null && !listeners.isEmpty()){
				final ListIterator weakListeners = listeners.listIterator();			
				while (weakListeners.hasNext()) {
					final NotificationListener listener = (NotificationListener) weakListeners
							.next();
					if (listener != null) {
						// skip null entries
						listener.voiceMessagesWaitingNotified(voicemailNotificationText);
					}
				}
			}
		} else {
			Logger.debug(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}

	/**
	 * Returns the last status notification or builds a grey unregistered one. The new one is
	 * stored for later calls and addListener but is not posted from here.
	 */
	public final Notification getOngoingNotification() {
		if (ongoingNotification == null) {

			// create a new notification if we don't have one available
			final String ongoingText = context
					.getString(R.string.sip_unregistered);		
			
			final Intent notificationIntent = new Intent(context, MCClient.class);			
			notificationIntent.addFlags(0x14000000); 		
			PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ap_ready_gprs)
				.setColor(COLOR_GREY)
				.setContentTitle(context.getString(R.string.app_name));
			
			AppUtils.trace();
			ongoingNotification = builder.setContentText(ongoingText)
				.setTicker(ongoingText)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentIntent(pi)
				.build();
		}

		return ongoingNotification;
	}

	/**
	 * Show the ongoing call notification. Only one is shown until it is
	 * cancelled.
	 * 
	 * @param title
	 *            the text of the notification
	 *            
	 */
	public final void showCallNotification(String title) {
		if (notificationManager != null) {
			// Only the first call posts. Later calls just log until
			// cancelNotification(NOTIFICATION_CALL) or clearAllNotifications resets the flag.
			if (!callNotificationActive) {
				Logger.debug(TAG, "showCallNotification: " + title);
				boolean tryToKeepMainLayout = true;
				try {
					notificationManager.notify(NOTIFICATION_CALL,
							buildOngoingCallNotification(
									tryToKeepMainLayout, title));
				} catch (Exception ex) {
					Logger.warn(TAG,
							"exception in showCallNotification - falling back to default layout - "
									+ ex);
					tryToKeepMainLayout = false;
					notificationManager.notify(NOTIFICATION_CALL,
							buildOngoingCallNotification(
									tryToKeepMainLayout, title));
				}
				// Set only after a notify succeeded, so a failed post can be retried by the next
				// call.
				callNotificationActive = true;
			} else {
				Logger.debug(TAG,
						"IN_CALL_NOTIFICATION already active, no need for another one!");
			}
		} else {
			Logger.debug(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}
	
	public final void showLimitedFunctionalityNotification() {		
		if (notificationManager != null) {
			
			final Intent intent = new Intent(context, MCClient.class);
			intent.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "dial");
			// The intent opens the dial tab with the limited-functionality flag set. The
			// notification is ongoing, so the user cannot swipe it away, and only
			// cancelNotification(NOTIFICATION_LIMITED) removes it.
			intent.putExtra(LIMITED_FUNCTIONALITY_ACTION, true);
		
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			final PendingIntent pi = PendingIntent.getActivity(context, pendingIntentCounter++, intent,
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);					
			
			Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))				
				.setContentText(context.getString(R.string.limited_functionality))					
				.setTicker(context.getString(R.string.limited_functionality))
				.setSmallIcon(R.drawable.stat_sys_functionality)		
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi).setOngoing(true)
				.build();
			
			notificationManager.notify(NOTIFICATION_LIMITED, notification);
			
		} 
		else {
			Logger.info(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}
	
	public final void showForwardingNotification(String forwardingMessage) {		
		if (notificationManager != null) {
			
			final Intent intent = new Intent(context, MCClient.class);
			intent.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "features");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			final PendingIntent pi = PendingIntent.getActivity(context, pendingIntentCounter++, intent,
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);					

			// Stored for replay in addListener. It is ongoing, so it stays until it is cancelled,
			// for example by status states 0, 5, 3 and 16.
			forwardingNotification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))				
				.setContentText(forwardingMessage)					
				.setTicker(forwardingMessage)
				.setSmallIcon(R.drawable.call_forward)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.setOngoing(true)
				.build();

			notificationManager.notify(NOTIFICATION_FORWARDING, forwardingNotification);
			updateWidgetForwarding(forwardingMessage);
			
			if(listeners != null && !listeners.isEmpty()){
				final ListIterator weakListeners = listeners.listIterator();			
				while (weakListeners.hasNext()) {
					final NotificationListener listener = (NotificationListener) weakListeners
							.next();
					if (listener != null) {
						// skip null entries
						listener.callForwardingNotified(forwardingMessage);
					}
				}
			}
		} 
		else {
			Logger.info(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}
	
	
	public final void showHotspotReminder() {		
		if (notificationManager != null) {

			final Intent intent = new Intent(context, MCClient.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			final PendingIntent pi = PendingIntent.getActivity(context, pendingIntentCounter++, intent,
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);					
			
			final String ticker = context.getString(R.string.hotspot_authentication_reminder);
			
			// Not ongoing and not auto-cancelling, so the reminder stays until the user clears it
			// or it is cancelled by id.
			Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))				
				.setContentText(ticker)					
				.setTicker(ticker)
				.setSmallIcon(R.drawable.stat_sys_functionality)		
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
				.build();
			
			notificationManager.notify(NOTIFICATION_HOTSPOT, notification);
			
		} 
		else {
			Logger.info(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}
	
	public final void showDndNotification(String dndMessage) {		
		if (notificationManager != null) {
			
			final Intent intent = new Intent(context, MCClient.class);
			intent.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "features");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			final PendingIntent pi = PendingIntent.getActivity(context, pendingIntentCounter++, intent,
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);					
			
			// Stored for replay, ongoing and cleared by the same status states as forwarding.
			dndNotification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))				
				.setContentText(dndMessage)					
				.setTicker(dndMessage)
				.setSmallIcon(R.drawable.do_not_disturb)		
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.setOngoing(true)
				.build();

			notificationManager.notify(NOTIFICATION_DND, dndNotification);			
			updateWidgetDnd(dndMessage);
			
			if(listeners != null && !listeners.isEmpty()){
				final ListIterator weakListeners = listeners.listIterator();			
				while (weakListeners.hasNext()) {
					final NotificationListener listener = (NotificationListener) weakListeners
							.next();
					if (listener != null) {
						// skip null entries
						listener.dndNotified(dndMessage);
					}
				}
			}
		} 
		else {
			Logger.info(TAG,
					"SipService: Notifier.myNotificationListener is null");
		}
	}
	

	public final void showNumberNotSetNotification(String alertTitle, int alertID){
		if (notificationManager != null) {

			// The title and the fixed text are joined with one space.
			final String notificationText = String.format("%s %s", alertTitle, context.getString(R.string.notification_number_not_set));
			
			final Intent intent = new Intent(context, MCClient.class);
			intent.putExtra(ENTERPRISE_NUMBER_ACTION, true);
			// Its own request code: the status notification's FLAG_CANCEL_CURRENT would cancel one
			// sharing code 0 and MCClient (extras don't tell PendingIntents apart).
			final PendingIntent pi = PendingIntent.getActivity(context, pendingIntentCounter++, intent,
			0x04000000);				
			
			Notification notification = new NotificationCompat.Builder(context)	
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(notificationText) 
				.setTicker(notificationText)
				.setSmallIcon(R.drawable.stat_notify_error)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi) 
				.build();
			
			// Posted under the caller's alertID, so several of these can be shown at once and each
			// is replaced only by a later call with the same id.
			notificationManager.notify(alertID, notification);
			
		} 
		else {
			Logger.debug(TAG, "Notifier.myNotificationListener is null");
		}
	}
		
	

}

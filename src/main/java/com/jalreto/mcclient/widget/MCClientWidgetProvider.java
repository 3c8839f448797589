/*
 * Draws the home-screen widget. Each broadcast the provider receives becomes a fresh RemoteViews
 * for the widget layout, filled from intent extras (state icon, voicemail, new-message and
 * missed-call counts) and from client settings, then pushed to every instance of this provider. A
 * platform update request is not drawn here; onUpdate starts WidgetStatusService with a sendUpdate
 * flag. Button taps open the MCClient activity or start WidgetStatusService with a buttonPressed
 * code. onDisabled stops that service when the last widget goes away, unless the SIP service is
 * still running.
 */
package com.jalreto.mcclient.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.jalreto.util.AppUtils;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;

public class MCClientWidgetProvider extends AppWidgetProvider {
	static final String TAG = "MCClientWidget";

	/**
	 * Each onReceive overwrites the three count fields from extras, with a missing extra reading
	 * as 0.
	 */
	private int mCount = 0;
	private int imNewMsgCount = 0;
	private int missedCallCount = 0;
	/**
	 * Fallback state icon, used when a broadcast carries no stateIcon extra. It is already a
	 * widget drawable and not one of the switch cases, so the mapping leaves it unchanged.
	 */
	private int mStateIcon = R.drawable.widget_ap_ready_gprs;


	private static void addClickIntents(Context context, RemoteViews views) {
		int pendingIntentCode = (int) Math.round(Math.random() * 100.0D);
		
		Intent launchMCIntent = new Intent(context.getApplicationContext(), MCClient.class);
		launchMCIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		views.setOnClickPendingIntent(R.id.widget_btn_client, PendingIntent.getActivity(context
				.getApplicationContext(), pendingIntentCode, launchMCIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		
		Intent launchServiceIntent = new Intent(context.getApplicationContext(), WidgetStatusService.class);
		launchServiceIntent.putExtra("buttonPressed",
				2);
		
		views.setOnClickPendingIntent(R.id.widget_btn_voicemail, PendingIntent.getService(
				context, pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		
		launchServiceIntent.putExtra("buttonPressed",
				3);
		views.setOnClickPendingIntent(R.id.widget_btn_call_log, PendingIntent.getService(context,
				pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		launchServiceIntent.putExtra("buttonPressed",
				4);
		
		views.setOnClickPendingIntent(R.id.widget_btn_chat, PendingIntent.getService(context,
				pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		
		launchServiceIntent.putExtra("buttonPressed",
				5);
		views.setOnClickPendingIntent(R.id.widget_btn_features, PendingIntent.getService(context,
				pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
	
	
	/**
	 * Writes a count badge. Counts 1 to 99 show as digits and anything higher as an infinity sign:
	 * 7 gives "7" and 150 gives "∞". Zero or a negative count hides the holder. Returns true only
	 * when the badge is shown, and callers use that to pick the lit or unlit icon.
	 */
	private static boolean setBadge(int number, int textView, int holder, RemoteViews views) {
		boolean result = false;
		if (number > 0) {
			if (number <= 99) {
				views.setTextViewText(textView, number+"");
			} else {
				views.setTextViewText(textView,"∞");
			}
			views.setViewVisibility(holder, View.VISIBLE);
			result = true;
		} else {
			views.setViewVisibility(holder, View.GONE);
		}
		return result;
	}
	
	
	@Override
	public void onDisabled(Context context) {
		// Runs once the last instance of this widget is removed. The status service is stopped
		// only when the SIP service is not running.
		super.onDisabled(context);
		if (!WidgetStatusService.isSipServiceRunning()) {
			Intent serviceIntent = new Intent(context.getApplicationContext(), WidgetStatusService.class);
			context.stopService(serviceIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// The base class dispatches the standard widget actions, so an update request reaches
			// onUpdate before the views below are rebuilt.
			super.onReceive(context, intent);
			// A new RemoteViews is built on every broadcast and every element is set below,
			// because updateAppWidget with a full RemoteViews replaces what the widget showed.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

			// Without a stateIcon extra the previous field value is kept. The switch maps
			// client-state drawables to their widget variants; any other id is used unchanged.
			mStateIcon = intent.getIntExtra("stateIcon", mStateIcon);
			switch (mStateIcon) {
				case R.drawable.ap_ready: mStateIcon = R.drawable.widget_ap_ready; break;
				case R.drawable.ap_ready_gprs: mStateIcon = R.drawable.widget_ap_ready_gprs; break;
				case R.drawable.ap_registering: mStateIcon = R.drawable.widget_ap_registering; break;
				case R.drawable.ap_inforeg_ready: mStateIcon = R.drawable.widget_ap_inforeg_ready; break;
				case R.drawable.ap_fail: mStateIcon = R.drawable.widget_ap_fail; break;
			}

			views.setImageViewResource(R.id.widget_btn_client, mStateIcon);
			
			// Missing count extras read as 0, so a broadcast without them hides all three badges.
			mCount = intent.getIntExtra("voicemails", 0);
			imNewMsgCount = intent.getIntExtra("imNewMsgs", 0);
			missedCallCount = intent.getIntExtra("missedCalls", 0);
			
			// The voicemail button and its separator appear only when a voicemail number is
			// configured. The badge result picks the icon: 3 voicemails give badge "3" and the lit
			// icon, while 0 hides the badge and shows the unlit icon.
			if (AppUtils.isNotEmpty(ClientSettings.getVoiceMailNumber(context))) {
				boolean vmsHidden = setBadge(mCount, R.id.widget_btn_voicemail_nr,
						R.id.widget_btn_voicemail_indicator, views);
				if (vmsHidden) {
					views.setImageViewResource(R.id.widget_icon_voicemail, R.drawable.widget_notify_voicemail);
				} else {
					views.setImageViewResource(R.id.widget_icon_voicemail, R.drawable.widget_notify_voicemail_false);
				}
				views.setViewVisibility(R.id.widget_btn_voicemail, View.VISIBLE);
				views.setViewVisibility(R.id.widget_separator_voicemail, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.widget_btn_voicemail, View.GONE);
				views.setViewVisibility(R.id.widget_separator_voicemail, View.GONE);
			}
			
			// The chat button appears only with IM enabled, and its badge has no icon swap.
			if (ClientSettings.isImEnabledIn(context)) {
				setBadge(imNewMsgCount, R.id.widget_btn_chat_nr,
						R.id.widget_btn_chat_indicator, views);
				views.setViewVisibility(R.id.widget_btn_chat, View.VISIBLE);
				views.setViewVisibility(R.id.widget_separator_chat, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.widget_btn_chat, View.GONE);
				views.setViewVisibility(R.id.widget_separator_chat, View.GONE);
			}
			// The call-log button is always shown; the missed-call count drives both its badge and
			// its icon.
			boolean missedCallsHidden = setBadge(missedCallCount, R.id.widget_btn_call_log_nr,
					R.id.widget_btn_call_log_indicator, views);
			if (missedCallsHidden) {
				views.setImageViewResource(R.id.widget_icon_call_log, R.drawable.widget_notify_missed_call);
			} else {
				views.setImageViewResource(R.id.widget_icon_call_log, R.drawable.widget_notify_missed_call_false);
			}
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Updating by ComponentName applies the same views to every instance of this provider.
			ComponentName widget = new ComponentName(context, MCClientWidgetProvider.class);
			
			// click intents
			Context appContext = context.getApplicationContext();
			// PendingIntents that differ only in extras count as equal, so each service button
			// gets its own request code and keeps its own buttonPressed value under
			// FLAG_UPDATE_CURRENT. With post-increment and a random start of 42, the codes are:
			// client 42, voicemail 42, call log 43, chat 44, features 45. The client and voicemail
			// can share 42 because activity and service PendingIntents are kept apart.
			int pendingIntentCode = (int) Math.round(Math.random() * 100.0D);
			
			Intent launchMCIntent = new Intent(appContext.getApplicationContext(), MCClient.class);
			launchMCIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			views.setOnClickPendingIntent(R.id.widget_btn_client, PendingIntent.getActivity(appContext
					.getApplicationContext(), pendingIntentCode, launchMCIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			
			Intent launchServiceIntent = new Intent(appContext.getApplicationContext(), WidgetStatusService.class);
			// One intent is reused. Each putExtra replaces buttonPressed before the next
			// PendingIntent is made from it: 2 for voicemail, 3 for call log, 4 for chat, 5 for
			// features.
			launchServiceIntent.putExtra("buttonPressed",
					2);
			
			views.setOnClickPendingIntent(R.id.widget_btn_voicemail, PendingIntent.getService(
					appContext, pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			
			launchServiceIntent.putExtra("buttonPressed",
					3);
			views.setOnClickPendingIntent(R.id.widget_btn_call_log, PendingIntent.getService(appContext,
					pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			launchServiceIntent.putExtra("buttonPressed",
					4);
			
			views.setOnClickPendingIntent(R.id.widget_btn_chat, PendingIntent.getService(appContext,
					pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			
			launchServiceIntent.putExtra("buttonPressed",
					5);
			views.setOnClickPendingIntent(R.id.widget_btn_features, PendingIntent.getService(appContext,
					pendingIntentCode++, launchServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			
			// commit all changes
			appWidgetManager.updateAppWidget(widget, views);
		} catch (Exception e) {
			// Any failure while building or pushing the views is logged and swallowed, and the
			// widget keeps its previous look.
			AppUtils.logException(TAG, "onReceive() Exception occurred:", e);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The given widget ids are not used; the status service is started with sendUpdate set
		// instead of drawing here.
		Intent serviceIntent = new Intent(context.getApplicationContext(), WidgetStatusService.class);
		serviceIntent.putExtra("sendUpdate", true);
		context.startService(serviceIntent);
	}
}

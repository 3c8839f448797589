/*
 * Runs the client's telephony core as a long-lived foreground Android service. It builds the SIP
 * stack, the registration state machine and the call controller. It takes VoIP call callbacks,
 * cellular call-state changes and the server's call-status XML, and turns them into call records,
 * call screens, notifications and call-log entries. Outgoing numbers pass through a routing chain:
 * one-shot preselection, least-cost table, VoIP, call-through, HTTPS callback or a plain cellular
 * call. Calls can also be moved between Wi-Fi VoIP and cellular as signal strength changes. Much
 * of the call state sits in static fields that screens, receivers and helper threads read and
 * write directly, and many steps are handed to serviceHandler as numbered messages rather than
 * done inline; onCreate must run first because it sets the single instance and both notifiers that
 * getInstance, notifyCallState and the listener methods depend on.
 */
package com.jalreto.mcclient.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalreto.RadioManager.Service.NetworkManagerService;
import com.jalreto.phone.emergency.data.EmergencyNumbers;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.calllog.CallHistoryRegistry;
import com.jalreto.mcclient.calllog.CallInfo;
import com.jalreto.mcclient.calllog.CallLogType;
import com.jalreto.mcclient.calllog.CallLogWriter;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresencePublisher;
import com.jalreto.mcclient.events.PresenceStore;
import com.jalreto.mcclient.contacts.ContactChangeNotifier;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.gui.aastra.AastraDtmfMapper;
import com.jalreto.mcclient.gui.call.CallCard;
import com.jalreto.mcclient.gui.features.FeatureCallCounter;
import com.jalreto.mcclient.gui.features.FeatureCallTracker;
import com.jalreto.mcclient.gui.settings.ExceptionNumbers;
import com.jalreto.mcclient.gui.settings.SettingsAccess;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.media.AudioHandler;
import com.jalreto.mcclient.media.AudioTone;
import com.jalreto.mcclient.media.AudioTonePlayer;
import com.jalreto.mcclient.service.callstatus.Alert;
import com.jalreto.mcclient.service.callstatus.CallEntry;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;
import com.jalreto.mcclient.service.ui.FmcProgressDialog;
import com.jalreto.mcclient.service.ui.InCallIntents;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.mcclient.sip.CallController;
import com.jalreto.mcclient.sip.DtmfRequestBuilder;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.sip.CallManager;
import com.jalreto.mcclient.sip.RegistrationEventListener;
import com.jalreto.mcclient.sip.RegistrationStateMachine;
import com.jalreto.mcclient.sip.RequestBuilder;
import com.jalreto.mcclient.sip.SipCallListener;
import com.jalreto.mcclient.sip.SipStackHelper;
import com.jalreto.mcclient.sip.SipUtil;
import com.jalreto.mcclient.widget.WidgetStatusService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallDirection;
import com.jalreto.util.CallerId;
import com.jalreto.util.DtmfSequenceMapper;
import com.jalreto.util.FeatureManager;
import com.jalreto.util.LcrTable;
import com.jalreto.util.LogLevel;
import com.jalreto.util.RootDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Implements the three listener interfaces so the SIP engine, the call-status parser and the call
 * controller all report straight into this one object; static state outlives any single call but
 * is cleared only where each handler resets it.
 */
public class SipService extends Service
  implements SipEngineListener, CallStatusListener, SipCallListener
{
  /**
   * Value of callTypePreselection when the user picked nothing; performPreselectedCall replaces it
   * with defaultPreselection for that one call and writes it back afterwards.
   */
  public static final int NO_PRESELECTION = -1;
  /**
   * These five values are the cases switched on in performPreselectedCall; PRE_ANONYMOUS only sets
   * preAnonymous, and CALL_TYPE_GSM matches no case, so it leaves the call to the later routing
   * steps.
   */
  public static final int CALL_TYPE_DIRECT_CELLULAR = 0;
  public static final int CALL_TYPE_HTTPS_CALLBACK = 1;
  public static final int CALL_TYPE_CALLTHROUGH = 2;
  public static final int PRE_ANONYMOUS = 3;
  public static final int CALL_TYPE_GSM = 4;
  /**
   * Result codes that handleCallThroughViaNotifyResult switches on: 0 dials the access number,
   * while 1 and 2 both fall back to an ordinary cellular route.
   */
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_FAILURE = 1;
  public static final int RESULT_ERROR = 2;
  private static final String TAG = "SipService";
  /**
   * Default period of the RSSI check; calls shorten it to 1000 ms through restartRssiCheckTimer,
   * and a weak-Wi-Fi handover sets WEAK_WIFI_RECHECK_MS.
   */
  static final long RSSI_CHECK_INTERVAL_MS = 60000L;
  /** The HTTPS callback request must be answered within this time, else call-through is used. */
  public static final long CALLBACK_TIMEOUT_MS = 45000L;
  /**
   * Interval set after handleWifiStrengthChange starts a SIP-to-GSM handover, so the signal is
   * checked again every 15 s instead of every 60 s.
   */
  private static final long WEAK_WIFI_RECHECK_MS = 15000L;
  private static final long SHORT_DELAY_MS = 1000L;
  private static final String TEL_URI_FORMAT = "tel:%s";
  private static final String TEL_URI_PAUSE_FORMAT = "tel:%s,%s";
  private static final String TEL_URI_P_FORMAT = "tel:%sp%s";
  /**
   * Static lock held by updateParkedCalls while it rewrites queuedCalls; any other code touching
   * that list must take the same lock.
   */
  static final Object listLock = new Object();
  protected static boolean sipStarted = false;
  /**
   * Set while a terminated DTMF sequence keeps the call card open; stopDtmfWait either sends the
   * dismiss message at once or clears this flag.
   */
  public static boolean cardDismissPending = false;
  /**
   * Time at which enterpriseCall was last set; an incoming cellular call more than 30000 ms later
   * clears both.
   */
  protected static long enterpriseCallStartMs = 0;

  /**
   * True when the cellular call was not placed through the client's own routing (direct dial, or
   * an incoming call with no server-side number); the accepted handler then shows no client call
   * screen.
   */
  public static boolean externalGsmCall = false;
  /**
   * Set first thing in onCreate and cleared last in onDestroy; getInstance throws outside that
   * window and getContext returns null.
   */
  private static SipService instance = null;
  /**
   * While true, performHandover refuses to move calls, and the end of the cellular call brings
   * MCClient back to the front.
   */
  public static boolean simSwitchInProgress = false;
  /**
   * Set by performHandover(0) before the cellular leg is dialled; cleared when that cellular call
   * closes or when resetCallState runs during the handover.
   */
  private static boolean sip2GsmHandover = false;
  /**
   * Set by performHandover(1); cleared when the cellular call closes while a SIP call is up, which
   * signals state 17 instead of 8.
   */
  public static boolean gsm2SipHandover = false;
  /**
   * True while a cellular call is known to the server as an enterprise call; decides whether the
   * in-call screen appears and whether strong Wi-Fi may hand the call back.
   */
  protected static boolean enterpriseCall = false;
  /**
   * Set when a call-through over SIP NOTIFY succeeds and cleared when the cellular call closes;
   * showCallScreen uses it to pick the outgoing screen of type 2.
   */
  static boolean callThroughActive = false;
  /**
   * On Samsung Duos devices this flag, driven by server notifies, is the only source
   * isGsmCallActive reads.
   */
  public static boolean samsungDuosGsmCall = false;

  public static boolean reconnectPending = false;
  public static boolean callStarted = false;

  // State the call screen, the main screen and the licence keep here
  public static boolean muted = false;
  public static boolean skipNumberCheck = false;
  public static boolean userHangup = false;
  public static boolean callCardFinishing = false;
  public static boolean simSwitchPending = false;
  public static boolean forceSimSwitch = false;
  public static boolean simpleUIEnabled = false;
  public static boolean otaDownloadPending = false;
  public static boolean isActivated = false;
  public static boolean isTrialPeriodExpired = false;
  public static boolean serverBasedAllowed = false;
  static boolean terminateRequested = false;


  /**
   * Both notifiers are created in onCreate; notifyCallState, the listener registration methods and
   * showTrialExpirationDlgAndExit dereference them without a null check.
   */
  static CallActionNotifier callStateNotifier=null;
  static CallActionNotifier callActionNotifier=null;

  /**
   * Created in onCreate; shutdownComponents stops it and sets it back to null.
   */
  private static GsmCallStateListener gsmCallStateListener = null;
  /**
   * Last state passed to onGsmCallStateChanged; onActiveCallsNotifyReceived opens the call card
   * only when it is 10 (accepted).
   */
  static int callState;
  public static boolean voicemailCall;
  /**
   * True during an HTTPS callback; the incoming callback leg then finishes the client call screen,
   * and on cellular close the call is logged as a callback.
   */
  public static boolean callbackActive=false;
  /**
   * Set when an incoming or call-reverse call arrives, cleared by hangupCall and
   * onCallCompletedNotify.
   */
  protected static boolean callPending=false;


  /**
   * Last number routed out; used as the fallback display number and call-log number when no
   * currentCall number exists.
   */
  static String outgoingNumber="";

  /**
   * Filled from server notifies and ringing alerts; a blank value on an incoming cellular call
   * marks that call as external.
   */
  protected static String incomingNumber="";
  protected static String incomingName="";
  public static boolean sipCallPending=false;
  /**
   * Together with tonePending decides isOutCallFeature; volatile because dialog, handler and
   * worker threads read it.
   */
  public static volatile boolean callLocked = false;
  /**
   * Set just before the client sends a call-waiting DTMF so isOutCallFeature stays false while
   * that code is on its way.
   */
  public static boolean tonePending=false;



  public static boolean serviceReady = true;


  public static boolean gsmCallActive = false;
  public static boolean callWaitingActive = false; // true if the call being established is the second call


  /**
   * CALL_TYPE_GSM has no case in performPreselectedCall, so by default the preselection step hands
   * every call on.
   */
  private static int defaultPreselection=CALL_TYPE_GSM;
  /**
   * One-shot choice from the call-type dialog; performPreselectedCall resets it to NO_PRESELECTION
   * whatever the outcome.
   */
  public static int callTypePreselection=NO_PRESELECTION;
  /**
   * Set by a PRE_ANONYMOUS preselection; performLcrCall then adds the anonymous prefix to
   * call-through and callback numbers and clears it once a route is taken.
   */
  static boolean preAnonymous = false;

  public static long DEFAULT_DELAY_MS = 20000;

  /**
   * Created in onCreate if absent and cancelled in onDestroy.
   */
  public Timer timer;
  public Notifier notifier;
  Timer weakWifiTimer;
  Timer strongWifiTimer;
  /**
   * Holds only the latest cleanup thread; onDestroy interrupts that one, earlier ones run to their
   * end.
   */
  private Thread callWorkerThread;
  CallLogWriter callLogWriter;
  /**
   * The call currently tracked; replaced by incoming calls, VoIP calls, call-reverse requests and
   * server notifies, and may be null.
   */
  CallInfo currentCall;
  /**
   * Parked calls that are not also active, rebuilt under listLock on every call-status notify.
   */
  List<CallInfo> queuedCalls;
  /**
   * Built from server notifies; null until the first call-status XML arrives, and set back to null
   * when an external cellular call comes in with no SIP call.
   */
  List<CallInfo> activeCalls;
  /**
   * The list finalizeCallDelayed takes over from activeCalls; once it is set, an OutOfCall notify
   * updates tmpCurrentCall instead of currentCall.
   */
  List<CallInfo> finishedCalls;
  /**
   * Copy of currentCall taken by finalizeCallDelayed, so late notifies for an ended call do not
   * overwrite the next call's record.
   */
  CallInfo tmpCurrentCall;
  /**
   * outgoingNumber as it was when finalizeCallDelayed ran.
   */
  String pendingOutgoingNumber;
  /**
   * Feature sequence being sent; on cellular close it becomes the call-log number when the call
   * was an out-call feature.
   */
  String currentFeatureSequence;
  /**
   * Last call-status snapshot; a new one equal to it is not passed on to the listeners again.
   */
  CallSnapshot callStatus;
  /**
   * Maps the position picked in the call-type dialog to an index of the call_type_preselection
   * array, where 5 stands for the copy-to-clipboard entry.
   */
  int[] dialOptionIndexes;
  private Thread callScreenThread;
  DialerHandler dialerHandler;
  private RoamingReceiver roamingReceiver;
  TelephonyManager telephonyManager;
  boolean voicemailNotified;
  String pendingNumber;
  Thread foregroundThread;
  LicenseManager licenseManager;
  SimSwitchControl simSwitchControl;
  AastraDtmfMapper aastraDtmfMapper;
  Timer handoverTimer;
  public SipStackHelper sipStackHelper = null;
  public final ConnectionManager connectionManager = new ConnectionManager(this);
  public final PresencePublisher presenceSender = new PresencePublisher();
  public MessageService messageService = null;
  public RegistrationStateMachine registrationStateMachine = null;
  public CallController callController = null;
  /**
   * Interval currently used by the RSSI check, kept so a later restart can reuse it.
   */
  long rssiIntervalMs = RSSI_CHECK_INTERVAL_MS;

  /**
   * Created during construction, so it is bound to the thread that creates the service and runs
   * the RSSI checks there.
   */
  final Handler rssiHandler = new Handler();
  /**
   * One shared runnable, so removeCallbacks in restartRssiCheckTimer cancels any check still
   * pending before a new one is posted.
   */
  private final Runnable rssiCheckRunnable = new RssiCheckRunnable(this);

  /**
   * Chooses the incoming-call number and name over the outgoing ones when the accepted handler
   * builds the call screen.
   */
  boolean incomingMode = false;
  /**
   * Set before un-registering so the stop message can follow the un-REGISTER; volatile because the
   * registration callbacks read it on other threads.
   */
  volatile boolean engineStopping = false;
  /**
   * Makes super.onStartCommand run only for the first start command.
   */
  private boolean serviceStarted = false;
  /**
   * Checked by startEngine and stopEngine to ignore repeated calls; this class does not set it to
   * true itself.
   */
  public boolean engineStarted = false;
  boolean serviceRestarting = false;
  boolean featureSendingAsSipCall = false;
  boolean licensed = false;

  // HTTPS callback (service handler messages 11, 12)
  String callbackNumber;
  CallInfo callInfo;
  Thread mCallbackThread;
  /**
   * Single runnable for the HTTPS callback request, run by the handler for messages 11 and 12.
   */
  final Runnable mCallbackRunnable = new HttpsCallbackRunnable(this);
  Timer mCallbackTimer;
  /**
   * Marks a voicemail call, so peer acceptance counts as a real call rather than a delivered
   * feature sequence, and a rejection reports DTMF failure.
   */
  boolean voicemailPending = false;

  final FeatureCallTracker featureCallTracker = new FeatureCallTracker();


  /**
   * Epoch milliseconds until which an incoming SIP call is answered without user action; 0 when no
   * window is open.
   */
  private long autoAcceptUntil  = 0;
  /**
   * Once set by a manual handover, handleWifiStrengthChange stops starting handovers
   * automatically; this class does not reset it.
   */
  boolean manualHandover = false;
  /**
   * Set by the SIM-switch sequence; while true, neither sendDtmf nor startCallCardWait schedules
   * the call-card timeout.
   */
  boolean manualSimSwitch = false;
  private final String savedNetworkMode = null;
  /**
   * The same binder object is returned to every client by onBind and getBinder.
   */
  private final SipServiceBase binder = new SipServiceBinder(this);
  /**
   * Receives every numbered message posted from this class; each message is handled on the
   * handler's thread in the order posted.
   */
  final Handler serviceHandler = new SipServiceHandler(this);
  /**
   * Cleared before the monitor thread is interrupted so its loop sees the stop either way.
   */
  boolean callScreenMonitoring = false;


  public static boolean isSip2GsmHandoverActive()
  {
    return sip2GsmHandover;
  }

  public static boolean isGsm2SipHandoverActive()
  {
    return gsm2SipHandover;
  }



  public static boolean isSipCallActive()
  {
    return SipUtil.isCallActiveOrIncoming();

  }

  public static boolean isCallbackActive()
  {
    return callbackActive;
  }

  /**
   * Blocks the calling thread for up to three waits of 500 ms (about 1.5 s) and returns as soon as
   * SipUtil reports registration; false after the third failed poll.
   */
  public static boolean waitForRegistration()
  {
    if (!SipUtil.isRegistered())
    {
      for (int i = 0; i < 3; i++)
      {
        try
        {
          // An interrupt is ignored and the loop goes on, so it only cuts one wait short.
          Thread.sleep(500L);
        }
        catch (InterruptedException e)
        {}

        if (SipUtil.isRegistered())
        {
          AppUtils.log("SipService", "we are registered, return true; " + i, LogLevel.INFO);
          return true;
        }

      }

      AppUtils.log("SipService", "not registered, return false", LogLevel.INFO);

    }
    else
    {
      AppUtils.log("SipService", "we are registered, return true; ", LogLevel.INFO);
      return true;
    }

    return false;
  }

  /**
   * A feature sequence is being sent as a call: the call is locked and no call-waiting tone is on
   * its way.
   */
  public static boolean isOutCallFeature()
  {
    return callLocked && !tonePending;
  }

  /**
   * Only ever clears ClientSettings.settingsAvailable, when MainSettings.xml is missing from the
   * shared-preferences directory; it never sets it back to true.
   */
  private void initSettings()
  {
    AppUtils.init(this);

    File settingsFile = new File(AppUtils.getSharedPrefsPath("MainSettings.xml"));
    if (!settingsFile.exists())
      ClientSettings.settingsAvailable = false;
  }

  /**
   * Only logs; the voicemail and call-through paths call it to mark a failed sequence.
   */
  public static void onDtmfSendFailed()
  {
    Logger.log("SipService", "DTMF sending was unsuccessfull");
  }

  public static void onHandoverGsm2SipFailed()
  {
    AppUtils.log("SipService", "Handover GSM 2 Sip sending failed", LogLevel.DEBUG);
    onDtmfSendFailed();
  }

  /**
   * Reports a score of half the truncated jitter plus half the loss, for example jitter 40.7 and
   * loss 10.0 give 40 * 0.5 + 10.0 * 0.5 = 25.0, only when the quality check is enabled.
   */
  private static void onVoiceUnacceptableQuality(double jitter, double loss)
  {
    Logger.log("SipService", "onVoiceUnacceptableQuality :: Jitter and Loss packet received " + jitter + "    " + loss);

    if (ClientSettings.isVoiceQualityCheckEnabled())
    {
      ClientSettings.registerBadVoiceQuality();
      VoiceQualityReporter.report(Math.abs(0 - (int)jitter) * 0.5D + loss * 0.5D);
    }
  }

  /**
   * Sends the same state to both notifiers in turn; onCreate must have created them.
   */
  public static void notifyCallState(int state, String text)
  {
    callStateNotifier.notifyCallState(state, text);
    callActionNotifier.notifyCallState(state, text);
  }

  /**
   * Handles the server's answer to a call-through sent over SIP NOTIFY. On success the destination
   * is already with the server, so the phone only dials the feature access number (ECN) or the
   * call-through number through the system dialler. On failure the same number goes through
   * message 20 (ECN) or 24 (call-through holder), as doStartCellularCall does when it cannot use
   * NOTIFY.
   */
  private void handleCallThroughViaNotifyResult(int result, boolean viaEcn)
  {
    switch (result)
    {
    case 0:
      Logger.info("SipService", "CallThroughViaNotify was successfull");
      callThroughActive = true;

      // Uri.encode keeps characters such as * and # from being read as URI syntax in the tel: URI.
      String dialedNumber = viaEcn ? Uri.encode(ClientSettings.getFeatureAccessNumber()) : Uri.encode(ClientSettings.getCallThroughNumber());
      Uri uri = Uri.parse(String.format("tel:%s", new Object[] { dialedNumber }));

      // Client audio is stopped before the system dialler takes over the audio path.
      AudioHandler.getInstance(this).stop();
      Intent intent = new Intent("android.intent.action.CALL", uri);
      // Required to start an activity from a Service context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Turned off before the dial starts, so the client's own outgoing-call receiver does not
      // route this dial a second time.
      DialerHandler.setHandlingEnabled(false);
      startActivity(intent);
      Logger.log("Dialed destination number = " + dialedNumber);
      break;
    case 1:
    case 2:
      Logger.info("SipService", "CallThroughViaNotify failed, result=" + result + ", trying normal GSM call instead.");
      // Fallback: message 20 carries the bare number for the ECN route, message 24 a
      // PhoneNumberHolder flagged as call-through.
      Message message = this.serviceHandler.obtainMessage();
      if (viaEcn)
      {
        message.what = 20;
        message.obj = outgoingNumber;
      }
      else
      {
        message.what = 24;
        message.obj = new PhoneNumberHolder(outgoingNumber, true);
      }
      this.serviceHandler.sendMessage(message);
      break;
    default:
      Logger.info("SipService", "handleCallThroughViaNotifyResult(): Invalid result detected!");
      break;
    }
  }

  /**
   * Removes any pending check, stores the new interval and posts the next check after it, so at
   * most one check waits at a time.
   */
  void restartRssiCheckTimer(long intervalMs)
  {
    if (this.rssiHandler == null)
    {
      AppUtils.log("SipService", "Error restarting RssiCheckTimer, timer is null!", LogLevel.ERROR);
    }
    else
    {
      this.rssiHandler.removeCallbacks(this.rssiCheckRunnable);
      this.rssiIntervalMs = intervalMs;
      this.rssiHandler.postDelayed(this.rssiCheckRunnable, this.rssiIntervalMs);
    }
  }

  /**
   * Updates the counter in two calls, each keeping the other count, so active and parked are both
   * set from the snapshot.
   */
  private static void updateActiveAndParkedCallsNumber(CallSnapshot snapshot)
  {
    if (snapshot != null)
    {
      try
      {
        int activeCount = snapshot.getActiveCalls().size();
        int parkedCount = snapshot.getParkedCalls().size();

        Logger.log("SipService", "updateActiveAndParkedCallsNumber(): setting num active calls to " + activeCount + ", parked calls to" + parkedCount + "; " + snapshot.toString());

        FeatureCallCounter.setCounts(activeCount, FeatureCallCounter.getCurrentParked());
        FeatureCallCounter.setCounts(FeatureCallCounter.getCurrentActive(), parkedCount);
      }
      catch (Exception e)
      {
        Logger.logException(e);
      }
    }
  }

  /**
   * Applies only to a ringing call-reverse offer; an OutOfCall state then means the peer withdrew
   * it.
   */
  private void handleCallReverseCancel(CallSnapshot snapshot)
  {
    if (("OutOfCall".equalsIgnoreCase(snapshot.getState())) && (this.currentCall != null) && (this.currentCall.callReverse) && (this.currentCall.ringing))
    {
      AppUtils.log("SipService", "Call reverse request cancelled by peer, cleaning up", LogLevel.INFO);
      onPeerCancelled();
    }
  }

  /**
   * Needs onCreate to have created callActionNotifier.
   */
  public static void addCallActionListener(CallActionListener listener)
  {
    callActionNotifier.addListener(listener);
  }

  public static void removeCallActionListener(CallActionListener listener)
  {
    callActionNotifier.removeListener(listener);
  }

  /**
   * Packs the sequence and its request builder into an Object array so message 37 is handled on
   * the handler's thread.
   */
  private void sendDtmfRequest(String sequence, RequestBuilder requestBuilder)
  {
    Message message = this.serviceHandler.obtainMessage();
    message.what = 37;
    message.obj = new Object[] { sequence, requestBuilder };
    this.serviceHandler.sendMessage(message);
  }

  /**
   * Merges the active calls of a server call-status notify into the client's call records. Only
   * the first entry fills incomingNumber and incomingName. Records with no uuid yet take over the
   * entry's uuid, number and name; a record with the same uuid takes only non-blank changed
   * values; every entry missing from activeCalls is added. A null or empty list changes nothing.
   */
  private void onActiveCallsNotifyReceived(List<CallEntry> callEntries, boolean ringing, boolean outOfCall)
  {
    if ((callEntries!=null) && (!callEntries.isEmpty()))
    {
      // On Samsung Duos the server notify stands in for telephony state: active calls with no SIP
      // call count as an accepted cellular call through state 10.
      if (AppUtils.isSamsungDuos())
      {
        if (!SipUtil.isCallActiveOrIncoming())
        {
          Logger.info("SipService", "onActiveCallsNotifyReceived() set mIsEnterpriseGSMCallForSamsungDuos to true.");
          samsungDuosGsmCall = true;
          onGsmCallStateChanged(10);
        }
        else
        {
          Logger.info("SipService", "onActiveCallsNotifyReceived() !!!!!is isSIP2GSMHandoverActive?" + sip2GsmHandover);
          Logger.info("SipService", "onActiveCallsNotifyReceived() !!!!!is isGSM2SipHandoverActive?" + gsm2SipHandover);
          samsungDuosGsmCall = false;
          gsmCallActive = false;
        }
      }
      // A non-ringing active call during a cellular call makes it an enterprise call, time-stamped
      // for the 30 s expiry in the incoming handler.
      if ((!ringing) && (isGsmCallActive()))
      {
        enterpriseCall = true;
        enterpriseCallStartMs = System.currentTimeMillis();
      }

      try
      {
        CallEntry caller = callEntries.get(0);

        incomingNumber = caller.getCallId();
        // A display name parsed from the call id wins; the server-sent display name is used only
        // when parsing yields nothing.
        incomingName = AppUtils.parseDisplayName(caller.getCallId());
        if (AppUtils.isBlank(incomingName))
        {
          incomingName = caller.getDisplayName();
        }

        try
        {
          Logger.debug("SipService", "onActiveCallsNotifyReceived() mIsEnterpriseCall? " + enterpriseCall);
          // The call card is opened only when the cellular call was already accepted (state 10)
          // and is known as an enterprise call.
          if ((callState == 10) && (enterpriseCall))
          {
            Logger.debug("SipService", "onActiveCallsNotifyReceived() Notify received; Current state is " + callState + "; display the incall screen. incomingCallNumber: " + incomingNumber + "; incomingCallName: " + incomingName);
            notifier.showCallNotification(incomingNumber);
            getApplicationContext().startActivity(InCallIntents.newCallCardIntent(getApplicationContext()));
          }
        }
        catch (Exception e)
        {
          AppUtils.logException("SipService", e);
        }

        // Out-call feature calls are not recorded as calls.
        if (!isOutCallFeature())
        {
          Logger.info("SipService", "onActiveCallsNotifyReceived() caller.getUUID():" + caller.getUuid());
          Logger.info("SipService", "onActiveCallsNotifyReceived() caller.getCallId():" + caller.getCallId());
          Logger.info("SipService", "onActiveCallsNotifyReceived() isRinging:" + ringing);
          String callerNumber = caller.getCallId();
          String callerName = AppUtils.isNotBlank(AppUtils.parseDisplayName(callerNumber)) ? AppUtils.parseDisplayName(callerNumber) : caller.getDisplayName();

          // After finalizeCallDelayed has run, an OutOfCall notify belongs to the ended call, so
          // updates go to tmpCurrentCall.
          if ((this.finishedCalls != null) && (outOfCall))
          {
            if (this.tmpCurrentCall != null)
            {
              // A blank uuid means the record was made before the server named the call; the first
              // notify claims it, later ones must carry the same uuid.
              if (AppUtils.isBlank(this.tmpCurrentCall.uuid))
              {
                this.tmpCurrentCall.number = callerNumber;
                this.tmpCurrentCall.displayName = callerName;
                this.tmpCurrentCall.uuid = caller.getUuid();
                this.tmpCurrentCall.ringing = ringing;
                Logger.info("SipService", "onActiveCallsNotifyReceived() mTmpCurrCallInfo.UUID:" + this.tmpCurrentCall.uuid);
              }
              else if (this.tmpCurrentCall.uuid.equalsIgnoreCase(caller.getUuid()))
              {
                if ((AppUtils.isNotBlank(callerNumber)) && (!callerNumber.equals(this.tmpCurrentCall.number)))
                {
                  Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mTmpCurrCallInfo.callNumber to " + callerNumber);
                  this.tmpCurrentCall.number = callerNumber;
                }
                if ((AppUtils.isNotBlank(callerName)) && (!callerName.equals(this.tmpCurrentCall.displayName)))
                {
                  Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mTmpCurrCallInfo.displayName to " + callerName);
                  this.tmpCurrentCall.displayName = callerName;
                }

              }

            }
            else
            {
              // New records take the raw display name and are outgoing when the server says the
              // call is not incoming.
              this.tmpCurrentCall = new CallInfo(caller.getUuid(), new Date(), callerNumber, caller.getDisplayName(), !caller.isIncoming());
              this.tmpCurrentCall.ringing = ringing;
            }
          }
          else if (this.currentCall != null)
          {
            if (AppUtils.isBlank(this.currentCall.uuid))
            {
              this.currentCall.number = callerNumber;
              this.currentCall.displayName = callerName;
              this.currentCall.uuid = caller.getUuid();
              this.currentCall.ringing = ringing;
              Logger.info("SipService", "onActiveCallsNotifyReceived() mCurrCallInfo.UUID:" + this.currentCall.uuid);
            }
            else if (this.currentCall.uuid.equalsIgnoreCase(caller.getUuid()))
            {
              if ((AppUtils.isNotBlank(callerNumber)) && (!callerNumber.equals(this.currentCall.number)))
              {
                Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mCurrCallInfo.callNumber to " + callerNumber);
                this.currentCall.number = callerNumber;
              }
              if ((AppUtils.isNotBlank(callerName)) && (!callerName.equals(this.currentCall.displayName)))
              {
                Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mCurrCallInfo.displayName to " + callerName);
                this.currentCall.displayName = callerName;
              }

            }

          }
          else
          {
            this.currentCall = new CallInfo(caller.getUuid(), new Date(), callerNumber, caller.getDisplayName(), !caller.isIncoming());
            this.currentCall.ringing = ringing;
          }

          // An entry with a blank uuid is never added; it only updates records whose uuid matches
          // it.
          if ((AppUtils.isNotBlank(caller.getUuid())) && (!isContainsCallUuid(caller.getUuid(), this.activeCalls)))
          {
            CallInfo newCall = new CallInfo(caller.getUuid(), new Date(), callerNumber, callerName, !caller.isIncoming());
            newCall.ringing = ringing;
            this.activeCalls.add(newCall);
          }
          else
          {
            // Every record with this uuid gets the current ringing state plus any non-blank
            // changed number or name.
            Iterator<CallInfo> iterator = this.activeCalls.iterator();
            while (iterator.hasNext())
            {
              CallInfo call = iterator.next();
              if (call.uuid.equalsIgnoreCase(caller.getUuid()))
              {
                call.ringing = ringing;
                if ((AppUtils.isNotBlank(callerNumber)) && (!callerNumber.equals(call.number)))
                  call.number = callerNumber;
                if ((AppUtils.isNotBlank(callerName)) && (!callerName.equals(call.displayName)))
                  call.displayName = callerName;
              }
            }

          }
        }
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", "onActiveCallsNotifyReceived() exception:", e);
      }

    }
  }


  /**
   * Builds the SIP side in a fixed order: stack helper, stack configuration, registration state
   * machine with its listener, optional connect-and-register, call controller, message service,
   * presence. A failure while creating the stack helper is logged and the later steps still run. A
   * failure after configuration skips the remaining steps of the second block.
   */
  void initSip(boolean connectAndRegister)
  {
    AppUtils.log("SipService", "initSip called, connectAndRegister: " + connectAndRegister + " # of active threads: " + Thread.activeCount(), LogLevel.DEBUG);
    try
    {
      try
      {
        AppUtils.log("SipService", "reinitSipStackHelper", LogLevel.DEBUG);
        // An existing helper is replaced; only a warning is logged.
        if (this.sipStackHelper != null)
        {
          AppUtils.log("SipService", "Sip Stack Helper not properly shutdown", LogLevel.WARNING);
        }

        AppUtils.log("SipService", "creating new sip stack helper", LogLevel.DEBUG);
        this.sipStackHelper = new SipStackHelper();
        this.sipStackHelper.start();
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", e);
      }

      try
      {
        AppUtils.log("SipService", "installSipConfiguration2Stack", LogLevel.DEBUG);
        try
        {
          // Configuration errors are logged on their own so the state machine is still built.
          SipStackHelper.configureStack();
        }
        catch (Exception e)
        {
          AppUtils.logException("SipService", e);
        }

        AppUtils.log("SipService", "initRegStateMachine", LogLevel.DEBUG);
        // The listener is attached before any registration starts, so it sees the first state
        // change.
        this.registrationStateMachine = new RegistrationStateMachine(this.sipStackHelper);
        RegistrationEventListener registrationListener = new RegistrationEventListener(this.registrationStateMachine);
        this.registrationStateMachine.addListener(registrationListener);

        // With false, the state machine exists but no registration starts until something else
        // triggers it.
        if (connectAndRegister)
        {
          RegistrationStateMachine.connectAndRegister(this.registrationStateMachine);
        }

        // The service is the call listener, so VoIP call events come back to the on... callbacks
        // below.
        this.callController = new CallController();
        this.callController.setCallListener(this);
        this.messageService = new MessageService();
        PresenceManager.getInstance(getApplicationContext()).startup();
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", "Error initializing VoIP: ", e);
      }
    }
    finally
    {
      AppUtils.log("SipService", "initSip run() finished.  # active threads: " + Thread.activeCount(), LogLevel.DEBUG);
    }
  }

  /**
   * Exact, case-sensitive uuid match; the list must not be null.
   */
  private static boolean isContainsCallUuid(String uuid, List<CallInfo> calls)
  {
    Iterator<CallInfo> iterator = calls.iterator();
    while (iterator.hasNext())
    {
      CallInfo call = iterator.next();
      if (call.uuid.equals(uuid))
        return true;
    }

    return false;
  }

  /**
   * Finds the first alert whose type equals the reason phrase of a 180 response, copies its number
   * and name into the incoming fields and starts AlertRingingThread. Returns whether such an alert
   * was found; later alerts are not read. The name is the one parsed from the number, else the
   * alert's name, else the number itself; for example a number that yields no parsed name, sent
   * with a blank name, is shown as the number.
   */
  private boolean onAlertsNotifyReceived(List<Alert> alerts)
  {
    boolean ringingReceived = false;
    if ((alerts != null) && (!alerts.isEmpty()))
    {
      try
      {
        Iterator<Alert> iterator = alerts.iterator();
        while (iterator.hasNext())
        {
          Alert alert = iterator.next();
          if (alert.getType().equals(com.jalreto.stack.gov.nist.siplite.message.SipResponse.getReasonPhrase(180)))
          {
            Logger.log("Ringing Notify request received: number = " + alert.getNumber() + ", name = " + alert.getName());
            ringingReceived = true;

            Logger.info("SipService", "onAlertsNotifyReceived() alert.getNumber(): " + alert.getNumber());

            String parsedName = AppUtils.parseDisplayName(alert.getNumber());
            if (AppUtils.isBlank(parsedName))
            {
              incomingName = AppUtils.isBlank(alert.getName()) ? alert.getNumber() : alert.getName();
            }
            else
            {
              incomingName = parsedName;
            }
            incomingNumber = alert.getNumber();
            String divertingName = null;
            // For a diverted call, the diverting party's name is preferred over its number.
            if (alert.isDiverted())
            {
              divertingName = AppUtils.isNotBlank(alert.getDivertingName()) ? alert.getDivertingName() : alert.getDivertingNumber();
            }
            if (!AppUtils.isBlank(incomingName))
            {
              // The ringing thread starts only with a non-blank name.
              new AlertRingingThread(this, divertingName).start();
            }
            break;
          }
        }
      }
      catch (RemoteException e)
      {
      }
    }
    return ringingReceived;
  }

  public static boolean isHandoverActive()
  {
    return (gsm2SipHandover) || (sip2GsmHandover);
  }

  /**
   * Ignored when there is no state machine or the client is already registered for signalling
   * only. During a VoIP call with media it starts the weak-signal handover; with no call and a
   * ready SIM it switches the registration to InfoReg. setNeedRegisterInWifi returns whether the
   * mode changed, so repeated weak reports do not re-register.
   */
  protected final void onWeakWifiDetected()
  {
    Logger.debug("SipService", "on weak wifi detected....mIsManualHandoverPressed:" + manualHandover);

    if ((this.registrationStateMachine != null) && (!isRegisteredOnlyForSignalling()))
    {
      Logger.log("SipService", "onWeakWifiDetected(): voipCallInProgress() = " + SipUtil.isCallInProgress());
      if (SipUtil.isCallActiveOrIncoming())
      {
        if (SipUtil.isCallInProgress())
        {
          handleWifiStrengthChange(0);
        }

      }
      else
      {
        // Fetched lazily in case this runs before onCreate stored it.
        if (this.telephonyManager == null)
        {
          this.telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        }
        // InfoReg is used only with a ready SIM.
        if (this.telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
          AppUtils.log("SipService", "There is a sim card; ready to register via info in wifi", LogLevel.DEBUG);
          boolean modeChanged = this.registrationStateMachine.setNeedRegisterInWifi(true);
          if (modeChanged)
          {
            // Already registered: expiring the registration re-registers in the new mode;
            // otherwise a fresh registration starts.
            if (SipUtil.isRegistered())
            {
              AppUtils.getLogger().log(1, "RegisterStrengthMonitor: re-register to InfoReg due to low Wifi signal strength");
              this.registrationStateMachine.onRegExpire();
            }
            else
            {
              AppUtils.getLogger().log(1, "RegisterStrengthMonitor: register in InfoReg since Wifi signal is strong enough");
              this.registrationStateMachine.onStartReg();
            }
          }
        }
        else
        {
          AppUtils.log("SipService", "There is no sim card; do not register via info in wifi", LogLevel.DEBUG);
        }
      }
    }
  }

  /**
   * Switches the registration back out of InfoReg, re-registering only when the mode changed, and
   * cancels notification 7. An enterprise cellular call running at the same time is offered for
   * handback through the strong-signal path.
   */
  protected final void onStrongWifiDetected()
  {
    Logger.debug("SipService", "onStrongWifiDetected(): isRegistered()? " + SipUtil.isRegistered() + ", isWifiRegistered()? " + isWifiRegistered() + ", isRegisteredOnlyForSignalling()? " + isRegisteredOnlyForSignalling() + "; mIsEnterpriseCall: " + enterpriseCall);
    if (this.registrationStateMachine != null)
    {
      boolean modeChanged = this.registrationStateMachine.setNeedRegisterInWifi(false);
      this.notifier.cancelNotification(7);

      if (modeChanged)
      {
        if (SipUtil.isRegistered())
        {
          AppUtils.getLogger().log(1, "RegisterStrengthMonitor: re-register without InfoReg since Wifi signal is strong enough");
          this.registrationStateMachine.onRegExpire();
        }
        else
        {
          AppUtils.getLogger().log(1, "RegisterStrengthMonitor: register again without InfoReg since Wifi signal is strong enough");
          this.registrationStateMachine.onStartReg();
        }

      }

      if ((isGsmCallActive()) && (enterpriseCall))
        handleWifiStrengthChange(1);
    }
  }

  /**
   * Only logs whether this service is among the first 50 running services and whether it runs in
   * the foreground; nothing else depends on the result.
   */
  private void checkServiceRunningInForeground()
  {
    boolean running = false;
    boolean foreground = false;
    Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(50).iterator();
    while (iterator.hasNext())
    {
      ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
      if (serviceInfo.service.getClassName().equals(getClass().getName()))
      {
        running = true;
        foreground = serviceInfo.foreground;
        break;
      }
    }
    Logger.debug("SipService", "isServiceRunningInForeground(): SipService running=" + running + ", foreGround=" + foreground);
  }

  /**
   * Registers the dialler receiver for media-button, outgoing-call and phone-state broadcasts,
   * creating it if needed.
   */
  void registerDialerHandler()
  {
    if (this.dialerHandler == null)
    {
      this.dialerHandler = new DialerHandler(this);
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.MEDIA_BUTTON");
    filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
    filter.addAction("android.intent.action.PHONE_STATE");
    registerReceiver(this.dialerHandler, filter);
    // Called for its side effect of creating the audio handler before a call needs it.
    AudioHandler.getInstance(getApplicationContext());
  }

  /**
   * Same steps as the first block of initSip.
   */
  private void reinitSipStackHelper()
  {
    if (this.sipStackHelper != null)
    {
      AppUtils.log("SipService", "Sip Stack Helper not properly shutdown", LogLevel.WARNING);
    }
    AppUtils.log("SipService", "creating new sip stack helper", LogLevel.DEBUG);
    this.sipStackHelper = new SipStackHelper();
    this.sipStackHelper.start();
  }

  /**
   * Same steps as the state-machine part of initSip, without starting registration.
   */
  private void initRegStateMachine()
  {
    this.registrationStateMachine = new RegistrationStateMachine(this.sipStackHelper);
    RegistrationEventListener registrationListener = new RegistrationEventListener(this.registrationStateMachine);
    this.registrationStateMachine.addListener(registrationListener);
  }

  private void initCallController()
  {
    this.callController = new CallController();
    this.callController.setCallListener(this);
  }

  /**
   * Runs when a VoIP call is answered. The start time is stamped here so the logged duration
   * begins at answer. Feature calls are skipped unless they are voicemail calls. RSSI checks drop
   * to 1 s for the call.
   */
  void handleCallAcceptedByPeer()
  {
    ServiceInitializer.prepare();
    if ((this.currentCall != null) && (!isOutCallFeature() || this.voicemailPending))
    {
      this.currentCall.startTime = new Date();
      this.currentCall.ringing = false;
      this.notifier.showCallNotification(this.currentCall.number);
    }
    restartRssiCheckTimer(1000L);
  }

  /**
   * Synchronized so two end-of-call paths cannot interleave. During a SIP-to-GSM handover only the
   * handover flag is cleared and sipCallPending stays as it is; otherwise sipCallPending is
   * cleared. The cleanup thread starts last, after the stack and alarms have been told.
   */
  private synchronized void resetCallState()
  {
    if (!sip2GsmHandover)
    {
      sipCallPending = false;
    }
    else
    {
      sip2GsmHandover = false;
    }

    if (this.sipStackHelper != null)
    {
      this.sipStackHelper.onCallFinished();
    }

    AlarmScheduler.getInstance().cancelAlarms();

    startCallCleanupThread();
  }

  /**
   * Each call starts a new thread and overwrites the stored reference.
   */
  private void startCallCleanupThread()
  {
    this.callWorkerThread = new Thread(new CallCleanupRunnable(this));
    this.callWorkerThread.start();
  }

  /**
   * Hands the finishing call's data to FinalizeCallRunnable. The fields are set before the thread
   * starts so it reads them, and a null activeCalls becomes an empty list. finishedCalls takes the
   * same list object, not a copy, so records added to activeCalls later are also in finishedCalls.
   */
  void finalizeCallDelayed()
  {
    this.finishedCalls = this.activeCalls == null ? new ArrayList<CallInfo>(1) : this.activeCalls;
    this.tmpCurrentCall = this.currentCall;
    this.pendingOutgoingNumber = outgoingNumber;
    new Thread(new FinalizeCallRunnable(this), "SipService-finalizeCallDelayed").start();
  }

  /**
   * A voicemail call ending counts as the sequence being delivered. During a SIP-to-GSM handover
   * the VoIP call ending is the expected step, so state 17 is sent and call state is not reset.
   */
  private void onCallEnded()
  {
    if (this.voicemailPending)
    {
      onDtmfSent();
    }
    if (!sip2GsmHandover)
    {
      notifyCallState(8, "");
      resetCallState();
    }
    else
    {
      notifyCallState(17, "");
    }
  }

  /**
   * During a cellular call it tries GSM-to-SIP handback, which needs device support; otherwise
   * SIP-to-GSM. The manual flag then stops automatic handovers, and callLocked is cleared either
   * way.
   */
  public final void doManualHandover()
  {
    this.manualHandover = true;

    if (isGsmCallActive())
    {
      if (!AppUtils.isHandbackSupported())
      {
        AppUtils.log("SipService", "Handback of calls from GSM to VoIP not supported on this device, aborting...", LogLevel.WARNING);
      }
      else
        performHandover(1);
    }
    else
    {
      performHandover(0);
    }

    callLocked = false;
  }

  /**
   * Routes a user-dialled number. Blank input does nothing. Allowed numbers that are neither
   * emergency nor service numbers go to the call selector, except that a second call during an
   * unlocked cellular call is dropped. Emergency, service and disallowed numbers bypass routing
   * and go to the system dialler as a direct cellular call, which needs a SIM.
   */
  public final void makeCall(String number)
  {
    if (!AppUtils.isBlank(number))
    {
      new PhoneChecker();
      String formattedNumber = AppUtils.formatNumber(number);

      boolean numberAllowed = PhoneChecker.isAllowedCallNumber(formattedNumber);
      boolean serviceNumber = isServiceNumber(formattedNumber);
      boolean emergencyNumber = PhoneChecker.isEmergencyCallNumber(formattedNumber);
      if ((!emergencyNumber) && (!serviceNumber) && (numberAllowed))
      {
        // A pending feature DTMF sequence is marked as waiting for this call.
        if (!"".equals(featureCallTracker.getDtmfSequence()))
          featureCallTracker.setWaiting(true);
        if ((getInstance().isGsmCallActive()) && (!callLocked))
        {
          Logger.debug("SipService", "a gsm call is currently acctive, ignore the second call...");
          return;
        }
        performCallSelector(formattedNumber);
        return;
      }
      // The direct path needs a SIM; without one only a toast is shown.
      if (!this.simSwitchControl.isSimCardExist())
      {
        AppUtils.showToast(R.string.sim_not_ready);
        return;
      }
      Logger.log("SipService", "Do Direct call because of isEmergencyNumber? " + emergencyNumber + "; isServiceNumber? " + serviceNumber + "; is not AbortCallPhoneNumber? " + (!numberAllowed) + "; phone number: " + formattedNumber);
      preAnonymous = false;
      callTypePreselection = CALL_TYPE_GSM;

      // Marks the call as not routed by the client, so the accepted handler shows no client call
      // screen for it.
      externalGsmCall = true;

      Uri uri = Uri.parse(String.format("tel:%s", new Object[] { formattedNumber }));
      Intent intent = new Intent("android.intent.action.CALL", uri);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      Logger.log("SipService", "Starting GSM call to uri: " + uri);

      // Stored so the call-log and display fallbacks can use it when the cellular call ends.
      outgoingNumber = formattedNumber;
      startActivity(intent);
      DialerHandler.setHandlingEnabled(false);
    }
  }

  /**
   * Queues a DTMF sequence as message 14, with terminate in arg1. Sequences longer than 10
   * characters get 800 ms per character of extra wait: 12 characters give 9600 ms, 10 characters
   * none. With terminate 1, the call-card timeout (message 21) is scheduled at that extra wait
   * plus 20000 ms, for example 29600 ms for 12 characters. The SIM-switch sequence sets
   * manualSimSwitch and skips the timeout.
   */
  public final void sendDtmf(String sequence, int terminate)
  {
    int delay = 0;
    int lengthDelay = sequence.length() > 10 ? sequence.length() * 800 : 0;
    // These two command strings get no length-based delay.
    if ("FDial:Dial".equalsIgnoreCase(sequence))
    {
      Logger.log("SipService", "mIsManualHandoverPressed is set to true");
    }
    else if ("Perform SIM Switch".equalsIgnoreCase(sequence))
    {
      Logger.log("SipService", "mIsManualSimSwitchPressed is set to true");
      this.manualSimSwitch = true;
    }
    else
    {
      delay = lengthDelay;
    }
    Message message = this.serviceHandler.obtainMessage();
    message.what = 14;
    message.obj = sequence;
    message.arg1 = terminate;
    Logger.info("SipService", "terminate value is " + terminate);
    Logger.info("SipService", "DTMFSequence is " + sequence);
    // Kept so the cellular-close handler can log the sequence as the call's number.
    this.currentFeatureSequence = sequence;
    // terminated sequences keep the call card waiting until the DTMF timeout
    if ((terminate == 1) && (!this.manualSimSwitch))
    {
      cardDismissPending = true;
      CallCard.setDtmfPending(true);
      // The timeout is posted before message 14, but as a delayed message it cannot run first.
      delay += 20000;
      Message timeoutMessage = this.serviceHandler.obtainMessage();
      timeoutMessage.what = 21;
      this.serviceHandler.sendMessageDelayed(timeoutMessage, delay);
    }
    this.serviceHandler.sendMessage(message);
  }

  /**
   * Builds the call-type dialog from the current connection. Fully registered over Wi-Fi it offers
   * entries 0 and 3; with some data connection, where network type 0 counts only with VoIP over 3G
   * enabled, it adds 1 and 2; with none it offers 0, 2 and 3. Entry 4 appears only when an
   * anonymous prefix is configured, and the copy entry always comes last as index 5. For example,
   * with no prefix and mobile data plus VoIP over 3G the indexes are {0, 1, 2, 3, 5}, so list
   * position 4 maps to 5.
   */
  public final void showCallTypeSelector(String number, Context context, Activity activity)
  {
    String[] callTypeNames = getResources().getStringArray(R.array.call_type_preselection);
    String copyToClipboardText = getResources().getString(R.string.copy_to_clipboard);
    String[] dialogItems;

    if (getInstance().isWifiRegistered())
    {
      if (!AppUtils.isBlank(ClientSettings.getAnonymousCallPrefix()))
      {
        dialogItems = new String[] { callTypeNames[0], callTypeNames[3], callTypeNames[4], copyToClipboardText };
        this.dialOptionIndexes = new int[] { 0, 3, 4, 5 };
      }
      else
      {
        dialogItems = new String[] { callTypeNames[0], callTypeNames[3], copyToClipboardText };
        this.dialOptionIndexes = new int[] { 0, 3, 5 };
      }

    }
    else if ((NetworkMonitor.getNetworkType() != NetworkManagerService.NO_CONNECTION) && ((NetworkMonitor.getNetworkType() != 0) || (ClientSettings.isVoipOver3gEnabled())))
    {
      if (!AppUtils.isBlank(ClientSettings.getAnonymousCallPrefix()))
      {
        dialogItems = new String[] { callTypeNames[0], callTypeNames[1], callTypeNames[2], callTypeNames[3], callTypeNames[4], copyToClipboardText };
        this.dialOptionIndexes = new int[] { 0, 1, 2, 3, 4, 5 };
      }
      else
      {
        dialogItems = new String[] { callTypeNames[0], callTypeNames[1], callTypeNames[2], callTypeNames[3], copyToClipboardText };
        this.dialOptionIndexes = new int[] { 0, 1, 2, 3, 5 };
      }

    }
    else if (!AppUtils.isBlank(ClientSettings.getAnonymousCallPrefix()))
    {
      dialogItems = new String[] { callTypeNames[0], callTypeNames[2], callTypeNames[3], callTypeNames[4], copyToClipboardText };
      this.dialOptionIndexes = new int[] { 0, 2, 3, 4, 5 };
    }
    else
    {
      dialogItems = new String[] { callTypeNames[0], callTypeNames[2], callTypeNames[3], copyToClipboardText };
      this.dialOptionIndexes = new int[] { 0, 2, 3, 5 };
    }

    // The listener receives the number and activity and reads dialOptionIndexes to translate the
    // chosen position.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.otgoung_call_type_selector_dialog_header);
    builder.setItems(dialogItems, new CallTypeDialogListener(this, context, number, activity));

    builder.create().show();
  }

  /**
   * A busy VoIP call goes straight into the call log with no uuid, the current time and the last
   * constructor flag false.
   */
  public final void onCallBusy(String number, String name)
  {
    Logger.log("VoIP call to number " + number + " is busy.");
    // The record is only written to the log; currentCall is not changed.
    CallInfo call = new CallInfo(null, new Date(), number, name, false);
    this.callLogWriter.updateCallLog(call);
    Logger.debug("SipService", "add missed call" + call.ringing);
  }

  /**
   * Handles an incoming VoIP call. Alarms restart, the thread blocks in
   * PresenceStore.waitForNotify, and RSSI checks drop to 1 s. Inside the auto-accept window left
   * by a GSM-to-SIP handover the call is answered at once. With no cellular call active it becomes
   * currentCall and the incoming screen opens, type 0 on Wi-Fi and 1 otherwise. During a cellular
   * call nothing is shown.
   */
  public final void onCallIncoming(String number, String name, boolean diverted, String divertingNumber, String divertingName)
  {
    AlarmScheduler.getInstance().stopAlarm();
    AlarmScheduler.getInstance().startAlarm();

    Logger.log("Registration status: registered = " + SipUtil.isRegistered() + ", inforeg = " + isInfoReg());
    Logger.log("Currently used network connection:" + NetworkMonitor.getConnectionDescription());

    Logger.log("SipService", "FmcSubscriptionRefresher.waitTilNotify()");

    PresenceStore.waitForNotify();

    Logger.log("SipService", "onCallIncoming() called");
    callPending = true;
    // The diverting party is shown by name, or by number when the name is blank, and only for
    // diverted calls.
    if (diverted)
    {
      divertingName = AppUtils.isNotBlank(divertingName) ? divertingName : divertingNumber;
    }
    else
    {
      divertingName = null;
    }

    restartRssiCheckTimer(1000L);
    notifyCallState(6, number);

    Logger.log("SipService", "userNameToUse@onUaCallIncoming: " + number + "; displayNameToUse: " + name + "; isGsmCallActive(): " + isGsmCallActive() + "; System.currentTimeMillis(): " + System.currentTimeMillis());

    // Covers the 10 s window set by onHandoverGsm2SipSent; the window is closed after one use.
    if (autoAcceptUntil >= System.currentTimeMillis()) {
      Logger.debug("SipService", "Accept te incoming call automatically.");
      autoAcceptUntil = 0;
      answerIncomingCall();
      AppUtils.acceptCall(this);
    } else if (!isGsmCallActive()) {
      Logger.info("SipService", "mCurrCallInfo @ onCallIncoming");
      this.currentCall = new CallInfo(null, null, number, name, false);

      if (NetworkMonitor.isWifiConnected())
        InCallIntents.startIncomingCall(number, name, 0, divertingName);
      else
        InCallIntents.startIncomingCall(number, name, 1, divertingName);
    } else {
      isGsmCallActive();
    }
  }

  /**
   * Without a SIM it shows a toast and runs the cellular-close handling, so flags set for this
   * call are reset as if it had ended.
   */
  public final void startCellularCall(String number, boolean callThrough)
  {
    if (!this.simSwitchControl.isSimCardExist())
    {
      AppUtils.showToast(R.string.sim_not_ready);
      handleGsmCallStateChangedToClosed();
    }
    else
    {
      doStartCellularCall(number, callThrough, false);
    }
  }

  /**
   * Chooses how a cellular call leaves the phone and posts the matching handler message. With the
   * ECN number in use, a call-through for a locked feature or voicemail call needs the feature
   * access number and goes over SIP NOTIFY when registered, else message 20; other ECN
   * call-throughs use message 10. Without ECN, a call-through uses NOTIFY when registered and the
   * server protocol version is above 603, else message 24. Call-reverse and plain calls use
   * message 10.
   */
  public final void doStartCellularCall(String number, boolean callThrough, boolean callReverse)
  {
    Logger.log("About to start outgoing callthrough call, intended destination number = " + number);

    Message message = this.serviceHandler.obtainMessage();

    if ((ClientSettings.useEcnNumber(this.telephonyManager)) && (callThrough))
    {
      externalGsmCall = false;
      // Feature and voicemail calls on the ECN route cannot proceed without a feature access
      // number; the user is told and the lock is released.
      if ((callLocked) || (voicemailCall))
      {
        if (AppUtils.isBlank(ClientSettings.getFeatureAccessNumber()))
        {
          this.notifier.showNumberNotSetNotification(getString(R.string.settings_feature_access_number), 4);

          callLocked = false;
          return;
        }
        if (SipUtil.isRegistered())
        {
          sendCallThroughViaNotify(number, true);
        }
        else
        {
          message.what = 20;
          message.obj = number;
        }

      }
      else
      {
        message.what = 10;
        message.obj = new PhoneNumberHolder(number, false);
      }
    }
    else {
      if (callThrough) {
        externalGsmCall = false;

        // NOTIFY-based call-through needs registration and a server protocol version above 603.
        if ((SipUtil.isRegistered()) && (this.sipStackHelper.getServerProtocolVersion() > 603))
          sendCallThroughViaNotify(number, false);
        else {
          message.what = 24;
          message.obj = new PhoneNumberHolder(number, callThrough);
        }
      }
      else if (callReverse) {
        // A call-reverse leg shows the offered caller, taken from currentCall, as an incoming
        // call.
        message.what = 10;
        message.obj = new PhoneNumberHolder(number, false);
        externalGsmCall = false;

        // The incoming-mode branch copies number and name from currentCall, so currentCall must be
        // set when callReverse is true.
        incomingNumber = this.currentCall.number;
        incomingName = this.currentCall.displayName;
        incomingMode = true;
      }
      else
      {

        message.what = 10;
        message.obj = new PhoneNumberHolder(number, false);

        // The handover leg of a SIP-to-GSM handover is not external, so it keeps the client's call
        // screen.
        if (!sip2GsmHandover)
        {
          externalGsmCall = true;
        }
      }

    }
    // Posted to the handler, so the dial happens on the handler's thread after this method
    // returns.
    this.serviceHandler.sendMessage(message);
  }

  /**
   * Message 39 with the state in arg1.
   */
  public final void postHandoverEvent(int state)
  {
    Message message = this.serviceHandler.obtainMessage();
    message.what = 39;
    message.arg1 = state;
    this.serviceHandler.sendMessage(message);
  }

  /**
   * Needs a SIM; with none it resets call state like startCellularCall does. Otherwise message 20
   * dials through the ECN number.
   */
  public final void callViaEcnNumber(String number)
  {
    if (!this.simSwitchControl.isSimCardExist())
    {
      AppUtils.showToast(R.string.sim_not_ready);
      handleGsmCallStateChangedToClosed();
    }
    else
    {
      externalGsmCall = false;

      Message message = this.serviceHandler.obtainMessage();
      message.what = 20;
      message.obj = number;
      this.serviceHandler.sendMessage(message);
    }
  }

  /**
   * Handles the PBX offering to call the user back. Alarms restart and currentCall is built with
   * the six-argument constructor. onCallStateReceived later treats an OutOfCall state while this
   * record is call-reverse and ringing as the peer cancelling. The offer screen is opened by the
   * custom action with number and name extras.
   */
  public final void onCallReverseRequest(String number, String contactName)
  {
    Logger.log("SipService", "onCallReverseRequest() called, phoneNumber=" + number + ", contactName=" + contactName);
    callPending = true;

    notifyCallState(6, number);
    AlarmScheduler.getInstance().stopAlarm();
    AlarmScheduler.getInstance().startAlarm();
    this.currentCall = new CallInfo(null, null, number, contactName, true, true);
    Intent intent = new Intent("com.jalreto.mcclient.service.CALL_REVERSE_REQUEST_RECEIVED");
    intent.putExtra("com.jalreto.mcclient.service.PHONE_NUMBER", number);
    intent.putExtra("com.jalreto.mcclient.service.CONTACT_NAME", contactName);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    instance.startActivity(intent);
  }

  /**
   * Waiting messages show the voicemail notification and tell both notifiers; none waiting only
   * cancels the notification.
   */
  public final void onVoicemailStatus(String messageCount, boolean messagesWaiting)
  {
    if (messagesWaiting)
    {
      this.notifier.showVoicemailNotification(messageCount);
      callActionNotifier.notifyFeature("Voicemail");
      callStateNotifier.notifyFeature("Voicemail");

      this.voicemailNotified = true;
    }
    else
    {
      this.notifier.cancelNotification(Notifier.NOTIFICATION_VOICEMAIL);
    }
  }

  /**
   * Message 40 with the state in arg1.
   */
  public final void postNetworkEvent(int state)
  {
    Message message = this.serviceHandler.obtainMessage();
    message.what = 40;
    message.arg1 = state;
    this.serviceHandler.sendMessage(message);
  }

  /**
   * Message 19 carries the new number to the handler.
   */
  public final void onSimNumberSwitched(String number)
  {
    Logger.log("SipService", "SIM number was switched; num: " + number);

    Message message = this.serviceHandler.obtainMessage();
    message.what = 19;
    message.obj = number;
    this.serviceHandler.sendMessage(message);
  }

  /**
   * The notifier is detached from callActionNotifier first so later state changes cannot post
   * again, then every notification is cleared; errors are logged only.
   */
  public final void stopNotifications()
  {
    try
    {
      if (this.notifier != null)
      {
        if (callActionNotifier != null)
        {
          callActionNotifier.removeNotifier(this.notifier);
        }
        this.notifier.clearAllNotifications();
      }
    } catch (Exception e) {
      AppUtils.logException("SipService", "Exception when stopping Notifications: ", e);
    }
  }

  /**
   * Type 0 (weak signal) runs the weak handling at once and schedules WeakWifiTimerTask after 10
   * s. Type 1 (strong signal) blocks the calling thread for 10 s, then runs the strong handling.
   * Other values do nothing.
   */
  public final void startHandoverCheck(int handoverType)
  {
    switch (handoverType)
    {
    case 0:
      handleWifiStrengthChange(0);
      this.weakWifiTimer = new Timer();
      this.weakWifiTimer.schedule(new WeakWifiTimerTask(this), 10000L);
      break;
    case 1:
      try
      {
        Thread.sleep(10000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      handleWifiStrengthChange(1);
      break;
    default:
      break;
    }
  }

  /**
   * Posts message 9 with the number, then blocks the caller in PresenceStore.waitForNotify.
   */
  protected final void performCallSelector(String number)
  {
    Logger.log("SipService", "going to perform a call selector......");
    Message message = this.serviceHandler.obtainMessage();
    message.what = 9;
    message.obj = number;
    this.serviceHandler.sendMessage(message);

    Logger.info("FmcSubscriptionRefresher", "waitTilNotify @ Sipservice");
    PresenceStore.waitForNotify();
  }

  /**
   * Processes one call-status XML from the server in a fixed order. It updates the feature
   * counters, makes sure activeCalls exists, reads ringing alerts, and passes the snapshot to both
   * notifiers only when it differs from the last one. It then merges active and parked calls,
   * handles the OutOfCall alerts, and finally checks for a cancelled call-reverse offer.
   * activeCalls must be non-null before the merge steps, which is why it is created here.
   */
  public final void onCallStateReceived(String xml)
  {
    CallSnapshot snapshot = new CallSnapshot(xml);

    try
    {
      int activeCount = snapshot.getActiveCalls().size();
      int parkedCount = snapshot.getParkedCalls().size();

      Logger.log("SipService", "updateActiveAndParkedCallsNumber(): setting num active calls to " + activeCount + ", parked calls to" + parkedCount + "; " + snapshot.toString());

      FeatureCallCounter.setCounts(activeCount, FeatureCallCounter.getCurrentParked());
      FeatureCallCounter.setCounts(FeatureCallCounter.getCurrentActive(), parkedCount);
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }

    if (this.activeCalls == null) {
      this.activeCalls = new ArrayList<CallInfo>(10);
    }

    boolean ringing = onAlertsNotifyReceived(snapshot.getAlerts());

    AppUtils.log("SipService", "onCallStateReceived(): calling callStatusReceived() on listeners.", LogLevel.DEBUG);

    // Relies on CallSnapshot.equals, so a repeated identical notify reaches no listener.
    if ((this.callStatus != null) && (this.callStatus.equals(snapshot)))
    {
      AppUtils.log("SipService", "onCallStateReceived(): NOT calling callStatusReceived() on listeners", LogLevel.DEBUG);
    }
    else {
      this.callStatus = snapshot;
      callActionNotifier.onCallState(this.callStatus);
      callStateNotifier.onCallState(this.callStatus);
    }

    // The state is compared without regard to case.
    boolean outOfCall = "OutOfCall".equalsIgnoreCase(snapshot.getState());
    onActiveCallsNotifyReceived(snapshot.getActiveCalls(), ringing, outOfCall);
    // Parked calls are merged after the active ones, so a call that moved from parked to active
    // leaves queuedCalls in the same pass.
    updateParkedCalls(snapshot.getParkedCalls());

    if (outOfCall)
    {
      onOutOfCallNotifyReceived(snapshot.getAlerts());
    }

    // A ringing call-reverse offer that meets an OutOfCall state was withdrawn by the peer, so
    // call state is reset.
    if (("OutOfCall".equalsIgnoreCase(snapshot.getState())) && (this.currentCall != null) && (this.currentCall.callReverse) && (this.currentCall.ringing))
    {
      AppUtils.log("SipService", "Call reverse request cancelled by peer, cleaning up", LogLevel.INFO);
      onPeerCancelled();
    }
  }

  /**
   * Reloads the exception list on every call and matches whole numbers without regard to case; a
   * blank number or list entry never matches.
   */
  static boolean isServiceNumber(String number)
  {
    List<String> numbers = ExceptionNumbers.loadNumbers();
    Iterator<String> iterator = numbers.iterator();
    while (iterator.hasNext())
    {
      String reservedNumber = iterator.next();
      Logger.info("PhoneChecker", "added " + reservedNumber + "to reserved numbers");
      if ((!AppUtils.isBlank(reservedNumber)) && (!AppUtils.isBlank(number)) && (number.equalsIgnoreCase(reservedNumber)))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * First routing step. It returns false when the caller should try the next routing method and
   * true when this step placed the call. Callback and call-through are skipped while fully
   * registered over Wi-Fi. For example, with no preselection the default CALL_TYPE_GSM hits no
   * case, so the method returns false. The preselection is cleared on every path.
   */
  final boolean performPreselectedCall(String number)
  {
    boolean handled = true;

    Logger.log("SipService", "first of all, consult call type preselection");
    // NO_PRESELECTION falls back to the default. The preselection is reset to NO_PRESELECTION
    // afterwards, so it applies to one call only.
    if (callTypePreselection == NO_PRESELECTION)
    {
      callTypePreselection = defaultPreselection;
    }

    switch (callTypePreselection)
    {
    case CALL_TYPE_DIRECT_CELLULAR:
      Logger.log("SipService", "We perform CALL_TYPE_DIRECT_CELLULAR according to preselection");

      externalGsmCall = true;
      startCellularCall(number, false);
      break;
    // Only when not fully registered over Wi-Fi; otherwise the next routing step decides.
    case CALL_TYPE_HTTPS_CALLBACK:
      if (!isWifiRegistered())
      {
        Logger.log("SipService", "We perform CALL_TYPE_HTTPS_CALLBACK according to preselection");
        startCallback(number);
      } else {
        handled = false;
      }
      break;
    case CALL_TYPE_CALLTHROUGH:
      if (!isWifiRegistered())
      {
        Logger.log("SipService", "We perform CALL_TYPE_CALLTHROUGH according to Preselection");

        startCellularCall(number, true);
      } else {
        handled = false;
      }
      break;
    // Anonymous is not a route of its own: it sets a flag for the LCR step and returns false.
    case PRE_ANONYMOUS:
      Logger.log("SipService", "We perform PRE_ANONYMOUS according to Preselection");
      preAnonymous = true;
      handled = false;
      break;
    default:
      handled = false;
    }

    callTypePreselection = NO_PRESELECTION;

    return handled;
  }

  /**
   * Second routing step, used only with LCR enabled and a table entry for the number. Call_Through
   * and HTTPS_Callback/GSM_Callback apply only when not fully registered over Wi-Fi and add the
   * anonymous prefix when preAnonymous is set. Direct_Cellular applies always and never adds the
   * prefix. Returns false when no route matched, leaving preAnonymous set for later steps.
   */
  final boolean performLcrCall(String number)
  {
    boolean handled;
    String suggestedCallType = null;
    handled = false;

    if (ClientSettings.isLcrEnabled())
    {
      Logger.log("SipService", "consulting Lcr table");

      suggestedCallType = LcrTable.lookupRoute(number);

      Logger.log("SipService", "destNumber is: " + number + ", suggestedCallType according to lcr is: " + suggestedCallType);
    }

    if (suggestedCallType != null)
    {
      if ((suggestedCallType.equalsIgnoreCase("Call_Through")) && (!isWifiRegistered()))
      {
        Logger.log("SipService", "We perform CALL_TYPE_CALLTHROUGH according to lcr");
        startCellularCall(preAnonymous ? addAnonymousPrefix(number) : number, true);
        preAnonymous = false;
        handled = true;
      }
      else if (((suggestedCallType.equalsIgnoreCase("HTTPS_Callback")) || (suggestedCallType.equals("GSM_Callback"))) && (!isWifiRegistered()))
      {
        Logger.log("SipService", "We perform CALL_TYPE_HTTPS_CALLBACK according to lcr");
        startCallback(preAnonymous ? addAnonymousPrefix(number) : number);
        preAnonymous = false;
        handled = true;
      }
      else if (suggestedCallType.equalsIgnoreCase("Direct_Cellular"))
      {
        Logger.log("SipService", "We perform CALL_TYPE_DIRECT_CELLULAR according to lcr; suggestedCallType is: " + suggestedCallType + ";FmcLcrTable.CALL_TYPE_DIRECT_CELLULAR: Direct_Cellular");

        externalGsmCall = true;
        startCellularCall(number, false);
        preAnonymous = false;
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Prepends the configured prefix as plain text, for example prefix "P" and number "123" give
   * "P123"; an empty prefix leaves the number unchanged.
   */
  static String addAnonymousPrefix(String number)
  {
    return ClientSettings.getAnonymousCallPrefix() + number;
  }

  public static boolean isRegistered()
  {
    return SipUtil.isRegistered();
  }

  /**
   * Registered in InfoReg mode; when not registered both this and isWifiRegistered return false.
   */
  public final boolean isRegisteredOnlyForSignalling()
  {
    try
    {
      if ((SipUtil.isRegistered()) && (isInfoReg()))
      {
        return true;
      }

      return false;
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
    return false;
  }

  /**
   * Ends the DTMF wait as a success, which can dismiss the call card at once.
   */
  public final void onDtmfSent()
  {
    Logger.log("SipService", "DTMF sent successfully");
    stopDtmfWait(true);
  }

  /**
   * Opens a 10 s auto-accept window: if the handover is sent at time T, an incoming SIP call
   * arriving before T + 10000 ms is answered by onCallIncoming.
   */
  public final void onHandoverGsm2SipSent()
  {
    AppUtils.log("SipService", "Handover GSM 2 Sip sent successfully", LogLevel.DEBUG);
    onDtmfSent();

    this.autoAcceptUntil = (System.currentTimeMillis() + 10000);
    AppUtils.log("SipService", "timeStamp_acceptWlanCall: " + this.autoAcceptUntil, LogLevel.DEBUG);
  }

  /**
   * Needs telephonyManager, which onCreate sets.
   */
  public final boolean isGsmCallActive()
  {
    if (AppUtils.isSamsungDuos())
    {
      return samsungDuosGsmCall;
    }

    // Samsung Duos devices use only the flag set from server notifies.
    return (gsmCallActive) || (this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
  }

  /**
   * Any VoIP call, cellular call or running callback counts as in call.
   */
  public final boolean isInCall()
  {
    Logger.log("SipService", "checking isIncall(): isSipCallActive() = " + SipUtil.isCallActiveOrIncoming() + " isGsmCallActive() = " + isGsmCallActive() + " isCallBackActive() = " + callbackActive);

    return (SipUtil.isCallActiveOrIncoming()) || (isGsmCallActive()) || (callbackActive);
  }

  public final boolean isEngineStopping()
  {
    return this.engineStopping;
  }

  public final FeatureCallTracker getFeatureCallTracker()
  {
    return this.featureCallTracker;
  }

  /**
   * Without a state machine the client counts as not in InfoReg mode.
   */
  public final boolean isInfoReg()
  {
    if (this.registrationStateMachine != null)
    {
      return this.registrationStateMachine.isInfoRegEnabled();
    }

    return false;
  }

  public final CallSnapshot getCallStatus()
  {
    return this.callStatus;
  }

  /**
   * Automatic handover needs the IMS WLAN number, which performHandover dials for SIP-to-GSM. When
   * it is missing the user is told, except in single mode, and false is returned.
   */
  public final boolean isAutoHandoverReady()
  {
    if (ClientSettings.isAutoHandover())
    {
      if (AppUtils.isBlank(ClientSettings.getImsWlanNumber()))
      {
        if (!ClientSettings.isSingleMode())
          this.notifier.showNumberNotSetNotification(getString(R.string.enterprise_number_settings_ims_wlan), 5);
        return false;
      }

      return true;
    }

    return false;
  }

  /**
   * Both notifiers show the expiry; the method returns true every time.
   */
  static boolean showTrialExpirationDlgAndExit()
  {
    Logger.log("SipService", "Called showTrialExpirationDlgAndExit()");

    callStateNotifier.showTrialExpired();

    callActionNotifier.showTrialExpired();

    return true;
  }

  /**
   * Reads the raw resource as one text and splits it on commas; entries are not trimmed, so "110,
   * 112" yields "110" and " 112". If reading fails midway, what was read so far is still used;
   * both reader and stream are closed either way.
   */
  private void loadEmergencyNumbers()
  {
    InputStream stream = getResources().openRawResource(R.raw.emergencycallno);
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[1024];
    try
    {
      int read;
      while ((read = reader.read(buffer)) >= 0)
      {
        text.append(buffer, 0, read);
      }
    }
    catch (IOException e)
    {
      Log.e("Emergency RawStream", e.toString());
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (IOException e)
      {
        Logger.log("SipService", "LoadEmergencyNumbers(): Exception while tryping to close stream: " + e.toString());
      }
      try
      {
        stream.close();
      }
      catch (Exception e)
      {
        Logger.log("SipService", "LoadEmergencyNumbers(): Exception while tryping to close stream: " + e.toString());
      }
    }
    Logger.log("EmergencyCallNumber", "------------EmergencyCallNumber: " + text);
    EmergencyNumbers.setNumbers(text.toString().split(","));
  }

  /**
   * Only a registered client un-registers: presence stops and resources are released before the
   * state machine sends the un-REGISTER, whose completion stopEngine relies on.
   */
  final void unregisterSip()
  {
    if (SipUtil.isRegistered())
    {
      PresenceManager.stop();
      SipServiceCleaner.release();
      if (this.registrationStateMachine != null)
      {
        this.registrationStateMachine.onStartUnreg();
      }
    }
    else
    {
      AppUtils.log("SipService", "Not un-registering, client is not in registered state", LogLevel.DEBUG);
    }
  }

  /**
   * Checks in order: dual mode, full registration rather than InfoReg, Wi-Fi or mobile data with
   * VoIP over 3G. When those pass but full registration is not there yet, it waits up to three
   * times 1 s, so the caller can block for about 3 s.
   */
  final boolean canMakeVoipCall()
  {
    boolean canCall = false;
    AppUtils.log("SipService", "canMakeVoipCall called", LogLevel.INFO);
    // VoIP calls need dual mode and a full registration; an InfoReg registration counts as
    // signalling only. As in startCallback(), VoIP goes over Wi-Fi, or over mobile data with VoIP
    // over 3G on.
    if (!ClientSettings.isDualModeSelected())
    {
      AppUtils.log("SipService", "settings not dual mode, return false", LogLevel.INFO);
    }
    else if (isInfoReg())
    {
      AppUtils.log("SipService", "inforeg, return false", LogLevel.INFO);
    }
    else if ((!NetworkMonitor.isWifiConnected()) && ((!NetworkMonitor.isMobileDataConnected()) || (!ClientSettings.isVoipOver3gEnabled())))
    {
      AppUtils.log("SipService", "no Wi-Fi, no VoIP over 3G, return false", LogLevel.INFO);
    }
    else if (!isWifiRegistered())
    {
      // Returns at the first poll that finds a full registration; the 1 s sleep comes before each
      // poll.
      for (int i = 0; i < 3; i++)
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {}
        if (isWifiRegistered())
        {
          AppUtils.log("SipService", "we are registered, return true; " + i, LogLevel.INFO);
          return true;
        }
      }
      AppUtils.log("SipService", "not registered via Wifi, return false", LogLevel.INFO);
    }
    else
    {
      AppUtils.log("SipService", "we are wifi registered, return true", LogLevel.INFO);
      canCall = true;
    }
    return canCall;
  }

  /**
   * Returns null before onCreate and after onDestroy instead of throwing.
   */
  @Deprecated
  public static Context getContext()
  {
    return instance;
  }

  /**
   * Throws outside the span from onCreate to onDestroy, so callers from other threads must be
   * ready for it.
   */
  public static SipService getInstance()
  {
    if (instance == null)
    {
      throw new IllegalStateException("SipService is not created yet (or already has been destroyed).");
    }
    return instance;
  }

  /**
   * Picks the call screen for an accepted cellular call. Feature calls get the outgoing screen
   * with fixed text. Call-through outside a handover gets the outgoing screen of type 2, except on
   * Samsung Duos, which falls to the generic in-call screen at the end. On older SDKs with the
   * client call screen and no incoming mode, the main activity is raised instead. A SIP-to-GSM
   * handover gets the HANDOVER_END intent. Everything else uses the in-call screen with type 2.
   */
  private void showCallScreen(String number, String name)
  {
    if (isOutCallFeature())
    {
      Logger.log("Updating incall screen with the following data: " + getString(R.string.outcall_feature_text_in_incall_screen));
      InCallIntents.startOutgoingCall(getString(R.string.outcall_feature_text_in_incall_screen));
      return;
    }
    if ((callThroughActive) && (!sip2GsmHandover))
    {
      Logger.log("Updating incall screen with the following data: number = " + number + ", name = " + name);
      if (!AppUtils.isSamsungDuos())
      {
        InCallIntents.startOutgoingCallWithType(number, name, 2);
        return;
      }
    }
    else
    {
      if ((AppUtils.usesClientCallScreen()) && (!this.incomingMode) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN))
      {
        Logger.log("SipService", "showCallScreen(): bringing client to foreground...");
        Intent intent = new Intent(this, MCClient.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return;
      }
      Logger.log("SipService", "showCallScreen(): bringing CallCard to foreground...");
      // The handover screen shows the voicemail label for voicemail calls, otherwise the parsed
      // name, falling back to the passed name when nothing is parsed.
      if (sip2GsmHandover)
      {
        String parsedName = AppUtils.parseDisplayName(number);
        Intent intent = new Intent("com.jalreto.mcclient.service.HANDOVER_END");
        intent.putExtra("com.jalreto.mcclient.service.PHONE_NUMBER", number);
        StringBuilder logText;
        if (voicemailCall)
        {
          intent.putExtra("com.jalreto.mcclient.service.CONTACT_NAME", AppUtils.getContext().getString(R.string.DTMF_ID_122));
          logText = new StringBuilder("Update of incall screen with the following data: number = ").append(number).append(", name=");
          name = AppUtils.getContext().getString(R.string.DTMF_ID_122);
        }
        else
        {
          intent.putExtra("com.jalreto.mcclient.service.CONTACT_NAME", AppUtils.isBlank(parsedName) ? name : parsedName);
          logText = new StringBuilder("Update of incall screen with the following data: number = ").append(number).append(", name=");
          if (!AppUtils.isBlank(parsedName))
          {
            name = parsedName;
          }
        }
        Logger.log(logText.append(name).toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.jalreto.mcclient.service.PHONE_TYPE", 2);
        startActivity(intent);
        return;
      }
    }
    InCallIntents.startInCall(number, name, 2);
  }

  /**
   * Shows a progress dialog, whose failure is only logged, then sends the number from a separate
   * thread. The result comes back through onCallThroughViaNotifySuccess or
   * onCallThroughViaNotifyFailed.
   */
  private void sendCallThroughViaNotify(String number, boolean viaEcn)
  {
    Logger.log("Sending destination number " + number + " to server via SIP.");
    try
    {
      Intent intent = new Intent(getInstance(), FmcProgressDialog.class);
      intent.putExtra("com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TITLE", getString(R.string.outgoing_call));
      intent.putExtra("com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TEXT", getString(R.string.EXCUTE_CALL_THROUGH) + "\n" + number);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
    catch (Exception e)
    {
      AppUtils.logException("SipService", e);
    }
    new CallThroughViaNotifyThread(this, number, viaEcn).start();
  }

  /**
   * Static so it can run without an instance; the cellular listener is stopped and dropped, and
   * alarms are shut down and cancelled.
   */
  public static void shutdownComponents()
  {
    if (gsmCallStateListener != null)
    {
      gsmCallStateListener.stopListening();
      gsmCallStateListener = null;
    }
    if (callStateNotifier != null)
    {
      callStateNotifier.release();
    }
    ContactsHandler.cleanUp();
    SettingsAccess.reset();
    AlarmScheduler.getInstance().shutdown();
    AlarmScheduler.getInstance().cancelAlarms();
  }

  /**
   * Message 17 runs on the handler's thread.
   */
  @Override
  public final void onLicenseExpired()
  {
    Logger.log("SipService", "Called onLicenseExpired");
    this.serviceHandler.sendEmptyMessage(17);
  }

  /**
   * Entry point for cellular call states: 6 incoming, 10 accepted, 8 closed; other values are only
   * logged.
   */
  @Override
  public final void onGsmCallStateChanged(int state)
  {
    // Stored before the switch so a server notify processed meanwhile sees the new state.
    callState = state;
    switch (state)
    {
    // The presence wait blocks this thread before the incoming call is handled.
    case 6:
      AppUtils.log("SipService", "onGsmCallStateChanged() to CALL_INCOMING", LogLevel.INFO);
      Logger.log("SipService", "FmcSubscriptionRefresher.waitTilNotify()");

      PresenceStore.waitForNotify();

      Logger.log("Registration status: registered = " + SipUtil.isRegistered() + ", inforeg = " + isInfoReg());
      Logger.log("Currently used network connection: " + NetworkMonitor.getConnectionDescription());
      try
      {
        gsmCallActive = true;
        notifyCallState(6, "");
        this.incomingMode = true;

        // An incoming cellular call during a SIP call is a call-waiting case unless it is the
        // SIP-to-GSM handover leg.
        if ((SipUtil.isCallActiveOrIncoming()) && (!sip2GsmHandover))
        {
          // On these models the SIP call is hung up instead of being held.
          if ((Build.MODEL.contains("Milestone")) || (Build.MODEL.contains("Droid")) || (AppUtils.isExcludedDevice()))
          {
            hangupCall();
          }
          else
          {
            Logger.debug("SipService", "- starting call waiting tone...IsHandoverActive(): " + sip2GsmHandover);

            // Set before sending so isOutCallFeature stays false; which code is sent depends only
            // on the server protocol version, **41 below 6010 or with no helper, **51 otherwise.
            tonePending = true;
            if ((this.sipStackHelper == null) || (this.sipStackHelper.getServerProtocolVersion() < 6010))
            {
              sendDtmf("**41", -1);
            }
            else {
              sendDtmf("**51", -1);
            }
            callWaitingActive = true;
          }

          AudioTonePlayer.play(AudioTone.CALL_WAITING);
        }

        // During a callback the incoming cellular call is the callback leg, so the client's call
        // screen is finished and incoming mode dropped.
        if (callbackActive)
        {
          this.incomingMode = false;
          AppUtils.finishCallScreen(this);
        }
        else
        {
          // The enterprise mark expires after 30 s: set at T, an incoming call at T + 31000 ms
          // clears it.
          if ((enterpriseCall) &&
            (System.currentTimeMillis() - enterpriseCallStartMs > 30000)) {
            enterpriseCall = false;
            enterpriseCallStartMs = 0;
          }

          // No server-known number and no enterprise call means a call from outside the PBX; call
          // records are dropped unless a SIP call still needs them.
          if ((AppUtils.isBlank(incomingNumber)) && (!enterpriseCall))
          {
            Logger.log("SipService", "GSM call - incoming - external");

            SipServiceCleaner.getInstance(this).setExternalCall(true);

            incomingNumber = "";
            externalGsmCall = true;

            if (!SipUtil.isCallActiveOrIncoming())
            {
              this.currentCall = null;
              this.activeCalls = null;
            }
          }
          else {
            // The name falls back from the stored name to the parsed number to the bare number.
            if (AppUtils.isBlank(incomingName))
            {
              incomingName = AppUtils.parseDisplayName(incomingNumber);
              if (AppUtils.isBlank(incomingName))
              {
                incomingName = incomingNumber;
              }
            }

            if (this.currentCall == null)
            {
              this.currentCall = new CallInfo(null, new Date(), incomingNumber, incomingName, false);
            }
            this.currentCall.outgoing = false;
          }
          Logger.debug("SipService", "IncomingCallName: " + incomingName + "; IncomingCallNumber: " + incomingNumber);
        }

        // Both branches only log; checkBlacklistedDevice runs only when registered for signalling.
        if (isRegisteredOnlyForSignalling())
        {
          Logger.debug("SipService", "Getting Device ID: " + Build.MODEL);
          AppUtils.checkBlacklistedDevice();
          Logger.debug("SipService", "Blacklisted Device, using native incall Screen...");
        }
        else
        {
          Logger.debug("SipService", "Not registered.....do not send an Incall screen...");
        }
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", "handleGsmCallStateChangedToIncoming(): Exception occurred: ", e);
      }

      break;
    // Accepted: the ringing marks are cleared, and an outgoing call with no record gets one built
    // from outgoingNumber.
    case 10:
      AppUtils.log("SipService", "onGsmCallStateChanged() to CALL_ACCEPTED", LogLevel.INFO);
      Logger.log("mIsVisible", "handleGsmCallStateChangedToAccepted: ");
      try
      {
        gsmCallActive = true;

        Logger.log("SipService", "Do not need incall screen? " + externalGsmCall);
        if ((this.activeCalls != null) && (this.activeCalls.size() > 0))
        {
          Iterator<CallInfo> iterator = this.activeCalls.iterator();
          while (iterator.hasNext())
          {
            CallInfo call = iterator.next();
            if (call.uuid.equalsIgnoreCase(this.currentCall.uuid))
              call.ringing = false;
          }
        }
        else if (this.currentCall != null)
        {
          this.currentCall.ringing = false;
        }
        else if ((this.currentCall == null) && (!isOutCallFeature()) && (AppUtils.isNotBlank(outgoingNumber)))
        {
          Logger.info("SipService", "update mCurrCallInfo; displayNum" + outgoingNumber + "displayName" + AppUtils.parseDisplayName(outgoingNumber));
          // Only for non-feature calls with a known outgoing number.
          this.currentCall = new CallInfo(null, new Date(), outgoingNumber, AppUtils.parseDisplayName(outgoingNumber), true);

          this.currentCall.ringing = false;
        }

        // External calls are handed to SipServiceCleaner outside a handover and outside feature
        // calls.
        if ((!sip2GsmHandover) && (!isOutCallFeature()) && (externalGsmCall))
        {
          Logger.log("SipService", "GSM call - external");
          SipServiceCleaner.getInstance(this).setExternalCall(true);
        }

        if (!sip2GsmHandover)
        {
          ServiceInitializer.prepare();
        }

        // Reads as (!external && !callWaiting) || handover: a handover leg always gets the screen,
        // even when external or call waiting.
        if ((!externalGsmCall) && (!callWaitingActive) || (sip2GsmHandover))
        {
          Logger.info("SipService", "invoke InCall Screen Activity From Now; IncomingCallNumber: " + incomingNumber + "; OutgoingCallNumber: " + outgoingNumber);
          String displayNumber;
          String displayName;
          // Incoming mode shows incomingNumber and prefers a name parsed from outgoingNumber, then
          // incomingName, then the number.
          if (this.incomingMode)
          {
            displayNumber = incomingNumber;
            displayName = AppUtils.parseDisplayName(outgoingNumber);
            if (AppUtils.isBlank(displayName))
              displayName = AppUtils.isBlank(incomingName) ? incomingNumber : incomingName;
          }
          else {
            displayNumber = outgoingNumber;
            displayName = AppUtils.parseDisplayName(outgoingNumber);
            if (AppUtils.isBlank(displayName))
            {
              displayName = displayNumber;
            }
          }
          Logger.log("SipService", "displayNum: " + displayNumber + ", displayName: " + displayName);
          // A screen is started only with a number to show, or for a handover or feature call,
          // which need none.
          if ((AppUtils.isNotBlank(displayNumber)) || (sip2GsmHandover) || (isOutCallFeature()))
          {
            showCallScreen(displayNumber, displayName);
            // The monitor thread is stored so the close handler can stop it.
            this.callScreenThread = new CallScreenMonitor(this, displayNumber, displayName);
            this.callScreenMonitoring = true;
            this.callScreenThread.start();

            if ((!sip2GsmHandover) && (this.notifier != null))
              this.notifier.showCallNotification(displayNumber);
          }
        }
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", "handleGsmCallStateChangedToAccepted(): Exception occurred: ", e);
      }
      break;
    // Closed: all end-of-call bookkeeping runs in handleGsmCallStateChangedToClosed.
    case 8:
      AppUtils.log("SipService", "onGsmCallStateChanged() to CALL_CLOSED", LogLevel.INFO);
      handleGsmCallStateChangedToClosed();
      break;

    default:
      AppUtils.log("SipService", "onGsmCallStateChanged() invoked with unsupported state " + state, LogLevel.ERROR);
    }
  }

  /**
   * Does the same steps as the state-10 branch of onGsmCallStateChanged.
   */
  private void handleGsmCallStateChangedToAccepted()
  {
    Logger.log("mIsVisible", "handleGsmCallStateChangedToAccepted: ");
    try
    {
      gsmCallActive = true;
      Logger.log("SipService", "Do not need incall screen? " + externalGsmCall);
      if ((this.activeCalls != null) && (this.activeCalls.size() > 0))
      {
        Iterator<CallInfo> iterator = this.activeCalls.iterator();
        while (iterator.hasNext())
        {
          CallInfo call = iterator.next();
          if (call.uuid.equalsIgnoreCase(this.currentCall.uuid))
            call.ringing = false;
        }
      }
      else if (this.currentCall != null)
      {
        this.currentCall.ringing = false;
      }
      else if ((this.currentCall == null) && (!isOutCallFeature()) && (AppUtils.isNotBlank(outgoingNumber)))
      {
        Logger.info("SipService", "update mCurrCallInfo; displayNum" + outgoingNumber + "displayName" + AppUtils.parseDisplayName(outgoingNumber));
        this.currentCall = new CallInfo(null, new Date(), outgoingNumber, AppUtils.parseDisplayName(outgoingNumber), true);
        this.currentCall.ringing = false;
      }
      if ((!sip2GsmHandover) && (!isOutCallFeature()) && (externalGsmCall))
      {
        Logger.log("SipService", "GSM call - external");
        SipServiceCleaner.getInstance(this).setExternalCall(true);
      }
      if (!sip2GsmHandover)
      {
        ServiceInitializer.prepare();
      }
      if ((!externalGsmCall) && (!callWaitingActive) || (sip2GsmHandover))
      {
        Logger.info("SipService", "invoke InCall Screen Activity From Now; IncomingCallNumber: " + incomingNumber + "; OutgoingCallNumber: " + outgoingNumber);
        String displayNumber;
        String displayName;
        if (this.incomingMode)
        {
          displayNumber = incomingNumber;
          displayName = AppUtils.parseDisplayName(outgoingNumber);
          if (AppUtils.isBlank(displayName))
            displayName = AppUtils.isBlank(incomingName) ? incomingNumber : incomingName;
        }
        else
        {
          displayNumber = outgoingNumber;
          displayName = AppUtils.parseDisplayName(outgoingNumber);
          if (AppUtils.isBlank(displayName))
          {
            displayName = displayNumber;
          }
        }
        Logger.log("SipService", "displayNum: " + displayNumber + ", displayName: " + displayName);
        if ((AppUtils.isNotBlank(displayNumber)) || (sip2GsmHandover) || (isOutCallFeature()))
        {
          showCallScreen(displayNumber, displayName);
          this.callScreenThread = new CallScreenMonitor(this, displayNumber, displayName);
          this.callScreenMonitoring = true;
          this.callScreenThread.start();
          if ((!sip2GsmHandover) && (this.notifier != null))
            this.notifier.showCallNotification(displayNumber);
        }
      }
    }
    catch (Exception e)
    {
      AppUtils.logException("SipService", "handleGsmCallStateChangedToAccepted(): Exception occurred: ", e);
    }
  }

  /**
   * Ends a cellular call. It clears the external and active flags, stops the call-screen monitor
   * and tells the stack. During call waiting it resumes the held SIP call. Otherwise it ends
   * handover and SIM-switch state, signals 17 or 8, writes the call log and starts the cleanup
   * thread. Exceptions are logged and stop the remaining steps.
   */
  private void handleGsmCallStateChangedToClosed()
  {
    Logger.log("GSM call disconnected.");
    try
    {
      SipServiceCleaner.getInstance(this).setExternalCall(false);

      externalGsmCall = false;
      gsmCallActive = false;

      Logger.log("GSM call disconnected.");
      // On BlackBerry devices the client is raised again after a call-through, handover or
      // callback leg.
      if ((AppUtils.isBlackBerry()) && ((callThroughActive) || (isHandoverActive()) || (callbackActive)))
      {
        Logger.log("SipService", "handleGsmCallStateChangedToClosed(): bringing client back to foreground after GSM call end on BB device...");
        new ForegroundThread(this).start();
      }
      // Cleared after the BlackBerry check, which reads it.
      callThroughActive = false;

      Logger.log("SipService", "callScreenMonitor!=null: " + (this.callScreenThread != null));
      // The flag is cleared before the interrupt so the monitor sees the stop either way.
      if (this.callScreenThread != null)
      {
        this.callScreenMonitoring = false;
        this.callScreenThread.interrupt();
        this.callScreenThread = null;
      }

      new GsmDisconnectThread(this).start();

      if (this.sipStackHelper != null)
      {
        this.sipStackHelper.onCallFinished();
      }

      // The held SIP call is brought back: the in-call screen shows the first parked call, or the
      // first active one if none is parked, and **42 is sent with tonePending set. callStatus must
      // already exist; an exception here is logged and the resume DTMF is still sent.
      if ((callWaitingActive) && (!gsm2SipHandover))
      {
        if (SipUtil.isCallActiveOrIncoming())
        {
          try
          {
            if (this.callStatus.getParkedCalls().isEmpty())
            {
              if (!this.callStatus.getActiveCalls().isEmpty())
              {
                InCallIntents.startInCall(this.callStatus.getActiveCalls().get(0).getCallId(), this.callStatus.getActiveCalls().get(0).getDisplayName(), 0);
              }
              else if (!SipUtil.isCallActiveOrIncoming()) {
                callWaitingActive = false;
                return;
              }
            }
            else {
              InCallIntents.startInCall(this.callStatus.getParkedCalls().get(0).getCallId(), this.callStatus.getParkedCalls().get(0).getDisplayName(), 0);
            }
          }
          catch (Exception e)
          {
            AppUtils.logException("SipService", "handleGsmCallStateChangedToClosed(): Exception when invoking call activity: ", e);
          }
          Logger.log("SipService", "Here we send the dtmf for resume call: IsHandoverActive(): " + sip2GsmHandover);

          tonePending = true;
          sendDtmf("**42", -1);
          callWaitingActive = false;
        }
        else
        {
          callWaitingActive = false;
        }
      }
      else {
        // A SIM switch brings the main screen back, except for a voicemail call on an HTC Hero.
        if ((simSwitchInProgress) && (!gsm2SipHandover) && ((!Build.MODEL.toLowerCase().contains("htc hero")) || (!voicemailCall)))
        {
          Intent intent = new Intent(this, MCClient.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        }
        simSwitchInProgress = false;

        voicemailCall = false;

        // During GSM-to-SIP handover sipCallPending stays set for the SIP leg.
        if (!gsm2SipHandover)
        {
          sipCallPending = false;
        }
        // Ending the cellular leg with the SIP call up completes GSM-to-SIP handover and signals
        // 17 instead of 8.
        if ((gsm2SipHandover) && (SipUtil.isCallActiveOrIncoming()))
        {
          notifyCallState(17, "");
          gsm2SipHandover = false;
          AppUtils.log("SipService", "Handover ended: set back the flag. mIsGSM2SipHandoverActive: " + gsm2SipHandover, LogLevel.DEBUG);
        }
        else
        {
          notifyCallState(8, "");
        }

        // Pauses this thread for 800 ms before the SIP-to-GSM handover state is ended in the
        // stack.
        try
        {
          Thread.sleep(800L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }

        if (sip2GsmHandover)
        {
          sip2GsmHandover = false;
          AppUtils.log("SipService", "Handover ended: set back the flag. mIsSIP2GSMHandoverActive: " + sip2GsmHandover, LogLevel.DEBUG);

          if (this.sipStackHelper != null)
          {
            this.sipStackHelper.finishSip2GsmHandover();
          }
        }
        AppUtils.log("SipService", "isOutCallFeature(): " + isOutCallFeature() + "; currentFeatureSequence: " + this.currentFeatureSequence, LogLevel.ERROR);
        // Call-log number precedence: feature sequence for out-call features, then the callback
        // number, which overrides it, then currentCall's number, then outgoingNumber.
        if (this.callLogWriter != null)
        {
          if ((isOutCallFeature()) && (AppUtils.isNotBlank(this.currentFeatureSequence)))
          {
            this.callLogWriter.setCallNumber(this.currentFeatureSequence);
            this.currentFeatureSequence = null;
          }
          if (callbackActive)
          {
            callbackActive = false;
            this.callLogWriter.markCallback();
            this.callLogWriter.setCallNumber(this.callbackNumber);
            if (this.notifier != null)
            {
              this.notifier.cancelNotification(Notifier.NOTIFICATION_MISSED_CALL);
            }
          }
          else
          {
            if ((this.currentCall != null) && (!AppUtils.isBlank(this.currentCall.number)))
            {
              this.callLogWriter.setCallNumber(this.currentCall.number);
            }
            else if (AppUtils.isNotBlank(outgoingNumber))
            {
              this.callLogWriter.setCallNumber(outgoingNumber);
            }

          }

          // Committed on every path that has a writer, even when no number was set.
          this.callLogWriter.commit();
        }
        else
        {
          AppUtils.log("SipService", "handleGsmCallStateChangedToClosed(): cannot edit call log, CallLogWriter not available.", LogLevel.ERROR);
        }

        startCallCleanupThread();
      }
    }
    catch (Exception e)
    {
      AppUtils.logException("SipService", "handleGsmCallStateChangedToClosed(): Exception occurred: ", e);
    }
  }

  /**
   * Does the same steps as the state-6 branch of onGsmCallStateChanged.
   */
  private void handleGsmCallStateChangedToIncoming()
  {
    Logger.log("SipService", "FmcSubscriptionRefresher.waitTilNotify()");

    PresenceStore.waitForNotify();

    Logger.log("Registration status: registered = " + SipUtil.isRegistered() + ", inforeg = " + isInfoReg());
    Logger.log("Currently used network connection: " + NetworkMonitor.getConnectionDescription());
    try
    {
      gsmCallActive = true;

      notifyCallState(6, "");
      this.incomingMode = true;

      if ((SipUtil.isCallActiveOrIncoming()) && (!sip2GsmHandover))
      {
        if ((Build.MODEL.contains("Milestone")) || (Build.MODEL.contains("Droid")) || (AppUtils.isExcludedDevice()))
        {
          hangupCall();
        }
        else
        {
          Logger.debug("SipService", "- starting call waiting tone...IsHandoverActive(): " + sip2GsmHandover);

          tonePending = true;
          if ((this.sipStackHelper == null) || (this.sipStackHelper.getServerProtocolVersion() < 6010))
          {
            sendDtmf("**41", -1);
          }
          else {
            sendDtmf("**51", -1);
          }
          callWaitingActive = true;
        }

        AudioTonePlayer.play(AudioTone.CALL_WAITING);
      }

      if (callbackActive)
      {
        this.incomingMode = false;
        AppUtils.finishCallScreen(this);
      }
      else
      {
        if ((enterpriseCall) &&
          (System.currentTimeMillis() - enterpriseCallStartMs > 30000)) {
          enterpriseCall = false;
          enterpriseCallStartMs = 0;
        }

        if ((AppUtils.isBlank(incomingNumber)) && (!enterpriseCall))
        {
          Logger.log("SipService", "GSM call - incoming - external");

          SipServiceCleaner.getInstance(this).setExternalCall(true);

          incomingNumber = "";
          externalGsmCall = true;

          if (!SipUtil.isCallActiveOrIncoming())
          {
            this.currentCall = null;
            this.activeCalls = null;
          }
        }
        else {
          if (AppUtils.isBlank(incomingName))
          {
            incomingName = AppUtils.parseDisplayName(incomingNumber);
            if (AppUtils.isBlank(incomingName))
            {
              incomingName = incomingNumber;
            }
          }

          if (this.currentCall == null)
          {
            this.currentCall = new CallInfo(null, new Date(), incomingNumber, incomingName, false);
          }
          this.currentCall.outgoing = false;
        }
        Logger.debug("SipService", "IncomingCallName: " + incomingName + "; IncomingCallNumber: " + incomingNumber);
      }

      if (isRegisteredOnlyForSignalling())
      {
        Logger.debug("SipService", "Getting Device ID: " + Build.MODEL);
        AppUtils.checkBlacklistedDevice();
        Logger.debug("SipService", "Blacklisted Device, using native incall Screen...");
      }
      else
      {
        Logger.debug("SipService", "Not registered.....do not send an Incall screen...");
      }
    }
    catch (Exception e)
    {
      AppUtils.logException("SipService", "handleGsmCallStateChangedToIncoming(): Exception occurred: ", e);
    }
  }

  /**
   * Rebuilds queuedCalls under listLock. Queued calls that have become active are dropped, then
   * each parked entry that is neither active nor queued is added as a non-ringing record.
   * activeCalls must not be null. A RemoteException from an entry stops the loop and keeps what
   * was added.
   */
  private void updateParkedCalls(List<CallEntry> parkedCalls)
  {
    synchronized (listLock)
    {
      if (this.queuedCalls == null)
      {
        this.queuedCalls = new ArrayList<CallInfo>(2);
      }
      else
      {
        // After a removal the index is stepped back so the next element is not skipped: with [A,
        // B] and A active, A is removed, i becomes -1 then 0, and B is checked.
        for (int i = 0; i < this.queuedCalls.size(); i++)
        {
          if (isContainsCallUuid(this.queuedCalls.get(i).uuid, this.activeCalls))
          {
            this.queuedCalls.remove(i);
            i--;
          }
        }
      }
      try
      {
        Iterator<CallEntry> iterator = parkedCalls.iterator();
        while (iterator.hasNext())
        {
          CallEntry entry = iterator.next();
          if ((!isContainsCallUuid(entry.getUuid(), this.activeCalls)) && (!isContainsCallUuid(entry.getUuid(), this.queuedCalls)))
          {
            CallInfo call = new CallInfo(entry.getUuid(), new Date(), entry.getCallId(), entry.getDisplayName(), !entry.isIncoming());
            call.ringing = false;
            this.queuedCalls.add(call);
          }
        }
      }
      catch (RemoteException e)
      {
      }
    }
  }

  /**
   * Handles a server OutOfCall state. The enterprise mark is cleared, and on Samsung Duos the
   * cellular call is closed through state 8. Completed-Elsewhere and No-Call-Log alerts set the
   * log type on tmpCurrentCall, or currentCall when there is no copy, and on every finished call.
   * When finishedCalls is null they are set on every active call instead. Exceptions are logged
   * and stop the remaining alerts.
   */
  private void onOutOfCallNotifyReceived(List<Alert> alertList)
  {
    Logger.log("SipService", "onOutOfCallNotifyReceived()");
    enterpriseCall = false;

    if (AppUtils.isSamsungDuos())
    {
      samsungDuosGsmCall = false;
      onGsmCallStateChanged(8);
    }
    if ((alertList != null) && (!alertList.isEmpty()))
    {
      try
      {
        Iterator<Alert> alertIterator = alertList.iterator();
        while (alertIterator.hasNext())
        {
          Alert alert = alertIterator.next();
          Logger.log("SipService", "onOutOfCallNotifyReceived() alert.getType(): " + alert.getType());
          if (alert.getType().equalsIgnoreCase("Completed-Elsewhere"))
          {
            if (this.tmpCurrentCall != null)
            {
              this.tmpCurrentCall.logType = CallLogType.COMPLETED_ELSEWHERE;
            }
            else
            {
              this.currentCall.logType = CallLogType.COMPLETED_ELSEWHERE;
            }

            if (this.finishedCalls != null)
            {
              if ((this.finishedCalls != null) && (!this.finishedCalls.isEmpty()))
              {
                Iterator<CallInfo> finishedIterator = this.finishedCalls.iterator();
                while (finishedIterator.hasNext())
                {
                  CallInfo finishedCall = finishedIterator.next();
                  finishedCall.logType = CallLogType.COMPLETED_ELSEWHERE;
                }

              }

            }
            else if ((this.activeCalls != null) && (!this.activeCalls.isEmpty()))
            {
              Iterator<CallInfo> activeIterator = this.activeCalls.iterator();
              while (activeIterator.hasNext())
              {
                CallInfo activeCall = activeIterator.next();
                activeCall.logType = CallLogType.COMPLETED_ELSEWHERE;
              }

            }

          }
          else if (alert.getType().equalsIgnoreCase("No-Call-Log"))
          {
            if (this.tmpCurrentCall != null)
            {
              this.tmpCurrentCall.logType = CallLogType.NO_CALL_LOG;
            }
            else
            {
              this.currentCall.logType = CallLogType.NO_CALL_LOG;
            }

            if (this.finishedCalls != null)
            {
              if ((this.finishedCalls != null) && (!this.finishedCalls.isEmpty()))
              {
                Iterator<CallInfo> finishedIterator = this.finishedCalls.iterator();
                while (finishedIterator.hasNext())
                {
                  CallInfo finishedCall = finishedIterator.next();
                  finishedCall.logType = CallLogType.NO_CALL_LOG;
                }

              }

            }
            else if ((this.activeCalls != null) && (!this.activeCalls.isEmpty()))
            {
              Iterator<CallInfo> activeIterator = this.activeCalls.iterator();
              while (activeIterator.hasNext())
              {
                CallInfo activeCall = activeIterator.next();
                activeCall.logType = CallLogType.NO_CALL_LOG;
              }

            }

          }
        }

      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", "onOutOfCallNotifyReceived() exception:", e);
      }
    }
  }

  /**
   * The DTMF wait ends before the dial so the call card is released first.
   */
  void onCallThroughViaNotifySuccess(boolean viaEcn)
  {
    onDtmfSent();

    handleCallThroughViaNotifyResult(0, viaEcn);
  }

  /**
   * Reported as result 1, which takes the normal cellular fallback.
   */
  void onCallThroughViaNotifyFailed(boolean viaEcn)
  {
    onDtmfSendFailed();
    handleCallThroughViaNotifyResult(1, viaEcn);
  }

  /**
   * Cancels the pending call-card timeout (message 21). On success with the card waiting, message
   * 21 is sent at once so the card closes now. Otherwise the pending flag is dropped. The call
   * card's DTMF flag is cleared on every path.
   */
  private void stopDtmfWait(boolean success)
  {
    this.serviceHandler.removeMessages(21);
    if ((success) && (cardDismissPending))
    {
      Message message = this.serviceHandler.obtainMessage();
      message.what = 21;
      this.serviceHandler.sendMessage(message);
    }
    else
    {
      cardDismissPending = false;
    }

    CallCard.setDtmfPending(false);
  }

  /**
   * Moves a call between networks unless a SIM switch or feature call is running. Type 0 (SIP to
   * GSM) needs VoIP media in progress and no cellular call; type 1 (GSM to SIP) needs a cellular
   * call and posts message 38.
   */
  private void performHandover(int handoverType)
  {
    if (simSwitchInProgress) {
      Logger.log("SipService", "Handover stopped because of SIM Switch.");
    }
    else if (isOutCallFeature())
    {
      Logger.log("SipService", "Do not do Handover when it is a outcall feature.");
    }
    else {
      switch (handoverType)
      {
      case 0:
        Logger.log("SipService", "FmcSipUtil.voipCallInProgress(): " + SipUtil.isCallInProgress());
        if ((SipUtil.isCallInProgress()) && (!isGsmCallActive()))
        {
          String imsWlanNumber = ClientSettings.getImsWlanNumber();

          // Set before dialling so doStartCellularCall leaves externalGsmCall false and the
          // handover leg keeps the client's screen.
          sip2GsmHandover = true;
          if (this.sipStackHelper != null)
          {
            this.sipStackHelper.prepareSip2GsmHandover();
          }
          Logger.log("SipService", "Now performing the GSM call for the handover to GSM...");
          Logger.log("HANDOVER from SIP to GSM to number= " + Uri.encode(imsWlanNumber));

          // The handover is a plain cellular call to the encoded IMS WLAN number.
          startCellularCall(Uri.encode(imsWlanNumber), false);

          Logger.log("SipService", "Handover initialized by creating a GSM call (SIPCallisActive); isManuellHandover: " + this.manualHandover);
        }
        break;
      case 1:
        if (isGsmCallActive())
        {
          Logger.log("SipService", "Initiating handover from GSM to Sip");

          gsm2SipHandover = true;
          if (this.sipStackHelper != null)
          {
            this.sipStackHelper.prepareGsm2SipHandover();
          }
          this.serviceHandler.sendEmptyMessage(38);
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Message 12 carries the result boxed as an Integer.
   */
  void httpsRequestDone(int result)
  {
    Logger.log("SipService", "httpsRequestDone() called");

    Message message = this.serviceHandler.obtainMessage();
    message.what = 12;
    message.obj = result;
    this.serviceHandler.sendMessage(message);
  }

  /**
   * Reacts to Wi-Fi strength, 1 strong and 0 weak. Strong signal hands a cellular call back to
   * VoIP only with device support, no manual handover, dual mode, VoIP possible and auto handover
   * ready; any SIP call still up is hung up first. The VoIP check can block for about 3 s. Weak
   * signal starts SIP-to-GSM handover and checks RSSI every 15 s after that.
   */
  void handleWifiStrengthChange(int wifiStrength)
  {
    switch (wifiStrength)
    {
    case 1:
      if (!AppUtils.isHandbackSupported())
      {
        AppUtils.log("SipService", "Handback of calls from GSM to VoIP not supported on this device, aborting...", LogLevel.WARNING);
      }
      else
      {
        Logger.log("SipService", "Strong Wifi detected .... ");

        if ((!this.manualHandover) && (!ClientSettings.isSingleMode()) && (canMakeVoipCall()))
        {
          Logger.log("SipService", "canMakeVoipCall... ");

          if (isAutoHandoverReady())
          {
            if (SipUtil.isCallActiveOrIncoming())
            {
              Logger.log("SipService", "Hangup the old SIP call first!");
              hangupCall();
            }

            Logger.log("SipService", "auto handover is on... do handover ");
            performHandover(1);
            Logger.log("SipService", "handover complete");
          }
        }
      }
      break;
    case 0:
      Logger.log("SipService", "Weak Wifi detected .... ");

      if ((!this.manualHandover) && (!ClientSettings.isSingleMode()))
      {
        Logger.log("SipService", "mIsManualHandoverPressed: " + this.manualHandover + "; && not in single mode.");
        if (isAutoHandoverReady())
        {
          Logger.log("SipService", "auto handover is on ....do handover ");
          performHandover(0);

          restartRssiCheckTimer(WEAK_WIFI_RECHECK_MS);
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Without Wi-Fi, or without mobile data plus VoIP over 3G, the HTTPS callback cannot be
   * requested, so a call-through is placed instead; otherwise message 11 sends the request.
   */
  final void startCallback(String number)
  {
    if ((!NetworkMonitor.isWifiConnected()) && ((!NetworkMonitor.isMobileDataConnected()) || (!ClientSettings.isVoipOver3gEnabled())))
    {
      startCellularCall(number, true);
    }
    else
    {
      Message message = this.serviceHandler.obtainMessage();
      message.what = 11;
      message.obj = number;
      this.serviceHandler.sendMessage(message);
    }
  }

  /**
   * Message 6 carries the sequence unmapped.
   */
  final void sendDtmfWithoutCall(String sequence)
  {
    Message message = this.serviceHandler.obtainMessage();
    message.what = 6;
    message.obj = sequence;
    this.serviceHandler.sendMessage(message);
  }

  /**
   * Starts an outgoing VoIP call with a caller id that is not withheld, queued through the
   * registration state machine. RSSI checks drop to 1 s, the alarm starts, and a fresh currentCall
   * is made from the number.
   */
  void startVoipCall(String number)
  {
    Logger.log("SipService", "now initiating outgoing VoIP call, phoneNumber=" + number);
    AudioHandler.getInstance(getApplicationContext()).prepareVoipCall();
    CallerId callerId = new CallerId(CallDirection.OUTGOING, number, null, number);
    callerId.withheld = false;
    CallManager callInviteListener = new CallManager(callerId);
    sipStackHelper.queueFmcPhoneCall(this.registrationStateMachine, callInviteListener, callerId);

    Logger.log("Registration status: registered = " + SipUtil.isRegistered() + ", inforeg = " + isInfoReg());
    Logger.log("Currently used network connection: " + NetworkMonitor.getConnectionDescription());

    restartRssiCheckTimer(1000L);
    AlarmScheduler.getInstance().startAlarm();

    this.currentCall = new CallInfo(number);
  }

  /**
   * During a cellular call the mapped sequence goes out as a SIP DTMF request. Otherwise it is
   * dialled as a call: through the ECN number, else through the call-through number. With neither,
   * the user is told and the lock released.
   */
  void sendFeatureSequence(String sequence)
  {
    if (isGsmCallActive())
    {
      DtmfSequenceMapper mapper = AppUtils.getDtmfMapper();
      sendDtmfRequest(mapper != null ? mapper.map(sequence, "DTMF_MAPPING_SIP") : sequence, new DtmfRequestBuilder());
    }
    else
    {
      this.currentFeatureSequence = sequence;
      if (ClientSettings.useEcnNumber(this.telephonyManager))
      {
        Logger.debug("SipService", MCClient.clientBrand + "Sending DTMF via ECN Number");
        callViaEcnNumber(sequence);
      }
      else if (!AppUtils.isBlank(ClientSettings.getCallThroughNumber()))
      {
        Logger.debug("SipService", "Sending DTMF via CallThroughNumber ");
        startCellularCall(sequence, true);
      }
      else {
        this.notifier.showNumberNotSetNotification(getString(R.string.enterprise_numbers_settings_call_through_number), 4);

        callLocked = false;
      }
    }
  }

  /**
   * During a SIP or cellular call the mapped sequence goes out as a SIP DTMF request. With no
   * call, the original unmapped sequence goes through message 6. Exceptions are logged only.
   */
  void sendDtmfViaSip(String sequence)
  {
    Logger.log("SipService", "sendDTMFViaSIP: " + sequence);
    try
    {
      DtmfSequenceMapper mapper = AppUtils.getDtmfMapper();
      String mapped;
      if (mapper != null)
      {
        mapped = mapper.map(sequence, "DTMF_MAPPING_SIP");
      }
      else
      {
        mapped = sequence;
      }

      if (SipUtil.isCallActiveOrIncoming())
      {
        Logger.log("SipService", "Sending DTMF " + mapped + " while active SIP call.");
        sendDtmfRequest(mapped, new DtmfRequestBuilder());
      }
      else if (isGsmCallActive())
      {
        Logger.log("SipService", "Sending DTMF " + mapped + " while active GSM call.");
        sendDtmfRequest(mapped, new DtmfRequestBuilder());
      }
      else
      {
        Logger.log("SipService", "Sending DTMF without active call.");
        sendDtmfWithoutCall(sequence);
      }
    }
    catch (Exception e)
    {
      AppUtils.logException("SipService", "sendDTMFViaSIP: Exception occurred: ", e);
    }
  }

  /**
   * Dialpad digits use an INFO request during a SIP call and the default request during a
   * registered cellular call; in any other state they are dropped with only a log line.
   */
  void sendDtmfFromDialpad(String digits)
  {
    if (SipUtil.isCallActiveOrIncoming())
    {
      Logger.log("SipService", "isSipCallActive DTMF sent from Dialpad 01");
      sendDtmfRequest(digits, new DtmfRequestBuilder("INFO"));
    }
    else if ((isGsmCallActive()) && (SipUtil.isRegistered()))
    {
      Logger.log("SipService", "isGsmCallActive DTMF sent from Dialpad 02");
      sendDtmfRequest(digits, new DtmfRequestBuilder());
      Logger.log("SipService", "isGsmCallActive DTMF sent from Dialpad 02 finished");
    }
    else {
      Logger.log("SipService", "else DTMF sent from Dialpad 03");
    }
  }

  public final SipServiceBase getBinder()
  {
    return this.binder;
  }

  /**
   * Only posts message 27; engineStarted is not changed here.
   */
  public final synchronized void startEngine()
  {
    if (!this.engineStarted)
    {
      Logger.log("SipService", "startEngine called");
      this.serviceHandler.sendEmptyMessage(27);
    }
    else {
      AppUtils.log("SipService", "ignoring startEngine() call, engine already running", LogLevel.INFO);
    }
  }

  public final synchronized void stopEngine()
  {
    if (this.engineStarted) {
      Logger.log("SipService", "stopEngine called");
      // When registered and able to register, the stop waits for the un-REGISTER; otherwise
      // message 28 stops the engine at once.
      if ((!this.engineStopping) && (SipUtil.canDoRegister()) && (SipUtil.isRegistered()))
      {
        // The stop message follows when the un-REGISTER is done.
        this.engineStopping = true;
        unregisterSip();
      }
      else
        postStopEngine();
    }
    else {
      AppUtils.log("SipService", "ignoring stopEngine() call, engine not running", LogLevel.INFO);
    }
  }

  /**
   * Message 2 runs the re-initialisation on the handler's thread.
   */
  public final void requestReinit()
  {
    this.serviceHandler.sendEmptyMessage(2);
  }

  public final void postStopEngine()
  {
    this.serviceHandler.sendEmptyMessage(28);
  }

  /**
   * Message 35 answers on the handler's thread.
   */
  protected final void answerIncomingCall()
  {
    Logger.log("SipService", "answerIncomingCall() called");
    this.serviceHandler.sendEmptyMessage(35);
  }

  /**
   * Without a call controller nothing happens and callPending keeps its value.
   */
  protected final void hangupCall()
  {
    Logger.log("SipService", "hangupCall() called");
    if (this.callController != null)
    {
      callPending = false;
      this.callController.hangup();
    }
  }

  /**
   * The hangup is requested before state is reset, and the reset does not wait for it to finish.
   */
  public final void hangupAndReset()
  {
    hangupCall();
    resetCallState();
  }

  /**
   * Same timeout as a terminated sendDtmf but a fixed 20000 ms with no length extension, and
   * skipped during a manual SIM switch.
   */
  public final void startCallCardWait()
  {
    if (!this.manualSimSwitch)
    {
      cardDismissPending = true;
      CallCard.setDtmfPending(true);

      Message message = this.serviceHandler.obtainMessage();
      message.what = 21;
      this.serviceHandler.sendMessageDelayed(message, 20000L);
    }
  }

  /**
   * An empty voicemail number only tells the user. Otherwise the call is marked as voicemail and
   * routed: through the call selector when fully registered over Wi-Fi or when ECN is not in use,
   * else as an ECN call-through.
   */
  public final void callVoicemail()
  {
    String voicemailNumber = ClientSettings.getVoiceMailNumber();

    outgoingNumber = voicemailNumber;

    if ("".equals(voicemailNumber))
    {
      this.notifier.showNumberNotSetNotification("Voice mail No.", 9);
      this.notifier.cancelNotification(Notifier.NOTIFICATION_VOICEMAIL);
    }
    else
    {
      voicemailCall = true;
      this.voicemailPending = true;

      if ((isWifiRegistered()) || (!ClientSettings.useEcnNumber(this.telephonyManager)))
      {
        voicemailCall = true;
        performCallSelector(voicemailNumber);
      }
      else
      {
        startCellularCall(voicemailNumber, true);
      }
    }
  }

  /**
   * Every bind returns the same binder.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }

  /**
   * Sets up the service in dependency order. The instance comes first for getInstance callers, and
   * both notifiers exist before the first notifyCallState. Settings load before preselection and
   * licence checks, and telephony state before roaming flags. It ends by going foreground and
   * showing missed calls.
   */
  @Override
  public void onCreate()
  {
    Logger.log("SipService", "SipService on Create...");

    super.onCreate();

    instance = this;

    AlarmScheduler.getInstance();

    AppUtils.init(this);

    callStateNotifier = new CallActionNotifier();
    callActionNotifier = new CallActionNotifier();

    if (this.timer == null)
    {
      this.timer = new Timer();
    }

    initSettings();

    ClientSettings.load();

    AppUtils.trace();

    ContactsHandler.loadContacts(this);

    SettingsStore.load(instance);

    serviceReady = true;
    defaultPreselection = CALL_TYPE_GSM;

    // The SIM switch check runs once at creation; the control is kept for the SIM checks before
    // cellular calls.
    this.simSwitchControl = new SimSwitchControl(this);
    this.simSwitchControl.checkSimSwitch();

    this.licenseManager = new LicenseManager(this, this);
    this.licenseManager.start();

    this.dialerHandler = new DialerHandler(this);

    this.notifier = new Notifier(this);
    // Registered with the action notifier so call states reach the notification bar.
    callActionNotifier.addNotifier(this.notifier);

    notifyCallState(0, null);

    Logger.log("SipService", "MCClient.BRAND: " + MCClient.clientBrand);

    // The network manager service runs for every brand except AMC; onDestroy stops it under the
    // same test.
    if (!"AMC".equalsIgnoreCase(MCClient.clientBrand))
    {
      Intent networkManagerIntent= new Intent(this, NetworkManagerService.class);
      startService(networkManagerIntent);
    }

    this.callLogWriter = new CallLogWriter(this);

    // Starts the service explicitly so it keeps running when bound clients leave, and
    // onStartCommand runs.
    Intent intent= new Intent(this, SipService.class);
    startService(intent);

    gsmCallStateListener = new GsmCallStateListener(this, this);

    this.telephonyManager =   (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    System.out.println("isRoaming @ oncreate" + this.telephonyManager.isNetworkRoaming());
    // Roaming state at start is copied into both the network monitor and the LCR table.
    NetworkMonitor.setRoaming(this.telephonyManager.isNetworkRoaming());
    LcrTable.setRoaming(this.telephonyManager.isNetworkRoaming());

    // The first RSSI check comes after the default 60 s interval.
    restartRssiCheckTimer(this.rssiIntervalMs);
    try {
      Logger.setLogLevel(ClientSettings.getLogLevel());
    } catch (Exception e) {
      Logger.logException(e);
    }
    Logger.open();
    Logger.open();
    Logger.open();

    loadEmergencyNumbers();
    try
    {
      Logger.log("SipService", "CPU ABI of this device: " + Build.CPU_ABI);
      AppUtils.log("SipService", "onCreate called... Brand: " + Build.BRAND + ", Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", Device: " + Build.DEVICE + ", Product: " + Build.PRODUCT + ", Build: " + Build.DISPLAY + ", Android version: " + Build.VERSION.RELEASE + "; android.os.Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT, LogLevel.INFO);

      AppUtils.log("SipService", "Client version: " + VersionInfo.getProductCopyright(), LogLevel.INFO);
    }
    catch (Exception e) {
      AppUtils.logException("SipService", e);
    }
    try
    {
      // Only logs, and only when the warning flag was already stored.
      if (getSharedPreferences("SharedPrefsMcClient", 0).getBoolean("FirmwareTamperingWarningShown", false)) {
        AppUtils.log("SipService", "Device detected to be rooted, is likely running a custom ROM! Mod version = " + RootDetector.getModVersion(), LogLevel.WARNING);
      }
    }
    catch (Exception e) {
      AppUtils.logException("SipService", "Exception when trying to detect firmware tampering: ", e);
    }

    if (FeatureManager.reloadPending)
    {
      FeatureManager.initFeatures(this);
    }

    this.aastraDtmfMapper = new AastraDtmfMapper(this);

    // LCR and feature files are fetched again when the last download failed, and a periodic
    // refresh is scheduled.
    if (AppUtils.shouldRunDownloads())
    {
      if (ClientSettings.isLcrEnabled())
      {
        if (!ClientSettings.isLcrDownloadSuccess())
        {
          LcrTable.downloadLcrAsync(this, false);
        }
        new LcrRefresher().startPeriodicRefresh();
      }

      if (ClientSettings.isFeatureDownloadEnabled())
      {
        FeatureDownloader downloader = new FeatureDownloader();
        if (!ClientSettings.isFeatureFileDownloadSuccess())
        {
          FeatureManager.downloadFeaturesInBackground(this, false);
        }
        downloader.download();
      }
    }

    // Further start-up work runs on its own thread so onCreate returns.
    new StartupThread(this).start();

    RoamingReminderHelper.checkRoamingReminder(this);

    SettingsAccess.resetIfExpired(this);

    // A foreground service needs a non-zero notification id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(Notifier.NOTIFICATION_STATUS, this.notifier.getOngoingNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    else
      startForeground(Notifier.NOTIFICATION_STATUS, this.notifier.getOngoingNotification());
    checkServiceRunningInForeground();

    // Missed calls left from before start are shown again.
    int missedCallCount = CallHistoryRegistry.getInstance(instance).getMissedCallCount();
    if (missedCallCount > 0)
    {
      this.notifier.showMissedCallNotification(missedCallCount, CallHistoryRegistry.getInstance(instance).getLastMissedCall());
    }

    FmcCallBroadcastReceiver.register();
  }

  /**
   * Tears down in order: presence goes offline, the shutdown thread starts, receivers and audio
   * are released, services and the licence manager stop, timers end, notifications clear, static
   * components shut down and the log closes. The instance is cleared last before super.onDestroy.
   */
  @Override
  public void onDestroy()
  {
    Logger.info("SipService", "onDestroy().......");

    MCClient.mcclientStarted = false;

    ContactChangeNotifier.stopObserving();

    // the own presence goes offline before the un-REGISTER
    PresenceManager.destroy();

    // The shutdown thread runs alongside the rest of this method, which does not wait for it.
    new Thread(new ShutdownThread(this)).start();

    // Unregistering a receiver that was never registered throws; that is caught and logged.
    if (this.dialerHandler != null)
    {
      try
      {
        unregisterReceiver(this.dialerHandler);
        this.dialerHandler = null;
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", e);
      }

    }

    AudioHandler.release();

    if (this.roamingReceiver != null)
    {
      try
      {
        unregisterReceiver(this.roamingReceiver);
        this.roamingReceiver = null;
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", e);
      }
    }

    if (this.savedNetworkMode != null)
    {
      SettingsStore.putString(this, "MainSettings", "settings_network_mode", this.savedNetworkMode);
    }

    if (!"AMC".equalsIgnoreCase(MCClient.clientBrand))
    {
      Intent intent = new Intent(this, NetworkManagerService.class);
      stopService(intent);
    }

    this.licenseManager.stop();

    // Interrupts the latest cleanup thread only.
    if (this.callWorkerThread != null)
    {
      this.callWorkerThread.interrupt();
      this.callWorkerThread = null;
    }

    AppUtils.cancelTimer(this.timer);
    this.timer = null;

    stopNotifications();

    this.serviceStarted = false;

    shutdownComponents();

    Intent widgetStatusIntent = new Intent(this, WidgetStatusService.class);
    stopService(widgetStatusIntent);

    Logger.log("SipService", "Exiting the MC Client close the logging file");
    Logger.close();

    Logger.close();
    Logger.close();

    stopForeground(true);

    // Cleared after all other teardown so work running until here can still reach the instance.
    instance = null;

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The first start command passes through to the superclass; later ones only look at the
    // extras.
    if (!this.serviceStarted)
    {
      this.serviceStarted = true;

      super.onStartCommand(intent, flags, startId);
    }

    // An intent with the VOICE_MAIL extra set starts a voicemail call.
    if ((intent != null) && (intent.getBooleanExtra("com.jalreto.mcclient.service.VOICE_MAIL", false)))
    {
      callVoicemail();
    }

    // The system restarts the service after it is killed.
    return START_STICKY;
  }

  /**
   * For a feature call that is not voicemail, acceptance means the sequence arrived, so only the
   * DTMF wait ends. Real calls go to the handler, which runs handleCallAcceptedByPeer.
   */
  @Override
  public final void onCallAcceptedByPeer()
  {
    Logger.log("VoIP call accepted by peer");

    Logger.log("SipService", "onCallAcceptedByPeer() called: " + this.voicemailPending);

    Logger.log("SipService", "onCallAcceptedByPeer() isOutCallFeature(): " + isOutCallFeature());
    if ((isOutCallFeature()) && (!this.voicemailPending))
    {
      onDtmfSent();
    }
    else
    {
      this.serviceHandler.post(new CallAcceptedRunnable(this));
    }
  }

  /**
   * State is reset before the listeners hear state 9.
   */
  @Override
  public final void onPeerCancelled()
  {
    Logger.log("VoIP call cancelled by peer");
    Logger.log("SipService", "onPeerCancelled() called");
    resetCallState();
    notifyCallState(9, null);
  }

  @Override
  public final void onPeerHungUp()
  {
    Logger.log("VoIP call hung up by peer");
    Logger.log("SipService", "onPeerHungUp() called");
    onCallEnded();
  }

  @Override
  public final void onCallHungUp()
  {
    Logger.log("VoIP call hung up");
    Logger.log("SipService", "onCallHungUp() called");
    onCallEnded();
  }

  @Override
  public final void onCallDeclined()
  {
    Logger.log("VoIP call declined up by peer");
    Logger.log("SipService", "onCallDeclined() called");
    onCallEnded();
  }

  @Override
  public final void onCallCancelled()
  {
    Logger.log("VoIP call cancelled up by peer");
    Logger.log("SipService", "onCallCancelled() called");
    onCallEnded();
  }

  /**
   * Both paths reset and send state 7; a voicemail call also reports DTMF failure.
   */
  @Override
  public final void onPeerRejected()
  {
    Logger.log("SipService", "onPeerRejected() called, was this a feature call? ");
    Logger.log("VoIP call rejected by peer.");
    if (this.voicemailPending)
    {
      resetCallState();
      notifyCallState(7, null);
      onDtmfSendFailed();
    }
    else
    {
      resetCallState();
      notifyCallState(7, null);
    }
  }

  /**
   * Writes currentCall to the log, then starts the cleanup thread.
   */
  public final void updateCallLog()
  {
    if (this.callLogWriter != null)
    {
      this.callLogWriter.updateCallLog(this.currentCall);
    }
    startCallCleanupThread();
  }

  /**
   * When the data connection falls below UMTS during VoIP media, the weak-signal handover starts.
   * On UMTS with VoIP over 3G and a cellular call, the strong-signal handback starts, which blocks
   * this thread for 10 s. Exceptions are logged.
   */
  public final void doHandoverWhenVoipOverWifi()
  {
    Logger.info("SipService", "doHandoverWhenVoipOverWifi!!!!!!");

    try
    {
      if (!NetworkMonitor.isUmtsConnected())
      {
        Logger.log("SipService", "VoipOver3G::Connection changes to 2G, voipCallInProgress() = " + SipUtil.isCallInProgress());

        if (SipUtil.isCallInProgress())
        {
          startHandoverCheck(0);
        }

      }
      else if ((ClientSettings.isVoipOver3gEnabled()) && (isGsmCallActive()))
      {
        startHandoverCheck(1);
      }

    }
    catch (Exception e)
    {
      AppUtils.logException("SipService", e);
    }
  }

  /**
   * True for a full registration that is not InfoReg; the network type itself is not checked here.
   */
  public final boolean isWifiRegistered()
  {
    try
    {
      if ((SipUtil.isRegistered()) && (!isInfoReg()))
      {
        return true;
      }

      return false;
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
    return false;
  }
  /**
   * A licence key was written by an OTA download: a valid key activates the client, which then
   * registers.
   */
  public final void activate()
  {
    // An invalid key changes nothing; a valid one is applied before registration starts.
    if (LicenseManager.isValidKey(LicenseManager.readKeyFromFile()))
    {
      this.licenseManager.applyKey();
      if (this.registrationStateMachine != null)
      {
        this.registrationStateMachine.onStartReg();
      }
    }
  }

  /**
   * The user declined the PBX's call reverse offer.
   */
  public final void onCallCompletedNotify()
  {
    // callPending is cleared before the reset so the cleanup sees no pending call.
    callPending = false;
    resetCallState();
  }

  /**
   * The client exits: the engine stops once the un-REGISTER that follows is done.
   */
  public final void prepareExit()
  {
    // Only sets the flag; the stop itself follows the un-REGISTER.
    this.engineStopping = true;
  }

  /**
   * The DND feature can be used: registered, and DND requests may use the data connection.
   */
  public static boolean isDndActive()
  {
    // Both conditions must hold; AppUtils decides whether DND may use the data connection.
    return isRegistered() && AppUtils.canMakeDataConnection("DND");
  }

  /**
   * Opens the messaging app for a text to the number; the given activity is finished.
   */
  public final void sendSms(String number, Context context, Activity finishActivity)
  {
    // The smsto: URI with the number opens the messaging app on its own task.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    if (finishActivity != null)
    {
      finishActivity.finish();
    }
  }
  /**
   * The data connection changed under a VoIP call: the media goes on over the new address.
   */
  public final void restartMedia()
  {
    // Restarts RTP only while a VoIP call is in progress; failures are logged.
    if ((this.sipStackHelper != null) && (SipUtil.isCallInProgress()))
    {
      try
      {
        this.sipStackHelper.restartRtp();
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", "restartMedia(): ", e);
      }
    }
  }

  /**
   * 0: the bearer of the call's media went away, the media stops (the call stays); 1: a bearer is
   * back, the media starts again.
   */
  public final void controlMedia(int bearerState)
  {
    // Any value other than 1 stops the media, so 0 and unknown values act alike.
    if (bearerState == 1)
    {
      restartMedia();
    }
    else if (this.sipStackHelper != null)
    {
      try
      {
        this.sipStackHelper.stopRtp();
      }
      catch (Exception e)
      {
        AppUtils.logException("SipService", "controlMedia(): ", e);
      }
    }
  }

  /** A VoIP call with media is in progress. */
  public final boolean hasMediaSession()
  {
    return SipUtil.isCallInProgress();
  }

  /** The call can go on over mobile data when Wi-Fi is lost. */
  public final boolean hasAlternativeConnection()
  {
    return NetworkMonitor.isMobileAvailable() && ClientSettings.isVoipOver3gEnabled();
  }
}

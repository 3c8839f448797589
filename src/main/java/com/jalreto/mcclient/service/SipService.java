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

public class SipService extends Service
  implements SipEngineListener, CallStatusListener, SipCallListener
{
  public static final int NO_PRESELECTION = -1;
  public static final int CALL_TYPE_DIRECT_CELLULAR = 0;
  public static final int CALL_TYPE_HTTPS_CALLBACK = 1;
  public static final int CALL_TYPE_CALLTHROUGH = 2;
  public static final int PRE_ANONYMOUS = 3;
  public static final int CALL_TYPE_GSM = 4;
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_FAILURE = 1;
  public static final int RESULT_ERROR = 2;
  private static final String TAG = "SipService";
  static final long RSSI_CHECK_INTERVAL_MS = 60000L;
  /** The HTTPS callback request must be answered within this time, else call-through is used. */
  public static final long CALLBACK_TIMEOUT_MS = 45000L;
  private static final long WEAK_WIFI_RECHECK_MS = 15000L;
  private static final long SHORT_DELAY_MS = 1000L;
  private static final String TEL_URI_FORMAT = "tel:%s";
  private static final String TEL_URI_PAUSE_FORMAT = "tel:%s,%s";
  private static final String TEL_URI_P_FORMAT = "tel:%sp%s";
  static final Object listLock = new Object();
  protected static boolean sipStarted = false;
  public static boolean cardDismissPending = false;
  protected static long enterpriseCallStartMs = 0;

  public static boolean externalGsmCall = false;
  private static SipService instance = null;
  public static boolean simSwitchInProgress = false;
  private static boolean sip2GsmHandover = false;
  public static boolean gsm2SipHandover = false;
  protected static boolean enterpriseCall = false;
  static boolean callThroughActive = false;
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


  static CallActionNotifier callStateNotifier=null;
  static CallActionNotifier callActionNotifier=null;

  private static GsmCallStateListener gsmCallStateListener = null;
  static int callState;
  public static boolean voicemailCall;
  public static boolean callbackActive=false;
  protected static boolean callPending=false;


  static String outgoingNumber="";

  protected static String incomingNumber="";
  protected static String incomingName="";
  public static boolean sipCallPending=false;
  public static volatile boolean callLocked = false;
  public static boolean tonePending=false;



  public static boolean serviceReady = true;


  public static boolean gsmCallActive = false;
  public static boolean callWaitingActive = false; // true if the call being established is the second call


  private static int defaultPreselection=CALL_TYPE_GSM;
  public static int callTypePreselection=NO_PRESELECTION;
  static boolean preAnonymous = false;

  public static long DEFAULT_DELAY_MS = 20000;

  public Timer timer;
  public Notifier notifier;
  Timer weakWifiTimer;
  Timer strongWifiTimer;
  private Thread callWorkerThread;
  CallLogWriter callLogWriter;
  CallInfo currentCall;
  List<CallInfo> queuedCalls;
  List<CallInfo> activeCalls;
  List<CallInfo> finishedCalls;
  CallInfo tmpCurrentCall;
  String pendingOutgoingNumber;
  String currentFeatureSequence;
  CallSnapshot callStatus;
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
  long rssiIntervalMs = RSSI_CHECK_INTERVAL_MS;

  final Handler rssiHandler = new Handler();
  private final Runnable rssiCheckRunnable = new RssiCheckRunnable(this);

  boolean incomingMode = false;
  volatile boolean engineStopping = false;
  private boolean serviceStarted = false;
  public boolean engineStarted = false;
  boolean serviceRestarting = false;
  boolean featureSendingAsSipCall = false;
  boolean licensed = false;

  // HTTPS callback (service handler messages 11, 12)
  String callbackNumber;
  CallInfo callInfo;
  Thread mCallbackThread;
  final Runnable mCallbackRunnable = new HttpsCallbackRunnable(this);
  Timer mCallbackTimer;
  boolean voicemailPending = false;

  final FeatureCallTracker featureCallTracker = new FeatureCallTracker();


  private long autoAcceptUntil  = 0;
  boolean manualHandover = false;
  boolean manualSimSwitch = false;
  private final String savedNetworkMode = null;
  private final SipServiceBase binder = new SipServiceBinder(this);
  final Handler serviceHandler = new SipServiceHandler(this);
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

  public static boolean waitForRegistration()
  {
    if (!SipUtil.isRegistered())
    {
      // Polls at most 3 times, 500 ms apart, so the caller blocks about 1.5 s before false is
      // returned.
      for (int i = 0; i < 3; i++)
      {
        try
        {
          Thread.sleep(500L);
        }
        catch (InterruptedException localInterruptedException)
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
   * A locked call with no tone pending is an outgoing feature call.
   */
  public static boolean isOutCallFeature()
  {
    return callLocked && !tonePending;
  }

  private void initSettings()
  {
    AppUtils.init(this);

    File settingsFile = new File(AppUtils.getSharedPrefsPath("MainSettings.xml"));
    if (!settingsFile.exists())
      ClientSettings.settingsAvailable = false;
  }

  public static void onDtmfSendFailed()
  {
    Logger.log("SipService", "DTMF sending was unsuccessfull");
  }

  public static void onHandoverGsm2SipFailed()
  {
    AppUtils.log("SipService", "Handover GSM 2 Sip sending failed", LogLevel.DEBUG);
    onDtmfSendFailed();
  }

  private static void onVoiceUnacceptableQuality(double paramDouble1, double paramDouble2)
  {
    Logger.log("SipService", "onVoiceUnacceptableQuality :: Jitter and Loss packet received " + paramDouble1 + "    " + paramDouble2);

    if (ClientSettings.isVoiceQualityCheckEnabled())
    {
      ClientSettings.registerBadVoiceQuality();
      // The quality score weights jitter and packet loss equally. For example, jitter 40 and loss
      // 10 give 40*0.5 + 10*0.5 = 25.0.
      VoiceQualityReporter.report(Math.abs(0 - (int)paramDouble1) * 0.5D + paramDouble2 * 0.5D);
    }
  }

  public static void notifyCallState(int paramInt, String paramString)
  {
    callStateNotifier.notifyCallState(paramInt, paramString);
    callActionNotifier.notifyCallState(paramInt, paramString);
  }

  private void handleCallThroughViaNotifyResult(int paramInt, boolean paramBoolean)
  {
    switch (paramInt)
    {
    case 0:
      Logger.info("SipService", "CallThroughViaNotify was successfull");
      callThroughActive = true;

      // The dialed number depends on the route: the feature access number for ECN, otherwise the
      // call-through number. Either is URI-encoded before it goes into the tel URI.
      String str = paramBoolean ? Uri.encode(ClientSettings.getFeatureAccessNumber()) : Uri.encode(ClientSettings.getCallThroughNumber());
      Uri localUri = Uri.parse(String.format("tel:%s", new Object[] { str }));

      AudioHandler.getInstance(this).stop();
      Intent localIntent = new Intent("android.intent.action.CALL", localUri);
      // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required to start an activity from a
      // Service context.
      localIntent.setFlags(268435456);
      // Stops the dialer receiver from intercepting this call, which the client places itself.
      DialerHandler.setHandlingEnabled(false);
      startActivity(localIntent);
      Logger.log("Dialed destination number = " + str);
      break;
    case 1:
    case 2:
      Logger.info("SipService", "CallThroughViaNotify failed, result=" + paramInt + ", trying normal GSM call instead.");
      Message localMessage = this.serviceHandler.obtainMessage();
      // On failure the call falls back to a plain GSM call: message 20 for the ECN route, message
      // 24 with call-through for the other route.
      if (paramBoolean)
      {
        localMessage.what = 20;
        localMessage.obj = outgoingNumber;
      }
      else
      {
        localMessage.what = 24;
        localMessage.obj = new PhoneNumberHolder(outgoingNumber, true);
      }
      this.serviceHandler.sendMessage(localMessage);
      break;
    default:
      Logger.info("SipService", "handleCallThroughViaNotifyResult(): Invalid result detected!");
      break;
    }
  }

  void restartRssiCheckTimer(long paramLong)
  {
    if (this.rssiHandler == null)
    {
      AppUtils.log("SipService", "Error restarting RssiCheckTimer, timer is null!", LogLevel.ERROR);
    }
    else
    {
      // Removes the pending check first, so only one check is ever scheduled.
      this.rssiHandler.removeCallbacks(this.rssiCheckRunnable);
      this.rssiIntervalMs = paramLong;
      this.rssiHandler.postDelayed(this.rssiCheckRunnable, this.rssiIntervalMs);
    }
  }

  private static void updateActiveAndParkedCallsNumber(CallSnapshot paramCallSnapshot)
  {
    if (paramCallSnapshot != null)
    {
      try
      {
        int i = paramCallSnapshot.getActiveCalls().size();
        int j = paramCallSnapshot.getParkedCalls().size();

        Logger.log("SipService", "updateActiveAndParkedCallsNumber(): setting num active calls to " + i + ", parked calls to" + j + "; " + paramCallSnapshot.toString());

        // Counts are set in two steps, each keeping the other current value.
        FeatureCallCounter.setCounts(i, FeatureCallCounter.getCurrentParked());
        FeatureCallCounter.setCounts(FeatureCallCounter.getCurrentActive(), j);
      }
      catch (Exception localException)
      {
        Logger.logException(localException);
      }
    }
  }

  private void handleCallReverseCancel(CallSnapshot paramCallStatus)
  {
    if (("OutOfCall".equalsIgnoreCase(paramCallStatus.getState())) && (this.currentCall != null) && (this.currentCall.callReverse) && (this.currentCall.ringing))
    {
      AppUtils.log("SipService", "Call reverse request cancelled by peer, cleaning up", LogLevel.INFO);
      onPeerCancelled();
    }
  }

  public static void addCallActionListener(CallActionListener paramCallActionListener)
  {
    callActionNotifier.addListener(paramCallActionListener);
  }

  public static void removeCallActionListener(CallActionListener paramCallActionListener)
  {
    callActionNotifier.removeListener(paramCallActionListener);
  }

  private void sendDtmfRequest(String paramString, RequestBuilder paramRequestBuilder)
  {
    Message localMessage1 = this.serviceHandler.obtainMessage();
    localMessage1.what = 37;
    localMessage1.obj = new Object[] { paramString, paramRequestBuilder };
    this.serviceHandler.sendMessage(localMessage1);
  }

  private void onActiveCallsNotifyReceived(List<CallEntry> paramList, boolean paramBoolean1, boolean paramBoolean2)
  {
    // Only the first entry of a non-empty list is used for the caller data. Null or empty lists
    // leave all state unchanged.
    if ((paramList!=null) && (!paramList.isEmpty()))
    {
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
      // A non-ringing active-calls notify while a GSM call runs marks that GSM call as
      // enterprise-routed and stamps the time used for the 30 s expiry.
      if ((!paramBoolean1) && (isGsmCallActive()))
      {
        enterpriseCall = true;
        enterpriseCallStartMs = System.currentTimeMillis();
      }

      try
      {
        CallEntry localCallEntry = paramList.get(0);

        incomingNumber = localCallEntry.getCallId();
        incomingName = AppUtils.parseDisplayName(localCallEntry.getCallId());
        if (AppUtils.isBlank(incomingName))
        {
          incomingName = localCallEntry.getDisplayName();
        }

        try
        {
          Logger.debug("SipService", "onActiveCallsNotifyReceived() mIsEnterpriseCall? " + enterpriseCall);
          if ((callState == 10) && (enterpriseCall))
          {
            Logger.debug("SipService", "onActiveCallsNotifyReceived() Notify received; Current state is " + callState + "; display the incall screen. incomingCallNumber: " + incomingNumber + "; incomingCallName: " + incomingName);
            notifier.showCallNotification(incomingNumber);
            getApplicationContext().startActivity(InCallIntents.newCallCardIntent(getApplicationContext()));
          }
        }
        catch (Exception localException2)
        {
          AppUtils.logException("SipService", localException2);
        }

        if (!isOutCallFeature())
        {
          Logger.info("SipService", "onActiveCallsNotifyReceived() caller.getUUID():" + localCallEntry.getUuid());
          Logger.info("SipService", "onActiveCallsNotifyReceived() caller.getCallId():" + localCallEntry.getCallId());
          Logger.info("SipService", "onActiveCallsNotifyReceived() isRinging:" + paramBoolean1);
          String str3 = localCallEntry.getCallId();
          String str4 = AppUtils.isNotBlank(AppUtils.parseDisplayName(str3)) ? AppUtils.parseDisplayName(str3) : localCallEntry.getDisplayName();

          // While a finished call is being finalized (finishedCalls set by finalizeCallDelayed())
          // and the server reports OutOfCall, updates go to the snapshot in tmpCurrentCall rather
          // than to currentCall.
          if ((this.finishedCalls != null) && (paramBoolean2))
          {
            if (this.tmpCurrentCall != null)
            {
              // A call without a uuid takes over the identity from the notify. A call with a uuid
              // only accepts non-blank number or name changes for the same uuid.
              if (AppUtils.isBlank(this.tmpCurrentCall.uuid))
              {
                this.tmpCurrentCall.number = str3;
                this.tmpCurrentCall.displayName = str4;
                this.tmpCurrentCall.uuid = localCallEntry.getUuid();
                this.tmpCurrentCall.ringing = paramBoolean1;
                Logger.info("SipService", "onActiveCallsNotifyReceived() mTmpCurrCallInfo.UUID:" + this.tmpCurrentCall.uuid);
              }
              else if (this.tmpCurrentCall.uuid.equalsIgnoreCase(localCallEntry.getUuid()))
              {
                if ((AppUtils.isNotBlank(str3)) && (!str3.equals(this.tmpCurrentCall.number)))
                {
                  Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mTmpCurrCallInfo.callNumber to " + str3);
                  this.tmpCurrentCall.number = str3;
                }
                if ((AppUtils.isNotBlank(str4)) && (!str4.equals(this.tmpCurrentCall.displayName)))
                {
                  Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mTmpCurrCallInfo.displayName to " + str4);
                  this.tmpCurrentCall.displayName = str4;
                }

              }

            }
            else
            {
              this.tmpCurrentCall = new CallInfo(localCallEntry.getUuid(), new Date(), str3, localCallEntry.getDisplayName(), !localCallEntry.isIncoming());
              this.tmpCurrentCall.ringing = paramBoolean1;
            }
          }
          else if (this.currentCall != null)
          {
            if (AppUtils.isBlank(this.currentCall.uuid))
            {
              this.currentCall.number = str3;
              this.currentCall.displayName = str4;
              this.currentCall.uuid = localCallEntry.getUuid();
              this.currentCall.ringing = paramBoolean1;
              Logger.info("SipService", "onActiveCallsNotifyReceived() mCurrCallInfo.UUID:" + this.currentCall.uuid);
            }
            else if (this.currentCall.uuid.equalsIgnoreCase(localCallEntry.getUuid()))
            {
              if ((AppUtils.isNotBlank(str3)) && (!str3.equals(this.currentCall.number)))
              {
                Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mCurrCallInfo.callNumber to " + str3);
                this.currentCall.number = str3;
              }
              if ((AppUtils.isNotBlank(str4)) && (!str4.equals(this.currentCall.displayName)))
              {
                Logger.info("SipService", "onActiveCallsNotifyReceived() - updating mCurrCallInfo.displayName to " + str4);
                this.currentCall.displayName = str4;
              }

            }

          }
          else
          {
            this.currentCall = new CallInfo(localCallEntry.getUuid(), new Date(), str3, localCallEntry.getDisplayName(), !localCallEntry.isIncoming());
            this.currentCall.ringing = paramBoolean1;
          }

          // Each uuid appears at most once in activeCalls. Known entries are updated in place
          // instead of being added again.
          if ((AppUtils.isNotBlank(localCallEntry.getUuid())) && (!isContainsCallUuid(localCallEntry.getUuid(), this.activeCalls)))
          {
            CallInfo localCallInfo2 = new CallInfo(localCallEntry.getUuid(), new Date(), str3, str4, !localCallEntry.isIncoming());
            localCallInfo2.ringing = paramBoolean1;
            this.activeCalls.add(localCallInfo2);
          }
          else
          {
            Iterator<CallInfo> localIterator = this.activeCalls.iterator();
            while (localIterator.hasNext())
            {
              CallInfo localCallInfo3 = localIterator.next();
              if (localCallInfo3.uuid.equalsIgnoreCase(localCallEntry.getUuid()))
              {
                localCallInfo3.ringing = paramBoolean1;
                if ((AppUtils.isNotBlank(str3)) && (!str3.equals(localCallInfo3.number)))
                  localCallInfo3.number = str3;
                if ((AppUtils.isNotBlank(str4)) && (!str4.equals(localCallInfo3.displayName)))
                  localCallInfo3.displayName = str4;
              }
            }

          }
        }
      }
      catch (Exception localException1)
      {
        AppUtils.logException("SipService", "onActiveCallsNotifyReceived() exception:", localException1);
      }

    }
  }


  void initSip(boolean paramBoolean)
  {
    AppUtils.log("SipService", "initSip called, connectAndRegister: " + paramBoolean + " # of active threads: " + Thread.activeCount(), LogLevel.DEBUG);
    try
    {
      try
      {
        AppUtils.log("SipService", "reinitSipStackHelper", LogLevel.DEBUG);
        if (this.sipStackHelper != null)
        {
          AppUtils.log("SipService", "Sip Stack Helper not properly shutdown", LogLevel.WARNING);
        }

        AppUtils.log("SipService", "creating new sip stack helper", LogLevel.DEBUG);
        this.sipStackHelper = new SipStackHelper();
        this.sipStackHelper.start();
      }
      catch (Exception localException0)
      {
        AppUtils.logException("SipService", localException0);
      }

      try
      {
        AppUtils.log("SipService", "installSipConfiguration2Stack", LogLevel.DEBUG);
        try
        {
          SipStackHelper.configureStack();
        }
        catch (Exception localException1)
        {
          AppUtils.logException("SipService", localException1);
        }

        AppUtils.log("SipService", "initRegStateMachine", LogLevel.DEBUG);
        this.registrationStateMachine = new RegistrationStateMachine(this.sipStackHelper);
        RegistrationEventListener localRegistrationEventListener = new RegistrationEventListener(this.registrationStateMachine);
        this.registrationStateMachine.addListener(localRegistrationEventListener);

        if (paramBoolean)
        {
          RegistrationStateMachine.connectAndRegister(this.registrationStateMachine);
        }

        this.callController = new CallController();
        this.callController.setCallListener(this);
        this.messageService = new MessageService();
        PresenceManager.getInstance(getApplicationContext()).startup2();
      }
      catch (Exception localException2)
      {
        AppUtils.logException("SipService", "Error initializing VoIP: ", localException2);
      }
    }
    finally
    {
      AppUtils.log("SipService", "initSip run() finished.  # active threads: " + Thread.activeCount(), LogLevel.DEBUG);
    }
  }

  private static boolean isContainsCallUuid(String paramString, List<CallInfo> paramList)
  {
    Iterator<CallInfo> localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      CallInfo localCallInfo = localIterator.next();
      if (localCallInfo.uuid.equals(paramString))
        return true;
    }

    return false;
  }

  private boolean onAlertsNotifyReceived(List<Alert> paramList)
  {
    boolean bool = false;
    if ((paramList != null) && (!paramList.isEmpty()))
    {
      try
      {
        Iterator<Alert> localIterator = paramList.iterator();
        while (localIterator.hasNext())
        {
          Alert localAlert = localIterator.next();
          if (localAlert.getType().equals(com.jalreto.stack.gov.nist.siplite.message.SipResponse.getReasonPhrase(180)))
          {
            Logger.log("Ringing Notify request received: number = " + localAlert.getNumber() + ", name = " + localAlert.getName());
            bool = true;

            Logger.info("SipService", "onAlertsNotifyReceived() alert.getNumber(): " + localAlert.getNumber());

            String str1 = AppUtils.parseDisplayName(localAlert.getNumber());
            if (AppUtils.isBlank(str1))
            {
              // Name order: display name parsed from the number, then the alert name, then the raw
              // number. Only the first matching alert is handled.
              incomingName = AppUtils.isBlank(localAlert.getName()) ? localAlert.getNumber() : localAlert.getName();
            }
            else
            {
              incomingName = str1;
            }
            incomingNumber = localAlert.getNumber();
            String str2 = null;
            if (localAlert.isDiverted())
            {
              str2 = AppUtils.isNotBlank(localAlert.getDivertingName()) ? localAlert.getDivertingName() : localAlert.getDivertingNumber();
            }
            if (!AppUtils.isBlank(incomingName))
            {
              new AlertRingingThread(this, str2).start();
            }
            break;
          }
        }
      }
      catch (RemoteException localRemoteException)
      {
      }
    }
    return bool;
  }

  public static boolean isHandoverActive()
  {
    return (gsm2SipHandover) || (sip2GsmHandover);
  }

  protected final void onWeakWifiDetected()
  {
    Logger.debug("SipService", "on weak wifi detected....mIsManualHandoverPressed:" + manualHandover);

    // Only full (non-InfoReg) registrations react to weak Wi-Fi. During a call in progress a
    // SIP-to-GSM handover is checked; when idle, registration moves to InfoReg.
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
        if (this.telephonyManager == null)
        {
          this.telephonyManager = ((TelephonyManager)getSystemService("phone"));
        }
        // 5 is TelephonyManager.SIM_STATE_READY. InfoReg is used only with a ready SIM.
        if (this.telephonyManager.getSimState() == 5)
        {
          AppUtils.log("SipService", "There is a sim card; ready to register via info in wifi", LogLevel.DEBUG);
          boolean bool = this.registrationStateMachine.setNeedRegisterInWifi(true);
          // setInfoReg() returns true only when the mode changed. Only then a registered client
          // re-registers and an unregistered one starts registering.
          if (bool)
          {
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

  protected final void onStrongWifiDetected()
  {
    Logger.debug("SipService", "onStrongWifiDetected(): isRegistered()? " + SipUtil.isRegistered() + ", isWifiRegistered()? " + isWifiRegistered() + ", isRegisteredOnlyForSignalling()? " + isRegisteredOnlyForSignalling() + "; mIsEnterpriseCall: " + enterpriseCall);
    if (this.registrationStateMachine != null)
    {
      // Leaving InfoReg re-registers only if the mode changed. An enterprise GSM call is
      // additionally handed back to VoIP.
      boolean bool1 = this.registrationStateMachine.setNeedRegisterInWifi(false);
      this.notifier.cancelNotification(7);

      if (bool1)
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

  private void checkServiceRunningInForeground()
  {
    boolean running = false;
    boolean foreground = false;
    // Only the first 50 running services are inspected; the result is used for logging only.
    Iterator<ActivityManager.RunningServiceInfo> localIterator = ((ActivityManager)getSystemService("activity")).getRunningServices(50).iterator();
    while (localIterator.hasNext())
    {
      ActivityManager.RunningServiceInfo localRunningServiceInfo = localIterator.next();
      if (localRunningServiceInfo.service.getClassName().equals(getClass().getName()))
      {
        running = true;
        foreground = localRunningServiceInfo.foreground;
        break;
      }
    }
    Logger.debug("SipService", "isServiceRunningInForeground(): SipService running=" + running + ", foreGround=" + foreground);
  }

  void registerDialerHandler()
  {
    if (this.dialerHandler == null)
    {
      this.dialerHandler = new DialerHandler(this);
    }
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.intent.action.MEDIA_BUTTON");
    localIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
    localIntentFilter.addAction("android.intent.action.PHONE_STATE");
    registerReceiver(this.dialerHandler, localIntentFilter);
    AudioHandler.getInstance(getApplicationContext());
  }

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

  private void initRegStateMachine()
  {
    this.registrationStateMachine = new RegistrationStateMachine(this.sipStackHelper);
    RegistrationEventListener localRegistrationEventListener = new RegistrationEventListener(this.registrationStateMachine);
    this.registrationStateMachine.addListener(localRegistrationEventListener);
  }

  private void initCallController()
  {
    this.callController = new CallController();
    this.callController.setCallListener(this);
  }

  void handleCallAcceptedByPeer()
  {
    ServiceInitializer.prepare();
    if ((this.currentCall != null) && (!isOutCallFeature() || this.voicemailPending))
    {
      this.currentCall.startTime = new Date();
      this.currentCall.ringing = false;
      this.notifier.showCallNotification(this.currentCall.number);
    }
    // Checks signal strength 1 s into the call instead of at the 60 s idle interval.
    restartRssiCheckTimer(1000L);
  }

  /**
   * During a SIP-to-GSM handover the pending VoIP flag is kept and only the handover flag is
   * cleared, so the call the handover created stays tracked.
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

  private void startCallCleanupThread()
  {
    this.callWorkerThread = new Thread(new CallCleanupRunnable(this));
    this.callWorkerThread.start();
  }

  void finalizeCallDelayed()
  {
    // Snapshots the call lists and the current call before the finalizing thread starts, so that
    // notifies arriving meanwhile update the snapshot and not a newer call.
    this.finishedCalls = this.activeCalls == null ? new ArrayList<CallInfo>(1) : this.activeCalls;
    this.tmpCurrentCall = this.currentCall;
    this.pendingOutgoingNumber = outgoingNumber;
    new Thread(new FinalizeCallRunnable(this), "SipService-finalizeCallDelayed").start();
  }

  private void onCallEnded()
  {
    if (this.voicemailPending)
    {
      onDtmfSent();
    }
    // In a handover, ending the VoIP leg is reported as state 17 and no reset is done, because the
    // call continues over GSM.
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

  public final void makeCall(String paramString)
  {
    if (!AppUtils.isBlank(paramString))
    {
      new PhoneChecker();
      String str = AppUtils.formatNumber(paramString);

      boolean bool1 = PhoneChecker.isAllowedCallNumber(str);
      boolean bool2 = isServiceNumber(str);
      boolean bool3 = PhoneChecker.isEmergencyCallNumber(str);
      // Numbers that are not emergency or service numbers and match the abort list go through the
      // call type selector. All others are dialed directly over GSM.
      if ((!bool3) && (!bool2) && (bool1))
      {
        if (!"".equals(featureCallTracker.getDtmfSequence()))
          featureCallTracker.setWaiting(true);
        // While a GSM call is up, a second selector call is ignored unless a feature call holds
        // the lock.
        if ((getInstance().isGsmCallActive()) && (!callLocked))
        {
          Logger.debug("SipService", "a gsm call is currently acctive, ignore the second call...");
          return;
        }
        performCallSelector(str);
        return;
      }
      // Direct GSM dialing needs a ready SIM; without it, only a toast is shown.
      if (!this.simSwitchControl.isSimCardExist())
      {
        AppUtils.showToast(R.string.sim_not_ready);
        return;
      }
      Logger.log("SipService", "Do Direct call because of isEmergencyNumber? " + bool3 + "; isServiceNumber? " + bool2 + "; is not AbortCallPhoneNumber? " + (!bool1) + "; phone number: " + str);
      preAnonymous = false;
      // Value 4 is CALL_TYPE_GSM.
      callTypePreselection = 4;

      externalGsmCall = true;

      Uri localUri = Uri.parse(String.format("tel:%s", new Object[] { str }));
      Intent localIntent = new Intent("android.intent.action.CALL", localUri);
      localIntent.setFlags(268435456);

      Logger.log("SipService", "Starting GSM call to uri: " + localUri);

      outgoingNumber = str;
      startActivity(localIntent);
      DialerHandler.setHandlingEnabled(false);
    }
  }

  public final void sendDtmf(String paramString, int paramInt)
  {
    int delay = 0;
    // Sequences longer than 10 characters get 800 ms per character of extra wait before the call
    // card timeout fires. For example, a 12-character sequence adds 9600 ms, so with the 20000 ms
    // base the timeout message arrives after 29600 ms.
    int lengthDelay = paramString.length() > 10 ? paramString.length() * 800 : 0;
    if ("FDial:Dial".equalsIgnoreCase(paramString))
    {
      Logger.log("SipService", "mIsManualHandoverPressed is set to true");
    }
    else if ("Perform SIM Switch".equalsIgnoreCase(paramString))
    {
      Logger.log("SipService", "mIsManualSimSwitchPressed is set to true");
      this.manualSimSwitch = true;
    }
    else
    {
      // Only ordinary sequences get the length-based delay; the two command strings above keep a
      // delay of 0.
      delay = lengthDelay;
    }
    Message localMessage = this.serviceHandler.obtainMessage();
    localMessage.what = 14;
    localMessage.obj = paramString;
    localMessage.arg1 = paramInt;
    Logger.info("SipService", "terminate value is " + paramInt);
    Logger.info("SipService", "DTMFSequence is " + paramString);
    this.currentFeatureSequence = paramString;
    // terminated sequences keep the call card waiting until the DTMF timeout
    if ((paramInt == 1) && (!this.manualSimSwitch))
    {
      cardDismissPending = true;
      CallCard.setDtmfPending(true);
      // Message 21 ends the DTMF wait. It is posted delayed so that stopDtmfWait() can remove it
      // early when the DTMF is confirmed.
      delay += 20000;
      Message localMessage1 = this.serviceHandler.obtainMessage();
      localMessage1.what = 21;
      this.serviceHandler.sendMessageDelayed(localMessage1, delay);
    }
    this.serviceHandler.sendMessage(localMessage);
  }

  public final void showCallTypeSelector(String paramString1, Context paramContext, Activity paramActivity)
  {
    String[] arrayOfString1 = getResources().getStringArray(R.array.call_type_preselection);
    String str = getResources().getString(R.string.copy_to_clipboard);
    String[] arrayOfString2;

    if (getInstance().isWifiRegistered())
    {
      if (!AppUtils.isBlank(ClientSettings.getAnonymousCallPrefix()))
      {
        // dialOptionIndexes maps each shown dialog row to a call type index. Index 5 stands for
        // the copy-to-clipboard row, which is not taken from the resource array. Rows 1 and 2
        // appear only where Wi-Fi registration is absent, and row 4 only with an anonymous prefix.
        arrayOfString2 = new String[] { arrayOfString1[0], arrayOfString1[3], arrayOfString1[4], str };
        this.dialOptionIndexes = new int[] { 0, 3, 4, 5 };
      }
      else
      {
        arrayOfString2 = new String[] { arrayOfString1[0], arrayOfString1[3], str };
        this.dialOptionIndexes = new int[] { 0, 3, 5 };
      }

    }
    else if ((NetworkMonitor.getNetworkType() != -1) && ((NetworkMonitor.getNetworkType() != 0) || (ClientSettings.isVoipOver3gEnabled())))
    {
      if (!AppUtils.isBlank(ClientSettings.getAnonymousCallPrefix()))
      {
        arrayOfString2 = new String[] { arrayOfString1[0], arrayOfString1[1], arrayOfString1[2], arrayOfString1[3], arrayOfString1[4], str };
        this.dialOptionIndexes = new int[] { 0, 1, 2, 3, 4, 5 };
      }
      else
      {
        arrayOfString2 = new String[] { arrayOfString1[0], arrayOfString1[1], arrayOfString1[2], arrayOfString1[3], str };
        this.dialOptionIndexes = new int[] { 0, 1, 2, 3, 5 };
      }

    }
    else if (!AppUtils.isBlank(ClientSettings.getAnonymousCallPrefix()))
    {
      arrayOfString2 = new String[] { arrayOfString1[0], arrayOfString1[2], arrayOfString1[3], arrayOfString1[4], str };
      this.dialOptionIndexes = new int[] { 0, 2, 3, 4, 5 };
    }
    else
    {
      arrayOfString2 = new String[] { arrayOfString1[0], arrayOfString1[2], arrayOfString1[3], str };
      this.dialOptionIndexes = new int[] { 0, 2, 3, 5 };
    }

    AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramContext);
    localBuilder.setTitle(R.string.otgoung_call_type_selector_dialog_header);
    localBuilder.setItems(arrayOfString2, new CallTypeDialogListener(this, paramContext, paramString1, paramActivity));

    localBuilder.create().show();
  }

  public final void onCallBusy(String paramString1, String paramString2)
  {
    Logger.log("VoIP call to number " + paramString1 + " is busy.");
    CallInfo localCallInfo = new CallInfo(null, new Date(), paramString1, paramString2, false);
    this.callLogWriter.updateCallLog2(localCallInfo);
    Logger.debug("SipService", "add missed call" + localCallInfo.ringing);
  }

  public final void onCallIncoming(String paramString1, String paramString2, boolean paramBoolean, String paramString3, String paramString4)
  {
    AlarmScheduler.getInstance().stopAlarm();
    AlarmScheduler.getInstance().startAlarm();

    Logger.log("Registration status: registered = " + SipUtil.isRegistered() + ", inforeg = " + isInfoReg());
    Logger.log("Currently used network connection:" + NetworkMonitor.getConnectionDescription());

    Logger.log("SipService", "FmcSubscriptionRefresher.waitTilNotify()");

    PresenceStore.waitForNotify();

    Logger.log("SipService", "onCallIncoming() called");
    callPending = true;
    if (paramBoolean)
    {
      // The diverting name is kept only for diverted calls and falls back to the diverting number.
      // Undiverted calls pass null.
      paramString4 = AppUtils.isNotBlank(paramString4) ? paramString4 : paramString3;
    }
    else
    {
      paramString4 = null;
    }

    restartRssiCheckTimer(1000L);
    notifyCallState(6, paramString1);

    Logger.log("SipService", "userNameToUse@onUaCallIncoming: " + paramString1 + "; displayNameToUse: " + paramString2 + "; isGsmCallActive(): " + isGsmCallActive() + "; System.currentTimeMillis(): " + System.currentTimeMillis());

    // Auto-accept applies only inside the window set after a GSM-to-SIP handover. The window is
    // reset to 0 so that only one call is accepted this way.
    if (autoAcceptUntil >= System.currentTimeMillis()) {
      Logger.debug("SipService", "Accept te incoming call automatically.");
      autoAcceptUntil = 0;
      answerIncomingCall();
      AppUtils.acceptCall(this);
    } else if (!isGsmCallActive()) {
      Logger.info("SipService", "mCurrCallInfo @ onCallIncoming");
      // A new incoming VoIP call during a GSM call gets no CallInfo and no incoming screen.
      this.currentCall = new CallInfo(null, null, paramString1, paramString2, false);

      // The last argument to showIncomingCall() marks the bearer: 0 on Wi-Fi, 1 otherwise.
      if (NetworkMonitor.isWifiConnected())
        InCallIntents.startIncomingCall(paramString1, paramString2, 0, paramString4);
      else
        InCallIntents.startIncomingCall(paramString1, paramString2, 1, paramString4);
    } else {
      isGsmCallActive();
    }
  }

  public final void startCellularCall(String paramString, boolean paramBoolean)
  {
    if (!this.simSwitchControl.isSimCardExist())
    {
      AppUtils.showToast(R.string.sim_not_ready);
      handleGsmCallStateChangedToClosed();
    }
    else
    {
      doStartCellularCall(paramString, paramBoolean, false);
    }
  }

  public final void doStartCellularCall(String paramString, boolean paramBoolean1, boolean paramBoolean2)
  {
    Logger.log("About to start outgoing callthrough call, intended destination number = " + paramString);

    Message localMessage = this.serviceHandler.obtainMessage();

    // With ECN enabled, call-through for feature or voicemail calls needs a feature access number.
    // Without one, the user is told and the call lock is released.
    if ((ClientSettings.useEcnNumber(this.telephonyManager)) && (paramBoolean1))
    {
      externalGsmCall = false;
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
          sendCallThroughViaNotify(paramString, true);
        }
        else
        {
          localMessage.what = 20;
          localMessage.obj = paramString;
        }

      }
      else
      {
        localMessage.what = 10;
        localMessage.obj = new PhoneNumberHolder(paramString, false);
      }
    }
    else {
      if (paramBoolean1) {
        externalGsmCall = false;

        // Call-through via SIP notify needs registration and a server version above 603. Otherwise
        // message 24 places the call-through over GSM.
        if ((SipUtil.isRegistered()) && (this.sipStackHelper.getServerProtocolVersion() > 603))
          sendCallThroughViaNotify(paramString, false);
        else {
          localMessage.what = 24;
          localMessage.obj = new PhoneNumberHolder(paramString, paramBoolean1);
        }
      }
      else if (paramBoolean2) {
        localMessage.what = 10;
        localMessage.obj = new PhoneNumberHolder(paramString, false);
        externalGsmCall = false;

        // The incoming-mode branch copies number and name from currentCall, so currentCall must be
        // set when paramBoolean2 is true.
        incomingNumber = this.currentCall.number;
        incomingName = this.currentCall.displayName;
        incomingMode = true;
      }
      else
      {

        localMessage.what = 10;
        localMessage.obj = new PhoneNumberHolder(paramString, false);

        // A GSM leg started for a SIP-to-GSM handover is not marked external, so it keeps the
        // client's in-call handling.
        if (!sip2GsmHandover)
        {
          externalGsmCall = true;
        }
      }

    }
    this.serviceHandler.sendMessage(localMessage);
  }

  public final void postHandoverEvent(int paramInt)
  {
    Message localMessage = this.serviceHandler.obtainMessage();
    localMessage.what = 39;
    localMessage.arg1 = paramInt;
    this.serviceHandler.sendMessage(localMessage);
  }

  public final void callViaEcnNumber(String paramString)
  {
    if (!this.simSwitchControl.isSimCardExist())
    {
      AppUtils.showToast(R.string.sim_not_ready);
      handleGsmCallStateChangedToClosed();
    }
    else
    {
      externalGsmCall = false;

      Message localMessage = this.serviceHandler.obtainMessage();
      localMessage.what = 20;
      localMessage.obj = paramString;
      this.serviceHandler.sendMessage(localMessage);
    }
  }

  public final void onCallReverseRequest(String paramString1, String paramString2)
  {
    Logger.log("SipService", "onCallReverseRequest() called, phoneNumber=" + paramString1 + ", contactName=" + paramString2);
    callPending = true;

    notifyCallState(6, paramString1);
    AlarmScheduler.getInstance().stopAlarm();
    AlarmScheduler.getInstance().startAlarm();
    this.currentCall = new CallInfo(null, null, paramString1, paramString2, true, true);
    Intent localIntent = new Intent("com.jalreto.mcclient.service.CALL_REVERSE_REQUEST_RECEIVED");
    localIntent.putExtra("com.jalreto.mcclient.service.PHONE_NUMBER", paramString1);
    localIntent.putExtra("com.jalreto.mcclient.service.CONTACT_NAME", paramString2);
    localIntent.setFlags(268435456);
    instance.startActivity(localIntent);
  }

  public final void onVoicemailStatus(String paramString, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      this.notifier.showVoicemailNotification(paramString);
      callActionNotifier.notifyFeature("Voicemail");
      callStateNotifier.notifyFeature("Voicemail");

      this.voicemailNotified = true;
    }
    else
    {
      this.notifier.cancelNotification(3);
    }
  }

  public final void postNetworkEvent(int paramInt)
  {
    Message localMessage = this.serviceHandler.obtainMessage();
    localMessage.what = 40;
    localMessage.arg1 = paramInt;
    this.serviceHandler.sendMessage(localMessage);
  }

  public final void onSimNumberSwitched(String paramString)
  {
    Logger.log("SipService", "SIM number was switched; num: " + paramString);

    Message localMessage = this.serviceHandler.obtainMessage();
    localMessage.what = 19;
    localMessage.obj = paramString;
    this.serviceHandler.sendMessage(localMessage);
  }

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
    } catch (Exception localException) {
      AppUtils.logException("SipService", "Exception when stopping Notifications: ", localException);
    }
  }

  public final void startHandoverCheck(int paramInt)
  {
    switch (paramInt)
    {
    case 0:
      handleWifiStrengthChange(0);
      this.weakWifiTimer = new Timer();
      // The weak-Wi-Fi recheck runs once, 10000 ms later, on its own Timer thread.
      this.weakWifiTimer.schedule(new WeakWifiTimerTask(this), 10000L);
      break;
    case 1:
      // Blocks the calling thread for 10 s before checking the handback.
      try
      {
        Thread.sleep(10000L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }

      handleWifiStrengthChange(1);
      break;
    default:
      break;
    }
  }

  protected final void performCallSelector(String paramString)
  {
    Logger.log("SipService", "going to perform a call selector......");
    Message localMessage = this.serviceHandler.obtainMessage();
    localMessage.what = 9;
    localMessage.obj = paramString;
    this.serviceHandler.sendMessage(localMessage);

    Logger.info("FmcSubscriptionRefresher", "waitTilNotify @ Sipservice");
    PresenceStore.waitForNotify();
  }

  public final void onCallStateReceived(String paramString)
  {
    CallSnapshot localCallStatus = new CallSnapshot(paramString);

    try
    {
      int i = localCallStatus.getActiveCalls().size();
      int j = localCallStatus.getParkedCalls().size();

      Logger.log("SipService", "updateActiveAndParkedCallsNumber(): setting num active calls to " + i + ", parked calls to" + j + "; " + localCallStatus.toString());

      FeatureCallCounter.setCounts(i, FeatureCallCounter.getCurrentParked());
      FeatureCallCounter.setCounts(FeatureCallCounter.getCurrentActive(), j);
    }
    catch (Exception localException2)
    {
      Logger.logException(localException2);
    }

    if (this.activeCalls == null) {
      this.activeCalls = new ArrayList<CallInfo>(10);
    }

    boolean bool1 = onAlertsNotifyReceived(localCallStatus.getAlerts());

    AppUtils.log("SipService", "onCallStateReceived(): calling callStatusReceived() on listeners.", LogLevel.DEBUG);

    // Listeners are called only when the new status differs from the last one, so identical
    // repeated notifies cause no UI work.
    if ((this.callStatus != null) && (this.callStatus.equals(localCallStatus)))
    {
      AppUtils.log("SipService", "onCallStateReceived(): NOT calling callStatusReceived() on listeners", LogLevel.DEBUG);
    }
    else {
      this.callStatus = localCallStatus;
      callActionNotifier.onCallState(this.callStatus);
      callStateNotifier.onCallState(this.callStatus);
    }

    // OutOfCall is computed before the active-call update so that onActiveCallsNotifyReceived()
    // can redirect updates into the finalizing snapshot.
    boolean bool2 = "OutOfCall".equalsIgnoreCase(localCallStatus.getState());
    onActiveCallsNotifyReceived(localCallStatus.getActiveCalls(), bool1, bool2);
    updateParkedCalls(localCallStatus.getParkedCalls());

    if (bool2)
    {
      onOutOfCallNotifyReceived(localCallStatus.getAlerts());
    }

    if (("OutOfCall".equalsIgnoreCase(localCallStatus.getState())) && (this.currentCall != null) && (this.currentCall.callReverse) && (this.currentCall.ringing))
    {
      AppUtils.log("SipService", "Call reverse request cancelled by peer, cleaning up", LogLevel.INFO);
      onPeerCancelled();
    }
  }

  static boolean isServiceNumber(String paramString)
  {
    List<String> localList = ExceptionNumbers.loadNumbers();
    Iterator<String> localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      String str = localIterator.next();
      Logger.info("PhoneChecker", "added " + str + "to reserved numbers");
      // Matching ignores case. Blank entries and blank input never match.
      if ((!AppUtils.isBlank(str)) && (!AppUtils.isBlank(paramString)) && (paramString.equalsIgnoreCase(str)))
      {
        return true;
      }
    }
    return false;
  }

  final boolean performPreselectedCall(String paramString)
  {
    boolean bool = true;

    Logger.log("SipService", "first of all, consult call type preselection");
    // -1 (NO_PRESELECTION) falls back to the default. The preselection is reset to -1 afterwards,
    // so it applies to one call only.
    if (callTypePreselection == -1)
    {
      callTypePreselection = defaultPreselection;
    }

    switch (callTypePreselection)
    {
    case 0:
      Logger.log("SipService", "We perform CALL_TYPE_DIRECT_CELLULAR according to preselection");

      externalGsmCall = true;
      startCellularCall(paramString, false);
      break;
    case 1:
      if (!isWifiRegistered())
      {
        Logger.log("SipService", "We perform CALL_TYPE_HTTPS_CALLBACK according to preselection");
        startCallback(paramString);
      } else {
        bool = false;
      }
      break;
    case 2:
      if (!isWifiRegistered())
      {
        Logger.log("SipService", "We perform CALL_TYPE_CALLTHROUGH according to Preselection");

        startCellularCall(paramString, true);
      } else {
        bool = false;
      }
      break;
    case 3:
      Logger.log("SipService", "We perform PRE_ANONYMOUS according to Preselection");
      // The anonymous preselection only sets a flag. performLcrCall() then adds the prefix and
      // clears the flag.
      preAnonymous = true;
      bool = false;
      break;
    default:
      bool = false;
    }

    callTypePreselection = -1;

    return bool;
  }

  final boolean performLcrCall(String paramString)
  {
    boolean bool;
    String str = null;
    bool = false;

    if (ClientSettings.isLcrEnabled())
    {
      Logger.log("SipService", "consulting Lcr table");

      str = LcrTable.lookupRoute(paramString);

      Logger.log("SipService", "destNumber is: " + paramString + ", suggestedCallType according to lcr is: " + str);
    }

    if (str != null)
    {
      // Callback and call-through routes from the LCR table are skipped while registered over
      // Wi-Fi. Direct cellular applies regardless of registration.
      if ((str.equalsIgnoreCase("Call_Through")) && (!isWifiRegistered()))
      {
        Logger.log("SipService", "We perform CALL_TYPE_CALLTHROUGH according to lcr");
        startCellularCall(preAnonymous ? addAnonymousPrefix(paramString) : paramString, true);
        preAnonymous = false;
        bool = true;
      }
      else if (((str.equalsIgnoreCase("HTTPS_Callback")) || (str.equals("GSM_Callback"))) && (!isWifiRegistered()))
      {
        Logger.log("SipService", "We perform CALL_TYPE_HTTPS_CALLBACK according to lcr");
        startCallback(preAnonymous ? addAnonymousPrefix(paramString) : paramString);
        preAnonymous = false;
        bool = true;
      }
      else if (str.equalsIgnoreCase("Direct_Cellular"))
      {
        Logger.log("SipService", "We perform CALL_TYPE_DIRECT_CELLULAR according to lcr; suggestedCallType is: " + str + ";FmcLcrTable.CALL_TYPE_DIRECT_CELLULAR: Direct_Cellular");

        externalGsmCall = true;
        startCellularCall(paramString, false);
        preAnonymous = false;
        bool = true;
      }
    }

    return bool;
  }

  static String addAnonymousPrefix(String paramString)
  {
    return ClientSettings.getAnonymousCallPrefix() + paramString;
  }

  public static boolean isRegistered()
  {
    return SipUtil.isRegistered();
  }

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
    catch (Exception localException)
    {
      Logger.logException(localException);
    }
    return false;
  }

  public final void onDtmfSent()
  {
    Logger.log("SipService", "DTMF sent successfully");
    stopDtmfWait(true);
  }

  public final void onHandoverGsm2SipSent()
  {
    AppUtils.log("SipService", "Handover GSM 2 Sip sent successfully", LogLevel.DEBUG);
    onDtmfSent();

    // Opens a 10000 ms window in which the next incoming VoIP call is answered without user
    // action, so the handed-back call connects by itself.
    this.autoAcceptUntil = (System.currentTimeMillis() + 10000);
    AppUtils.log("SipService", "timeStamp_acceptWlanCall: " + this.autoAcceptUntil, LogLevel.DEBUG);
  }

  public final boolean isGsmCallActive()
  {
    // On Samsung Duos the GSM state comes from active-calls and OutOfCall notifies (see
    // onActiveCallsNotifyReceived and onOutOfCallNotifyReceived).
    if (AppUtils.isSamsungDuos())
    {
      return samsungDuosGsmCall;
    }

    // 2 is TelephonyManager.CALL_STATE_OFFHOOK. Samsung Duos devices use only the flag set from
    // server notifies.
    return (gsmCallActive) || (this.telephonyManager.getCallState() == 2);
  }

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

  static boolean showTrialExpirationDlgAndExit()
  {
    Logger.log("SipService", "Called showTrialExpirationDlgAndExit()");

    callStateNotifier.showTrialExpired();

    callActionNotifier.showTrialExpired();

    return true;
  }

  private void loadEmergencyNumbers()
  {
    InputStream localInputStream = getResources().openRawResource(R.raw.emergencycallno);
    BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localInputStream));
    StringBuilder localStringBuilder = new StringBuilder();
    char[] buffer = new char[1024];
    try
    {
      int read;
      // Reads in 1024-character chunks until end of stream. On a read error, whatever was read so
      // far is used.
      while ((read = localBufferedReader.read(buffer)) >= 0)
      {
        localStringBuilder.append(buffer, 0, read);
      }
    }
    catch (IOException localIOException)
    {
      Log.e("Emergency RawStream", localIOException.toString());
    }
    finally
    {
      try
      {
        localBufferedReader.close();
      }
      catch (IOException localIOException2)
      {
        Logger.log("SipService", "LoadEmergencyNumbers(): Exception while tryping to close stream: " + localIOException2.toString());
      }
      try
      {
        localInputStream.close();
      }
      catch (Exception localException)
      {
        Logger.log("SipService", "LoadEmergencyNumbers(): Exception while tryping to close stream: " + localException.toString());
      }
    }
    Logger.log("EmergencyCallNumber", "------------EmergencyCallNumber: " + localStringBuilder);
    // The resource holds comma-separated numbers; entries are not trimmed.
    EmergencyNumbers.setNumbers(localStringBuilder.toString().split(","));
  }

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

  final boolean canMakeVoipCall()
  {
    boolean bool = false;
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
      // Polls Wi-Fi registration up to 3 times, 1 s apart, so the caller blocks up to about 3 s.
      for (int i = 0; i < 3; i++)
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException localInterruptedException)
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
      bool = true;
    }
    return bool;
  }

  @Deprecated
  public static Context getContext()
  {
    return instance;
  }

  /**
   * Throws IllegalStateException before onCreate() and after onDestroy().
   */
  public static SipService getInstance()
  {
    if (instance == null)
    {
      throw new IllegalStateException("SipService is not created yet (or already has been destroyed).");
    }
    return instance;
  }

  private void showCallScreen(String paramString1, String paramString2)
  {
    if (isOutCallFeature())
    {
      Logger.log("Updating incall screen with the following data: " + getString(R.string.outcall_feature_text_in_incall_screen));
      InCallIntents.startOutgoingCall(getString(R.string.outcall_feature_text_in_incall_screen));
      return;
    }
    // On Samsung Duos the call-through case falls through to the generic call screen below.
    if ((callThroughActive) && (!sip2GsmHandover))
    {
      Logger.log("Updating incall screen with the following data: number = " + paramString1 + ", name = " + paramString2);
      if (!AppUtils.isSamsungDuos())
      {
        InCallIntents.startOutgoingCallWithType(paramString1, paramString2, 2);
        return;
      }
    }
    else
    {
      // Before API 16, devices with the client call screen bring the main activity forward instead
      // of the call card.
      if ((AppUtils.usesClientCallScreen()) && (!this.incomingMode) && (Build.VERSION.SDK_INT < 16))
      {
        Logger.log("SipService", "showCallScreen(): bringing client to foreground...");
        Intent localIntent = new Intent(this, MCClient.class);
        localIntent.setFlags(268435456);
        startActivity(localIntent);
        return;
      }
      Logger.log("SipService", "showCallScreen(): bringing CallCard to foreground...");
      if (sip2GsmHandover)
      {
        String str = AppUtils.parseDisplayName(paramString1);
        Intent localIntent = new Intent("com.jalreto.mcclient.service.HANDOVER_END");
        localIntent.putExtra("com.jalreto.mcclient.service.PHONE_NUMBER", paramString1);
        StringBuilder localStringBuilder;
        // Voicemail handover calls show a fixed resource string as the name; others prefer the
        // parsed display name.
        if (voicemailCall)
        {
          localIntent.putExtra("com.jalreto.mcclient.service.CONTACT_NAME", AppUtils.getContext().getString(R.string.DTMF_ID_122));
          localStringBuilder = new StringBuilder("Update of incall screen with the following data: number = ").append(paramString1).append(", name=");
          paramString2 = AppUtils.getContext().getString(R.string.DTMF_ID_122);
        }
        else
        {
          localIntent.putExtra("com.jalreto.mcclient.service.CONTACT_NAME", AppUtils.isBlank(str) ? paramString2 : str);
          localStringBuilder = new StringBuilder("Update of incall screen with the following data: number = ").append(paramString1).append(", name=");
          if (!AppUtils.isBlank(str))
          {
            paramString2 = str;
          }
        }
        Logger.log(localStringBuilder.append(paramString2).toString());
        localIntent.setFlags(268435456);
        localIntent.putExtra("com.jalreto.mcclient.service.PHONE_TYPE", 2);
        startActivity(localIntent);
        return;
      }
    }
    InCallIntents.startInCall(paramString1, paramString2, 2);
  }

  private void sendCallThroughViaNotify(String paramString, boolean paramBoolean)
  {
    Logger.log("Sending destination number " + paramString + " to server via SIP.");
    try
    {
      Intent localIntent = new Intent(getInstance(), FmcProgressDialog.class);
      localIntent.putExtra("com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TITLE", getString(R.string.outgoing_call));
      localIntent.putExtra("com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TEXT", getString(R.string.EXCUTE_CALL_THROUGH) + "\n" + paramString);
      localIntent.setFlags(268435456);
      startActivity(localIntent);
    }
    catch (Exception localException)
    {
      AppUtils.logException("SipService", localException);
    }
    new CallThroughViaNotifyThread(this, paramString, paramBoolean).start();
  }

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

  @Override
  public final void onLicenseExpired()
  {
    Logger.log("SipService", "Called onLicenseExpired");
    this.serviceHandler.sendEmptyMessage(17);
  }

  @Override
  public final void onGsmCallStateChanged(int paramInt)
  {
    callState = paramInt;
    switch (paramInt)
    {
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

        // A GSM call arriving during a VoIP call puts the VoIP call on hold via a DTMF sequence.
        // The sequence depends on the server version: below 6010, or with no helper, it is **41,
        // otherwise **51. On the listed device models the VoIP call is hung up instead.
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
            // The version check treats a missing stack helper like an old server.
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
          // The enterprise-call marker expires 30000 ms after it was set. An older marker no
          // longer counts, and an incoming GSM call is then treated as external.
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
      catch (Exception localException3)
      {
        AppUtils.logException("SipService", "handleGsmCallStateChangedToIncoming(): Exception occurred: ", localException3);
      }

      break;
    case 10:
      AppUtils.log("SipService", "onGsmCallStateChanged() to CALL_ACCEPTED", LogLevel.INFO);
      Logger.log("mIsVisible", "handleGsmCallStateChangedToAccepted: ");
      try
      {
        gsmCallActive = true;

        Logger.log("SipService", "Do not need incall screen? " + externalGsmCall);
        if ((this.activeCalls != null) && (this.activeCalls.size() > 0))
        {
          Iterator<CallInfo> localIterator = this.activeCalls.iterator();
          while (localIterator.hasNext())
          {
            CallInfo localCallInfo4 = localIterator.next();
            // currentCall must be set whenever activeCalls is non-empty, because its uuid is
            // compared here.
            if (localCallInfo4.uuid.equalsIgnoreCase(this.currentCall.uuid))
              localCallInfo4.ringing = false;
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

        // The client call screen is shown for client-placed calls that are not call waiting, and
        // always for a handover leg.
        if ((!externalGsmCall) && (!callWaitingActive) || (sip2GsmHandover))
        {
          Logger.info("SipService", "invoke InCall Screen Activity From Now; IncomingCallNumber: " + incomingNumber + "; OutgoingCallNumber: " + outgoingNumber);
          String str1;
          String str2;
          if (this.incomingMode)
          {
            // In incoming mode the name comes from a parse of the outgoing number, with the
            // incoming name or number as fallback.
            str1 = incomingNumber;
            str2 = AppUtils.parseDisplayName(outgoingNumber);
            if (AppUtils.isBlank(str2))
              str2 = AppUtils.isBlank(incomingName) ? incomingNumber : incomingName;
          }
          else {
            str1 = outgoingNumber;
            str2 = AppUtils.parseDisplayName(outgoingNumber);
            if (AppUtils.isBlank(str2))
            {
              str2 = str1;
            }
          }
          Logger.log("SipService", "displayNum: " + str1 + ", displayName: " + str2);
          // A screen needs a number unless this is a handover or a feature call.
          if ((AppUtils.isNotBlank(str1)) || (sip2GsmHandover) || (isOutCallFeature()))
          {
            showCallScreen(str1, str2);
            this.callScreenThread = new CallScreenMonitor(this, str1, str2);
            this.callScreenMonitoring = true;
            this.callScreenThread.start();

            if ((!sip2GsmHandover) && (this.notifier != null))
              this.notifier.showCallNotification(str1);
          }
        }
      }
      catch (Exception localException4)
      {
        AppUtils.logException("SipService", "handleGsmCallStateChangedToAccepted(): Exception occurred: ", localException4);
      }
      break;
    case 8:
      AppUtils.log("SipService", "onGsmCallStateChanged() to CALL_CLOSED", LogLevel.INFO);
      handleGsmCallStateChangedToClosed();
      break;

    default:
      AppUtils.log("SipService", "onGsmCallStateChanged() invoked with unsupported state " + paramInt, LogLevel.ERROR);
    }
  }

  private void handleGsmCallStateChangedToAccepted()
  {
    Logger.log("mIsVisible", "handleGsmCallStateChangedToAccepted: ");
    try
    {
      gsmCallActive = true;
      Logger.log("SipService", "Do not need incall screen? " + externalGsmCall);
      if ((this.activeCalls != null) && (this.activeCalls.size() > 0))
      {
        Iterator<CallInfo> localIterator = this.activeCalls.iterator();
        while (localIterator.hasNext())
        {
          CallInfo localCallInfo = localIterator.next();
          if (localCallInfo.uuid.equalsIgnoreCase(this.currentCall.uuid))
            localCallInfo.ringing = false;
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
        String str1;
        String str2;
        if (this.incomingMode)
        {
          str1 = incomingNumber;
          str2 = AppUtils.parseDisplayName(outgoingNumber);
          if (AppUtils.isBlank(str2))
            str2 = AppUtils.isBlank(incomingName) ? incomingNumber : incomingName;
        }
        else
        {
          str1 = outgoingNumber;
          str2 = AppUtils.parseDisplayName(outgoingNumber);
          if (AppUtils.isBlank(str2))
          {
            str2 = str1;
          }
        }
        Logger.log("SipService", "displayNum: " + str1 + ", displayName: " + str2);
        if ((AppUtils.isNotBlank(str1)) || (sip2GsmHandover) || (isOutCallFeature()))
        {
          showCallScreen(str1, str2);
          this.callScreenThread = new CallScreenMonitor(this, str1, str2);
          this.callScreenMonitoring = true;
          this.callScreenThread.start();
          if ((!sip2GsmHandover) && (this.notifier != null))
            this.notifier.showCallNotification(str1);
        }
      }
    }
    catch (Exception localException)
    {
      AppUtils.logException("SipService", "handleGsmCallStateChangedToAccepted(): Exception occurred: ", localException);
    }
  }

  private void handleGsmCallStateChangedToClosed()
  {
    Logger.log("GSM call disconnected.");
    try
    {
      SipServiceCleaner.getInstance(this).setExternalCall(false);

      externalGsmCall = false;
      gsmCallActive = false;

      Logger.log("GSM call disconnected.");
      if ((AppUtils.isBlackBerry()) && ((callThroughActive) || (isHandoverActive()) || (callbackActive)))
      {
        Logger.log("SipService", "handleGsmCallStateChangedToClosed(): bringing client back to foreground after GSM call end on BB device...");
        new ForegroundThread(this).start();
      }
      callThroughActive = false;

      Logger.log("SipService", "callScreenMonitor!=null: " + (this.callScreenThread != null));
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

      // After a waiting GSM call ends while a VoIP call remains, the card shows the first parked
      // call, or else the first active one. The **42 sequence is then sent and the waiting flag is
      // cleared.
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
                InCallIntents.startInCall(((CallEntry)this.callStatus.getActiveCalls().get(0)).getCallId(), ((CallEntry)this.callStatus.getActiveCalls().get(0)).getDisplayName(), 0);
              }
              else if (!SipUtil.isCallActiveOrIncoming()) {
                callWaitingActive = false;
                return;
              }
            }
            else {
              InCallIntents.startInCall(((CallEntry)this.callStatus.getParkedCalls().get(0)).getCallId(), ((CallEntry)this.callStatus.getParkedCalls().get(0)).getDisplayName(), 0);
            }
          }
          catch (Exception localException)
          {
            AppUtils.logException("SipService", "handleGsmCallStateChangedToClosed(): Exception when invoking call activity: ", localException);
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
        if ((simSwitchInProgress) && (!gsm2SipHandover) && ((!Build.MODEL.toLowerCase().contains("htc hero")) || (!voicemailCall)))
        {
          Intent localIntent1 = new Intent(this, MCClient.class);
          localIntent1.setFlags(268435456);
          startActivity(localIntent1);
        }
        simSwitchInProgress = false;

        voicemailCall = false;

        if (!gsm2SipHandover)
        {
          sipCallPending = false;
        }
        // A GSM-to-SIP handover is complete when the GSM leg closes while a VoIP call is up. This
        // is reported as state 17 instead of the normal close state 8.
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

        try
        {
          // Blocks the calling thread for 800 ms between the close notification and clearing the
          // SIP-to-GSM handover.
          Thread.sleep(800L);
        }
        catch (InterruptedException localInterruptedException)
        {
          localInterruptedException.printStackTrace();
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
        if (this.callLogWriter != null)
        {
          // For outgoing feature calls the call log records the feature sequence instead of the
          // dialed access number. The sequence is consumed once.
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
              this.notifier.cancelNotification(10);
            }
          }
          else
          {
            // The logged number prefers the current call's number and falls back to the last
            // outgoing number.
            if ((this.currentCall != null) && (!AppUtils.isBlank(this.currentCall.number)))
            {
              this.callLogWriter.setCallNumber(this.currentCall.number);
            }
            else if (AppUtils.isNotBlank(outgoingNumber))
            {
              this.callLogWriter.setCallNumber(outgoingNumber);
            }

          }

          this.callLogWriter.commit();
        }
        else
        {
          AppUtils.log("SipService", "handleGsmCallStateChangedToClosed(): cannot edit call log, CallLogWriter not available.", LogLevel.ERROR);
        }

        startCallCleanupThread();
      }
    }
    catch (Exception localException1)
    {
      AppUtils.logException("SipService", "handleGsmCallStateChangedToClosed(): Exception occurred: ", localException1);
    }
  }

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
        // Same 30000 ms expiry of the enterprise-call marker as in onGsmCallStateChanged().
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
    catch (Exception localException3)
    {
      AppUtils.logException("SipService", "handleGsmCallStateChangedToIncoming(): Exception occurred: ", localException3);
    }
  }

  private void updateParkedCalls(List<CallEntry> paramList)
  {
    // queuedCalls is read and changed under listLock. Callers on other threads must use the same
    // lock.
    synchronized (listLock)
    {
      if (this.queuedCalls == null)
      {
        this.queuedCalls = new ArrayList<CallInfo>(2);
      }
      else
      {
        // Parked entries that became active are removed. The index steps back after each removal
        // so the element that shifted into its place is not skipped.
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
        Iterator<CallEntry> localIterator = paramList.iterator();
        while (localIterator.hasNext())
        {
          CallEntry localCallEntry = localIterator.next();
          // A parked call is queued only if its uuid is neither active nor already queued, so
          // repeated notifies add no duplicates.
          if ((!isContainsCallUuid(localCallEntry.getUuid(), this.activeCalls)) && (!isContainsCallUuid(localCallEntry.getUuid(), this.queuedCalls)))
          {
            CallInfo localCallInfo = new CallInfo(localCallEntry.getUuid(), new Date(), localCallEntry.getCallId(), localCallEntry.getDisplayName(), !localCallEntry.isIncoming());
            localCallInfo.ringing = false;
            this.queuedCalls.add(localCallInfo);
          }
        }
      }
      catch (RemoteException localRemoteException1)
      {
      }
    }
  }

  private void onOutOfCallNotifyReceived(List<Alert> alertList)
  {
    Logger.log("SipService", "onOutOfCallNotifyReceived()");
    enterpriseCall = false;

    // On Samsung Duos, OutOfCall is the only signal that the GSM call has ended, so it drives the
    // close handling.
    if (AppUtils.isSamsungDuos())
    {
      samsungDuosGsmCall = false;
      onGsmCallStateChanged(8);
    }
    if ((alertList != null) && (!alertList.isEmpty()))
    {
      try
      {
        Iterator<Alert> localIterator = alertList.iterator();
        while (localIterator.hasNext())
        {
          Alert localAlert = localIterator.next();
          Logger.log("SipService", "onOutOfCallNotifyReceived() alert.getType(): " + localAlert.getType());
          if (localAlert.getType().equalsIgnoreCase("Completed-Elsewhere"))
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
                Iterator<CallInfo> localIterator1 = this.finishedCalls.iterator();
                while (localIterator1.hasNext())
                {
                  CallInfo localCallInfo1 = localIterator1.next();
                  localCallInfo1.logType = CallLogType.COMPLETED_ELSEWHERE;
                }

              }

            }
            else if ((this.activeCalls != null) && (!this.activeCalls.isEmpty()))
            {
              Iterator<CallInfo> localIterator2 = this.activeCalls.iterator();
              while (localIterator2.hasNext())
              {
                CallInfo localCallInfo2 = localIterator2.next();
                localCallInfo2.logType = CallLogType.COMPLETED_ELSEWHERE;
              }

            }

          }
          else if (localAlert.getType().equalsIgnoreCase("No-Call-Log"))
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
                Iterator<CallInfo> localIterator3 = this.finishedCalls.iterator();
                while (localIterator3.hasNext())
                {
                  CallInfo localCallInfo3 = localIterator3.next();
                  localCallInfo3.logType = CallLogType.NO_CALL_LOG;
                }

              }

            }
            else if ((this.activeCalls != null) && (!this.activeCalls.isEmpty()))
            {
              Iterator<CallInfo> localIterator4 = this.activeCalls.iterator();
              while (localIterator4.hasNext())
              {
                CallInfo localCallInfo4 = localIterator4.next();
                localCallInfo4.logType = CallLogType.NO_CALL_LOG;
              }

            }

          }
        }

      }
      catch (Exception localException)
      {
        AppUtils.logException("SipService", "onOutOfCallNotifyReceived() exception:", localException);
      }
    }
  }

  void onCallThroughViaNotifySuccess(boolean paramBoolean)
  {
    onDtmfSent();

    handleCallThroughViaNotifyResult(0, paramBoolean);
  }

  void onCallThroughViaNotifyFailed(boolean paramBoolean)
  {
    onDtmfSendFailed();
    handleCallThroughViaNotifyResult(1, paramBoolean);
  }

  private void stopDtmfWait(boolean paramBoolean)
  {
    // Drops any pending timeout first. On success with a card waiting, message 21 is sent right
    // away instead of after the delay; otherwise the card flag is simply cleared.
    this.serviceHandler.removeMessages(21);
    if ((paramBoolean) && (cardDismissPending))
    {
      Message localMessage = this.serviceHandler.obtainMessage();
      localMessage.what = 21;
      this.serviceHandler.sendMessage(localMessage);
    }
    else
    {
      cardDismissPending = false;
    }

    CallCard.setDtmfPending(false);
  }

  private void performHandover(int handoverType)
  {
    // No handover during a SIM switch or an outgoing feature call. Type 0 moves a VoIP call to
    // GSM, type 1 moves a GSM call to VoIP.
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
          String str = ClientSettings.getImsWlanNumber();

          // The flag is set before the GSM call is started so that the GSM state handlers treat
          // that call as the handover leg.
          sip2GsmHandover = true;
          if (this.sipStackHelper != null)
          {
            this.sipStackHelper.prepareSip2GsmHandover();
          }
          Logger.log("SipService", "Now performing the GSM call for the handover to GSM...");
          Logger.log("HANDOVER from SIP to GSM to number= " + Uri.encode(str));

          startCellularCall(Uri.encode(str), false);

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

  void httpsRequestDone(int paramInt)
  {
    Logger.log("SipService", "httpsRequestDone() called");

    Message localMessage = this.serviceHandler.obtainMessage();
    localMessage.what = 12;
    localMessage.obj = paramInt;
    this.serviceHandler.sendMessage(localMessage);
  }

  void handleWifiStrengthChange(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      if (!AppUtils.isHandbackSupported())
      {
        AppUtils.log("SipService", "Handback of calls from GSM to VoIP not supported on this device, aborting...", LogLevel.WARNING);
      }
      else
      {
        Logger.log("SipService", "Strong Wifi detected .... ");

        // Automatic handback runs only without manual handover, outside single mode, with Wi-Fi
        // registration and with a handover number. Any old SIP call is hung up first.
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

          // After an automatic handover out of weak Wi-Fi, the signal is checked again in 15000
          // ms.
          restartRssiCheckTimer(15000L);
        }
      }
      break;
    default:
      break;
    }
  }

  final void startCallback(String paramString)
  {
    // Without Wi-Fi, and without usable mobile data, the callback falls back to a call-through
    // over GSM. Otherwise message 11 sends the callback request.
    if ((!NetworkMonitor.isWifiConnected()) && ((!NetworkMonitor.isMobileDataConnected()) || (!ClientSettings.isVoipOver3gEnabled())))
    {
      startCellularCall(paramString, true);
    }
    else
    {
      Message localMessage = this.serviceHandler.obtainMessage();
      localMessage.what = 11;
      localMessage.obj = paramString;
      this.serviceHandler.sendMessage(localMessage);
    }
  }

  final void sendDtmfWithoutCall(String paramString)
  {
    Message localMessage = this.serviceHandler.obtainMessage();
    localMessage.what = 6;
    localMessage.obj = paramString;
    this.serviceHandler.sendMessage(localMessage);
  }

  void startVoipCall(String paramString)
  {
    Logger.log("SipService", "now initiating outgoing VoIP call, phoneNumber=" + paramString);
    AudioHandler.getInstance(getApplicationContext()).prepareVoipCall();
    CallerId callerId = new CallerId(CallDirection.OUTGOING, paramString, null, paramString);
    callerId.withheld = false;
    CallManager callInviteListener = new CallManager(callerId);
    sipStackHelper.queueFmcPhoneCall(this.registrationStateMachine, callInviteListener, callerId);

    Logger.log("Registration status: registered = " + SipUtil.isRegistered() + ", inforeg = " + isInfoReg());
    Logger.log("Currently used network connection: " + NetworkMonitor.getConnectionDescription());

    restartRssiCheckTimer(1000L);
    AlarmScheduler.getInstance().startAlarm();

    this.currentCall = new CallInfo(paramString);
  }

  void sendFeatureSequence(String paramString)
  {
    // During a GSM call the sequence is sent in-band as mapped DTMF. Otherwise a call-through call
    // carries it, by ECN or by call-through number. Without either number the user is told and the
    // lock is released.
    if (isGsmCallActive())
    {
      DtmfSequenceMapper localDtmfMapper = AppUtils.getDtmfMapper();
      sendDtmfRequest(localDtmfMapper != null ? localDtmfMapper.map(paramString, "DTMF_MAPPING_SIP") : paramString, new DtmfRequestBuilder());
    }
    else
    {
      this.currentFeatureSequence = paramString;
      if (ClientSettings.useEcnNumber(this.telephonyManager))
      {
        Logger.debug("SipService", MCClient.clientBrand + "Sending DTMF via ECN Number");
        callViaEcnNumber(paramString);
      }
      else if (!AppUtils.isBlank(ClientSettings.getCallThroughNumber()))
      {
        Logger.debug("SipService", "Sending DTMF via CallThroughNumber ");
        startCellularCall(paramString, true);
      }
      else {
        this.notifier.showNumberNotSetNotification(getString(R.string.enterprise_numbers_settings_call_through_number), 4);

        callLocked = false;
      }
    }
  }

  void sendDtmfViaSip(String paramString)
  {
    Logger.log("SipService", "sendDTMFViaSIP: " + paramString);
    try
    {
      DtmfSequenceMapper localDtmfMapper = AppUtils.getDtmfMapper();
      String mapped;
      if (localDtmfMapper != null)
      {
        mapped = localDtmfMapper.map(paramString, "DTMF_MAPPING_SIP");
      }
      else
      {
        mapped = paramString;
      }

      // Without any call, the unmapped sequence is sent out of call via message 6.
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
        sendDtmfWithoutCall(paramString);
      }
    }
    catch (Exception localException)
    {
      AppUtils.logException("SipService", "sendDTMFViaSIP: Exception occurred: ", localException);
    }
  }

  void sendDtmfFromDialpad(String paramString)
  {
    // In a VoIP call the dialpad digits use the INFO request. During a GSM call they need a
    // registration; otherwise nothing is sent.
    if (SipUtil.isCallActiveOrIncoming())
    {
      Logger.log("SipService", "isSipCallActive DTMF sent from Dialpad 01");
      sendDtmfRequest(paramString, new DtmfRequestBuilder("INFO"));
    }
    else if ((isGsmCallActive()) && (SipUtil.isRegistered()))
    {
      Logger.log("SipService", "isGsmCallActive DTMF sent from Dialpad 02");
      sendDtmfRequest(paramString, new DtmfRequestBuilder());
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

  public final synchronized void startEngine()
  {
    // The engine runs on the handler thread via message 27. Repeated calls while running are
    // ignored.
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
      // When unregistering is possible, the engine stop is left to the unregister flow. Otherwise
      // the stop message is posted directly.
      if ((!this.engineStopping) && (SipUtil.canDoRegister2()) && (SipUtil.isRegistered()))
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

  public final void requestReinit()
  {
    this.serviceHandler.sendEmptyMessage(2);
  }

  public final void postStopEngine()
  {
    this.serviceHandler.sendEmptyMessage(28);
  }

  protected final void answerIncomingCall()
  {
    Logger.log("SipService", "answerIncomingCall() called");
    this.serviceHandler.sendEmptyMessage(35);
  }

  protected final void hangupCall()
  {
    Logger.log("SipService", "hangupCall() called");
    if (this.callController != null)
    {
      callPending = false;
      this.callController.hangup();
    }
  }

  public final void hangupAndReset()
  {
    hangupCall();
    resetCallState();
  }

  public final void startCallCardWait()
  {
    // During a manual SIM switch the card is not held for a DTMF confirmation.
    if (!this.manualSimSwitch)
    {
      cardDismissPending = true;
      CallCard.setDtmfPending(true);

      Message localMessage = this.serviceHandler.obtainMessage();
      localMessage.what = 21;
      this.serviceHandler.sendMessageDelayed(localMessage, 20000L);
    }
  }

  public final void callVoicemail()
  {
    String str = ClientSettings.getVoiceMailNumber();

    outgoingNumber = str;

    // An empty voicemail number only shows a message; no call is placed.
    if ("".equals(str))
    {
      this.notifier.showNumberNotSetNotification("Voice mail No.", 9);
      this.notifier.cancelNotification(3);
    }
    else
    {
      voicemailCall = true;
      this.voicemailPending = true;

      // Voicemail goes through the selector when registered over Wi-Fi or when ECN is off;
      // otherwise it uses call-through.
      if ((isWifiRegistered()) || (!ClientSettings.useEcnNumber(this.telephonyManager)))
      {
        voicemailCall = true;
        performCallSelector(str);
      }
      else
      {
        startCellularCall(str, true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent paramIntent)
  {
    return this.binder;
  }

  @Override
  public void onCreate()
  {
    Logger.log("SipService", "SipService on Create...");

    super.onCreate();

    // instance is set first, since getInstance() throws while it is null and later steps use it.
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
    defaultPreselection = 4;

    this.simSwitchControl = new SimSwitchControl(this);
    this.simSwitchControl.checkSimSwitch();

    this.licenseManager = new LicenseManager(this, this);
    this.licenseManager.start();

    this.dialerHandler = new DialerHandler(this);

    this.notifier = new Notifier(this);
    callActionNotifier.addNotifier(this.notifier);

    // Listeners need both notifiers, which are created above.
    notifyCallState(0, null);

    Logger.log("SipService", "MCClient.BRAND: " + MCClient.clientBrand);

    if (!"AMC".equalsIgnoreCase(MCClient.clientBrand))
    {
      Intent intent0= new Intent(this, NetworkManagerService.class);
      startService(intent0);
    }

    this.callLogWriter = new CallLogWriter(this);

    // Starting itself keeps the service alive after the binding clients disconnect.
    Intent localIntent= new Intent(this, SipService.class);
    startService(localIntent);

    gsmCallStateListener = new GsmCallStateListener(this, this);

    this.telephonyManager =   (TelephonyManager)getSystemService("phone");

    System.out.println("isRoaming @ oncreate" + this.telephonyManager.isNetworkRoaming());
    NetworkMonitor.setRoaming(this.telephonyManager.isNetworkRoaming());
    LcrTable.setRoaming(this.telephonyManager.isNetworkRoaming());

    // The first signal check uses the 60000 ms idle interval.
    restartRssiCheckTimer(this.rssiIntervalMs);
    try {
      Logger.setLogLevel(ClientSettings.getLogLevel());
    } catch (Exception localException) {
      Logger.logException(localException);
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
    catch (Exception localException1) {
      AppUtils.logException("SipService", localException1);
    }
    try
    {
      if (getSharedPreferences("SharedPrefsMcClient", 0).getBoolean("FirmwareTamperingWarningShown", false)) {
        AppUtils.log("SipService", "Device detected to be rooted, is likely running a custom ROM! Mod version = " + RootDetector.getModVersion(), LogLevel.WARNING);
      }
    }
    catch (Exception localException2) {
      AppUtils.logException("SipService", "Exception when trying to detect firmware tampering: ", localException2);
    }

    if (FeatureManager.reloadPending)
    {
      FeatureManager.initFeatures(this);
    }

    this.aastraDtmfMapper = new AastraDtmfMapper(this);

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
        FeatureDownloader localFeatureDownloader = new FeatureDownloader();
        if (!ClientSettings.isFeatureFileDownloadSuccess())
        {
          FeatureManager.downloadFeaturesInBackground(this, false);
        }
        localFeatureDownloader.download();
      }
    }

    new StartupThread(this).start();

    RoamingReminderHelper.checkRoamingReminder(this);

    SettingsAccess.resetIfExpired(this);

    // Notification id 15. A foreground service needs a non-zero id.
    if (Build.VERSION.SDK_INT >= 29)
      startForeground(0xF, this.notifier.getOngoingNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    else
      startForeground(0xF, this.notifier.getOngoingNotification());
    checkServiceRunningInForeground();

    int i = CallHistoryRegistry.getInstance(instance).getMissedCallCount();
    if (i > 0)
    {
      this.notifier.showMissedCallNotification(i, CallHistoryRegistry.getInstance(instance).getLastMissedCall());
    }

    FmcCallBroadcastReceiver.register();
  }

  @Override
  public void onDestroy()
  {
    Logger.info("SipService", "onDestroy().......");

    MCClient.mcclientStarted = false;

    ContactChangeNotifier.stopObserving();

    // the own presence goes offline before the un-REGISTER
    PresenceManager.destroy();

    new Thread(new ShutdownThread(this)).start();

    if (this.dialerHandler != null)
    {
      try
      {
        unregisterReceiver(this.dialerHandler);
        this.dialerHandler = null;
      }
      catch (Exception localException3)
      {
        AppUtils.logException("SipService", localException3);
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
      catch (Exception localException4)
      {
        AppUtils.logException("SipService", localException4);
      }
    }

    if (this.savedNetworkMode != null)
    {
      SettingsStore.putString(this, "MainSettings", "settings_network_mode", this.savedNetworkMode);
    }

    if (!"AMC".equalsIgnoreCase(MCClient.clientBrand))
    {
      Intent localIntent = new Intent(this, NetworkManagerService.class);
      stopService(localIntent);
    }

    this.licenseManager.stop();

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

    Intent intent3 = new Intent(this, WidgetStatusService.class);
    stopService(intent3);

    Logger.log("SipService", "Exiting the MC Client close the logging file");
    Logger.close();

    Logger.close();
    Logger.close();

    stopForeground(true);

    // Cleared last, after shutdown work that may still use getInstance().
    instance = null;

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // super.onStartCommand() runs only on the first start. Every start may still trigger voicemail
    // through the extra.
    if (!this.serviceStarted)
    {
      this.serviceStarted = true;

      super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    if ((paramIntent != null) && (paramIntent.getBooleanExtra("com.jalreto.mcclient.service.VOICE_MAIL", false)))
    {
      callVoicemail();
    }

    // 1 is Service.START_STICKY, so the system restarts the service after it is killed.
    return 1;
  }

  @Override
  public final void onCallAcceptedByPeer()
  {
    Logger.log("VoIP call accepted by peer");

    Logger.log("SipService", "onCallAcceptedByPeer() called: " + this.voicemailPending);

    Logger.log("SipService", "onCallAcceptedByPeer() isOutCallFeature(): " + isOutCallFeature());
    // A feature call accepted by the peer counts as DTMF sent. Voicemail calls still get the
    // normal accept handling.
    if ((isOutCallFeature()) && (!this.voicemailPending))
    {
      onDtmfSent();
    }
    else
    {
      this.serviceHandler.post(new CallAcceptedRunnable(this));
    }
  }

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

  @Override
  public final void onPeerRejected()
  {
    Logger.log("SipService", "onPeerRejected() called, was this a feature call? ");
    Logger.log("VoIP call rejected by peer.");
    // Both branches reset and report state 7. For voicemail, the DTMF failure is also logged.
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

  public final void updateCallLog()
  {
    if (this.callLogWriter != null)
    {
      this.callLogWriter.updateCallLog2(this.currentCall);
    }
    startCallCleanupThread();
  }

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
    catch (Exception localException)
    {
      AppUtils.logException("SipService", localException);
    }
  }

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
    catch (Exception localException)
    {
      Logger.logException(localException);
    }
    return false;
  }
  /**
   * A licence key was written by an OTA download: a valid key activates the client, which then
   * registers.
   */
  public final void activate()
  {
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
    callPending = false;
    resetCallState();
  }

  /**
   * The client exits: the engine stops once the un-REGISTER that follows is done.
   */
  public final void prepareExit()
  {
    this.engineStopping = true;
  }

  /**
   * The DND feature can be used: registered, and DND requests may use the data connection.
   */
  public static boolean isDndActive()
  {
    return isRegistered() && AppUtils.canMakeDataConnection("DND");
  }

  /**
   * Opens the messaging app for a text to the number; the given activity is finished.
   */
  public final void sendSms(String number, Context context, Activity finishActivity)
  {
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
    if ((this.sipStackHelper != null) && (SipUtil.isCallInProgress()))
    {
      try
      {
        this.sipStackHelper.restartRtp();
      }
      catch (Exception localException)
      {
        AppUtils.logException("SipService", "restartMedia(): ", localException);
      }
    }
  }

  /**
   * 0: the bearer of the call's media went away, the media stops (the call stays); 1: a bearer is
   * back, the media starts again.
   */
  public final void controlMedia(int paramInt)
  {
    if (paramInt == 1)
    {
      restartMedia();
    }
    else if (this.sipStackHelper != null)
    {
      try
      {
        this.sipStackHelper.stopRtp();
      }
      catch (Exception localException)
      {
        AppUtils.logException("SipService", "controlMedia(): ", localException);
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

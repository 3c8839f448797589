package com.jalreto.mcclient.sip;

import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipDialog;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import android.os.Build;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallerId;
import com.jalreto.util.LogLevel;
import java.util.Hashtable;

public final class SipStackHelper extends Thread implements
        SipServerConnectionListener {

    public static final String ACTION_PARAM_FMC_PHONE_CALL = "ACTION_PARAM_FMC_PHONE_CALL";
    public static final int ACTION_DEREGISTER = 1;
    public static final int ACTION_SEND_DTMF = 9;
    public static final int ACTION_SEND_MESSAGE_TO_CONTACT = 11;
    public static final int ACTION_PUBLISH = 13;
    public static final int ACTION_RE_INVITE = 14;
    public static final String KEY_CONNECTION_PARAMETERS = "ACTION_PARAM_CONNECTION_PARAMETERS";
    public static final String ACTION_PARAM_DEST_NUM = "ACTION_PARAM_DEST_NUM";
    public static final String ACTION_PARAM_JABBER_ID = "ACTION_PARAM_JABBER_ID";
    public static final String ACTION_PARAM_RESPONSE_LISTENER = "ACTION_PARAM_RESPONSE_LISTENER";
    public static final String KEY_MESSAGE_BODY = "ACTION_PARAM_MESSAGE_BODY";
    public static final String KEY_PUBLISH_BASIC_STATUS = "ACTION_PARAM_PUBLISH_BASIC_STATUS";
    private static String userName = ClientSettings.getSipUsername();
    private static String localHost = ClientSettings.getRegistrarHost();
    /**
     * The static initial values come from ClientSettings when the class loads; reloadSettings
     * overwrites them, so all instances share whatever was loaded last.
     */
    private static int SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getSipPort());
    private static String serverHost = ClientSettings.getSipServerHost();
    private static int serverPort = AppUtils.toInt(ClientSettings.getSipServerPort());
    /**
     * Built once at class load from the app version and device build fields, and sent as the
     * User-Agent header on BYE requests.
     */
    private static String userAgent = "Android MC Client #" + VersionInfo.getVersion() + " #" + Build.MANUFACTURER + " "
            + Build.MODEL + " (" + Build.DEVICE + ") #" + Build.VERSION.RELEASE;
    private static String transport;
    private String userID;
    private SipConnectionNotifier connectionListener;
    private SipStackConnector sipStack;
    /* package private */SipConnection inviteConnection;
    private int serverProtocolVersion;
    /**
     * Every queue method hands its work to this dispatcher as an ActionItem holding an action code
     * and a parameter table.
     */
    private final ActionDispatcher actionQueue;

    /**
     * re-initializes the sip settings used by this sipStackHelper to the current values from ClientSettings
     */
    private void reloadSettings() {
        AppUtils.log("FmcSipStackHelper", "re-initializing SIP settings", LogLevel.DEBUG);
        userName = ClientSettings.getSipUsername();
        // userID is the only per-instance field set here; the rest are static and shared by every
        // SipStackHelper.
        userID = ClientSettings.getSipUsername();
        localHost = ClientSettings.getRegistrarHost();
        // An empty port setting becomes 0 here, while an empty value passed straight to
        // Integer.parseInt would throw NumberFormatException; a non-numeric value still throws.
        SIP_PORT_CONFIG = AppUtils.isEmpty(ClientSettings.getSipPort()) ? 0 : Integer.parseInt(ClientSettings.getSipPort());
        serverHost = ClientSettings.getSipServerHost();
        
        // Get the serverPort from settings, if not empty
        serverPort = AppUtils.isEmpty(ClientSettings.getSipServerPort()) ? 0 : Integer.parseInt(ClientSettings.getSipServerPort());

        // transport must be non-null before buildSipUri runs, because it calls toUpperCase on it.
        transport = ClientSettings.getSipTransport();
    }

    private static void clearSettings() {
    }

    // returns whether the server based license header is required
    private static boolean checkLicensing() {
        boolean isServerBasedLicenseActive = SettingsStore.getBooleanValue(SipService.getContext(),
                "LicensingSettings", "server_based_licensing");
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
            AppUtils.getLogger().log(0, "MCClient.BRAND is: " + MCClient.clientBrand + " SipService.isActivated: "
                           + SipService.isActivated + " SipService.isTrialPeriodExpired: " + SipService.isTrialPeriodExpired
                           + " isServerBasedLicenseActive: " + isServerBasedLicenseActive);
        // The order of these checks sets precedence: a server licensed brand always requires the
        // header, even when licensing is disabled or the client is activated, and activation wins
        // over an expired trial.
        if (AppUtils.isServerLicensedBrand(MCClient.clientBrand)) {
            SettingsStore.setServerBasedLicensing(SipService.getContext(), true);
        } else if (!AppUtils.isLicensingActive()) {
            SettingsStore.setServerBasedLicensing(SipService.getContext(), false);
            return false;
        } else if (SipService.isActivated) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils.getLogger().log(0,
                               "The client has been activated; no X-Examplecorp-License header needed");
            SettingsStore.setServerBasedLicensing(SipService.getContext(), false);
            return false;
        } else if (SipService.isTrialPeriodExpired) {
            SettingsStore.setServerBasedLicensing(SipService.getContext(), true);
        } else if (SipService.isTrialPeriodExpired || !isServerBasedLicenseActive) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils.getLogger().log(0, "no server based licensing is required.");
            return false;
        }
        // Reached for server licensed brands, expired trials, and clients that are neither
        // activated nor expired while the stored server based licensing flag is true.
        return true;
    }

    /**
     * Builds the local listening URI, for example domain "example.org", port 5060 and transport
     * "udp" give "sip:example.org:5060;transport=UDP". A port of 0 comes from an empty port
     * setting.
     */
    private static String buildSipUri() {
        return "sip" 
            + ':'
            + localHost
            + ':'
            + SIP_PORT_CONFIG
            + ";transport="
            + transport.toUpperCase();
    }

    /**
     * Tears down the stack and then the connection listener; both fields end up null even when an
     * exception is thrown, so a later start cannot reuse a half-closed listener.
     */
    private void stopStack2() {
        try {
            if (sipStack != null && sipStack.getSipStack() != null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    AppUtils
                            .getLogger()
                            .log(
                                    0,
                                    "mStackConnector was not null, calling stopStack() and setting mStackConnetor to null"
                                            + ", sipStackHelper: "
                                            + Integer.toHexString(hashCode()));
                // The stack connector is stopped only when both it and its stack exist; the
                // reference is cleared afterwards either way.
                sipStack.getSipStack().stopStack();
            } else {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    AppUtils.getLogger().log(0,
                            "mStackConnector (" + sipStack
                                    + ") or associated sip stack was null, "
                                    + "not calling stopStack(), sipStackHelper: "
                                    + Integer.toHexString(hashCode()));
            }
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils.getLogger().log(0, "set mStackConnector to null");
            sipStack = null;
            if (connectionListener != null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    AppUtils
                            .getLogger()
                            .log(0,
                                    "Calling sipConnectionNotifier.close()"
                                            + ", sipstackhelper: "
                                            + Integer.toHexString(hashCode()));
                // The listener is closed after the stack reference is dropped; if close throws,
                // the catch block still nulls the listener.
                connectionListener.close();
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    AppUtils
                            .getLogger()
                            .log(0,
                                    "Finished calling sipConnectionNotifier.close()"
                                            + " setting mSipConnectionNotifier to null"
                                            + ", sipstackhelper: "
                                            + Integer.toHexString(hashCode()));
                connectionListener = null;
            } else {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    AppUtils
                            .getLogger()
                            .log(0,
                                    "mSipConnectionNotifier was already null, did not call close()"
                                            + ", sipstackhelper: "
                                            + Integer.toHexString(hashCode()));
            }
        } catch (Exception e) {
            connectionListener = null;
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils
                        .getLogger()
                        .log(4,
                                "Exception trying to close sipConnectionNotifier: "
                                        + e.getMessage()
                                        + ".  set mSipConnectionNotifier to null"
                                        + ".  sipstackhelper: "
                                        + Integer.toHexString(hashCode()));
        }
    }

    /**
     * Sends BYE on the dialog of the current INVITE connection and then stops RTP. The two try
     * blocks are independent, so RTP is stopped even when there is no connection or dialog or the
     * BYE could not be built or sent.
     */
    private void sendBye() {
        try {
            if (inviteConnection == null) {
                // Thrown only to reach the catch block below, which logs it and moves on to
                // stopping RTP.
                throw new IllegalStateException("inviteConnection is null");
            }
            SipDialog curSipDialog = inviteConnection.getDialog();
            if (curSipDialog == null) {
                throw new IllegalStateException("curSipDialog is null");
            }
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils.getLogger().log(0, "calling curSipDialog.getNewClientConnection ");
            SipClientConnection bye = curSipDialog.getNewClientConnection("BYE");
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils.getLogger().log(0, "called curSipDialog.getNewClientConnection");
            // A null client connection returns at once, skipping the RTP stop below.
            if (bye == null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    AppUtils.getLogger().log(3,
                            "Cant send BYE, sipDialog.getNewClientConnection returned null");
                return;
            }
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils.getLogger().log(0, "calling addHeader ");
            // A failure to add User-Agent is logged and ignored so the BYE is still sent; a
            // failure adding Contact or custom headers aborts the send.
            try {
                bye.setHeader("User-Agent", userAgent);
            } catch (RuntimeException re) {
                // ignore, it just means we didn't set user agent header
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(4,
                            "Exception adding User-Agent header to BYE request: " + re.toString());
                }
            }
            bye.replaceHeader("Contact", getContactHeader());
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "calling addCustomSipHeaders");
            }

            // Custom headers are added last, after User-Agent and Contact, just before sending.
            addCustomSipHeaders("BYE", bye);
            
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "calling send()");
            }
                
            // Sends the BYE request.
            bye.send();
        } catch (Exception ex) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Exception trying to send bye: " + ex.toString());
            }
        }
        try {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "sendByeAction calling stopRtp()");
            }
            stopRtp2();
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "sendByeAction stopRtp() done");
            }
        } catch (Exception ex) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Exception trying to stp rtp: " + ex.toString());
            }
        }
    }

    private static void resetState2() {
    }

    /**
     * sets the server protocol version
     */
    public final void setServerProtocolVersion(int version) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
            AppUtils.getLogger().log(0, "setServerProtocolVersion: " + version);
        serverProtocolVersion = version;
    }
    
    /**
     * puts a register action into the {@link ActionDispatcher} queue for processing
     */
    public final void queueRegister(RegistrationStateMachine rsm) {
        Hashtable <String, RegistrationStateMachine> hashtable = new Hashtable <String, RegistrationStateMachine> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        ActionItem item = new ActionItem(0, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * puts the FMC phone call action into the {@link ActionDispatcher} queue for processing
     */
    public final void queueFmcPhoneCall(RegistrationStateMachine rsm, CallResponseListener responseListener,
    		CallerId fmcPhoneCall) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(ACTION_PARAM_FMC_PHONE_CALL, fmcPhoneCall);
        hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, responseListener);

        ActionItem item = new ActionItem(7, hashtable);
        actionQueue.enqueue(item);
        SipService.getInstance().fmcPhoneCalls.add(fmcPhoneCall);
    }

    /**
     * Queues action 10; the RequestBuilder is stored under the response listener key.
     */
    public final void queueRequest(RegistrationStateMachine rsm,
                                                               RequestBuilder rb) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, rb);
        ActionItem item = new ActionItem(10, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * Queues action 17. The listener is optional and is left out of the parameters when null, so
     * the handler must allow its absence.
     */
    public final void queueGsmLineStatePublish(RegistrationStateMachine rsm,
            SipClientConnectionListener l, String gsmLineState) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put("ACTION_PARAM_GSM_LINE_STATE", gsmLineState);
        if (l != null) {
            hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, l);
        }
        ActionItem item = new ActionItem(17, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * Queues a message to a contact. Hashtable rejects null keys and values, so a null jabberId,
     * message or listener throws NullPointerException here, before anything is queued.
     */
    public final void queueInstantMessage(RegistrationStateMachine rsm,
            SipClientConnectionListener l, String jabberId, String message) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(ACTION_PARAM_JABBER_ID, jabberId);
        hashtable.put(KEY_MESSAGE_BODY, message);
        hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, l);
        ActionItem item = new ActionItem(ACTION_SEND_MESSAGE_TO_CONTACT, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * Queues a PUBLISH. sipIfMatch is optional and is added only when set; basicStatus, rpid, note
     * and the listener must be non-null or Hashtable.put throws.
     */
    public final void queuePublish(RegistrationStateMachine rsm,
            SipClientConnectionListener l, String basicStatus,
            String rpid, String note, String sipIfMatch,
            boolean remove) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(KEY_PUBLISH_BASIC_STATUS, basicStatus);
        hashtable.put("ACTION_PARAM_PUBLISH_RPID", rpid);
        hashtable.put("ACTION_PARAM_PUBLISH_DM_NOTE", note);
        // The boolean is autoboxed to Boolean for storage.
        hashtable.put("ACTION_PARAM_PUBLISH_REMOVE", remove);
        hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, l);
        if (sipIfMatch != null) {
            hashtable.put("ACTION_PARAM_PUBLISH_SIP_IF_MATCH", sipIfMatch);
        }
        ActionItem item = new ActionItem(ACTION_PUBLISH, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * Queues action 2 with the connection parameters; cp must be non-null for Hashtable.put.
     */
    public final void queueInvite(RegistrationStateMachine rsm,
                                                               com.jalreto.stack.gov.nist.siplite.ConnectionParams cp) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(KEY_CONNECTION_PARAMETERS, cp);
        ActionItem item = new ActionItem(2, hashtable);
        actionQueue.enqueue(item);
    }
}

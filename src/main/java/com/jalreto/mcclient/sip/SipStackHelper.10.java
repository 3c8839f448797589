package com.jalreto.mcclient.sip;

import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipDialog;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.gov.nist.microedition.sip.SipConnectionFactory;
import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import android.os.Build;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallerId;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.media.AudioRecorder;
import com.jalreto.mcclient.media.RtpManager;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.LineStateListener;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * Single worker thread that drains the action queue and runs each SIP action in turn, so
 * registration, calls, presence and line-state requests never run at the same time. Callers hand
 * over work as action items instead of touching the stack directly.
 */
public final class SipStackHelper extends Thread implements SipServerConnectionListener {

    public static final int ACTION_DEREGISTER = 1;
    public static final String KEY_PUBLISH_SIP_IF_MATCH = "ACTION_PARAM_PUBLISH_SIP_IF_MATCH";
    public static final String KEY_PUBLISH_BASIC_STATUS = "ACTION_PARAM_PUBLISH_BASIC_STATUS";
    public static final String KEY_PUBLISH_RPID = "ACTION_PARAM_PUBLISH_RPID";
    public static final int ACTION_SEND_DTMFS = 3;
    public static final int ACTION_INVITE = 5;
    public static final int ACTION_SEND_DTMF = 9;
    public static final int ACTION_HANG_UP = 11;
    public static final int ACTION_PUBLISH = 13;
    public static final int ACTION_RE_INVITE = 14;
    public static final int ACTION_CANCEL = 17;

    // Action parameters
    public static final String KEY_REG_STATE_MACHINE = "ACTION_PARAM_REG_STATE_MACHINE";
    public static final String ACTION_PARAM_JABBER_ID = "ACTION_PARAM_JABBER_ID";
    public static final String ACTION_PARAM_RESPONSE_LISTENER = "ACTION_PARAM_RESPONSE_LISTENER";
    public static final String KEY_MESSAGE_BODY = "ACTION_PARAM_MESSAGE_BODY";

    public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";

    /**
     * These static values are read from settings once, when the class is loaded. Changes to the
     * settings made later are not seen by this class until the process starts again.
     */
    private static String userName = ClientSettings.getSipUsername();
    private static String authName = ClientSettings.getSipRegistrar();
    private static int SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getSipPort());
    private static String serverHost = ClientSettings.getSipServerHost();
    private static int serverPort = AppUtils.toInt(ClientSettings.getSipServerPort());

    /**
     * Built once from the app version and device build fields, then sent as User-Agent on every
     * request made here.
     */
    private static String userAgent = "Android MC Client #" + VersionInfo.getVersionLabel() + " #" + Build.MANUFACTURER +
        " " + Build.MODEL + " (" + Build.DEVICE + ") #" + Build.VERSION.RELEASE;
    private volatile RtpManager rtpManager;

    protected int rtpPort;

    private String localHost;

    SipClientConnection inviteClient;

    SipConnection inviteConnection;

    private SipConnectionNotifier connectionListener;

    private volatile boolean running;
    
    private SipStackConnector sipStack;

    protected Hashtable lookupTable;

    private int counter;

    private final ActionDispatcher actionQueue;


    @Override
    public final void run() {
        // All diagnostic logging in this class is behind this one flag. With the flag off,
        // failures are swallowed without any trace.
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0,
                    "Thread-Debug-Start-Runnable:: " + this.getClass().getName() + '@' +
                            Integer.toHexString(this.hashCode()));
        }

        // running is volatile so a change made on another thread is seen here. It is only checked
        // between items, so the current action always runs to the end first.
        while (this.running) {

            ActionItem actionItem = null;
            try {
                // The wait for the next item can end in an InterruptedException. That is only
                // logged below, and the loop keeps going while running is still true, so
                // interrupting the thread alone does not stop it.
                actionItem = (ActionItem) this.actionQueue.pop();
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(0, "SipStackHelper: mFmcBlockingQueue.pop(); action.actionId: " + actionItem.actionId);
                }

                switch (actionItem.actionId) {

                    case ACTION_DEREGISTER: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_DO_DEREGISTER");

                        }

                        RegistrationStateMachine registrationStateMachine = (RegistrationStateMachine) actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        // An expiry of 0 asks the registrar to remove the binding. This is how
                        // deregistration differs from the register case below.
                        register2(0, registrationStateMachine);

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_DO_DEREGISTER");
                        }
                        break;
                    }
                    case 0:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0, "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_DO_REGISTER");

                        }

                        RegistrationStateMachine registrationStateMachine = (RegistrationStateMachine)
                        actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        // Registers again using the configured expiry. Register and deregister
                        // share register2 and differ only in this value.
                        register2(ClientSettings.getRegistrationExpiry(), registrationStateMachine);

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_DO_REGISTER");

                        }
                        break;

                    case 2:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0, "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_OPEN_SIP_CONNECTION");
                        }

                        RegistrationStateMachine stateMachine = (RegistrationStateMachine)
                                actionItem.params.get(KEY_REG_STATE_MACHINE);
                        ConnectionParams parms = (ConnectionParams)
                                actionItem.params.get("ACTION_PARAM_CONNECTION_PARAMETERS");
                        openSipConnection(stateMachine, parms);

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_OPEN_SIP_CONNECTION");
                        }
                        break;

                    case 4:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0, "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_CLOSE_SIP_CONN_NOTIFIER");
                        }

                        actionItem.params.get(KEY_REG_STATE_MACHINE);
                        stopStack2();

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_CLOSE_SIP_CONN_NOTIFIER");
                        }
                        break;

                    case 7:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SIP_INVITE");

                        }

                        CallerId phoneCall = (CallerId) actionItem.params.get(FMC_PHONE_CALL_PARAM);
                        stateMachine = (RegistrationStateMachine) actionItem.params.get(KEY_REG_STATE_MACHINE);
                        CallResponseListener callListener = (CallResponseListener) actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);
                        try {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(0,
                                    "initiateInviteAction() destNum: " + phoneCall.number + " responseListener: " + callListener);
                            }
                            if (sipStack == null) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(3, "sip stack not initialized, cannot initiate invite");
                                }
                                callListener.onError("sip stack not initialized, cannot initiate invite");
                            } else {
                                String ipAddress = SipStackConnector.getLocalAddress();
                                Random rand = new Random();
                                int upper = ClientSettings.getRtpPortBase();
                                // Picks a random media port starting at the default port, with an
                                // offset from 0 up to upper - 1. For example, with a base of 1000
                                // and a default port of 10000, a draw of 3 gives 10003. A base of
                                // zero or less makes nextInt throw; the catch below only logs
                                // that, so no INVITE goes out.
                                rtpPort = rand.nextInt(upper) + ClientSettings.getRtpDefaultPort();
                                // Rounds an odd port up to the next even one, so 10003 becomes
                                // 10004 and 10004 stays 10004. RTP takes the even port and RTCP
                                // the odd port after it. The result can go one past the top of the
                                // random range.
                                rtpPort = rtpPort + (rtpPort % 2);
                                int interval = ClientSettings.getPacketInterval();

                                String sdpBody;
                                if (ClientSettings.isUlawCodec())
                                    sdpBody = SdpMessage.pcmuSendRecvSdp(ipAddress, rtpPort, interval, SipUtil.isRoaming());
                                else
                                    sdpBody = SdpMessage.ilbcSendRecvSdp(ipAddress, rtpPort, interval, SipUtil.isRoaming());

                                ConnectionParams connParams = stateMachine.sipStack;
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(1, "Sending invite  message to: " + serverHost + ':' + serverPort);
                                }
                                String destination = "sip:" + phoneCall.number + '@' + serverHost + ':' + serverPort;
                                Logger.log("Starting outgoing VoIP call to destination " + destination);
                                if (sipStack == null) {
                                    throw new IllegalStateException("No valid stack connector.");
                                }
                                // The INVITE is addressed to the number at the configured server
                                // host and port. The connection is kept in a field because a later
                                // BYE needs its dialog.
                                inviteClient = (SipClientConnection) SipConnectionFactory.openClientConnection(destination, connParams, sipStack);
                                // inviteConnection refers to the same object as inviteClient. The
                                // BYE action reads the dialog from inviteConnection, so it only
                                // works after an INVITE has been set up here.
                                inviteConnection = inviteClient;
                                inviteClient.setListener((SipClientConnectionListener) callListener);
                                inviteClient.initRequest("INVITE", connectionListener);
                                inviteClient.setCredentials(ClientSettings.getUsername(),
                                        ClientSettings.getPassword(), authName);
                                inviteClient.setHeader("User-Agent", userAgent);
                                inviteClient.replaceHeader("From", buildFromHeader(inviteClient.getFromHeader()));
                                inviteClient.setHeader("Contact", getContactHeader());
                                // The length is taken from the same SDP string that is written
                                // below, so the two must be built from one value.
                                inviteClient.addHeader("Content-Length", String.valueOf(sdpBody.length()));
                                inviteClient.addHeader("Content-Type", "application/sdp");
                                addCustomSipHeaders("INVITE", inviteClient);
                                AppUtils.trace();
                                // The call monitor thread starts before the SDP body is written.
                                // If writing the body fails, the monitor is already running.
                                CallMonitorThread callMonitorThread = new CallMonitorThread(this);
                                callMonitorThread.start();
                                // send it
                                OutputStream outputStream = inviteClient.openContentOutputStream();
                                outputStream.write(sdpBody.getBytes());
                                outputStream.close();
                            }
                        } catch (Exception e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(4, "Exception trying to send invite: " + e.toString());
                            }
                        }
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_SIP_INVITE");

                        }
                        break;

                    case ACTION_SEND_DTMFS:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_DO_SEND_DTMFS");

                        }

                        {
                            String dtmfParam = (String) actionItem.params.get("ACTION_PARAM_DTMFS_TO_SEND");
                            SipClientConnectionListener _responseListener = (SipClientConnectionListener)
                            actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);
                            stateMachine = (RegistrationStateMachine) actionItem.params.get(KEY_REG_STATE_MACHINE);
                            sendDtmf2(dtmfParam, stateMachine, _responseListener);

                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(0,
                                        "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                        " Finish Action: ACTION_DO_SEND_DTMFS");
                            }
                            break;
                        }

                    case 8:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                " Start Action: ACTION_SIP_BYE");

                        }
                        actionItem.params.get(KEY_REG_STATE_MACHINE);
                        sendBye: {
                            try {
                                // BYE needs the dialog set up by the last INVITE. With no INVITE
                                // done yet, the outer catch logs this and RTP is still stopped.
                                if (inviteConnection == null) {
                                    throw new IllegalStateException("inviteConnection is null");
                                }

                                SipDialog curSipDialog = inviteConnection.getDialog();
                                if (curSipDialog == null) {
                                    throw new IllegalStateException("curSipDialog is null");
                                }

                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0, "calling curSipDialog.getNewClientConnection ");
                                }

                                SipClientConnection connection = curSipDialog.getNewClientConnection("BYE");

                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0,"called curSipDialog.getNewClientConnection");
                                }

                                if (connection == null) {
                                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                        AppUtils.getLogger().log(3, "Cant send BYE, sipDialog.getNewClientConnection returned null");
                                    }
                                    // without a BYE connection RTP is not stopped either
                                    break sendBye;
                                }

                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0, "calling addHeader ");
                                }

                                // A failure to add User-Agent is not treated as fatal. The BYE is
                                // still sent without that header.
                                try {
                                    connection.setHeader("User-Agent", userAgent);
                                } catch (RuntimeException e) {
                                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                        AppUtils.getLogger().log(4, "Exception adding User-Agent header to BYE request: " + e.toString());
                                    }
                                }
                                connection.replaceHeader("Contact", getContactHeader());

                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0,"calling addCustomSipHeaders");
                                }
                                addCustomSipHeaders("BYE", connection);

                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0,"calling send()");
                                }
                                connection.send();

                            } catch (Exception e) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(4, "Exception trying to send bye: " + e.toString());
                                }
                            }

                            // This runs in its own try, so RTP is stopped even when building or
                            // sending the BYE threw. It is skipped only through the labelled break
                            // above.
                            try {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0,"sendByeAction calling stopRtp()");
                                }
                                stopRtp2();
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0,"sendByeAction stopRtp() done");
                                }
                            } catch (Exception e) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(4, "Exception trying to stp rtp: " + e.toString());
                                }
                            }
                        }
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_SIP_BYE");
                        }
                        break;

                    case 11: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0, "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SIP_MESSAGE");

                            }
                            stateMachine = (RegistrationStateMachine) actionItem.params.get(KEY_REG_STATE_MACHINE);
                            String destinationJabberId = (String) actionItem.params.get(ACTION_PARAM_JABBER_ID);
                            String messageBody = (String) actionItem.params.get(KEY_MESSAGE_BODY);
                            SipClientConnectionListener responseListener = (SipClientConnectionListener) actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                            try {
                                String loginId = "sip:" + userName + '@' + serverHost;
                                ConnectionParams connParams = stateMachine.sipStack;
                                // Both checks run before a connection is created. If either is
                                // missing, no request object is built and the outer catch logs the
                                // error.
                                if (sipStack == null) {
                                    throw new IllegalStateException("No valid stack connector.");
                                }
                                if (connectionListener == null) {
                                    throw new IllegalStateException("No sip connection");
                                }
                                SipClientConnection conn = (SipClientConnection) SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
                                // A listener passed in with the item takes priority. The default
                                // is only used so that responses to this request still have a
                                // handler.
                                if (responseListener == null) {
                                    responseListener = new DefaultResponseListener();
                                }
                                conn.setListener(responseListener);
                                conn.initRequest("MESSAGE", connectionListener);
                                conn.setHeader("Route", getRouteUri());
                                conn.replaceHeader("From", buildFromHeader(conn.getFromHeader()));
                                conn.setHeader("Contact", getContactHeader());
                                conn.replaceHeader("To", buildSipUri(destinationJabberId));
                                conn.setHeader("User-Agent", userAgent);
                                conn.setHeader("Supported", "100rel, timer");
                                conn.setHeader("Content-Length", String.valueOf(messageBody.length()));
                                conn.setHeader("Content-Type", "text/html");
                                addCustomSipHeaders("MESSAGE", conn);

                                OutputStream out = conn.openContentOutputStream();
                                out.write(messageBody.getBytes());
                                out.close();
                            } catch (Exception e) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(4, "Error sending Instant Message: " + e.toString());
                                }
                                // Rethrowing does not stop the worker: the outer catch logs the
                                // error and the loop moves on to the next item. The caller only
                                // learns of the failure through its listener, if at all.
                                throw e;
                            }

                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(0,
                                        "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                        " Finish Action: ACTION_SIP_MESSAGE");

                            }
                            break;
                        }

                    case 5:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SHUT_DOWN_STACK");

                        }
                        // Ends the loop once this item is done. Items still queued after this one
                        // are never handled by this thread.
                        this.running = false;
                        break;

                    case 10:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_HANDOVER_GSM2SIP");

                        }
                        RequestBuilder builder = (RequestBuilder)actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);
                        stateMachine = (RegistrationStateMachine) actionItem.params.get(KEY_REG_STATE_MACHINE);
                        requestHandover(stateMachine, builder);

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_HANDOVER_GSM2SIP");

                        }
                        break;

                    case 12: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SIP_SUBSCRIBE");

                        }
                        stateMachine = (RegistrationStateMachine)
                                actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        String destinationJabberId =
                                (String)actionItem.params.get(ACTION_PARAM_JABBER_ID);
                        SipClientConnectionListener responseListener = (SipClientConnectionListener)
                                actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                        try {
                            String loginId = "sip:"+ userName +'@'+ serverHost;
                            ConnectionParams connParams = stateMachine.sipStack;
                            if (sipStack == null) {
                                throw new IllegalStateException("No valid stack connector");
                            }
                            if (connectionListener == null) {
                                throw new IllegalStateException("No sip connection ");
                            }
                            SipClientConnection conn = (SipClientConnection)
                                    SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
                            // The false argument to PresenceResponseListener is passed as given. A
                            // listener passed in with the item replaces this default.
                            if (responseListener==null) {
                                responseListener = new PresenceResponseListener(false);
                            }
                            conn.setListener(responseListener);
                            conn.initRequest("SUBSCRIBE", connectionListener);
                            conn.setHeader("Event", "presence");
                            conn.replaceHeader("From", buildFromHeader(conn.getFromHeader()));
                            conn.setHeader("Contact", getContactHeader());
                            conn.replaceHeader("To", buildSipUri(destinationJabberId));
                            conn.setHeader("User-Agent", userAgent);
                            conn.setHeader("Supported", "100rel, timer");
                            conn.setHeader("Content-Length", "0");
                            // The subscription is asked to last 28800 seconds, which is 8 hours.
                            // After that it needs to be renewed.
                            conn.addHeader("Expires", "28800");
                            addCustomSipHeaders("SUBSCRIBE", conn);

                            conn.send();
                        } catch (Exception e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(4, "Error sending SIP SUBSCRIBE: " + e.toString());
                            }
                            throw e;
                        }

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_SIP_SUBSCRIBE");

                        }
                        break;
        }


                    case ACTION_PUBLISH: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SIP_PUBLISH");

                            }
                            stateMachine = (RegistrationStateMachine)
                                    actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                            String basicStatus =
                                    (String)actionItem.params.get(KEY_PUBLISH_BASIC_STATUS);
                            String activity = (String)actionItem.params.get(KEY_PUBLISH_RPID);
                            String dmNote = (String)actionItem.params.get("ACTION_PARAM_PUBLISH_DM_NOTE");
                            String sipIfMatch = (String)actionItem.params.get(KEY_PUBLISH_SIP_IF_MATCH);
                            // A missing remove flag makes this unboxing throw before the try
                            // block. The outer catch then logs it and nothing is published.
                            boolean remove = ((Boolean) actionItem.params.get("ACTION_PARAM_PUBLISH_REMOVE")).booleanValue();
                            SipClientConnectionListener responseListener = (SipClientConnectionListener)
                                    actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                            try {
                            String loginId = "sip:"+ userName +'@'+ serverHost;

                            ConnectionParams connParams = stateMachine.sipStack;
                            if (sipStack == null) {
                                throw new IllegalStateException(
                                        "No valid stack connector, not sending PUBLISH message");
                            }
                            if (connectionListener == null) {
                                throw new IllegalStateException(
                                        "No sip connection -- not sending PUBLISH message");
                            }
                            SipClientConnection conn = (SipClientConnection) SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
                            if (responseListener==null) {
                                responseListener = new RequestBuilder("PUBLISH");
                            }
                            conn.setListener(responseListener);
                            conn.initRequest("PUBLISH", connectionListener);
                            conn.setHeader("Event", "presence");
                            conn.setHeader("Route", getRouteUri());
                            conn.replaceHeader("From", buildFromHeader(conn.getFromHeader()));
                            conn.setHeader("Contact", getContactHeader());
                            conn.setHeader("User-Agent", userAgent);
                            // SIP-If-Match is only sent when an entity tag is given. That makes
                            // the request update or remove existing published state; without it
                            // the request publishes new state.
                            if (sipIfMatch != null) {
                                conn.setHeader("SIP-If-Match", sipIfMatch);
                            }
                            addCustomSipHeaders("PUBLISH", conn);

                            conn.setHeader("Supported", "100rel, timer");
                            // Removal is sent as Expires 0 with no body. A normal publish lasts
                            // 3600 seconds, which is 1 hour, and carries the PIDF document.
                            if (remove) {
                                conn.setHeader("Expires", "0");
                                conn.send();
                            } else {
                                conn.setHeader("Expires", "3600");

                                // Status, activity, note and user name are put into the XML
                                // exactly as given. The activity string becomes an element name,
                                // so it must be a valid XML name.
                                String body = "<?xml version=\"1.0\" encoding=\"US-ASCII\" standalone=\"yes\"?>" +
                                        "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" " +
                                        "xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" xmlns:c=\"urn:ietf:params:xml:ns:pidf:cipid\" " +
                                        "entity=\"" + loginId + "\"><tuple id=\"e9f7a6f179d8e943\"><status> <basic>" + basicStatus + "</basic>" +
                                        "</status></tuple><dm:person id=\"" + userName + "\"><rpid:activities> <rpid:" + activity + "/></rpid:activities> <dm:note>" +
                                        dmNote + "</dm:note></dm:person></presence>";

                                // Content-Length counts the same string that is written below.
                                conn.setHeader("Content-Length", String.valueOf(body.length()));
                                conn.setHeader("Content-Type", "application/pidf+xml");

                                OutputStream out = conn.openContentOutputStream();
                                out.write(body.getBytes());
                                out.close();
                            }
                            // Written through Logger without checking the debug flag, so this line
                            // appears whatever that flag is set to.
                            Logger.log("FmcSipStackHelper", "sendPublish() - sent - remove ? " + remove + ", sip-if-match=" + sipIfMatch);
                        } catch (Exception e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(4, "Error sending SIP PUBLISH: " + e.toString());
                            }
                            throw e;
                        }

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_SIP_PUBLISH");

                        }
                        break;
        }


                    case 14: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SIP_PRESENCE_INVITATION_RESPONSE");

                        }
                        stateMachine = (RegistrationStateMachine)
                                actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        String invitingParty =
                                (String)actionItem.params.get("ACTION_PARAM_INVITING_PARTY");

                            String accepted = (String)actionItem.params.get("ACTION_PARAM_ACCEPT_INVITATION");
                        boolean decision = AppUtils.toBoolean(accepted);
                        SipClientConnectionListener responseListener = (SipClientConnectionListener)
                                actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                            try {
                            String loginId = "sip:" + userName + '@' + serverHost;
                            // Only a value that AppUtils.isTrue accepts gives accept. Anything
                            // else, including a missing value, gives deny.
                            String decisionXml = (decision == true) ? "<accept/>" : "<deny/>";

                            String body = "<?xml version='1.0' encoding='UTF-8'?>" +
                                    "<invitation><id>" +
                                    invitingParty + "</id>" +
                                    decisionXml + "</invitation>";

                            // The connection parameters come from the state machine, so a missing
                            // state machine fails here, before any request is built.
                            ConnectionParams connParams = stateMachine.sipStack;
                            if (sipStack == null) {
                                throw new IllegalStateException("No valid stack connector");
                            }
                            if (connectionListener == null) {
                                throw new IllegalStateException("No sip connection");
                            }
                            SipClientConnection conn = (SipClientConnection) SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
                            if (responseListener==null) {
                                responseListener = new RequestBuilder("NOTIFY");
                            }
                            conn.setListener(responseListener);
                            conn.initRequest("NOTIFY", connectionListener);
                            conn.setHeader("Event", "PresenceInvitation");
                            conn.setHeader("Route", getRouteUri());
                            conn.replaceHeader("From", buildFromHeader(conn.getFromHeader()));
                            conn.setHeader("Contact", getContactHeader());
                            conn.setHeader("User-Agent", userAgent);
                            conn.setHeader("Supported", "100rel, timer");
                            conn.setHeader("Content-Length", String.valueOf(body.length()));
                            conn.setHeader("Content-Type", "application/xml");
                            addCustomSipHeaders("NOTIFY", conn);

                            OutputStream out = conn.openContentOutputStream();
                            out.write(body.getBytes());
                            out.close();
                        } catch (Exception e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(4, "Error sending SIP NOTIFY: " + e.toString());
                            }
                            throw e;
                        }

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_SIP_PRESENCE_INVITATION_RESPONSE");

                        }
                        break;
                    }

                    case 17: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_NOTIFY_GSM_LINE_STATE");

                        }

                        stateMachine = (RegistrationStateMachine)
                                actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        String lineStateState =
                                (String)actionItem.params.get("ACTION_PARAM_GSM_LINE_STATE");

                        LineStateListener lineStateListener = (LineStateListener)
                                actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                        try {
                            String loginId = "sip:" + userName + '@' + serverHost;

                            ConnectionParams connParams = stateMachine.sipStack;
                            if (sipStack == null) {
                                throw new IllegalStateException(
                                        "No valid stack connector, not sending NOTIFY message");
                            }
                            if (connectionListener == null) {
                                throw new IllegalStateException(
                                        "No sip connection -- not sending NOTIFY message");
                            }
                            SipClientConnection conn = (SipClientConnection) SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
                            // Here the line-state listener is also the response listener, so it
                            // has to be of the stack listener type.
                            conn.setListener((SipClientConnectionListener) lineStateListener);
                            conn.initRequest("NOTIFY", connectionListener);
                            conn.replaceHeader("From", buildFromHeader(conn.getFromHeader()));
                            conn.setHeader("Route", getRouteUri());
                            conn.setHeader("Contact", getContactHeader());
                            addCustomSipHeaders("NOTIFY", conn);
                            // The expiry comes from the listener, so a missing listener throws
                            // here. The outer catch then logs it.
                            conn.setHeader("Expires", lineStateListener.getExpires() + "");
                            conn.setHeader("User-Agent", userAgent);
                            conn.setHeader("Content-Length", "0");
                            conn.setHeader("Event", "gsmlinestate");
                            // The GSM line state travels in a header, and Content-Length is 0
                            // because there is no body.
                            conn.setHeader("X-GSM-State", lineStateState);

                            conn.send();
                        } catch (Exception e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(4, "Error sending SIP NOTIFY: " + e.toString());
                            }
                            throw e;
                        }

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_NOTIFY_GSM_LINE_STATE");

                        }
                        break;
        }
                }
            } catch (InterruptedException e) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(4, "SIP stack helper thread was interrupted");
                }
            } catch (Exception e) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(4, "Error popping or processing message from mFmcBlockingQueue: " + e.toString());
                }
            }
        }

        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(1,
                    "Thread-Debug-Stop-Runnable: " + this.getClass().getName() + '@' +
                            Integer.toHexString(this.hashCode()));
        }
    }


    /**
     * Stops the media engine only when an RTP manager has been set. With none set, this does
     * nothing.
     */
    public final void stopMedia() {
        if (rtpManager != null) {
            AudioRecorder.releaseAll();
        }
    }
}

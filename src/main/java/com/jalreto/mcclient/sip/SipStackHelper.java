/*
 * Runs a worker thread that pops ActionItem codes from an ActionDispatcher and turns each into SIP
 * work: opening the listening connection, REGISTER and de-register, INVITE, BYE, DTMF, MESSAGE,
 * SUBSCRIBE, PUBLISH and NOTIFY. Public queue methods pack parameters into a Hashtable under the
 * ACTION_PARAM keys and enqueue them, and run handles the items one by one until the shut-down
 * code clears running. Incoming requests reach notifyRequest, which answers by method and
 * Content-Type and hands calls, presence, voicemail, call-reverse and messages to SipService and
 * related services. Both paths share the notifier, stack connector and invite connection fields.
 * RTP control is serialised on SYNC_LOCK.
 */
package com.jalreto.mcclient.sip;

import android.os.Build;
import com.jalreto.compat.javax.microedition.io.ConnectionNotFoundException;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.events.InstantMessage;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.headers.SipHeaderCustomizer;
import com.jalreto.mcclient.media.AudioRecorder;
import com.jalreto.mcclient.media.MediaSession;
import com.jalreto.mcclient.media.RtpManager;
import com.jalreto.mcclient.media.stack.RtpException;
import com.jalreto.mcclient.media.stack.SrtpHandler;
import com.jalreto.mcclient.service.LineStateListener;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.callstatus.Alert;
import com.jalreto.mcclient.service.callstatus.AlertParser;
import com.jalreto.mcclient.service.ui.ConnectionNotice;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionErrorListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipDialog;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.core.ParseException;
import com.jalreto.stack.gov.nist.microedition.sip.SipClientConnectionImpl;
import com.jalreto.stack.gov.nist.microedition.sip.SipConnectionFactory;
import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.stack.gov.nist.siplite.SipStackConfig;
import com.jalreto.stack.gov.nist.siplite.header.CSeqHeader;
import com.jalreto.stack.gov.nist.siplite.header.ContactHeader;
import com.jalreto.stack.gov.nist.siplite.header.ExpiresHeader;
import com.jalreto.stack.gov.nist.siplite.header.Header;
import com.jalreto.stack.gov.nist.siplite.header.HeaderFactory;
import com.jalreto.stack.gov.nist.siplite.message.SipRequest;
import com.jalreto.util.LogLevel;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallDirection;
import com.jalreto.util.CallerId;
import com.jalreto.util.SrtpKeys;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Controls SIP stack primitives including sending SIP registration messages. Runs on a separate
 * thread.
 */
public final class SipStackHelper extends Thread implements SipServerConnectionListener {

	// action codes
	public static final int ACTION_NONE = 0;

	/**
	 * run handles code 1 by calling register with an expiry of 0, which de-registers. unregister
	 * enqueues it with only the state machine. ACTION_1 has the same value, so either name reaches
	 * that branch.
	 */
	public static final int ACTION_DEREGISTER = 1;

	/**
	 * run's switch treats code 2 as opening the SIP connection, not as a de-register. connect
	 * enqueues it with the state machine and the ConnectionParams, and the branch passes both to
	 * openSipConnection.
	 */
	public static final int ACTION_DEREGISTER2 = 2;

	/**
	 * sendDtmfs enqueues this code. run reads the digit string, the response listener and the
	 * state machine back out of the item and passes them to sendDtmf, which picks NOTIFY,
	 * dtmf-relay INFO or plain INFO.
	 */
	public static final int ACTION_SEND_DTMFS = 3;

	/**
	 * run handles this code by clearing running, so the loop ends after the current item and any
	 * items queued behind it are never processed. shutDown stops the stack before enqueuing it.
	 */
	public static final int ACTION_SHUT_DOWN_STACK = 5;

	public static final int ACTION_HOLD = 6;

	public static final int ACTION_UNHOLD = 7;

	/**
	 * run's switch treats code 8 as the BYE action: it sends a BYE in the current invite dialog
	 * and then stops RTP. sendBye enqueues 8 together with the state machine.
	 */
	public static final int ACTION_SEND_MESSAGE = 8;

	public static final int ACTION_SEND_DTMF = 9;

	/**
	 * run handles code 10 as the GSM-to-SIP handover request. queueRequest enqueues it with a
	 * RequestBuilder under the response-listener key, and the branch calls requestHandover with
	 * it.
	 */
	public static final int ACTION_TRANSFER = 10;

	/**
	 * run handles code 12 as a presence SUBSCRIBE. queueSubscribe enqueues it with the target id
	 * and an optional listener.
	 */
	public static final int ACTION_ACCEPT = 12;

	/**
	 * Same value as ACTION_PUBLISH, ACTION_PAUSE_FOR_SPEECH, ACTION_13 and ACTION_STATE. run sends
	 * any item carrying 13 to its PUBLISH branch, which reads the publish keys and unboxes the
	 * remove flag.
	 */
	public static final int STATE_13 = 13;

	/**
	 * Queued together with the inviting party and the accept flag of an invitation.
	 */
	public static final int ACTION_RE_INVITE = 14;

	public static final int ACTION_ANSWER = 15;

	public static final int ACTION_NOTIFY = 16;

	/**
	 * run handles code 17 as the GSM line-state NOTIFY. queueGsmLineStatePublish enqueues it with
	 * the line state and an optional LineStateListener, which also supplies the Expires value.
	 */
	public static final int ACTION_CANCEL = 17;

	// action parameters
	/**
	 * Stores the registration state machine.
	 */
	public static final String KEY_REG_STATE_MACHINE = "ACTION_PARAM_REG_STATE_MACHINE";

	/**
	 * The digits stored under this key are passed to sendDtmf as one string. With dtmf relay
	 * enabled, each character becomes its own INFO.
	 */
	public static final String KEY_DTMFS_TO_SEND = "ACTION_PARAM_DTMFS_TO_SEND";

	/**
	 * connect stores the ConnectionParams under this key, and run's code 2 reads them back by the
	 * same literal text, so the two must stay identical.
	 */
	public static final String KEY_CONNECTION_PARAMETERS = "ACTION_PARAM_CONNECTION_PARAMETERS";

    public static final String ACTION_PARAM_DEST_NUM = "ACTION_PARAM_DEST_NUM";

	/**
	 * Names the destination of MESSAGE and SUBSCRIBE. run wraps its value with buildSipUri into
	 * the To header, while the request URI stays the user's own address.
	 */
	public static final String ACTION_PARAM_JABBER_ID = "ACTION_PARAM_JABBER_ID";

	/**
	 * SIP response listener object.
	 */
	public static final String ACTION_PARAM_RESPONSE_LISTENER = "ACTION_PARAM_RESPONSE_LISTENER";
	
	/**
	 * Holds the same text as ACTION_PARAM_FMC_PHONE_CALL, so the CallerId that queueFmcPhoneCall
	 * stores under that name is found under this one by run's code 7.
	 */
	public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";

	/**
	 * The value stored under this key is copied verbatim into the X-GSM-State header of the
	 * line-state NOTIFY.
	 */
	public static final String KEY_GSM_LINE_STATE = "ACTION_PARAM_GSM_LINE_STATE";

	/**
	 * The text under this key becomes the MESSAGE body. run writes its bytes and sets
	 * Content-Length from the byte count.
	 */
	public static final String KEY_MESSAGE_BODY = "ACTION_PARAM_MESSAGE_BODY";

    /**
     * Its value is placed inside the basic element of the PIDF body that the PUBLISH branch
     * builds.
     */
    public static final String KEY_PUBLISH_BASIC_STATUS = "ACTION_PARAM_PUBLISH_BASIC_STATUS";

    /**
     * Stored only when the caller passes a non-null value. run then copies it into a SIP-If-Match
     * header, so the PUBLISH targets an existing publication.
     */
    public static final String KEY_PUBLISH_SIP_IF_MATCH = "ACTION_PARAM_PUBLISH_SIP_IF_MATCH";

    /**
     * Its value becomes an element name under rpid:activities; for example, away yields an empty
     * rpid:away element.
     */
    public static final String KEY_PUBLISH_RPID = "ACTION_PARAM_PUBLISH_RPID";

    /**
     * The note under this key passes through escapeXml before run places it in the dm:note
     * element.
     */
    public static final String KEY_PUBLISH_DM_NOTE = "ACTION_PARAM_PUBLISH_DM_NOTE";

    /**
     * queuePublish stores it as a Boolean and run unboxes it. True sends Expires 0 with no body;
     * false sends a body with Expires 3600.
     */
    public static final String KEY_PUBLISH_REMOVE = "ACTION_PARAM_PUBLISH_REMOVE";
    /**
     * Inviting party during an incoming call.
     */
    public static final String KEY_INVITING_PARTY = "ACTION_PARAM_INVITING_PARTY";
    /**
     * Flag denoting if an inbound invite is to be accepted or rejected.
     */
    public static final String KEY_ACCEPT_INVITATION = "ACTION_PARAM_ACCEPT_INVITATION";

    public static final String KEY_OUTCALL_FEATURE = "ACTION_PARAM_OUTCALL_FEATURE";

    /**
     * Specifies header to turn on gsm info registration.
     */
    public static final String HEADER_INFO_REG = "X-Jalreto-InfoREG";

    public static final String HEADER_TARGET = "X-Jalreto-Target";

    /**
     * SIP header -- license.
     */
    public static final String HEADER_LICENSE = "X-Jalreto-License";

    /**
     * Responses to a call-reverse NOTIFY carry a header with this name. Its value is accepted on a
     * 200 and rejected on a 406.
     */
    public static final String HEADER_CALL_REVERSE = "X-Jalreto-CallReverse";

    /**
     * MIME type of "application/pidf+xml".
     */
	public static final String MIME_PIDF = "application/pidf+xml";

	/**
     * MIME type of "application/simple-message-summary".
     */
	public static final String MIME_SIMPLE_MESSAGE_SUMMARY = "application/simple-message-summary";

	/**
	 * MIME type of "application/xml".
	 */
	public static final String MIME_XML = "application/xml";

	/**
	 * MIME type of "application/sdp".
	 */
	public static final String MIME_SDP = "application/sdp";

	/**
	 * MIME type of "text/HTML".
	 */
	public static final String MIME_HTML = "text/html";

	/**
	 * MIME type for group call.
	 */
	public static final String MIME_B2BUA_GROUP_CALL = "application/b2bua-group-call";

    /**
     * Tag for the AppUtils.log and logException calls. Several calls spell the same
     * FmcSipStackHelper text out instead of using the constant.
     */
    private static final String LOG_TAG = "FmcSipStackHelper";
	/**
	 * Sent as the Allow header only when register builds a fresh request with expires 0. Refreshes
	 * cloned from a stored request keep whatever Allow that request already had.
	 */
	private static final String ALLOWED_METHODS = "ACK,BYE,CANCEL,OPTIONS,NOTIFY,INFO,MESSAGE";
	/**
	 * Static, so every instance shares it. It is read at class load and read again by the
	 * constructor and reloadSettings, and it is the user part of request URIs, the From URI and
	 * the Contact header.
	 */
	private static String userName = ClientSettings.getSipUsername();

    /**
     * Passed as the third argument of setCredentials, after the username and password that
     * ClientSettings returns at the time of the call.
     */
    private static String authName = ClientSettings.getAuthUsername();

    /**
     * Port of the Route URI built by getRouteUri. The constructor and reloadSettings set it to 0
     * when the setting is empty instead of parsing it.
     */
    private static int SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getSipPort());

	/**
	 * Host of every request URI built here. serverPort below becomes 0 when its setting is empty,
	 * and 0 then appears literally in those URIs.
	 */
	private static String serverHost = ClientSettings.getSipServerHost();
	private static int serverPort = AppUtils.toInt(ClientSettings.getSipServerPort());
	/**
	 * Built once at class load from the version label and the device's Build fields. Outgoing
	 * requests built here set User-Agent to this text.
	 */
	private static String userAgent = "Android MC Client #" + VersionInfo.getVersionLabel() + " #" + Build.MANUFACTURER + " "
			+ Build.MODEL + " (" + Build.DEVICE + ") #" + Build.VERSION.RELEASE;
	/**
	 * Set by the static block and by the constructor. getContactHeader compares it with
	 * equalsIgnoreCase and tolerates null. buildFromHeader, buildSipUri, getRouteUri,
	 * openSipConnection and the fresh REGISTER path call toUpperCase on it, so they need it
	 * non-null.
	 */
	private static String transport = null;

	/**
	 * Guards creation, replacement and control of rtpManager. It is static, so the RTP sections of
	 * all helper instances exclude each other, not only those of one instance.
	 */
	protected static final Object SYNC_LOCK = new Object();

	/**
	 * Handed to every RtpManager this helper creates. setMediaSession is its only writer in this
	 * class.
	 */
	private MediaSession mediaSession;

	/**
	 * The listening notifier opened by openSipConnection. Its local port goes into Contact and
	 * Via, initRequest is given it for every new client request, and stopStack closes and clears
	 * it.
	 */
	private SipConnectionNotifier connectionListener;

    /**
     * Taken from the notifier's getStackConnector. Its null state is what isStackInactive reports,
     * and most senders check it before opening a client connection.
     */
    private SipStackConnector sipStack;

    /**
     * The outgoing INVITE of the current call. The invite paths store the same object in
     * inviteConnection.
     */
    SipClientConnection inviteClient;
	/**
	 * Connection of the current call: either the outgoing INVITE client or the incoming INVITE
	 * server connection. BYE, re-INVITE and in-dialog INFO are opened from its dialog, and
	 * isInviteResponse compares Call-IDs against it.
	 */
	SipConnection inviteConnection;
	/**
	 * CSeq number of the last re-INVITE answered by handleReInvite. An ACK carrying SDP is applied
	 * only when its CSeq equals this value, so ACKs of other transactions are ignored.
	 */
	private int inviteCseq;
	/**
	 * Loop condition of run. Only the shut-down branch clears it, and volatile makes each
	 * iteration read the current value.
	 */
	private volatile boolean running;

	/**
	 * Object used to store parameters only required for specific actions.
	 */
	protected Hashtable paramTable;

    /**
	 * Local RTP port, used for RTP and for holding.
	 */
	protected int rtpPort;

	public static final String PUBLISH_RPID_PARAM = "ACTION_PARAM_PUBLISH_RPID";
	/**
	 * These aliases repeat values used elsewhere in the class (1, 3, 5, 11, 13, 14 and 17) and the
	 * parameter key strings. An item queued under either name is handled by the same branch of
	 * run.
	 */
	public static final int ACTION_1 = 1;
	public static final int ACTION_3 = 3;
	public static final int ACTION_5 = 5;
	public static final int ACTION_11 = 11;
	public static final int ACTION_13 = 13;
	public static final int ACTION_14 = 14;
	public static final int ACTION_17 = 17;
	public static final String JABBER_ID_PARAM = "ACTION_PARAM_JABBER_ID";
	public static final String RESPONSE_LISTENER_PARAM = "ACTION_PARAM_RESPONSE_LISTENER";
	public static final String MESSAGE_BODY_PARAM = "ACTION_PARAM_MESSAGE_BODY";
	public static final String PUBLISH_BASIC_STATUS_PARAM = "ACTION_PARAM_PUBLISH_BASIC_STATUS";
    public static final int ACTION_PAUSE_FOR_SPEECH = 13;
    public static final String ACTION_PARAM_FMC_PHONE_CALL = "ACTION_PARAM_FMC_PHONE_CALL";
    /**
     * run's code 11 sends a MESSAGE to the id stored under ACTION_PARAM_JABBER_ID.
     * queueInstantMessage enqueues it.
     */
    public static final int ACTION_SEND_MESSAGE_TO_CONTACT = 11;
    /**
     * queuePublish enqueues 13 under this name, and the PUBLISH branch of run is labelled with it.
     */
    public static final int ACTION_PUBLISH = 13;
	public static final int ACTION_STATE		= 13; 
	/**
	 * HeaderCustomizer
	 */
	private SipHeaderCustomizer eventHandler;
	private String statusText;
    /**
     * Registrar host, used as the host of the Route URI. The constructor and reloadSettings read
     * it again.
     */
    private static String localHost = ClientSettings.getRegistrarHost();
    private String userID;
    /**
     * Final, so producers and run always share one queue. Public queue methods enqueue from any
     * thread and run pops. pop may throw InterruptedException, which run logs before looping
     * again.
     */
    private final ActionDispatcher actionQueue;
	/**
	 * Volatile, so the null checks made outside SYNC_LOCK see the latest manager.
	 */
	private volatile RtpManager rtpManager;
    private int counter;


    private static void resetState() {
    }
    private static void releaseResources() {
	}
	private static void onStop() {
	}
	private static void onStart() {
    }
	private static void onReset() {
    }
	private static void logSendTerminated() {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0,
					"send terminated");
		}
	}

	/**
	 * Makes the same test as isStackInactive, with the opposite result.
	 */
	private boolean hasStack() {
		return this.sipStack != null;
	}

    /**
     * Holds the value passed to setServerProtocolVersion and returned by getServerProtocolVersion.
     * isSessionReady compares it with 602, and the initial -1 stays below that until a version is
     * set.
     */
    private int lastExpires;

	/**
	 * The last REGISTER stored through setSipRequest. While it is null, register builds a new
	 * request from the stack defaults. Once it is set, each register clones it and refreshes only
	 * selected headers.
	 */
	private SipRequest registerRequest = null;

    /**
     * Starts at 1. setSipRequest copies the stored request's CSeq into it, incrementRequestCount
     * adds one, and the clone path of register sends cseq plus one.
     */
    private int cseq;

	/**
	 * Created on the first register and reused afterwards. A register for a different state
	 * machine rebinds it instead of creating another listener.
	 */
	private RegisterResponseListener responseHandler;

    /**
     * Written only by setCallListener.
     */
    private CallController activeCall;

	/**
	 * One DocumentBuilder for all XML parsing. Only the two synchronized handlers parse with it,
	 * and they reset it afterwards, so one instance never runs two parses at once. It stays null
	 * when the factory cannot create a builder, and those handlers then log the resulting
	 * exception.
	 */
	private DocumentBuilder xmlParser;

	static {
		// Unlike the static fields above, transport is read inside a try. A failure is logged and
		// leaves transport null until the constructor reads it again without a guard.
		try {
			transport = ClientSettings.getSipTransport();
		} catch (Exception e1) {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(4, "Error getting transport: "
						+ e1.toString());
			}
		}
	}

	/**
	 * Default constructor.
	 */
	public SipStackHelper() {
		// Names the thread. The name shows in the log lines that print Thread.currentThread.
		super("FmcSipStackHelper");
		// localHost is static, so this assignment through this changes the value seen by every
		// instance and by the static getRouteUri.
		this.localHost = ClientSettings.getRegistrarHost();
		this.connectionListener = null;
		this.sipStack = null;
		this.inviteClient = null;
		this.inviteConnection = null;
		this.inviteCseq = 0;
		this.running = true;
		this.paramTable = new Hashtable();
		// -1 marks that no RTP port has been chosen for a call yet.
		this.rtpPort = -1;
		// -1 marks that no server response has told the server protocol version yet.
		this.lastExpires = -1; // uninitialized
		this.registerRequest = null;

		// CSeq starts at 1, and register derives later numbers from it.
		this.cseq = 1;
		// Left null so that register creates the listener on first use, bound to the state machine
		// it is given.
		this.responseHandler = null;
		this.activeCall = null;
		this.actionQueue = new ActionDispatcher();

		// initialize xml document-builder factory
		try {
			// creating a document builder factory
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();

			// comments are left out of the resulting document
			dbFactory.setIgnoringComments(true);

			// we want to get a non validating document builder
			dbFactory.setValidating(false);

			// external entities are not resolved
			try {
				// Both SAX feature names are standard. Turning them off keeps the parser from
				// loading external entity content declared in a received body. A parser that
				// rejects a feature throws ParserConfigurationException, which is swallowed so
				// that the builder is still created.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e2) {
				// feature not supported by this parser
			}

			// and get it
			xmlParser = dbFactory.newDocumentBuilder();

		} catch (ParserConfigurationException e1) {
		}


		// Reset and re-read the SIP settings.
		AppUtils.log(LOG_TAG, "re-initializing SIP settings",
			   LogLevel.DEBUG);
		// Reading the settings again here lets a newly built helper use values changed since class
		// load. The fields are static, so any older instance sees the new values as well.
		userName = ClientSettings.getSipUsername();
		this.localHost = ClientSettings.getRegistrarHost();
		authName = ClientSettings.getAuthUsername();
		String defport = ClientSettings.getSipPort();
		// An empty port setting maps to 0. A non-empty value that is not a number makes
		// Integer.parseInt throw NumberFormatException out of the constructor.
		if ( AppUtils.isEmpty(defport) ) {
		    SIP_PORT_CONFIG = 0;
		} else {
		    SIP_PORT_CONFIG = Integer.parseInt(defport);
		}
		serverHost = ClientSettings.getSipServerHost();
		String serverPortSetting = ClientSettings.getSipServerPort();
		// The server port follows the same rule: empty gives 0, and any other value must be
		// numeric.
		if ( AppUtils.isEmpty(serverPortSetting) ) {
		    serverPort = 0;
		} else {
		    serverPort = Integer.parseInt(serverPortSetting);
		}
		// Unlike the static block, this read is not guarded, so an exception here leaves the
		// constructor.
		transport = ClientSettings.getSipTransport();

	}

	/**
	 * Maps the SDP direction attributes to the three strings parseDirection accepts. The checks
	 * run in the order sendrecv, sendonly, recvonly, hold sendonly. A null SDP, or one with none
	 * of these, falls back to the configured media direction, which must then be one of the same
	 * three strings.
	 */
	public static String getDirection(SdpMessage sdp) {
		if ( sdp == null ) {
			return ClientSettings.getMediaDirection();
		} else if (sdp.isSendRecv()) {
			return "send/receive";
		} else if (sdp.isSendOnly()) {
			return "send";
		} else if (sdp.isRecvOnly()) {
			return "receive";
		} else if (sdp.isSendOnlyHold()) {
			return "send";
		} else {
			return ClientSettings.getMediaDirection();
		}
	}

	final String getContactHeader() {
		// 5060 is used when there is no notifier or when reading its port throws.
		int port = 5060;
		try {
			if ( this.connectionListener != null ) {
				port = this.connectionListener.getLocalPort();
				if ( DebugFlags.enabled ) {
					AppUtils.getLogger().log(0,
							"generate contact header called, going to use port: "+
							this.connectionListener.getLocalPort());
				}
			} else {
				if ( DebugFlags.enabled ) {
					AppUtils.getLogger().log(2,
						   "WARN: We cannot discover port because mSipConnectionNotifier is null.  Therefore, the contact header will be wrong in non-NAT scenarios, will use port 5060 which is incorrect.");
				}

			}
		} catch ( Exception e ) {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(4,
						"Error trying to figure out port: "+e.toString());
			}
		}
		// The address comes from NetworkMonitor at each call, not from the value used when the
		// notifier was opened.
		final String ip = NetworkMonitor.getLocalAddress();
		if ( "tcp".equalsIgnoreCase(transport) ||
			 "tls".equalsIgnoreCase(transport) ) {
			return "\"" + userName + "\" " + "<sip:"
					+ userName + '@' + ip + ':' + port + ";transport=" + transport.toUpperCase() + ">";
		}
		return "\"" + userName + "\" " + "<sip:" + userName + '@' + ip
				+ ':' + port + ">";
	}

	private void startRtp2(int codecId, String remoteHost, int remotePort, int ptime, boolean rtpFlag)
			throws RtpException, IOException {
    	if ( DebugFlags.enabled ) {
    		AppUtils.getLogger().log(1,
    				"startRtp() called in sipstackhelper");
    	}
    	synchronized (SYNC_LOCK) {
    		if ( DebugFlags.enabled ) {
    			AppUtils.getLogger().log(0,
    					"startRtp(): synchronized block entered by thread "+Thread.currentThread());
    		}
    		if ( this.rtpManager != null ) {
    			this.rtpManager.stopRtp();
    		}
			this.rtpManager = new RtpManager(
                    codecId,
					remoteHost,
					remotePort,
					this.rtpPort,
                    ptime,
                    this.mediaSession,
					rtpFlag,
                    SipService.getInstance().registrationStateMachine.connectionParams,
                    (byte)0);
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(0,
						"startRtp() calling rtpManager.startRtp()");
            }
			this.rtpManager.startRtp();
		}
    	if ( DebugFlags.enabled ) {
    		AppUtils.getLogger().log(0,
    				"startRtp(): synchronized block exited by thread "+Thread.currentThread());
    	}
    }

	private void setCallListener(CallController callSession) {
		this.activeCall = callSession;
	}

    private void setEventHandler(SipHeaderCustomizer headerCustomizer) {
        this.eventHandler = headerCustomizer;
    }

	private void setMediaSession(MediaSession session) {
		this.mediaSession = session;
	}

	/**
	 * Sends a GSM line-state NOTIFY in a new client connection. The notify item receives the
	 * responses through a cast to SipClientConnectionListener and supplies the Expires value. Any
	 * exception is logged and rethrown to the caller.
	 */
	private void sendNotify(RegistrationStateMachine regStateMachine, LineStateListener notifyItem, String gsmState) throws IOException {

		try {

			// The request URI is the user's own address of record without a port, for example
			// sip:1001@h.
			final String requestUri = "sip:"+userName+'@'+serverHost;

			final ConnectionParams params = regStateMachine.connectionParams;

			// Both checks run before any connection is opened, so nothing is sent when the stack
			// or the notifier is missing. The IllegalStateException reaches the catch below and is
			// rethrown.
			if ( this.sipStack == null ) {
				throw new IllegalStateException("No valid stack connector, not sending NOTIFY message");
			}

			if ( this.connectionListener == null ) {
				throw new IllegalStateException("No sip connection -- not sending NOTIFY message");
			}

			// we need to create a new client connection
			SipClientConnection inviteClient =
				(SipClientConnection)SipConnectionFactory.openClientConnection(requestUri, params, sipStack);

			// the notify item receives the responses
			inviteClient.setListener((SipClientConnectionListener) notifyItem);

			// register our connection listener
			inviteClient.initRequest("NOTIFY", connectionListener);

			// getFromHeader supplies the tag the stack generated. buildFromHeader keeps that tag
			// and replaces the display name and URI with the configured account.
			final String from = buildFromHeader(inviteClient.getFromHeader());

			inviteClient.replaceHeader("From", from);
			// Route points at the registrar host and the configured SIP port; see getRouteUri.
			inviteClient.setHeader("Route", getRouteUri());
			inviteClient.setHeader("Contact", getContactHeader() );

			addCustomSipHeaders("NOTIFY", inviteClient);
			// Expires comes from the notify item, not from the registration.
			inviteClient.setHeader("Expires", ""+notifyItem.getExpires());
			inviteClient.setHeader("User-Agent", userAgent);

			// The Content-Length header field contains the size of
			// the body of the message (in decimal number of octets)
			// sent to the recipient.
			inviteClient.setHeader("Content-Length", "0");

			// The "Event" header field contains an identifier for a class of events.
			inviteClient.setHeader("Event", "gsmlinestate");

			// Custom "gsmstate" header
			inviteClient.setHeader("X-GSM-State", gsmState);

			// This request has no body, so it goes out through send() instead of by closing a
			// content stream.
			inviteClient.send();

		} catch ( Exception ex ) {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(4,
						"Error sending SIP NOTIFY: "+ex.toString());
			}
			throw ex;
		}
	}

	/**
	 * Sends REGISTER for the state machine; expires 0 de-registers. With a stored request it
	 * clones it and refreshes CSeq, Expires, Contact, Via, InfoREG and license headers, keeping
	 * all other headers. Without one it builds a new request. Every failure ends in onRegError(-1)
	 * on the state machine instead of an exception.
	 */
	private void register(int expires, RegistrationStateMachine regStateMachine ) {
		try {
			final ConnectionParams params =
				regStateMachine.connectionParams;

			// Opening here lets a register action work without an earlier connect action.
			// openSipConnection reports its own failure and leaves connectionListener null, so the
			// exception below only adds onRegError.
			if ( this.connectionListener == null ) {
				openSipConnection(regStateMachine, params);
				if ( this.connectionListener == null ) {
					throw new Exception("Failed to open SIP connection");
				}
			}

			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0,
						"Sending register message to: "+serverHost+":"+serverPort);
			}
			// Address of Record (AOR) of the user.
			final String requestUri = "sip:" + userName + "@" + serverHost
					+ ':' + serverPort;
			// We send a register request in a new client connection.
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(1,
						"register to sipURI: " + requestUri);
			}
		
			// Checked after openSipConnection, which sets sipStack from the notifier, so the first
			// register can pass here.
			if ( this.sipStack == null ) {
				throw new IllegalStateException("No valid stack connector ");
			}
		
			final SipClientConnection inviteClient = (SipClientConnection) SipConnectionFactory.openClientConnection(
					requestUri, params, this.sipStack);

			inviteClient.initRequest("REGISTER", this.connectionListener);

			// Credentials are set on every attempt with the values ClientSettings returns now, so
			// a changed password applies to the next REGISTER.
			inviteClient.setCredentials(ClientSettings.getAuthUsername(), ClientSettings.getPassword(), authName);

			if ( this.registerRequest != null ) {
				// A null clone throws here, and the outer catch turns that into onRegError(-1).
				final SipRequest newRQ = (SipRequest)this.registerRequest.clone();
				if ( newRQ == null ) {
					throw new RuntimeException("Cloning of register request failed.");
				} else {
					// The stored request's Authorization header is dropped from the clone, leaving
					// authentication to the credentials set above.
					if ( newRQ.getHeader("Authorization") != null ) {
						newRQ.removeHeader("Authorization");
					}
					// update cseq
					if ( newRQ.getCSeqNumber() == this.registerRequest.getCSeqNumber() ) {
						CSeqHeader cSeq = this.registerRequest.getCSeqHeader();
						cSeq.setSequenceNumber(this.cseq+1);
						newRQ.setCSeqHeader(cSeq);
					}
					// Update the expires parameter
					ExpiresHeader expHdr = (ExpiresHeader)newRQ.getHeader("Expires");
					expHdr.setExpires(expires);
					// Contact is rebuilt only when the stored request had one, so a changed local
					// IP or notifier port reaches the server. A parse failure keeps the old
					// Contact and is only logged.
					if ( newRQ.hasHeader("Contact") ) {
						// update "contact" header with potentially new IP (may have changed)
						try {
							newRQ.setContactHeader((ContactHeader)HeaderFactory.createHeader("Contact", getContactHeader()));
						} catch (ParseException ce) {
							if ( DebugFlags.enabled ) {
								AppUtils.getLogger().log(3,
										"register(): the contact header can not be created, check if it is correct: "+ce.toString());
							}
						}
					}
					// Same port discovery as getContactHeader, repeated because the Via header is
					// created from a port number rather than from a Contact string.
					int port = 5060;
					try {
						if ( this.connectionListener != null ) {
							port = this.connectionListener.getLocalPort();
							if ( DebugFlags.enabled ) {
								AppUtils.getLogger().log(0,
										"generate contact header called, going to use port: "+
										this.connectionListener.getLocalPort());
							}
						} else {
							if ( DebugFlags.enabled ) {
								AppUtils.getLogger().log(2,
									   "WARN: We cannot discover port because mSipConnectionNotifier is null.  Therefore, the contact header will be wrong in non-NAT scenarios, will use port 5060 which is incorrect.");
							}
						}
					} catch ( Exception e ) {
						if ( DebugFlags.enabled ) {
							AppUtils.getLogger().log(4,
									"Error trying to figure out port: "+e.toString());
						}
					}
					// update 'via' header with potentially new IP (may have changed)
					Vector viaHeaders = new Vector();
					// The Via list is replaced, not extended, so the clone carries exactly one Via
					// with the current address and port. A ParseException is logged and leaves the
					// list empty.
					try {
						viaHeaders.addElement(HeaderFactory.createViaHeader(
								NetworkMonitor.getLocalAddress(),
									port,
									transport));
					} catch (ParseException ex) {
						AppUtils.logException(LOG_TAG, ex);
					}

					newRQ.setViaHeaders(viaHeaders);

					// keep the InfoREG header in sync
					boolean infoRegHdrExists = newRQ.hasHeader(HEADER_INFO_REG);
					final boolean enableMwi = regStateMachine.isInfoRegEnabled();
					if ( enableMwi ) {
						if ( ! infoRegHdrExists ) {
							try {
								newRQ.addHeader(HeaderFactory.createHeader(HEADER_INFO_REG, "enabled"));
							} catch ( ParseException ce ) {
								// The custom header can not be created, check
								// if it is correct.
								throw new IllegalArgumentException(
										"The header can not be created, check if it is correct.  "
										+ "Detailed error: ["
										+ ce.toString()
										+ "] header name: ["
										+ HEADER_INFO_REG
										+ "] value: [" + "enabled" + ']');
							}
						}
					} else {
						if ( infoRegHdrExists ) {
							newRQ.removeHeader(HEADER_INFO_REG);
						}
					}

					// keep the license header in sync
					boolean haslicenseHdr = newRQ.hasHeader(HEADER_LICENSE);
					if ( isLicenseRequired() ) {
						if ( ! haslicenseHdr ) {
							final String licenseStr = AppUtils.getLicenseKey();
							try {
								newRQ.addHeader(HeaderFactory.createHeader(HEADER_LICENSE, licenseStr));
							} catch ( ParseException ce ) {
								// The custom header can not be created, check
								// if it is correct.
								throw new IllegalArgumentException(
										"The header cannot be created, check if it is correct.  "
										+ "Detailed error: ["
										+ ce.toString()
										+ "] header name: ["
										+ HEADER_LICENSE
										+ "] value: " + '[' + licenseStr + ']');
							}
						}
					} else {
						if ( haslicenseHdr ) {
							newRQ.removeHeader(HEADER_LICENSE);
						}
					}
					// Send Register message
					((SipClientConnectionImpl)inviteClient).setRequest(newRQ);
					setSipRequest(newRQ);
				}
			} else {
				// Allow is added only to a fresh de-register.
				if ( expires == 0 ) {
					inviteClient.setHeader("Allow", ALLOWED_METHODS);
				}
				// A fresh request takes Contact from getContactHeader, the shared User-Agent text
				// and an Expires header with the requested seconds.
				inviteClient.setHeader("Contact",
						   getContactHeader() );

				inviteClient.setHeader("User-Agent", userAgent);

				inviteClient.addHeader("Expires", "" + expires);

				// Header failures in this path are logged and the REGISTER is still sent. In the
				// clone path, a bad InfoREG or license header aborts the send.
				try {
					// Possibly add "X-Jalreto-InfoREG" header.. (GSM cell info over SIP)
					if ( regStateMachine.isInfoRegEnabled() ) {
						inviteClient.setHeader("X-Jalreto-InfoREG", "enabled");
					}
				} catch ( Exception ce ) {
					if ( DebugFlags.enabled ) {
						AppUtils.getLogger().log(4,
								"Exception in possiblyAddInfoRegHeader(): "+
								ce.toString());
					}
				}

				try {
					// Possibly add "X-Jalreto-License" header.
					if ( isLicenseRequired() ) {
						inviteClient.setHeader("X-Jalreto-License", AppUtils.getLicenseKey());
					}
				} catch ( Exception ce ) {
					if ( DebugFlags.enabled ) {
						AppUtils.getLogger().log(4, "Exception in possiblyAddLicenseHeader(): "+ce.toString());
					}
				}

				addCustomSipHeaders("REGISTER", inviteClient);

				// The request URI becomes the registrar form without a user part, for example
				// sip:h:5060;transport=UDP. It replaces the address-of-record URI the connection
				// was opened with.
				StringBuffer sip_uri = new StringBuffer(20);
				sip_uri.append("sip:").append(serverHost).append(':').append(serverPort).append(";transport=").append(transport.toUpperCase());
				inviteClient.setRequestURI( sip_uri.toString() );
			}

			// One listener is kept across registers. A different state machine is swapped in, so
			// responses reach the machine that queued the latest register.
			if ( this.responseHandler == null ) {
				this.responseHandler = new RegisterResponseListener(regStateMachine, this);
			} else {
				if ( this.responseHandler.getStateMachine() != regStateMachine ) {
					this.responseHandler.setStateMachine(regStateMachine);
				}
			}

			// The same object receives both responses and transport errors, so
			// RegisterResponseListener must implement both listener interfaces for these casts.
			inviteClient.setListener((SipClientConnectionListener) this.responseHandler);
			inviteClient.setErrorListener((SipConnectionErrorListener) this.responseHandler);

			inviteClient.send();
		} catch (ConnectionNotFoundException cnf) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Connection not found:  " + cnf.getMessage());
			}
			regStateMachine.onRegError(-1);
		} catch (IOException ie) {
			AppUtils.logException(LOG_TAG,
					"IOException trying to register/de-register: ", ie);
			regStateMachine.onRegError(-1);
		} catch (Exception ie) {
			AppUtils.logException(LOG_TAG,
					"Exception trying to register/de-register: ", ie);
			regStateMachine.onRegError(-1);
		}
	}

	/**
	 * Queues a presence-invitation reply under code 14. The accept flag is stored as the text true
	 * or false, and run reads it back with AppUtils.toBoolean. A null inviting party makes
	 * Hashtable.put throw before anything is queued.
	 */
	private void queueCallEvent(RegistrationStateMachine regStateMachine, final SipClientConnectionListener listener,
			final String invitingParty, final boolean acceptInvitation) {

		final Hashtable<String, Object> paramTable = new Hashtable<String, Object>();
		paramTable.put(KEY_REG_STATE_MACHINE, regStateMachine);
		paramTable.put(KEY_INVITING_PARTY, invitingParty);
		paramTable.put(KEY_ACCEPT_INVITATION, "" + acceptInvitation);
		if (listener != null) {
			paramTable.put(ACTION_PARAM_RESPONSE_LISTENER, listener);
		}
		this.actionQueue
				.enqueue(new ActionItem(ACTION_RE_INVITE,paramTable));
	}

	/**
	 * Perform UNHOLD action.
	 */
	private void initiateUnhold(UnholdResponseListener responseListener) {
		// Sends a re-INVITE with unhold SDP on the current rtpPort, using the inactive-style SDP
		// when hold-inactive is configured. A missing stack is reported to the listener. Any other
		// failure, such as there being no current call, is only logged.
		try {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(0,
						"initiateUnholdAction() started: responseListener: "+responseListener);
			}
			if ( this.sipStack == null ) {
				if ( DebugFlags.enabled ) {
					AppUtils.getLogger().log(3,
							"sip stack not initialized, cannot initiate re-invite");
				}
				responseListener.onCallFailed(
						"sip stack not initialized, cannot initiate re-invite");
			} else {
				final String clientAddress =
					SipStackConnector.getLocalAddress();

				// ptime and the codec list come from settings, so the unhold offer uses the
				// configured packet interval, not one negotiated earlier.
				final int ptime = ClientSettings.getPacketInterval();
				final String unholdMsg;
				if ( ClientSettings.isHoldInactive() ) { // hold with inactive
					unholdMsg = SdpMessage.createUnholdSdpInactive(clientAddress, this.rtpPort, ptime,
							SipUtil.getSdpCodecs() );
				} else { // hold without inactive
					unholdMsg = SdpMessage.createUnholdSdp(clientAddress, this.rtpPort, ptime,
							SipUtil.getSdpCodecs() );
				}

				sendReinvite(
						unholdMsg,
						responseListener);
			}
		} catch ( Exception ex ) {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(4,
						"Exception trying to send re-invite (unhold): " + ex.toString() );
			}
		}
	}

	/**
	 * Perform HOLD action.
	 */
	private void initiateHold(HoldResponseListener responseListener) {
		// Same steps as initiateUnhold, but with hold SDP. Here a missing stack is only logged.
		try {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(0,
						"initiateHoldAction() started: responseListener: "+responseListener);
			}
			if ( this.sipStack == null ) {
				if ( DebugFlags.enabled ) {
					AppUtils.getLogger().log(3,
							"sip stack not initialized, cannot initiate re-invite");
				}
				if (DebugFlags.enabled) AppUtils.getLogger().log(3, "Hold Failed: "+"sip stack not initialized, cannot initiate re-invite" );
			} else {
				final String clientAddress =
					SipStackConnector.getLocalAddress();

				final int ptime = ClientSettings.getPacketInterval();
				final String unholdMsg;
				if ( ClientSettings.isHoldInactive() ) { // hold with inactive
					unholdMsg = SdpMessage.createHoldSdpInactive(clientAddress, this.rtpPort, ptime, SipUtil.getSdpCodecs() );
				} else { // hold without inactive
					unholdMsg = SdpMessage.createHoldSdp(clientAddress, this.rtpPort, ptime, SipUtil.getSdpCodecs() );
				}

				sendReinvite(
						unholdMsg,
						responseListener);
			}
		} catch ( Exception ex ) {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(4,
						"Exception trying to send re-invite (hold): " +
						ex.toString() );
			}
		}
	}

    /**
     * Adds the license header if licensing applies; failures are only logged.
     * 
     * @param response a SIP response
     */
    private static void addLicenseHeader(SipClientConnection response) {
        try {
            if (isLicenseRequired())
                response.addHeader("X-Jalreto-License", AppUtils.getLicenseKey());
        }
        catch (Exception x) {
            if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception in possiblyAddLicenseHeader(): " + x.toString());
        }
    }

    /**
     * Adds the InfoREG header if the registration state machine asks for it; failures are only logged.
     * 
     * @param response a SIP response
     * @param _regStateMachine the registration state machine
     */
    private static void addInfoRegHeader(SipClientConnection response, RegistrationStateMachine _regStateMachine) 
    {
        try {
            if (_regStateMachine.shouldRegisterNow())
            {
                response.addHeader("X-Jalreto-InfoREG", "enabled");
            }
        }
        catch (Exception x) {
            if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception in possiblyAddInfoRegHeader(): " + x.toString());
        }
    }


    /**
     * Reads an incoming group pickup notify and answers it with OK,
     * unless a VoIP call is dialing or in progress.
     */
    private void handleGroupPickupNotify(SipServerConnection msg, int contentLength) {
      
      // While a call is active or incoming, the request gets no response at all.
      if (SipUtil.isCallActiveOrIncoming()) {          
          if (DebugFlags.enabled) AppUtils.getLogger().log(1, "voip call dialing or in progress, ignore pickup notify");
          return;
      }
      
      // Read message body
      try 
      {
          // The body is read and discarded. A read failure is logged and the 200 is still
          // attempted.
          InputStream is = msg.openContentInputStream();
          byte[] bodyBytes = readBody( is, contentLength );
          String body = new String( bodyBytes );
      } 
      catch (Exception e) 
      {
          if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Error reading incoming group pickup notify: " + e.toString());
      }
      
      try 
      {
          // The 200 carries a fresh Contact in place of the one the stack set.
          msg.initResponse( 200 );
          msg.removeHeader( "Contact" );
          msg.setHeader( "Contact", getContactHeader() );
          msg.send();
      }
      catch (Exception e) 
      {
          if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Error sending OK response to incoming group pickup notify: " + e.toString());
      }          
    }
    
    /**
     * Handles an incoming request that carries a message body, depending on its content type.
     * @param msg the SIP request
     * @param contentType the content type as shown in the Content-Type header field (e.g. application/sdp)
     * @throws IOException 
     */
    private void handleIncomingRequestWithContentBody(SipServerConnection msg, String contentType) throws IOException
    {
      // Dispatches by exact Content-Type match. A value with parameters, such as
      // application/sdp;charset=x, matches none of the branches and gets 415. BYE is handled
      // first, whatever its body.
      if(DebugFlags.enabled) AppUtils.getLogger().log(1, "SipStackHelper.handleIncomingRequestWithContentBody: contentType = " + contentType);
     
      // Stays 200 unless a call-reverse check fails. Every refusal below sets 406 Not Acceptable.
      int callReverseResponseCode = 200;
      boolean isCallReverseRequest = false;
   
      if ("BYE".equalsIgnoreCase(msg.getMethod()))
      {
        handleIncomingBye(msg);
        return;
      }
      
      // Content-Length must be present and numeric. Integer.parseInt throws NumberFormatException
      // otherwise, before any type branch runs.
      String contentLengthString = msg.getHeader("Content-Length");
      int contentLength = Integer.parseInt(contentLengthString);
      
      boolean isPresence = contentType.equals("application/pidf+xml");
      boolean isMWI = contentType.equals("application/simple-message-summary");
      boolean isNotify = contentType.equals("application/xml");
      boolean isSdp = contentType.equals("application/sdp");
      boolean isMessage = contentType.equals("text/html");
      boolean isGroupNotify = contentType.equals("application/b2bua-group-call");
      
      if ( isPresence )
      {
        if(DebugFlags.enabled) AppUtils.getLogger().log(0, "contentType: " + "application/pidf+xml");
        
        // Keeps the state before the first semicolon: active;expires=3600 becomes active, which
        // handlePresenceNotify compares with terminated. A missing header makes split fail with a
        // NullPointerException that leaves this method.
        String subStateString = msg.getHeaderLine("Subscription-State");
        String subState = subStateString.split(";")[0];
        
        InputStream is = msg.openContentInputStream();
        byte[] bodyBytes = readBody( is, contentLength );
        String body = new String( bodyBytes );
        
        String fromHeader = msg.getHeader("From");
        // Cuts the address out of the From header. "Bob" <sip:1002@h;tag=x> matches <sip:1002@h,
        // and substring(5) drops the five characters of <sip: to leave 1002@h.
        Pattern pattern = Pattern.compile("<sip:[^;>]+");
        Matcher matcher = pattern.matcher(fromHeader);
        boolean found = matcher.find();
        String from = null;
        if(found)
        {
          from = matcher.group().substring(5);
        }
        // A non-null address from From takes priority over the presentity URI inside the body.
        handlePresenceNotify(body, from, subState);
        
        // Answers 200 without any Contact header, since true only removes the stack's one.
        sendOkResponse(msg, true);
        
      } 
      else if ( isMWI )
      {
        if(DebugFlags.enabled) AppUtils.getLogger().log(0, "contentType: " + "application/simple-message-summary");
        
        InputStream is = msg.openContentInputStream();
        byte[] bodyBytes = readBody( is, contentLength );
        String notifyMessage = new String( bodyBytes );
        if(DebugFlags.enabled) AppUtils.getLogger().log(0, "notifyMessage: " + notifyMessage);
        
        try {
          
          // Splits the summary by text position. For a body with Messages-Waiting: yes, then
          // Message-Account: sip:x, then Voice-Message: 2/8 (0/0), the voice part splits on spaces
          // into Voice-Message:, 2/8 and (0/0), so 2/8 goes to onVoicemailStatus, and the waiting
          // part yields yes. Messages-Waiting must come before Message-Account, or substring
          // throws and the error is logged.
          String voiceMessage = notifyMessage.substring(notifyMessage.indexOf("Voice-Message"));
          String messagesWaitingString = notifyMessage.substring(notifyMessage.indexOf("Messages-Waiting"), notifyMessage.indexOf("Message-Account"));
          
          //                                    0                1
          //Voice-Message: ${new_voice}/${old_voice} (${new_p}/${old_p})                     
          String[] strings = voiceMessage.split(" ");
          
          //                                    0    1
          //Messages-Waiting = "yes" | "no" 
          String[] waitingStrings = messagesWaitingString.split(" ");
          String messagesWaitingValue = waitingStrings[1].trim();
          boolean messagesWaiting = messagesWaitingValue.equalsIgnoreCase("yes");
            
          SipService.getInstance().onVoicemailStatus(strings[1], messagesWaiting);
        
        } catch(Exception x) {
          if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Error processing MWI Notify: " + x.toString());
        }
        
        // The 200 with a fresh Contact is sent whether or not parsing worked.
        sendOkResponse(msg, false);
        
      } 
      else if ( isNotify )
      {
          if(DebugFlags.enabled) AppUtils.getLogger().log(0, "contentType: " + "application/xml");
        
          InputStream is = msg.openContentInputStream();
          byte[] bodyBytes = readBody( is, contentLength );
          String notifyMessage = new String( bodyBytes );
          
          boolean recognizedEventType = false;
          boolean callReverse = false;
          boolean callReverseAllowed = false;
          String eventHeader = msg.getHeader("Event");
          // Stop if we cannot perform the requested call-reverse function
          if ( AppUtils.isNotEmpty(eventHeader) ) {
          	eventHeader = eventHeader.trim();
          	// The checks run in a fixed order and the first one that fails decides. Each refusal
          	// answers 406 with the call-reverse header set to rejected; only when all checks pass
          	// is the request accepted.
          	if ( "JalretoCallReverseNotify".equalsIgnoreCase(eventHeader) ) {
          		recognizedEventType = true;
          		callReverse = true;
	            if (!ClientSettings.isCallReverseEnabled()) {
	            	String logText = "Call reverse disabled, no call reverse";
	                AppUtils.log("FmcCallReverseHandler", logText, LogLevel.INFO);
	                callReverseResponseCode = 406;
	            } else if (NetworkMonitor.isRoaming()) {
            		String logText = "Phone is in roaming state, no call reverse";
            		AppUtils.log("FmcCallReverseHandler", logText, LogLevel.INFO);
            		callReverseResponseCode = 406;
            	} else if (SipUtil.isCallActiveOrIncoming()) {
	                AppUtils.log("FmcCallReverseHandler",
	                        "VoIP call currently ongoing, no call reverse", LogLevel.INFO);
	                callReverseResponseCode = 406;
	            } else if (AppUtils.isEmpty(ClientSettings.getCallReverseNumber())) {
	                String logText = "No Reverse Call Number configured, cannot perform Call Reverse";
	                AppUtils.log("FmcCallReverseHandler", logText, LogLevel.ERROR);
	                callReverseResponseCode = 406;
	            } else {
	                callReverseAllowed = true;
	            }
          	} 
          }
            if (DebugFlags.enabled)
                AppUtils.getLogger().log(0,
                        "eventHeader: [" + eventHeader + "]");    
        
            // The response goes out before the alert body is parsed, so an accepted request gets
            // 200 even if no call-reverse is started afterwards.
            if (callReverse) {
	            if (callReverseAllowed) {
	                msg.initResponse(200);
	                msg.removeHeader( "Contact" );
	                msg.setHeader( "Contact", getContactHeader() );
	                msg.addHeader("X-Jalreto-CallReverse", "accepted");
	            } else {
	                msg.initResponse(callReverseResponseCode);
	                msg.removeHeader( "Contact" );
	                msg.setHeader( "Contact", getContactHeader() );
	                msg.addHeader("X-Jalreto-CallReverse", "rejected");
	            }
            	msg.send();
            }
            else {
            	//send ok response
                msg.initResponse( 200 );
                msg.removeHeader( "Contact" );
                msg.setHeader( "Contact", getContactHeader() );
                msg.send();
            }
          
          if ( callReverse ) {
        	  	recognizedEventType = true;
        	  	isCallReverseRequest = true;
        		String tempLogMsg = "NOTIFY CallReverseNotify received: "+notifyMessage;
            	if(DebugFlags.enabled) AppUtils.getLogger().log(0, tempLogMsg);
                if (callReverseAllowed) {
    			  try {
    			    // Exactly one alert, of type CallReverse, is required. Anything else is logged
    			    // and nothing is passed to SipService.
    			    List<Alert> alerts = new AlertParser(notifyMessage).parse();
    			    if (alerts.size() != 1) {
    			      String logText = "Number of alerts != 1, NOT processing call reverse request.";
    			      AppUtils.log("FmcCallReverseHandler", logText, LogLevel.ERROR);
    			    } else {
    			      Alert alert = alerts.get(0);
    			      if (!"CallReverse".equals(alert.getType())) {
    			    	String logText = "Request does not contain a \"CallReverse\" Alert, aborting...";
    			        AppUtils.log("FmcCallReverseHandler", logText, LogLevel.ERROR);
    			      } else {
    			    	// The name falls back in order: the address-book entry for the alert
    			    	// number, the alert's own name, the number itself, then Unknown.
    			    	String name = null;
    			    	if ( AppUtils.isNotEmpty(alert.getNumber()) ) {
		                  name = AppUtils.lookupContactName(alert.getNumber());		                
		                  AppUtils.log("FmcCallReverseHandler", "name found in address book?: " +name, LogLevel.DEBUG);
    			    	}
		                if ( AppUtils.isEmpty(name) ) {
		                	if ( AppUtils.isNotEmpty(alert.getName()) ) {
		                		name = alert.getName();
		                		AppUtils.log("FmcCallReverseHandler", "using name from NOTIFY request: " +name, LogLevel.DEBUG);
		                	} else if ( AppUtils.isNotEmpty(alert.getNumber()) ) {
		                		name = alert.getNumber();
		                		AppUtils.log("FmcCallReverseHandler", "using number from NOTIFY request as name: " +name, LogLevel.DEBUG);
		                	} else {
		                		name = "Unknown";
		                		AppUtils.log("FmcCallReverseHandler", "No name or number found", LogLevel.DEBUG);
		                	}
		                }
                        // The number falls back to Unknown separately, so an alert with a name but
                        // no number still reaches onCallReverseRequest.
                        String number = alert.getNumber();
                        if ( AppUtils.isEmpty(number) ) {
                        	number="Unknown";
                        }
	                    SipService.getInstance().onCallReverseRequest( number, name);
                      }
    			  }                  
                } catch (Exception e) {	
                  AppUtils.logException("FmcCallReverseHandler", "Exception while processing call reverse request", e);
                }
               }
  			}
          // Other application/xml events: PresenceInvitation is only acknowledged,
          // JalretoFeatureNotify passes the raw XML to onCallStateReceived, and any other event is
          // logged.
          if (!isCallReverseRequest){
        	if ( "PresenceInvitation".equalsIgnoreCase(eventHeader) ) {
          		recognizedEventType = true;
            }
          	else if ( "JalretoFeatureNotify".equalsIgnoreCase(eventHeader) ) {
	        	recognizedEventType = true;
	        	Logger.log("Feature Notify request received.");
	            if(DebugFlags.enabled) AppUtils.getLogger().log(0, "NOTIFY application/xml received: " + notifyMessage);
	            
	            SipService.getInstance().onCallStateReceived(notifyMessage);
            }
            if ( !recognizedEventType ) {
            	if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Unknown notify event type: " + eventHeader);
            }
          }
          
      }
      else if (isSdp) 
      {
      
          if ("INVITE".equalsIgnoreCase(msg.getMethod())) 
          {
	          // An INVITE with the current call's Call-ID is a re-INVITE. It is answered and its
	          // SDP applied without ringing again.
	          if ( isInviteResponse( (SipConnection)msg ) ) {
	        	  handleReInvite(msg);
	        	  return;
	          }

             try {
                 Logger.log("Received VoIP call Invite request from " + msg.getHeader("From"));
                 
                 String fromHeader = msg.getHeader("From");
                 CallerId callerId = parseCallerId(fromHeader);
                 
                 String diversionName = "";
                 boolean diverted = false;
                 String diversionNumber = "";             
                 if(DebugFlags.enabled) AppUtils.getLogger().log(0, "getDiversionInfo()");
                 // A non-null result holds the diverting party's name at index 0 and number at
                 // index 1.
                 String[] diversionInfo = SipUtil.parseDiversionHeader(msg);
                 if (diversionInfo!=null) {
                     if(DebugFlags.enabled) AppUtils.getLogger().log(0, "diversionInfo != null");
                     diversionName = diversionInfo[0];
                     if(DebugFlags.enabled) AppUtils.getLogger().log(0, "divertedName: " + diversionName);
                     diversionNumber = diversionInfo[1];
                     Logger.log("VoIP call is diverted from number="+diversionNumber+", name="+diversionName);
                     if(DebugFlags.enabled) AppUtils.getLogger().log(0, "divertedNumber: " + diversionNumber);
                     diverted = true;                
                 }
                 
                 // An incoming call is decided in this order. An active VoIP call gets 486 Busy
                 // Here. An active GSM call gets 486 and onCallBusy, unless a GSM-to-SIP handover
                 // is running. Without Wi-Fi, or mobile data with VoIP over 3G enabled, the INVITE
                 // gets no response. Otherwise the call rings.
                 if (SipUtil.isCallInProgress()) {
                     String error = "VoIP call already in progress, responding with 486 BUSY HERE";
                     Logger.log(error);
                     if (DebugFlags.enabled) AppUtils.getLogger().log(1, error);
                     sendBusyHere(msg);
                 } else {
                   
					   boolean gsmCallInProgress = false;
					   // An exception while asking about the GSM call leaves gsmCallInProgress
					   // false, so the call then goes on as if no GSM call were active.
					   try {
						   if ( SipService.getInstance().isGsmCallActive() ) {
							   if (!SipService.getInstance().isGsm2SipHandoverActive()) {
								   // if we are currently in a GSM to SIP handover, then we don't consider
								   // the GSM call to be "active" (as the call will be transferred to SIP)
								   gsmCallInProgress = true;
							   }						   
						   }
					   } catch (Exception x) {
						   AppUtils.logException("FmcSipStackHelper", x);
					   }

                     if (gsmCallInProgress) {
                         String error = "GSM call already in progress, responding with 486 BUSY HERE";
                         Logger.log(error);
                         if (DebugFlags.enabled) AppUtils.getLogger().log(1, error);
                         sendBusyHere(msg);
                         
                         SipService.getInstance().onCallBusy(callerId.number, callerId.name);
                         
                     } else {
                         // Do not respond to incoming voip invites if we are not connected
                     	   // go on if wifi is connected                     	 
                         if (NetworkMonitor.isWifiConnected() || (NetworkMonitor.isMobileDataConnected() && ClientSettings.isVoipOver3gEnabled())) {
                        	 // Stored before the provisional responses, so that later BYE,
                        	 // startCall and isInviteResponse find this call.
                        	 inviteConnection = msg;
                        	 // The call controller learns of the call before Trying and Ringing
                        	 // are sent.
                        	 SipService.getInstance().callController.onIncomingCall();                        	                        	 
                        	 
                        	 // respond with TRYING
                        	 msg.initResponse(100);
    						 // 100 Trying goes out without a Contact header.
    						 msg.removeHeader("Contact");
    						 msg.send();
    						 
                        	 // respond with RINGING
    						 msg.initResponse(180);
    						 // 180 Ringing carries a fresh Contact. The 200 is left to startCall,
    						 // which answers inviteConnection.
    						 msg.removeHeader("Contact");
    						 msg.setHeader("Contact", getContactHeader());
    					 	 msg.send();
    					 	 
	                       	 // Inform the service about the incoming call
	                       	 SipService.getInstance().onCallIncoming(callerId.number, callerId.name, diverted, diversionNumber, diversionName);
                         } else {
                             String logMessage = "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled";
                             Logger.log(logMessage);
                             if (DebugFlags.enabled) AppUtils.getLogger().log(2, logMessage);
                         }
                     }
                 }                    
             } 
             catch (RuntimeException x) 
             {
                 if (DebugFlags.enabled) AppUtils.getLogger().log(4, "There was an error handling the incoming call: " + x.toString());
                 // Runtime failures are logged and rethrown to the caller.
                 throw x;
             }
             
          }
          else if ("ACK".equalsIgnoreCase(msg.getMethod())) 
          {
             // If this ACK hasn't the same id as the OK response to INVITE, drop it.
             if (msg.getCSeqNumber() == this.inviteCseq) {
                // Now we can apply the negotiation result
                String sdpString = null;
                // Only an ACK whose CSeq equals the last re-INVITE's reaches here. A missing
                // Content-Length counts as 0, so no body is read and applySdpParameters gets null,
                // which it ignores.
                String len = msg.getHeader("Content-Length");
                int cl = 0;
                if ( AppUtils.isNotEmpty(len) )
                  cl = Integer.parseInt(len);
                if (cl > 0) {
                    InputStream is = null;
                    try {
                        is = msg.openContentInputStream();
                        byte[] bodyBytes = readBody( is, cl );
                        sdpString = new String( bodyBytes );
                        if(DebugFlags.enabled && DebugFlags.enabled)
                        	AppUtils.getLogger().log(1, "sdpString " + sdpString );
                    } catch (IOException x) {
                        if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception while reading SDP data from ACK: " + x.toString());
                    } finally {
                        if (is!=null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception while closing input stream: " + e.toString());
                            }
                        }
                    }
                }
                // With a null or empty string this does nothing. Otherwise RTP restarts only if
                // the ACK's SDP differs from the running parameters.
                applySdpParameters(sdpString);
             } else 
               if (DebugFlags.enabled) AppUtils.getLogger().log(3, "Error: Incoming ACK with SDP data does not belong to a re-INVITE transaction, ignoring");
      }
      }
      else if ( isMessage )
      {
        // Only MESSAGE is handled under text/html. The sender defaults to Unknown when From holds
        // no sip URI.
        if(msg.getMethod().equalsIgnoreCase("MESSAGE"))
        {
          
          if(DebugFlags.enabled) AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");
  
          String phoneNo = "Unknown";
          String fromHeader = msg.getHeader("From");
          Pattern pattern = Pattern.compile("<sip:[^;>]+");
          Matcher matcher = pattern.matcher(fromHeader);
          boolean found = matcher.find();
          if(found)
          {
            phoneNo = matcher.group().substring(5);
          }
  
          // findContact is given the full user@host text cut from From.
          Contact contact = ContactsHandler.findContact(phoneNo);
              
          InputStream is = msg.openContentInputStream();
          byte[] bodyBytes = readBody( is, contentLength );
          
          String body = null;
          try {
              // UTF-8 is a charset every Java platform provides, so the catch below is not
              // expected to run. If it did, body would stay null.
              body = new String(bodyBytes, "UTF-8");
          } catch (UnsupportedEncodingException e) {
              if(DebugFlags.enabled) 
                  AppUtils.getLogger().log(4, "UnsupportedEncodingException in "
                          + "FmcSipStackHelper.handleIncomingMessage(), Exception: " + e.toString());
          }
          if(DebugFlags.enabled) AppUtils.getLogger().log(1, "@" + phoneNo + " says: " + body);
          InstantMessage im = new InstantMessage(phoneNo, contact, body);
          if(DebugFlags.enabled) AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");
          MessageService messageService = SipService.getInstance().messageService;
          new Object();
          MessageService.notifyListeners(im);
          
          // The 200 drops the stack's Contact and adds none.
          sendOkResponse(msg, true);
          
        }
        
        
      }
      else if ( isGroupNotify )
      {
          handleGroupPickupNotify(msg, contentLength);
      }
      else
      {
        //else: A request type has been received that is not supported.
        if(DebugFlags.enabled) AppUtils.getLogger().log(2, "Response with unsupported media type received");
        // 415 Unsupported Media Type, with a fresh Contact, answers any Content-Type not matched
        // above.
        msg.initResponse( 415 );
        msg.removeHeader( "Contact" );
        msg.setHeader( "Contact", getContactHeader() );
        msg.send();
        
        
      }
      
    }

    
    /**
     * Answers 200. Both branches drop the Contact the stack set, and false adds a fresh one from
     * getContactHeader. Any failure is logged and not thrown, so callers continue as if the
     * response had gone out.
     */
    private void sendOkResponse(SipServerConnection msg, boolean removeContactHeader) 
    {
      try 
      {
        msg.initResponse(200 );
        
        if(removeContactHeader)
        {
          msg.removeHeader( "Contact" );
        } 
        else 
        {
          msg.removeHeader( "Contact" );
          msg.setHeader( "Contact", getContactHeader() );
        }
        
        msg.send();
        
      } catch (Exception e) {
          if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Error initializing or sending OK response: " + e.toString());
      }
    }

	/**
	 * Adds or removes the X-Jalreto-InfoREG header depending on the
	 * registration state machine.
	 */
	private static void updateInfoRegHeader(SipRequest message,
			RegistrationStateMachine registrationStateMachine) {
		// Adds the header when it is wanted but missing and removes it when it is present but not
		// wanted, so repeated calls leave exactly one copy or none.
		boolean hasInfoRegHeader = message.hasHeader("X-Jalreto-InfoREG");
		if (registrationStateMachine.isInfoRegEnabled()) {
			if (!hasInfoRegHeader) {
				Header header;
				try {
					header = HeaderFactory.createHeader("X-Jalreto-InfoREG", "enabled");
				} catch (ParseException e) {
					throw new IllegalArgumentException(
							"The header can not be created, check if it is correct.  Detailed error: ["
									+ e.toString() + "] header name: [X-Jalreto-InfoREG] value: [enabled]");
				}
				message.addHeader(header);
			}
		} else if (hasInfoRegHeader) {
			message.removeHeader("X-Jalreto-InfoREG");
		}
	}

	/**
	 * Copies every header from the customizer onto the request. methodName is only logged, so all
	 * methods get the same set. A header that fails to set is logged and the rest are still set. A
	 * non-String key or value fails its cast outside the inner try, so the outer catch ends the
	 * loop and skips the remaining headers.
	 */
	private void addCustomSipHeaders(String methodName, SipClientConnection client) {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "addCustomSipHeaders called: methodName = " + methodName);
		}
		try {
			if (eventHandler == null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "addCustomSipHeaders called, but mSipHeaderCustomizer is null");
				}
			} else {
				Hashtable headers = eventHandler.getHeaders();
				Enumeration names = headers.keys();
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "addCustomSipHeaders got " + headers.size() + " extra headers");
				}
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					String value = (String) headers.get(name);
					if (DebugFlags.enabled) {
						AppUtils.getLogger().log(0, "adding custom sip header: " + name + " -> " + value);
					}
					try {
						client.setHeader(name, value);
					} catch (Exception e) {
						if (DebugFlags.enabled) {
							AppUtils.getLogger().log(0,
									"Exception adding sip header: " + name + " -> " + value + " exception: "
											+ e.toString());
						}
					}
				}
			}
		} catch (RuntimeException e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Exception in addCustomSipHeaders: " + e.toString());
			}
		}
	}

	/**
	 * Sends a Re-INVITE with the given SDP within the current invite dialog.
	 */
	private void sendReinvite(String sdp, SipClientConnectionListener listener) throws IOException {
		// A missing call or dialog throws IllegalStateException before any connection is
		// requested.
		if (inviteConnection == null) {
			throw new IllegalStateException("inviteConnection is null");
		}
		SipDialog sipDialog = inviteConnection.getDialog();
		if (sipDialog == null) {
			throw new IllegalStateException("curSipDialog is null");
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "calling curSipDialog.getNewClientConnection ");
		}
		// The new connection comes from the current call's dialog, so the request belongs to that
		// call.
		SipClientConnection client = sipDialog.getNewClientConnection("REINVITE");
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "called curSipDialog.getNewClientConnection");
		}
		if (client == null) {
			throw new IllegalStateException("Can't send Re-INVITE, sipDialog.getNewClientConnection returned null");
		}
		client.setListener(listener);
		client.setCredentials(ClientSettings.getUsername(), ClientSettings.getPassword(), authName);
		client.setHeader("User-Agent", userAgent);
		client.replaceHeader("Contact", getContactHeader());
		// Content-Length is the SDP's character count. It equals the number of bytes written below
		// only while every character encodes as one byte.
		client.addHeader("Content-Length", "" + sdp.length());
		client.addHeader("Content-Type", "application/sdp");
		addCustomSipHeaders("REINVITE", client);
		// In this API, writing the body and closing the content stream is what sends the request,
		// so no send() call follows.
		OutputStream stream = client.openContentOutputStream();
		stream.write(sdp.getBytes());
		stream.close();
	}

	/**
	 * Sends an INFO with the content type application/x-jalreto.
	 */
	private void sendInfo(String uri, String message,
			RegistrationStateMachine registrationStateMachine,
			SipClientConnectionListener extraHeaders) throws IOException {
		sendInfoWithType(uri, message, registrationStateMachine, extraHeaders,
				"application/x-jalreto");
	}

	/**
	 * Sends an INFO body inside the current call's dialog when inviteConnection is set, and
	 * otherwise in a new client connection to uri. A missing listener is replaced by a
	 * DefaultResponseListener. Any exception is logged and rethrown.
	 */
	private void sendInfoWithType(String uri, String message,
			RegistrationStateMachine registrationStateMachine,
			SipClientConnectionListener extraHeaders, String contentType)
			throws IOException {
		try {
			ConnectionParams clientSettings = registrationStateMachine.connectionParams;
			if (null == sipStack) {
				throw new IllegalStateException("No valid stack connector");
			}
			if (null == connectionListener) {
				throw new IllegalStateException("No sip connection");
			}
			// With a call up, the dialog is used and uri is ignored. The stack and notifier checks
			// above still apply.
			if (inviteConnection != null) {
				SipDialog sipDialog = inviteConnection.getDialog();
				if (sipDialog == null) {
					throw new IllegalStateException("curSipDialog is null");
				}
				SipClientConnection client = sipDialog
						.getNewClientConnection("INFO");
				client
						.setListener((extraHeaders != null) ? extraHeaders
								: new DefaultResponseListener());
				client.setHeader("User-Agent", userAgent);
				client.setHeader("Supported", "100rel, timer");
				client.setHeader("Content-Length", "" + message.length());
				client.setHeader("Content-Type", contentType);

				client.replaceHeader("Contact", getContactHeader());
				addCustomSipHeaders("INFO", client);

				OutputStream stream = client.openContentOutputStream();
				stream.write(message.getBytes());
				stream.close();

			} else {
				SipClientConnection client = (SipClientConnection) SipConnectionFactory.openClientConnection(
						uri, clientSettings, sipStack);

				client.setListener((extraHeaders != null) ? extraHeaders
						: new DefaultResponseListener());
				// Outside a dialog, the request must be initialised with the notifier before any
				// header is set.
				client.initRequest("INFO", connectionListener);
				client.setHeader("User-Agent", userAgent);
				client.setHeader("Supported", "100rel, timer");
				client.setHeader("Content-Length", "" + message.length());
				client.setHeader("Content-Type", contentType);
				client.replaceHeader("Contact", getContactHeader());
				addCustomSipHeaders("INFO", client);

				OutputStream stream = client.openContentOutputStream();
				stream.write(message.getBytes());
				stream.close();
			}
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						4,
						"Error sending SIP INFO: " + e.toString());
			}
			throw e;
		}
	}

	/**
	 * @param presenceNotify
	 * @param presenceUri
	 * @param subscriptionState
	 */
	private synchronized void handlePresenceNotify(String presenceNotify, String presenceUri, String subscriptionState) {
		// Parses a PIDF presence body and passes a state number to PresenceManager. Example: a
		// status attribute open with an rpid:away element gives 2, and a status other than open
		// gives 5. Terminated subscriptions are skipped. Every failure, including a parse error,
		// is only logged.
		try {
			if (!"terminated".equals(subscriptionState)) {
				ByteArrayInputStream in = new ByteArrayInputStream(presenceNotify.getBytes());

				// Parse the xml document
				Document doc = xmlParser.parse(in);
				// The reset lets the shared builder start the next document cleanly.
				xmlParser.reset();

				try {
					in.close();
				} catch (Exception ex) {
				}

				// Tag names are matched as written, prefix included, because the factory is not
				// namespace-aware. A body that uses another prefix for the same namespace finds no
				// elements.
				NodeList person = doc.getElementsByTagName("presentity");
				boolean foundEntity = person.getLength() > 0;
				if (!foundEntity) {
					// no entity -> give up
					if (DebugFlags.enabled) {
						AppUtils.getLogger().log(
								3,
								"handleIncomingPresenceNotify() no presentity element found, give up");
					}
				} else {
					// The first presentity's uri attribute is the fallback address; an absent
					// attribute reads as an empty string.
					String presentityUri = ((Element) person.item(0)).getAttribute("uri");

					if (DebugFlags.enabled) {
						AppUtils.getLogger().log(
								0,
								"presentity Uri pre-extracted: "
										+ presentityUri);
					}

					// Example: sip:1002@h;user=phone yields 1002@h. Without a sip: prefix, the
					// attribute is kept as read.
					Pattern p = Pattern.compile("sip:([^;]*)",
							Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(presentityUri);
					boolean matched = m.find();
					if (DebugFlags.enabled) {
						AppUtils.getLogger().log(
								0,
								"presentity Uri matched sip: regex: "
										+ matched);
					}
					if (matched) {
						presentityUri = m.group(1);
					}
					if (DebugFlags.enabled) {
						AppUtils.getLogger().log(
								0,
								"presentity Uri extracted: "
										+ presentityUri);
					}

					// Check the status
					NodeList statusElement = doc
							.getElementsByTagName("status");
					boolean statusElementFound = statusElement.getLength() > 0;
					if (!statusElementFound) {
						if (DebugFlags.enabled) {
							AppUtils.getLogger().log(
									3,
									"handleIncomingPresenceNotify() no status element found, give up");
						}
					} else {

						// Get the status attribute
						String status = ((Element) statusElement.item(0)).getAttribute("status");
						if (DebugFlags.enabled) {
							AppUtils.getLogger().log(
									0,
									"status attribute: " + status);
						}

						int newState;
						if (status.equalsIgnoreCase("open")) {

							// Get the presence subelements
							NodeList unknownElements = doc
									.getElementsByTagName("rpid:unknown");
							boolean unknownFound = unknownElements.getLength() > 0;
							NodeList awayElements = doc
									.getElementsByTagName("rpid:away");
							boolean awayFound = awayElements.getLength() > 0;
							NodeList busyElements = doc
									.getElementsByTagName("rpid:dnd");
							boolean busyFound = busyElements.getLength() > 0;
							if (!busyFound) {
								busyElements = doc
										.getElementsByTagName("rpid:busy");
								busyFound = busyElements.getLength() > 0;
							}
							NodeList outElements = doc
									.getElementsByTagName("rpid:xa");
							boolean outFound = outElements.getLength() > 0;

							// When several elements are present, the precedence is unknown, then
							// away, then dnd or busy, then xa. Open with none of them also yields
							// 1.
							if (unknownFound) {
								newState = 1;
							} else if (awayFound) {
								newState = 2;
							} else if (busyFound) {
								newState = 3;
							} else if (outFound) {
								newState = 4;
							} else {
								newState = 1;
							}
						} else {
							newState = 5;
						}

						// notify presence manager
						if (AppUtils.isNotEmpty(presenceUri)) {
							presentityUri = presenceUri;
						}
						PresenceManager.onPresenceStateReceived(presentityUri, newState);

					}
				}
			}
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						4,
						"Exception in handleIncomingPresenceNotify(): "
								+ e.toString());
			}
		}
	}

	/**
	 * Sends a NOTIFY with the given Event and an application/x-jalreto body in a new client
	 * connection to targetUri. A missing listener becomes a DefaultResponseListener. Any exception
	 * is logged and rethrown.
	 */
	private void sendNotify(String targetUri, String body,
			String overridenEvent,
			RegistrationStateMachine registrationStateHelper,
			SipClientConnectionListener extraHeaders) throws IOException {
		try {
			ConnectionParams clientSettings = registrationStateHelper.connectionParams;

			if (null == sipStack) {
				throw new IllegalStateException("No valid stack connector");
			}

			if (null == connectionListener) {
				throw new IllegalStateException("No sip connection");
			}

			SipClientConnection response = (SipClientConnection) SipConnectionFactory
					.openClientConnection(targetUri, clientSettings, sipStack);
			response.setListener((extraHeaders != null) ? extraHeaders : new DefaultResponseListener());
			response.initRequest("NOTIFY", connectionListener);
			response.replaceHeader("From", buildFromHeader(response.getFromHeader()));
			response.setHeader("User-Agent", userAgent);
			response.setHeader("Supported", "100rel, timer");
			response.setHeader("Event", overridenEvent);

			// Content-Length is the character count of body.
			response.setHeader("Content-Length", "" + body.length());
			response.setHeader("Content-Type", "application/x-jalreto");
			addCustomSipHeaders("NOTIFY", response);

			OutputStream stream = response.openContentOutputStream();
			stream.write(body.getBytes());
			stream.close();
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						4,
						"Error sending SIP NOTIFY: " + e.toString());
			}
			throw e;
		}
	}

	/**
	 * Same steps as the NOTIFY above, except that the caller chooses the Content-Type.
	 */
	private void sendNotifyWithType(String targetUri, String body,
			String overridenEvent,
			RegistrationStateMachine registrationStateHelper,
			SipClientConnectionListener extraHeaders, String contentType)
			throws IOException {
		try {
			ConnectionParams clientSettings = registrationStateHelper.connectionParams;

			if (null == sipStack) {
				throw new IllegalStateException("No valid stack connector");
			}

			if (null == connectionListener) {
				throw new IllegalStateException("No sip connection");
			}

			SipClientConnection response = (SipClientConnection) SipConnectionFactory
					.openClientConnection(targetUri, clientSettings, sipStack);
			response.setListener((extraHeaders != null) ? extraHeaders : new DefaultResponseListener());
			response.initRequest("NOTIFY", connectionListener);
			response.replaceHeader("From", buildFromHeader(response.getFromHeader()));
			response.setHeader("User-Agent", userAgent);
			response.setHeader("Supported", "100rel, timer");
			response.setHeader("Event", overridenEvent);

			response.setHeader("Content-Length", "" + body.length());
			response.setHeader("Content-Type", contentType);
			addCustomSipHeaders("NOTIFY", response);

			OutputStream stream = response.openContentOutputStream();
			stream.write(body.getBytes());
			stream.close();
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						4,
						"Error sending SIP NOTIFY: " + e.toString());
			}
			throw e;
		}
	}

	/**
	 * True only for an INVITE whose Call-ID equals the current call's non-empty Call-ID, which
	 * marks it as a re-INVITE of that call. A null connection, no current call or a different
	 * Call-ID gives false.
	 */
	private boolean isInviteResponse(SipConnection conn) {
		boolean result = false;
		if (conn != null && inviteConnection != null) {
			if ("INVITE"
					.equalsIgnoreCase(conn.getMethod())) {
				String connCallId = conn.getHeader("Call-ID");
				String inviteCallId = inviteConnection.getHeader("Call-ID");
				result = AppUtils.isNotEmpty(inviteCallId)
						&& inviteCallId.equals(connCallId);
			}
		}
		return result;
	}

	/**
	 * Wraps a user@host value for a To header: 1002@h with UDP transport gives
	 * <sip:1002@h;transport=UDP>.
	 */
	private static String buildSipUri(String remoteParty) {
		StringBuffer userName = new StringBuffer(30);
		userName.append("<sip:").append(remoteParty).append(
				";transport=").append(transport.toUpperCase()).append('>');
		return userName.toString();
	}

	/**
	 * Starts an outgoing call. It picks an even RTP port, builds a send/receive offer in PCMU or
	 * iLBC by setting, opens an INVITE to number@serverHost:serverPort and stores it as the
	 * current call. A missing stack is reported to the callback; other failures are only logged.
	 */
	private void initiateInvite(RegistrationStateMachine registrationStateHelper,
			CallResponseListener callback, CallerId callerId) {
		try {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "initiateInviteAction() destNum: " + callerId.number + " responseListener: " + callback);
			}

			if (null == sipStack) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(3, "sip stack not initialized, cannot initiate invite");
				}
				callback.onCallFailed("sip stack not initialized, cannot initiate invite");
				return;
			}

			String callId = SipStackConnector.getLocalAddress();

			Random random = new Random();

			// The draw lies between the default port and the default plus base minus one, and is
			// then made even. Example: base 1000, default 10000 and a draw of 351 give 10351,
			// which becomes 10352. A base of 0 makes nextInt throw.
			rtpPort = random.nextInt(ClientSettings.getRtpPortBase())
					+ ClientSettings.getRtpDefaultPort();

			// make sure we have an even port number, so
			// increase by 1 if odd
			rtpPort = rtpPort + (rtpPort % 2);

			String sdpMessage;

			int ptime = ClientSettings.getPacketInterval();
			if (ClientSettings.isUlawCodec()) {
				sdpMessage = SdpMessage.pcmuSendRecvSdp(
						callId, rtpPort, ptime, SipUtil.isRoaming());

			} else {
				sdpMessage = SdpMessage.ilbcSendRecvSdp(
						callId, rtpPort, ptime, SipUtil.isRoaming());
			}

			ConnectionParams clientSettings = registrationStateHelper.connectionParams;
			String targetSipUri;
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						1,
						"Sending invite  message to: " + serverHost + ":"
								+ serverPort);
			}

			// For example, number 1002, host h and port 5060 give sip:1002@h:5060.
			targetSipUri = "sip:" + callerId.number + "@" + serverHost + ":" + serverPort;


			Logger.log("Starting outgoing VoIP call to destination " + targetSipUri);

			
			if (null == sipStack) {
				throw new IllegalStateException("No valid stack connector.");
			}

			inviteClient = (SipClientConnection) SipConnectionFactory
					.openClientConnection(
							targetSipUri, clientSettings, sipStack);

			// Save as the active invite connection
			inviteConnection = inviteClient;

			/*
			 * save the responseListener for later callback
			 */
			inviteClient.setListener((SipClientConnectionListener) callback);

			inviteClient.initRequest("INVITE", connectionListener);

			// Calls authenticate with getUsername, while REGISTER uses getAuthUsername.
			inviteClient.setCredentials(ClientSettings.getUsername(), ClientSettings
					.getPassword(), authName);

			/*
			 * build the headers for the INVITE
			 */
			inviteClient.setHeader("User-Agent", userAgent);
			inviteClient.replaceHeader("From", buildFromHeader(inviteClient.getFromHeader()));

			inviteClient.setHeader("Contact", getContactHeader());

			inviteClient.addHeader("Content-Length", "" + sdpMessage.length());
			inviteClient.addHeader("Content-Type", "application/sdp");

			addCustomSipHeaders("INVITE", inviteClient);

			ClientSettings.isAastraSupported();

			// The monitor thread starts before the body is written, so it is already running when
			// the INVITE leaves.
			CallMonitorThread ht = new CallMonitorThread(this);
			ht.start();
			/*
			 * send the invite
			 */
			OutputStream stream = inviteClient.openContentOutputStream();
			// Closing the stream after this write sends the INVITE with its SDP.
			stream.write(sdpMessage.getBytes());
			stream.close();
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						4,
						"Exception trying to send invite: " + e.toString());
			}
		}
	}

	/**
	 * Asks the server to move the GSM call to SIP by sending FDial:Dial WLAN to the user's own
	 * address. When isSessionReady holds it goes as a NOTIFY with Event FDial, otherwise as an
	 * INFO. On failure the listener receives 408, as if the request had timed out.
	 */
	private void requestHandover(
			RegistrationStateMachine registrationStateHelper,
			RequestBuilder response) {
		// Request the handover from GSM to SIP.
		try {
			String targetAddr = "sip:" + userName + "@" + serverHost;
			Logger
					.log("HANDOVER from GSM to SIP to uri: " + targetAddr);
			if (isSessionReady()) {
				this.sendNotify(targetAddr, "FDial:Dial WLAN", "FDial", registrationStateHelper, response);
			} else {
				this.sendInfo(targetAddr, "FDial:Dial WLAN", registrationStateHelper, response);
			}
		} catch (Exception e) {
			// Handover from gsm to sip failed.
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						4,
						"Failed requesting handover gsm->sip: "
								+ e.toString());
			}
			response.onResponse(408);
		}
	}

	/**
	 * Sends a PUBLISH with the given presence; with forceNewHandler set the
	 * publication is removed (Expires 0, no body).
	 */
	private void sendPublish(RegistrationStateMachine registrationStateMachine,
			SipClientConnectionListener extraHeaders, String basicStatus,
			String activity, String note, String sipIfMatch,
			boolean forceNewHandler) throws IOException {

		// With forceNewHandler set, the PUBLISH carries no body. Otherwise it carries a PIDF
		// document built from the status, activity and note. Any exception is logged and rethrown.
		try {
			String publishUri = "sip:" + userName + "@" + serverHost;
			ConnectionParams config = registrationStateMachine.connectionParams;

			if (sipStack == null) {
				throw new IllegalStateException(
						"No valid stack connector, not sending PUBLISH message");
			}

			if (connectionListener == null) {
				throw new IllegalStateException(
						"No sip connection -- not sending PUBLISH message");
			}

			SipClientConnection response = (SipClientConnection) SipConnectionFactory
					.openClientConnection(publishUri, config, sipStack);

			response.setListener(extraHeaders != null ? extraHeaders
					: new RequestBuilder("PUBLISH"));
			// listen for the PUBLISH response
			response.initRequest("PUBLISH", connectionListener);

			// now set the event
			response.setHeader("Event", "presence");

			response.setHeader("Route", getRouteUri());

			response.replaceHeader("From", buildFromHeader(response.getFromHeader()));

			response.setHeader("Contact", getContactHeader());

			response.setHeader("User-Agent", userAgent);

			// SIP-If-Match names the publication to refresh or remove; without it, the PUBLISH
			// stands for a new publication.
			if (sipIfMatch != null) {
				response.setHeader("SIP-If-Match",
						sipIfMatch);
			}

			addCustomSipHeaders("PUBLISH", response);

			response.setHeader("Supported", "100rel, timer");

			// fill the body
			if (forceNewHandler) {
				// Expires 0 with no body withdraws the publication. With no content stream opened,
				// send() is what sends it.
				response.setHeader("Expires", "0");
				response.send();
			} else {
				response.setHeader("Expires", "3600");

				// Example: status open, activity away and note busy give basic open, an empty
				// rpid:away element and dm:note busy, under a person whose id is the user name.
				String body = "<?xml version=\"1.0\" encoding=\"US-ASCII\" "
						+ "standalone=\"yes\"?>"
						+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" "
						+ "xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" "
						+ "xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" "
						+ "xmlns:c=\"urn:ietf:params:xml:ns:pidf:cipid\" " + "entity=\""
						+ publishUri
						+ "\"><tuple id=\"e9f7a6f179d8e943\"><status> " + "<basic>"
						+ basicStatus + "</basic>" + "</status>" + "</tuple>"
						+ "<dm:person id=\"" + userName
						+ "\"><rpid:activities> <rpid:" + activity
						+ "/></rpid:activities> " + "<dm:note>" + note
						+ "</dm:note></dm:person>"
						+ "</presence>";

				// Content-Length is the character count of body.
				response.setHeader("Content-Length", "" + body.length());

				response.setHeader("Content-Type", "application/pidf+xml");

				// send the message containing our presence info to the server:
				OutputStream stream = response.openContentOutputStream();
				stream.write(body.getBytes());
				stream.close();
			}
			Logger.log("FmcSipStackHelper", "sendPublish() - sent - remove ? "
					+ forceNewHandler + ", sip-if-match=" + sipIfMatch);

		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(
						4,
						"Error sending SIP PUBLISH: " + e.toString());
			}
			throw e;
		}
	}


    public static void reset(){
    }
    
    /**
     * Replaces the request's Via list with one Via built from the current local address, the
     * notifier port (5060 when unknown) and the transport. A ParseException is logged and leaves
     * the list empty.
     */
    private void addContactHeader(
            SipRequest headers) {
                int port = 5060;
                try {
                    if (connectionListener != null) {
                        port = connectionListener.getLocalPort();
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger()
                                    .log(
                                            0,
                                            "generate contact header called, going to use port: "
                                                    + connectionListener.getLocalPort());
                        }
                    } else {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils
                                    .getLogger()
                                    .log(
                                            2,
                                            "WARN: We cannot discover port because mSipConnectionNotifier is null."
                                                    + "  Therefore, the contact header will be wrong in non-NAT scenarios, will use port 5060 which is incorrect.");
                        }
                    }
                } catch (Exception e) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4,
                                "Error trying to figure out port: " + e.toString());
                    }
                }
        
                @SuppressWarnings("unchecked")
                Vector headerValues = new Vector();
        
                try {
                     headerValues.addElement(HeaderFactory.createViaHeader(
                            NetworkMonitor.getLocalAddress(), port, transport));
                } catch (ParseException e) {
                    AppUtils.logException("FmcSipStackHelper", e);
                }
        
                headers.setViaHeaders(headerValues);
            }
    /**
     * Answers requests that have no body. BYE ends the call. CANCEL cancels the ringing call and
     * gets 200. NOTIFY gets 200 without Contact. An INVITE of the current call is handled as a
     * re-INVITE, and any other INVITE still gets 200. ACK gets no response, and anything else gets
     * 200 with Contact.
     */
    private void handleIncomingRequest(SipServerConnection message)
            throws IOException {
        if ("BYE".equalsIgnoreCase(message.getMethod())) {
            handleIncomingBye(message);
        } else if ("CANCEL".equalsIgnoreCase(message.getMethod())) {
            SipService.getInstance().callController.cancelIncomingCall();
            //Send OK to the responses
            try {
                message.initResponse(200);
                
                // Replace the contact header
                message.removeHeader("Contact");
                message.setHeader("Contact", getContactHeader());        
        
                message.send();
            } catch (Exception e) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(4,
                            "Error sending OK response to cancel: " + e.toString());
                }
            }
        } else if ("NOTIFY".equalsIgnoreCase(message.getMethod())) {
            sendOkResponse(message, true);
        } else if ("INVITE".equalsIgnoreCase(message.getMethod())) {
            if (!isInviteResponse((SipConnection)message)) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(
                            3,
                            "Error: Incoming INVITE without SDP data is "
                                    + "no re-INVITE, ignoring");
                }
                sendOkResponse(message, false);
            } else {
                handleReInvite(message);    
            }
        } else if (!"ACK".equalsIgnoreCase(message.getMethod())) {
            sendOkResponse(message, false);
        }
    }
    
    /**
     * Replies to a presence invitation with a NOTIFY carrying Event PresenceInvitation. Example:
     * key k1 with accept true gives <invitation><id>k1</id><accept/></invitation> after the XML
     * declaration. Failures are logged and rethrown.
     */
    private void sendInvitationReply(RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener, 
            String key, boolean accept) throws IOException {
                try {
                    final String sipTo = "sip:" + userName  + "@" + serverHost;
                    final String body = "<?xml version='1.0' encoding='UTF-8'?><invitation><id>" + key + "</id>" +
                            (accept ? "<accept/>" : "<deny/>") + "</invitation>";
                    
                    final ConnectionParams connParams = regStateMachine.connectionParams;
                    
                    if (this.sipStack == null) {
                        throw new IllegalStateException("No valid stack connector");
                    }
            
                    if (this.connectionListener == null) {
                        throw new IllegalStateException("No sip connection");
                    }
                    
                    final SipClientConnection request = (SipClientConnection)SipConnectionFactory.openClientConnection(sipTo, connParams, this.sipStack);
                    request.setListener(
                            (requestListener == null) ? new RequestBuilder("NOTIFY")
                            : requestListener);
                    request.initRequest(
                            "NOTIFY",
                            this.connectionListener);

                    request.setHeader("Event", "PresenceInvitation");
                    request.setHeader("Route", getRouteUri());
                     request.replaceHeader("From", buildFromHeader(request.getFromHeader()));
                    request.setHeader("Contact", getContactHeader());
                    request.setHeader("User-Agent", userAgent);
                    request.setHeader("Supported", "100rel, timer");
                    request.setHeader("Content-Length", "" + body.length());
                    request.setHeader("Content-Type", "application/xml");
                    
                    addCustomSipHeaders("NOTIFY", request);
                    
                    final OutputStream out = request.openContentOutputStream();
                    out.write(body.getBytes());
                    out.close();
                    
                } catch (Exception ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "Error sending SIP NOTIFY: " + ex.toString());
                    }
                    throw ex;
                }
            }
    /**
     * Opens the listening notifier on a random port and takes the stack connector from it. The
     * port runs from getDefaultSipPort up to that plus getMediaPollInterval minus one; 5060 and
     * 100 give 5060 to 5159. The notifier URI then has the form sip:5123;transport=UDP. Success
     * calls onConnected2Proxy; failure calls onConnection2ProxyFailed and stopStack.
     */
    private void openSipConnection(RegistrationStateMachine regStateMachine, ConnectionParams connParams) {
                try { 
        
                    //If network is online, we are ready to send events
                    if (NetworkMonitor.isConnected()) {
                            // The connection notice is shown only while the network is up, and it
                            // is dismissed once the notifier is open.
                            UiEventDispatcher.getInstance().dispatch(new ConnectionNotice());
                    }
        		//Create new random sip port
        		int sipPort = new Random().nextInt(ClientSettings.getMediaPollInterval()) + ClientSettings.getDefaultSipPort();
        		if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		       AppUtils.getLogger().log(1, "Opening sip connection on port: " + sipPort + " regStateMachine: " + regStateMachine);
        		}
        		final SipConnectionNotifier sipConnection = (SipConnectionNotifier) SipConnectionFactory.open("sip:" + sipPort 
                      + ";transport=" + transport.toUpperCase(), connParams, sipStack);
                if ( sipConnection == null ) {
                    throw new Exception("SipConnector.open() returned a null object.");
                }
                else {
                    this.connectionListener = sipConnection;
                    // The connector is taken from the notifier, so later client connections share
                    // the notifier's stack.
                    this.sipStack = this.connectionListener.getStackConnector();
                    if (this.sipStack == null) {
                        throw new Exception(
                                "SipConnectionNotifier.getStackConnector() returned a null object.");
                    }
            
                    // From here on, incoming requests are delivered to notifyRequest.
                    this.connectionListener.setListener(this);
        		
        			if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		       AppUtils.getLogger().log(1, "Opened sip connection on port: " + sipPort);
        			}
        		
        			regStateMachine.onConnected2Proxy();
        			ConnectionNotice.dismiss();
                }
                } catch (Exception ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "Error opening sip connection: " + ex.toString());
                    }
        			// stopStack closes whatever part was opened and clears both fields, so the
        			// next register or connect starts from the beginning.
        			regStateMachine.onConnection2ProxyFailed();
        			this.stopStack();
                }
            }
    
    /**
     * Turns a MESSAGE into an InstantMessage for the MessageService listeners. The sender is the
     * address cut from From, or Unknown if none matches, and the body is decoded as UTF-8. No
     * response is sent here.
     */
    private static void handleIncomingMessage(final SipServerConnection message, int contentLength) throws IOException {
                
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");
                }
                
                String sender = "Unknown";          
                String address = message.getHeader("From");
                Pattern pattern = Pattern.compile("<sip:[^;>]+"); 
                Matcher fromMatcher = pattern.matcher(address);
                if (fromMatcher.find()) {
                	String senderUri = fromMatcher.group();
                	sender = senderUri.substring(5);
                }
                
                Contact contact = ContactsHandler.findContact(sender);
                String msgContents = null;
                InputStream iStream = message.openContentInputStream();
                
                byte[] messageBody = readBody(iStream, contentLength);
                
                try {
                    msgContents = new String(messageBody, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "UnsupportedEncodingException in FmcSipStackHelper.handleIncomingMessage(), Exception: "
                                + ex.toString());
                    }
                }
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(1, "@" + sender + " says: " + msgContents);
                }
                InstantMessage instantMessage = new InstantMessage(sender, contact, msgContents);

                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");
                }

                MessageService messageService = SipService.getInstance().messageService;
                messageService.notifyListeners(instantMessage);
            }
    
    /**
     * Expect license key in every single outgoing sip stack message.
     * 
     * @param headers
     *            SIP headers of the SIP message
     */
    private static void addLicenseHeader(
            SipRequest headers) {
                // Keeps the license header in step with isLicenseRequired, adding it once or
                // removing it. A license value that cannot be parsed becomes
                // IllegalArgumentException.
                final boolean containsHeader = headers.hasHeader("X-Jalreto-License");
                if (isLicenseRequired()) {
                    if (!containsHeader) {
                        final String headerValue = AppUtils.getLicenseKey();
                        Header header;
                        try {
                            header = HeaderFactory.createHeader("X-Jalreto-License",
                                    headerValue);
                        } catch (ParseException e) {
                            throw new IllegalArgumentException(
                                    "The header cannot be created, check if it is correct.  Detailed error: ["
                                            + e.toString()
                                            + "] header name: [X-Jalreto-License] value: ["
                                            + headerValue + "]");
                        }
                        headers.addHeader(header);
                    }
                } else if (containsHeader) {
                    headers.removeHeader("X-Jalreto-License");
                }
            }
    
    // FreeDial type DTMF
    private void sendDtmf(String dtmf, RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener )
            throws IOException {
                // Three paths. A SipOutgoingRequest listener, or a RequestBuilder for NOTIFY,
                // sends one NOTIFY with FDial:DTMF =digits. Otherwise, with dtmf relay enabled,
                // each digit is its own dtmf-relay INFO, so 12# gives three INFOs, the first
                // carrying Signal= 1 and Duration= 160. Otherwise one INFO carries FDial:DTMF
                // =digits.
                final String sipTo = "sip:" + userName + "@" + serverHost;
                if((requestListener instanceof SipOutgoingRequest)
                    || ((requestListener instanceof RequestBuilder)
                            && "NOTIFY".equalsIgnoreCase(((RequestBuilder) requestListener).getMethod())) )
                                sendNotify(sipTo, "FDial:DTMF =" + dtmf, "FDial", regStateMachine, requestListener);
                
                else if(SipUtil.isDtmfRelayEnabled()) {
                    char chars[]= dtmf.toCharArray();
                    for(int i=0; i<chars.length ; i++)
                        sendInfoWithType(sipTo,"Signal= " + chars[i] + "\r\nDuration= 160\r\n", regStateMachine, requestListener, "application/dtmf-relay");
                }
                
                else
                    sendInfo(sipTo, "FDial:DTMF =" + dtmf, regStateMachine, requestListener);
            }

    /**
     * Sends instant message to the specified user.
     * 
     * @param to SIP user of the destination
     * @param message Instant message to be sent.
     * @throws IOException In case message could not be sent.
     */
    private void sendInstantMessage(String to, String message, RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener)
            throws IOException {
                try {
                    // The request URI is the user's own address; the recipient is named only in
                    // the To header.
                    final String sipTo = "sip:" + userName + "@" + serverHost;
                    final ConnectionParams connParams = regStateMachine.connectionParams;
                    
                    if (this.sipStack == null) {
                        throw new IllegalStateException("No valid stack connector.");
                    }
                    
                    if (this.connectionListener == null) {
                        throw new IllegalStateException("No sip connection");
                    }
            
                    final SipClientConnection request = (SipClientConnection)SipConnectionFactory.openClientConnection(sipTo, connParams, this.sipStack);
                    request.setListener(
                            (requestListener == null) ? new DefaultResponseListener()
                            : requestListener);
                    request.initRequest(
                            "MESSAGE",
                            this.connectionListener);
        
                    final byte[] body = message.getBytes();
                    request.setHeader("Route", getRouteUri());
                    request.replaceHeader("From", buildFromHeader(request.getFromHeader()));
                    request.setHeader("Contact", getContactHeader());
                    request.replaceHeader("To", (buildSipUri(to)));                 
                    request.setHeader("User-Agent", userAgent);
                    request.setHeader("Supported", "100rel, timer");
                    // Content-Length counts the encoded bytes, the same array written below.
                    request.setHeader("Content-Length", "" + body.length);
                    request.setHeader("Content-Type", "text/html");
                    
                    addCustomSipHeaders("MESSAGE", request);
                    
                    final OutputStream out = request.openContentOutputStream();
                    out.write(body);
                    out.close();
                } catch (Exception ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "Error sending Instant Message: " + ex.toString());
                    }
                    throw ex;
                }
    }
    
    /**
     * Respond to an initial incoming SIP INVITE with a 200 OK.
     * 
     * @param message Incoming SIP INVITE
     * @param rtpPort RTP port of the local endpoint
     * @return the SDP received with the INVITE, null if it had none, "error" if the stack is not initialized
     * @throws IOException In case the response could not be sent.
     */
    private String respond200ToPeerInvite(final SipServerConnection message, int rtpPort) throws IOException {
            
            // When this returns early, it answers nothing and returns the marker error, distinct
            // from the null that an INVITE without a body produces.
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            	AppUtils.getLogger().log(1, "respond200ToPeerInvite");
            }
            if (this.sipStack == null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(3, "sip stack not initialized, cannot respond200ToPeerInvite");
                }
                return "error";
            }
            String sdpString = null;
            String sdpAnswer = null;
            // Process SDP data -- Figure out the packetSize by parsing the SDP for the ptime
            final String contentLength = message.getHeader("Content-Length");
            int length = 0;
            // A missing or non-numeric Content-Length counts as 0, so the INVITE is answered with
            // an offer built from settings alone.
            if (AppUtils.isNumeric(contentLength)) {
                    length = Integer.parseInt(contentLength);
            }
            int packetSize;
             // Establish parameters for sending reply to remote-end
            String sessionId = SipStackConnector.getLocalAddress();
            // The port is stored, so that later hold, unhold, re-INVITE answers and RtpManager
            // creation use the same value.
            this.rtpPort = rtpPort;
            
            if(length>0) {
                final InputStream iStream = message.openContentInputStream();
                final byte[] buffer = readBody(iStream, length);
                sdpString = new String(buffer);
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(0, "sdpString " + sdpString);
                }
                         
                final SdpMessage sdp;
                sdp = new SdpMessage(sdpString);
                final int tptime = sdp.getPtime();
                boolean tls = sdp.isSecure();
                // The peer's ptime is used only if it is acceptable. For example, if 30 is not
                // acceptable and the setting is 20, the answer states 20.
                if (SipUtil.isPtimeAcceptable(tptime)) {
                    packetSize = tptime;
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    	AppUtils.getLogger().log(0, "other side sent ptime " + packetSize + " which we can handle, using that");
                	}
                } else {
                    packetSize = ClientSettings.getPacketInterval();
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    	AppUtils.getLogger().log(0, "other side sent ptime " + tptime + " but we can't handle it");
                    }
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    	AppUtils.getLogger().log(0, "using ptime " + packetSize + " instead");
                    }
                }
                // An offer with a crypto line or an SRTP profile gets a secure answer, whose tls
                // flag comes from the offer. Otherwise the plain answer follows the local
                // secure-media setting. The codec is u-law or A-law by setting.
                if (sdp.hasCrypto() == true || sdp.hasSrtpProfile() == true) {
                    if (ClientSettings.isUlawCodec()) {
                            sdpAnswer = SdpMessage.createSecureUlawAnswer(sessionId, this.rtpPort, packetSize, tls);
                    } else {
                            sdpAnswer = SdpMessage.createSecureAlawAnswer(sessionId, this.rtpPort, packetSize, tls);
                    }
                } else {
                    if (ClientSettings.isUlawCodec()) {
                            sdpAnswer = SdpMessage.createUlawAnswer(sessionId, this.rtpPort, packetSize,
                                    SipUtil.isSecureMediaEnabled());
                    } else {
                            sdpAnswer = SdpMessage.createAlawAnswer(sessionId, this.rtpPort, packetSize,
                                    SipUtil.isSecureMediaEnabled());
                    }
                }
            }
            else {
                packetSize = ClientSettings.getPacketInterval();
                if (ClientSettings.isUlawCodec()) {
                        sdpAnswer = SdpMessage.createUlawAnswer(sessionId, this.rtpPort, packetSize,
                                SipUtil.isSecureMediaEnabled());
                } else {
                        sdpAnswer = SdpMessage.createAlawAnswer(sessionId, this.rtpPort, packetSize,
                                SipUtil.isSecureMediaEnabled());
                }
            }
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            	AppUtils.getLogger().log(1, "Going to send 200 OK with SDP: " + sdpAnswer);
            }
            // The 200 carries the SDP answer and replaces the stack's Contact. Closing the stream
            // sends it.
            message.initResponse(200);

            message.setHeader("Content-Type", "application/sdp");
            message.setHeader("Content-Length", "" + sdpAnswer.length());
            //removing old contact header
            message.removeHeader("Contact");
            message.setHeader("Contact", getContactHeader());
            
            final OutputStream out = message.openContentOutputStream();
            out.write(sdpAnswer.getBytes());
            
            // Send the message
            out.close();
            
            // Returns the peer's offer, not the answer. handleReInvite feeds it to
            // applySdpParameters.
            return sdpString;
        }                            
    

    /**
     * Builds a From value that keeps the given tag. Example: auth user 1001, user 1001, host h,
     * port 5060, UDP and tag abc give "1001" <sip:1001@h:5060;transport=UDP>;tag=abc. The display
     * name comes from the auth username, not from userName.
     */
    private static String buildFromHeader(final String tag) {
        	StringBuffer buffer = new StringBuffer(50);
        	return buffer
        	.append('"').append(ClientSettings.getAuthUsername()).append("\" <sip:")
        	.append(userName).append('@').append(serverHost).append(':').append(serverPort).append(";transport=")
        	.append(transport.toUpperCase()).append(">;tag=").append(tag).toString();
    }

    /**
     * Sends a presence SUBSCRIBE for sipUser in a new connection to the user's own address.
     * Without a listener, a PresenceResponseListener(false) takes the responses. Failures are
     * logged and rethrown.
     */
    private void sendSubscribe(RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener, String sipUser)
            throws IOException {
        try {
            final String sipTo = "sip:" + userName + "@" + serverHost;
            
            final ConnectionParams connParams = regStateMachine.connectionParams;
            
            if (this.sipStack == null) {
                throw new IllegalStateException("No valid stack connector");
            }
    
            if (this.connectionListener == null) {
                throw new IllegalStateException("No sip connection ");
            }
            
            final SipClientConnection request = (SipClientConnection)SipConnectionFactory.openClientConnection(sipTo, connParams, this.sipStack);
            request.setListener(
                    (requestListener == null) ? new PresenceResponseListener(false)
                    : requestListener);

            request.initRequest("SUBSCRIBE", this.connectionListener);
            
            request.setHeader("Event", "presence");
            request.replaceHeader("From", buildFromHeader(request.getFromHeader()));
            request.setHeader("Contact", getContactHeader());
            
            request.replaceHeader("To", (buildSipUri(sipUser)));
            
            request.setHeader("User-Agent", userAgent);
            request.setHeader("Supported", "100rel, timer");
            request.setHeader("Content-Length", "0");
            request.addHeader("Expires", "28800");  // 8 hours

            addCustomSipHeaders("SUBSCRIBE", request);
            
            request.send();
        } catch (Exception ex) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Error sending SIP SUBSCRIBE: " + ex.toString());
            }
            throw ex;
        }
    }
    
    /**
     * Cancels the ringing call in the call controller before answering 200. A send failure is only
     * logged.
     */
    private void handleIncomingCancel(SipServerConnection message) {   
        SipService.getInstance().callController.cancelIncomingCall();
        //Send OK to the responses
        try {
            message.initResponse(200);
            
            // Replace the contact header
            message.removeHeader("Contact");
            message.setHeader("Contact", getContactHeader());
    
            message.send();
        } catch (Exception e1) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                        "Error sending OK response to cancel: " + e1.toString());
            }
        }
    }
    
    /**
     * Switches the RTP media substitute source on or off, if an RTP manager exists.
     */
    private void setSubstituteSourceEnabled(boolean enabled) {
            // Only toggles the existing manager; without one there is nothing to switch.
            if (rtpManager == null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(3, "rtpManager is null, not changing RTP media substitute source usage");
                }
                return;
            }
            
            rtpManager.setSubstituteSource(enabled);
        }
    
    /**
     * Ends the call on a BYE. The controller is told first, RTP is stopped, and then 200 is sent.
     * Each step has its own catch, so a failed RTP stop does not keep the BYE from being answered.
     */
    private void handleIncomingBye(SipServerConnection message) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        	AppUtils.getLogger().log(0, "handleIncomingByeRequest");
        }
        SipService.getInstance().callController.remoteHangUp();
        try {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "calling stopRtp");
            }
            this.stopRtp();
        } catch (Exception e) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                        "Error stopping RTP in response to BYE request: " + e.toString());
            }
        }
        
        try {
            //Send OK to the responses
            message.initResponse(200);
            
            // Replace the contact header
            message.removeHeader("Contact");
            message.setHeader("Contact", getContactHeader());
            message.send();
        } catch (Exception e1) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                        "Error initializing or sending OK response to BYE request: " + e1.toString());
            }
        }
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "sent OK to bye");
        }
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        	AppUtils.getLogger().log(0, "handleIncomingByeRequest finished");
        }
    }
    
    /**
     * Uses the same text split as the MWI branches: Voice-Message: 3/1 (0/0) passes 3/1, and a
     * waiting value of yes gives true. Any parse error is logged.
     */
    private static void handleMwiNotify(String contents) {
        try {
            final String messageSummary = contents.substring(contents.indexOf("Voice-Message"));
            final String messagesWaitingString = contents.substring(contents.indexOf("Messages-Waiting"), contents.indexOf("Message-Account"));
            final String[] parts = messageSummary.split(" ");
            boolean messagesWaiting = messagesWaitingString.split(" ")[1].trim().equalsIgnoreCase("yes");
            SipService.getInstance().onVoicemailStatus(parts[1], messagesWaiting);
        } catch (Exception e) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            	AppUtils.getLogger().log(4, "Error processing MWI Notify: " + e.toString());
            }
        }
    }
    
    /**
     * INFO is acknowledged with 200 and a fresh Contact, with no other processing.
     */
    private void handleIncomingInfo(SipServerConnection message) {
        sendOkResponse(message, false);
    }
    

    /**
     * Accepts a presence invitation only if the XML has an invitation element and an id element.
     * The first id element in the document goes to AppUtils.handleInvitationId. A missing element
     * is logged with the payload, and any exception is only logged.
     */
    private synchronized void handlePresenceInvitation(String xmlPayload) {
        try {
            // parse the received XML invitation and check wether it is valid
            ByteArrayInputStream xmlStream = new ByteArrayInputStream(
                    xmlPayload.getBytes());
            Document doc = xmlParser.parse(xmlStream);
            xmlParser.reset();
            try {
                xmlStream.close();
            } catch (Exception e) {
            }

            NodeList xmlNodes = doc.getElementsByTagName("invitation");
            int xmlNodesCount = xmlNodes.getLength();
            if (xmlNodesCount <= 0) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger()
                            .log(3,
                                "handleIncomingPresenceInvitation() no \"invitation\" element found, this is no real presence invitation");
                    AppUtils.getLogger().log(3,
                        "xmlPayload: " + xmlPayload);
                }
                return;
            }

            xmlNodes = doc.getElementsByTagName("id");
            xmlNodesCount = xmlNodes.getLength();
            if (xmlNodesCount <= 0) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(3,
                        "handleIncomingPresenceInvitation() no id element found, give up");
                    AppUtils.getLogger().log(
                        3, "xmlPayload: " + xmlPayload);
                }
                return;
            }
            Element xmlElem = (Element) xmlNodes.item(0);
            AppUtils.handleInvitationId(xmlElem);
        } catch (Exception ex) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                    "Exception in handleIncomingPresenceInvitation(): " + ex.toString());
            }
        }
    }

    /**
     * Requests the handover with a listener type chosen by the same isSessionReady test that
     * requestHandover uses to pick NOTIFY or INFO.
     */
    private void handleRequest(RegistrationStateMachine regState) {
        requestHandover(regState, isSessionReady() ? new SipOutgoingRequest()
                : new DefaultResponseListener());
    }

    /**
     * Records the re-INVITE's CSeq so its ACK can be matched, answers with SDP on the current
     * rtpPort and applies the offer at once. SDP in the ACK, if any, is applied again later.
     */
    private void handleReInvite(SipServerConnection reInvite) throws IOException {
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "Handling incoming re-Invite.");
        }
        inviteCseq = reInvite.getCSeqNumber();
        String sdpString = respond200ToPeerInvite(reInvite, rtpPort);
        applySdpParameters(sdpString);
    }

    /**
     * Applies renegotiated SDP. RTP is restarted through SipUtil.startWorker only when the peer
     * address, port, ptime, tunnelling or direction differs from the running manager. An empty
     * string does nothing. rtpManager must exist whenever the string is non-empty, since its
     * getters are read here.
     */
    private void applySdpParameters(String sdpString) {
        if (!AppUtils.isEmpty(sdpString)) {
            SdpMessage sdp = new SdpMessage(sdpString);
            final String peerIp = sdp.getRemoteIp();
            final int peerPort = sdp.getRemotePort();
            int newPtime = sdp.getPtime();
            // An unacceptable ptime is replaced by the configured one before the comparison, so
            // such an offer alone does not force a restart when the manager already runs at the
            // configured value.
            if (!SipUtil.isPtimeAcceptable(newPtime)) {
                newPtime = ClientSettings.getPacketInterval();
            }
            boolean tcpTunnelingEnabled = sdp.isTcpTunneling();
            int peerDirection = parseDirection(getDirection(sdp));

            // An empty peer address does not count as a change. Example: the same address with the
            // port moving from 4000 to 4002 triggers a restart.
            if ((AppUtils.isNotEmpty(peerIp) && !peerIp.equals(rtpManager
                    .getPeerIp()))
                    || peerPort != rtpManager.getPeerPort()
                    || newPtime != rtpManager.getPtime()
                    || tcpTunnelingEnabled != rtpManager
                            .isTcpTunnelingEnabled()
                    || peerDirection != rtpManager.getDirection()) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(1,
                        "The SDP parameters have changed, restarting RTP players...");
                }
                // When the peer only sends or is inactive, the worker is started to receive only;
                // otherwise the direction follows getDirection.
                String direction = sdp.isSendOnly() || sdp.isInactive() ? "receive"
                        : getDirection(sdp);
                SipUtil.startWorker(direction, peerIp, peerPort, newPtime,
                    tcpTunnelingEnabled);
            }
            else {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(
                        1,
                        "The relevant SDP parameters haven't changed, not restarting RTP players...");
                }
            }
        }
    }

    /**
     * Parses the caller's number and display name from a From header. Example: "Bob"
     * <sip:%2B4912@h;tag=1> gives the number %2B4912, since the pattern accepts word characters, %
     * and +, and the text before <sip: goes through parseDisplayName. When nothing matches, both
     * number and name are empty.
     */
    private static CallerId parseCallerId(String incomingHeader) {
        String name = null;
        Pattern pattern = Pattern.compile("<sip:([\\w\\%\\+]*)@");
        Matcher matcher = pattern.matcher(incomingHeader);
        if (!matcher.find()) {
            return new CallerId(CallDirection.INCOMING, "", "");
        }
        String number = matcher.group(1);
        // try to retrieve a name
        if (AppUtils.isEmpty(name)) {
            // The second pattern takes everything before the first < as the display-name part,
            // which may be empty.
            pattern = Pattern.compile("([^<]*)<sip:");
            matcher = pattern.matcher(incomingHeader);
            matcher.find();
            name = AppUtils.parseDisplayName(matcher.group(1));

            // make sure the name is in UTF-8 encoding
            name = name.trim();
            try {
                name = new String(name.getBytes(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(
                        4,
                        "Error while re-encoding the looked-up name in UTF-8: "
                            + e.toString());
                }
            }
        }
        return new CallerId(CallDirection.INCOMING, number, name);
    }

    /**
     * Reads an ACK body of Content-Length bytes in chunks of at most 4096 and applies it. Example:
     * length 5000 reads 4096 and then the remaining 904 bytes. End of stream stops early with what
     * was read. A read error is logged, leaving the SDP null so nothing is applied.
     */
    private void handleAckSdp(SipServerConnection ack) {
        String ackSdp = null;
        String contentLengthHeader = ack.getHeader("Content-Length");
        int contentLength = 0;
        if (AppUtils.isNotEmpty(contentLengthHeader)) {
            contentLength = Integer.parseInt(contentLengthHeader);
        }
        if (contentLength > 0) {
            InputStream in = null;
            try {
                in = ack.openContentInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[Math.min(contentLength, 4096)];
                int remaining = contentLength;
                int read;
                while (remaining > 0
                        && (read = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                    buffer.write(chunk, 0, read);
                    remaining -= read;
                }
                String sdpString = new String(buffer.toByteArray());
                ackSdp = sdpString;
                if (DebugFlags.enabled) {
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(1,
                            "sdpString " + sdpString);
                    }
                }
            }
            catch (IOException e) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(4,
                        "Exception while reading SDP data from ACK: " + e.toString());
                }
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        if (DebugFlags.enabled) {
                            AppUtils.getLogger().log(
                                4,
                                "Exception while closing input stream: "
                                    + e.toString());
                        }
                    }
                }
            }
        }

        applySdpParameters(ackSdp);
    }

    /**
     * Reverse of getDirection: send, receive and send/receive map to the RtpManager constants. Any
     * other text, including null, throws IllegalArgumentException.
     */
    private static int parseDirection(String direction) {
        if ("send".equals(direction)) {
            return RtpManager.DIRECTION_SEND;
        }
        else if ("receive".equals(direction)) {
            return RtpManager.DIRECTION_RECV;
        }
        else if ("send/receive".equals(direction)) {
            return RtpManager.DIRECTION_SENDRECV;
        }
        else {
            throw new IllegalArgumentException(
                "Invalid direction: " + direction);
        }
    }

    /**
     * Decides on an incoming INVITE. A busy VoIP call and a busy GSM call both get 486, with
     * onCallBusy for the GSM case. Without Wi-Fi or permitted mobile data, the INVITE is left
     * unanswered. Otherwise it becomes the current call and rings. Runtime errors are logged and
     * rethrown.
     */
    private void handleInvite(SipServerConnection invite) throws IOException {
        try {
            Logger.log("Received VoIP call Invite request from "
                    + invite.getHeader("From"));
            CallerId callerId = getCallerId(invite);
            // check diversion info
            boolean incomingCallIsDiverted = false;
            String divertedFromNumber = "";
            String divertedFromName = "";
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "getDiversionInfo()");
            }
            String[] divInfo = SipUtil.parseDiversionHeader(invite);
            if (divInfo != null) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(0, "diversionInfo != null");
                }
                incomingCallIsDiverted = true;
                divertedFromName = divInfo[0];
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(0, "divertedName: " + divertedFromName);
                }
                divertedFromNumber = divInfo[1];
                Logger.log("VoIP call is diverted from number=" + divertedFromNumber
                    + ", name=" + divertedFromName);
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(0, "divertedNumber: " + divertedFromNumber);
                }
            }

            if (SipUtil.isCallInProgress()) {
                Logger.log("VoIP call already in progress, responding with 486 BUSY HERE");
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(1,
                        "VoIP call already in progress, responding with 486 BUSY HERE");
                }
                sendBusyHere(invite);
            }
            else {
                boolean isGsmCallInProgress = false;
                try {
                    // A failure while reading the GSM state is logged and counts as no GSM call.
                    isGsmCallInProgress = SipService.getInstance()
                            .isGsmCallActive() && !SipService.getInstance().isGsm2SipHandoverActive();
                }
                catch (Exception e) {
                    AppUtils.logException("FmcSipStackHelper", e);
                }
                if (isGsmCallInProgress) {
                    Logger.log("GSM call already in progress, responding with 486 BUSY HERE");
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(1,
                            "GSM call already in progress, responding with 486 BUSY HERE");
                    }
                    sendBusyHere(invite);
                    SipService.getInstance().onCallBusy(callerId.number, callerId.name);
                }
                else if (!NetworkMonitor.isWifiConnected() && !(NetworkMonitor.isMobileDataConnected() && ClientSettings.isVoipOver3gEnabled())){
                    Logger.log("Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(
                            2,
                            "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                    }
                }
                else {
                    inviteConnection = invite;
                    SipService.getInstance().callController.onIncomingCall();
                    sendRinging(invite);

                    SipService
                            .getInstance()
                            .onCallIncoming(callerId.number,
                                callerId.name,
                                incomingCallIsDiverted, divertedFromNumber,
                                divertedFromName);
                }
            }
        }
        catch (RuntimeException e) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                    "There was an error handling the incoming call: "
                        + e.toString());
            }
            throw e;
        }
    }

    private static CallerId getCallerId(SipServerConnection invite) {
        String from = invite.getHeader("From");
        return parseCallerId(from);
    }

    /**
     * Sends 486 Busy Here with a fresh Contact.
     */
    private void sendBusyHere(SipServerConnection invite) throws IOException {
        invite.initResponse(486);
        invite.removeHeader("Contact");
        invite.setHeader("Contact", getContactHeader());
        invite.send();
    }

    /**
     * Answers the current INVITE on a new random RTP port and returns the offered SDP. Because %
     * binds before +, a draw of 10001 becomes 10001 plus 1, that is 10002, while an even draw is
     * kept.
     */
    private String createRtpResponse(SipServerConnection invite) throws IOException {
        // create response with rtp port
        Random rnd = new Random();
        int clientRtp = rnd.nextInt(ClientSettings.getRtpPortBase())
                + ClientSettings.getRtpDefaultPort();
        // RTP ports are even
        String sdpString = respond200ToPeerInvite(invite, clientRtp + clientRtp % 2);
        return sdpString;
    }

    /**
     * Sends Trying without Contact, then Ringing with a fresh Contact.
     */
    private void sendRinging(SipServerConnection invite) throws IOException {
        invite.initResponse(100);
        invite.removeHeader("Contact");
        invite.send();

        invite.initResponse(180);
        invite.removeHeader("Contact");
        invite.setHeader("Contact", getContactHeader());
        invite.send();
    }

    /**
     * Sets the stack properties. The SIP port and registrar must be set, or IllegalStateException
     * is raised. The outbound proxy becomes registrar:port/TRANSPORT, for example reg:5060/UDP.
     * Any failure is logged and rethrown.
     */
    public static void configureStack() {
        try {
            String sipPort = ClientSettings.getSipPort();
            if(AppUtils.isEmpty(sipPort)) {
                throw new IllegalStateException();
            }

            int sipPortInt = Integer.parseInt(sipPort);

            String regServer = ClientSettings.getSipRegistrar();
            if(AppUtils.isEmpty(regServer)) {
                throw new IllegalStateException();
            }

            // Configure the SIP stack
            SipStackConfig stackConfig = new SipStackConfig();
            stackConfig.setProperty("javax.sip.STACK_NAME", "gov.nist");

            stackConfig.setProperty("javax.sip.OUTBOUND_PROXY", regServer
                + ":" + sipPortInt + "/" + transport.toUpperCase());
            stackConfig.setProperty("javax.sip.RETRANSMISSION_FILTER","on");


            stackConfig.setProperty("gov.nist.javax.sip.READ_TIMEOUT", "1000");

            stackConfig.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "32");

            stackConfig.setProperty("gov.nist.javax.sip.DEBUG_LOG","log/ConvergenceClient.debug.log");
            stackConfig.setProperty("gov.nist.javax.sip.SERVER_LOG","log/ConvergenceClient.stack.log");

            // register a connection listener
            try {
                // A failure to create the connection listener is logged, and the remaining
                // properties are still applied.
                stackConfig.put("gov.nist.javax.sip.CONNECTION_LISTENER", new RegistrationStatus());
            }
            catch (Exception e) {
                AppUtils.logException("FmcSipStackHelper", "Exception while registering " +
    					"SipConnectionNotifier: ", e);
    		}

            // The start port and range size are the same settings openSipConnection draws its
            // random port from.
            stackConfig.put("gov.nist.javax.sip.SIP_START_PORT", ClientSettings.getDefaultSipPort());
            stackConfig.put("gov.nist.javax.sip.SIP_PORT_RANGE_SIZE", ClientSettings.getMediaPollInterval());

            // Outgoing TCP connections take source ports from a range that starts at 45000 and
            // spans 1000 ports.
            stackConfig.put("gov.nist.javax.sip.TCP_SIP_OUTGOING_SOURCE_START_PORT", 45000);
            stackConfig.put("gov.nist.javax.sip.TCP_SIP_OUTGOING_SOURCE_PORT_RANGE_SIZE", 1000);

            // apply all properties
            SipStackConfig.apply(stackConfig);
    	}
    	catch (Exception e) {
    		AppUtils.logException("FmcSipStackHelper", e);
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Problem configuring stack: " +
               			e.toString());
            }
       		throw e;
       	}
    }

    /**
     * Reads exactly length bytes, in steps of up to 4096, unless the stream ends first. A negative
     * length throws IOException, and 0 returns an empty array without reading.
     */
    private static byte[] readContent(InputStream in, int length) throws IOException {
        if (length < 0)
            throw new IOException("Invalid Content-Length: " + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] buf = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                break;
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Same dispatch as notifyRequest, for a connection that has already been accepted. Every
     * exception, including the rethrown call-handling errors, is caught and logged here.
     */
    private void handleIncomingRequest2(SipServerConnection request) {
        try {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "notifyRequest");

            // INFO requests are answered right away with 200 OK
            String reqType = request.getMethod();
            // INFO is answered at once, whatever its body.
            if (reqType.equals("INFO")) {
                request.initResponse(200);
                request.removeHeader("Contact");
                request.setHeader("Contact", getContactHeader());
                request.send();
                return;
            }

            String contentType = request.getHeader("Content-Type");

            // Check if the request had a body or not
            if (com.jalreto.util.AppUtils.isEmpty(contentType)) {
                // Without a Content-Type there is no body to parse; the dispatch by method matches
                // handleIncomingRequest.
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "calling handleIncomingRequestNoContentBody, request type = " + request.getMethod());

                // The request has no content body
                if ("BYE".equalsIgnoreCase(request.getMethod())) {
                    // The remote end has requested the call to be ended
                    handleIncomingBye(request);
                } else if ("CANCEL".equalsIgnoreCase(request.getMethod())) {
                    // The remote end wants to terminate the session
                    SipService.getInstance().callController.cancelIncomingCall();

                    // Send an OK response
                    try {
                        request.initResponse(200);
                        request.removeHeader("Contact");
                        request.setHeader("Contact", getContactHeader());
                        request.send();
                    } catch (Exception e) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to cancel: " + e.toString());
                    }
                   	} else if ("NOTIFY".equalsIgnoreCase(request.getMethod())) {
                        sendOkResponse(request, true);
                   	} else if ("INVITE".equalsIgnoreCase(request.getMethod())) {
                        // an INVITE without a body is only handled as a re-INVITE
                        if (isInviteResponse((SipConnection) request)) {
                            handleReInvite(request);
                        }
                        else {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(3, "Error: Incoming INVITE without SDP data is no re-INVITE, ignoring");
                            sendOkResponse(request, false);
                        }
                   	} else if (!"ACK".equalsIgnoreCase(request.getMethod())) {
                   		sendOkResponse(request, false);
                    }
            } else {
                 if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    com.jalreto.util.AppUtils.getLogger().log(0, "calling handleIncomingRequestWithContentBody, request type = " + request.getMethod());

                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    com.jalreto.util.AppUtils.getLogger().log(1, "SipStackHelper.handleIncomingRequestWithContentBody: contentType = " + contentType);

                if ("BYE".equalsIgnoreCase(request.getMethod())) {
                    // The remote end has requested the call to be ended
                    handleIncomingBye(request);
                    return;
                }

                // Get the content length
                int contentLength = Integer.parseInt(request.getHeader("Content-Length"));

                // Check type of message
                if (contentType.equals("application/pidf+xml")) {
                   	if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/pidf+xml");

                    // Keeps the part before the first semicolon, for example active out of
                    // active;expires=600.
                    String  subState = request.getHeaderLine("Subscription-State").split(";")[0];
                    InputStream inputStream = request.openContentInputStream();

                    // Read the notification from the body
                    byte[] sipData = readContent(inputStream, contentLength);
                    String pidf = new String(sipData);
                    String fromAddress = request.getHeader("From");
                    // Same From extraction as the other dispatchers: the text after <sip: up to
                    // the first ; or >.
                    Matcher uriMatcher = Pattern.compile("<sip:[^;>]+").matcher(fromAddress);
                    String normalized = null;

                    // strip the leading "<sip:"
                    if (uriMatcher.find())
                        normalized = uriMatcher.group().substring(5);

                    // The PIDF body is parsed by the shared synchronized handler before the 200 is
                    // sent.
                    handlePresenceNotify(pidf, normalized, subState);
                    sendOkResponse(request, true);
                } else if (contentType.equals("application/simple-message-summary")) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/simple-message-summary");
                    InputStream in = request.openContentInputStream();
                    byte[] bodyBytes = readContent(in, contentLength);
                    String notifyMessage = new String(bodyBytes);
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "notifyMessage: " + notifyMessage);

                    try {
                        // Same position-based split as handleMwiNotify. A parse error is logged,
                        // and the OK below is sent anyway.
                        String voiceMessString = notifyMessage.substring(notifyMessage
                                .indexOf("Voice-Message"));
                        String checkVoiceMessString = notifyMessage.substring(notifyMessage.indexOf("Messages-Waiting"),
                                notifyMessage.indexOf("Message-Account"));

                        String[] countMessString = voiceMessString.split(" ");
                        String[] checkVoiceMessStringSplitted = checkVoiceMessString.split(" ");
                        String checkVoiceMessStringPhrase = checkVoiceMessStringSplitted[1].trim(); // delete surrounding whitespace
                        boolean voicemailAvailable = checkVoiceMessStringPhrase.equalsIgnoreCase("yes")?true:false;
                        SipService service = SipService.getInstance();
                        service.onVoicemailStatus(countMessString[1], voicemailAvailable);
                    } catch (Exception e) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(4, "Error processing MWI Notify: " + e.toString());
                    }

                    // send 200 OK
                    sendOkResponse(request, false);
                } else if (contentType.equals("application/xml")) {
                    boolean callReverseNotify = false;
                    boolean doCallReverse = false;
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/xml");
                    InputStream bodyStream = request.openContentInputStream();
                    byte[] bodyBytes = readContent(bodyStream, contentLength);
                	String xmlString=new String(bodyBytes);

                	String eventHeader = request.getHeader("Event");
                    if (com.jalreto.util.AppUtils.isNotEmpty(eventHeader)) {
                    	eventHeader = eventHeader.trim();
                    	// Only this Event value is treated as call reverse; any other event falls
                    	// through to the checks after the response.
                    	if  ("JalretoCallReverseNotify".equalsIgnoreCase(eventHeader)) {
                            callReverseNotify = true;
                            // Check if call reverse is enabled, active and valid
                            if (! ClientSettings.isCallReverseEnabled()) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Call reverse disabled, no call reverse", com.jalreto.util.LogLevel.INFO);
                            } else if (NetworkMonitor.isRoaming()) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Phone is in roaming state, no call reverse", com.jalreto.util.LogLevel.INFO);
                            } else if (SipUtil.isCallActiveOrIncoming()) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "VoIP call currently ongoing, no call reverse", com.jalreto.util.LogLevel.INFO);
                            } else if (com.jalreto.util.AppUtils.isEmpty(ClientSettings.getCallReverseNumber())) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "No Reverse Call Number configured, cannot perform Call Reverse", com.jalreto.util.LogLevel.ERROR);
                            } else {
                                doCallReverse = true;
                            }
                        }
                    }
                	if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "eventHeader: [" + eventHeader + "]");
                    // A call-reverse NOTIFY gets 200 accepted or 406 rejected before its body is
                    // examined.
                    if (callReverseNotify) {
                        if (doCallReverse) {
                            // accept first (ok), the call reverse is processed afterwards
                            request.initResponse(200);
                            request.removeHeader("Contact");
                            request.setHeader("Contact", getContactHeader());
                            // add header entry indicating that the call
                            // reverse is accepted
                            request.addHeader("X-Jalreto-CallReverse", "accepted");
                        } else {
                            request.initResponse(406);
                            request.removeHeader("Contact");
                            request.setHeader("Contact", getContactHeader());
                            // add header entry indicating that the call
                            // reverse is not possible --> "rejected"
                            request.addHeader("X-Jalreto-CallReverse", "rejected");
                        }
                        request.send();
                    } else {
                        request.initResponse(200);
                        request.removeHeader("Contact");
                        request.setHeader("Contact", getContactHeader());
                        request.send();
                    }
                	// The alert is processed only after the response has been sent, and only when
                	// all checks passed.
                	if (callReverseNotify) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY CallReverseNotify received: " + xmlString);
                        if (doCallReverse) {
                            try {
                                // The body must hold exactly one alert, and it must be of type
                                // CallReverse.
                                AlertParser parser = new AlertParser(xmlString);
                                List alerts = parser.parse();
                                int numAlerts = alerts.size();
                                if (numAlerts != 1) {
                                    com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Number of alerts != 1, NOT processing call reverse request.", com.jalreto.util.LogLevel.ERROR);
                                } else {
                                    Alert firstAlert = (Alert) alerts.get(0);
                                    // Check if alert is CallReverse or not
                                    if (!"CallReverse".equals(firstAlert.getType())) {
                                        com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Request does not contain a \"CallReverse\" Alert, aborting...", com.jalreto.util.LogLevel.ERROR);
                                    } else {
                                        // Try to resolve name and number
                                        String name = null;
                                        String number = null;
                                        // First: Check if number is in address book
                                        if (com.jalreto.util.AppUtils.isNotEmpty(firstAlert.getNumber())) {
                                            name = com.jalreto.util.AppUtils.lookupContactName(firstAlert.getNumber());
                                            com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "name found in address book?: "+name, com.jalreto.util.LogLevel.DEBUG);
                                        }
                                        if (com.jalreto.util.AppUtils.isEmpty(name)) {
                                            // Second: Use display name if available
                                            if (com.jalreto.util.AppUtils.isNotEmpty(firstAlert.getName())) {
                                                name = firstAlert.getName();
                                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "using name from NOTIFY request: "+name, com.jalreto.util.LogLevel.DEBUG);
                                            }
                                            // Third: If number is available use it as name
                                            else if (com.jalreto.util.AppUtils.isNotEmpty(firstAlert.getNumber())) {
                                                name = firstAlert.getNumber();
                                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "using number from NOTIFY request as name: "+name, com.jalreto.util.LogLevel.DEBUG);
                                            } 
                                            // Last: We have no name and no number
                                            else {
                                                name = "Unknown";
                                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "No name or number found", com.jalreto.util.LogLevel.DEBUG);
                                            }
                                        }
                                        // Now determine number
                                        number = firstAlert.getNumber();
                                        if (com.jalreto.util.AppUtils.isEmpty(number)) {
                                            number = "Unknown";
                                        }
                                        SipService.getInstance().onCallReverseRequest(number, name);
                                    }
                                }
                            }
                            catch (Exception e) {
                                com.jalreto.util.AppUtils.logException("FmcCallReverseHandler", "Exception while processing call reverse request", e);
                            }
                        }
                		// A call-reverse NOTIFY ends here, so the event checks below see only
                		// other events.
                		return;
                    }
                    // PresenceInvitation is acknowledged by the 200 above and needs nothing more.
                    if ("PresenceInvitation".equalsIgnoreCase(eventHeader)) {
                    // we don't present presence information.
                    } else if ("JalretoFeatureNotify".equalsIgnoreCase(eventHeader)) {
                    Logger.log("Feature Notify request received.");
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY application/xml received: " + xmlString);
                    SipService.getInstance().onCallStateReceived(xmlString);
                    } else
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(4, "Unknown notify event type: " + eventHeader);

                } else if (contentType.equals("application/sdp")) {
                    // Under application/sdp only INVITE and ACK are handled; other methods get no
                    // response here.
                    if ("INVITE".equalsIgnoreCase(request.getMethod())) {
                        // a re-INVITE renegotiates the running call
                        if (isInviteResponse((SipConnection) request)) {
                            // A re-INVITE of the current call is answered and applied without
                            // ringing.
                            handleReInvite(request);
                            return;
                        }

                        try {
                            Logger.log("Received VoIP call Invite request from " + request.getHeader("From"));

                            // extract the caller's name and number
                            final CallerId callerId = parseCallerId(request.getHeader("From"));

                            // check if there is call diversion present
                            boolean isDiverted = false;
                            String divertedName = "", divertedNumber = "";
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "getDiversionInfo()");
                            // A non-null result gives the diverting name at index 0 and number at
                            // index 1.
                            String[] diversionInfo = SipUtil.parseDiversionHeader(request);
                            if (diversionInfo != null) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "diversionInfo != null");
                                isDiverted = true;
                                divertedName = diversionInfo[0];
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "divertedName: " + divertedName);
                                divertedNumber = diversionInfo[1];
                                Logger.log("VoIP call is diverted from number=" + divertedNumber
                                        + ", name=" + divertedName);
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "divertedNumber: " + divertedNumber);
                            }

                            // check if a dialogue is already in progress
                            if (SipUtil.isCallInProgress()) {
                                // Each refusal below returns at once, so the ringing steps run
                                // only for an accepted call.
                                Logger.log("VoIP call already in progress, responding with 486 BUSY HERE");
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(1, "VoIP call already in progress, responding with 486 BUSY HERE");
                                sendBusyHere(request);
                                return;
                            }

                            // check if GSM call is running, if so decline with BUSY_HERE
                            boolean isGsmCallActive = false;
                            // A failure while reading the GSM state leaves isGsmCallActive false.
                            try {
                                isGsmCallActive = SipService.getInstance().isGsmCallActive() &&
                                           !SipService.isGsm2SipHandoverActive();
                            } catch (Exception e) {
                                com.jalreto.util.AppUtils.logException("FmcSipStackHelper", e);
                            }
                            if (isGsmCallActive) {
                                Logger.log("GSM call already in progress, responding with 486 BUSY HERE");
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(1, "GSM call already in progress, responding with 486 BUSY HERE");
                                sendBusyHere(request);
                                SipService.getInstance().onCallBusy(callerId.number, callerId.name);
                                return;
                            }

                            // only accept calls over wifi, or over 3G when VoIP over 3G is enabled
                            if (!NetworkMonitor.isWifiConnected() && !(NetworkMonitor.isMobileDataConnected() && ClientSettings.isVoipOver3gEnabled())) {
                                // The INVITE is left without any response when neither Wi-Fi nor
                                // permitted mobile data is up.
                                Logger.log("Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(2, "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                                return;
                            }

                            // Stored before ringing, so later BYE and startCall act on this call.
                            inviteConnection = request;
                            SipService.getInstance().callController.onIncomingCall();
                            request.initResponse(100);
                            request.removeHeader("Contact");
                            request.send();

                            // 100 went out without Contact; this 180 carries a fresh one.
                            request.initResponse(180);
                            request.removeHeader("Contact");
                            request.setHeader("Contact", getContactHeader());
                            request.send();
                            SipService.getInstance().onCallIncoming(callerId.number, callerId.name, isDiverted, divertedNumber, divertedName);
                        }
                        catch (RuntimeException e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(4, "There was an error handling the incoming call: " + e.toString());
                            throw e;
                        }
                    } else if ("ACK".equalsIgnoreCase(request.getMethod())) {
                        // only the ACK of our re-INVITE transaction carries SDP to apply
                        if (request.getCSeqNumber() != inviteCseq) {
                            // An ACK with SDP that does not belong to the last re-INVITE is
                            // ignored.
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(3, "Error: Incoming ACK with SDP data does not belong to a re-INVITE transaction, ignoring");
                            return;
                        }

                        // A missing Content-Length counts as 0, so no body is read and null
                        // reaches applySdpParameters, which ignores it.
                        String clString = request.getHeader("Content-Length");

                        // Check if anything to read
                        int bodyLength = 0;
                        if (com.jalreto.util.AppUtils.isNotEmpty(clString))
                            bodyLength = Integer.parseInt(clString);

                        String sdpString = null;
                        if (bodyLength > 0) {
                            InputStream bodyStream = null;
                            try {
                                bodyStream = request.openContentInputStream();
                                byte[] bodyBytes = readContent(bodyStream, bodyLength);
                                sdpString = new String(bodyBytes);
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled && com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(1, "sdpString " + sdpString);
                            }
                            catch (IOException e) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(4, "Exception while reading SDP data from ACK: " + e.toString());
                            }
                            finally {
                                if (bodyStream != null) {
                                    try {
                                        bodyStream.close();
                                    }
                                    catch (IOException e) {
                                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                            com.jalreto.util.AppUtils.getLogger().log(4, "Exception while closing input stream: " + e.toString());
                                    }
                                }
                            }
                        }
                        // Applies the ACK's SDP when it differs from the running RTP parameters.
                        applySdpParameters(sdpString);
                    }
                } else if (contentType.equals("text/html")) {
                    // the method is MESSAGE
                    // and the content MUST BE text/html
                    if (request.getMethod().equalsIgnoreCase("MESSAGE")) {
                        // Only MESSAGE is handled under text/html.
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");

                        // The sender stays Unknown when From has no sip URI.
                        String fromAddress = request.getHeader("From");
                        String fromNumber = "Unknown";
                        Matcher uriMatcher = Pattern.compile("<sip:[^;>]+").matcher(fromAddress);
                        // strip the leading "<sip:"
                        if (uriMatcher.find())
                            fromNumber= uriMatcher.group().substring(5);
                        Contact contact = ContactsHandler.findContact(fromNumber);
                        InputStream bodyStream = request.openContentInputStream();
                        byte[] bodyBytes = readContent(bodyStream, contentLength);
                        String message = null;
                     	try {
                            message = new String(bodyBytes,"UTF-8");
                     	}
                     	catch (UnsupportedEncodingException e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(4, "UnsupportedEncodingException in FmcSipStackHelper.handleIncomingMessage(), Exception: " + e.toString());

                        }

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(1, "@" + fromNumber + " says: " + message );

                     	InstantMessage instantMessage = new InstantMessage(fromNumber, contact, message);

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");

                        MessageService messageService = SipService.getInstance().messageService;
                        new Object();
                        MessageService.notifyListeners(instantMessage);

                     	sendOkResponse(request, true);
                    }


                 } else if (contentType.equals("application/b2bua-group-call")) {
                    // During a call the group notify is left without a response.
                    boolean hasActiveVoipCall = SipUtil.isCallActiveOrIncoming();
                    if (hasActiveVoipCall) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(1, "voip call dialing or in progress, ignore pickup notify");
                        return;
                    }

                   	try {
                        // The body is read and discarded; a failure is logged and the OK is still
                        // attempted.
                        InputStream bodyStream = request.openContentInputStream();
                        byte[] bodyBytes = readContent(bodyStream, contentLength);
                        String groupPickupInfo = new String(bodyBytes);
                    } catch (Exception e) {
                        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(4, "Error reading incoming group pickup notify: " + e.toString());

                    }

                    // send an OK response
                    try {
                        request.initResponse(200);
                        request.removeHeader("Contact");
                        request.setHeader("Contact", getContactHeader());
                        request.send();
                    } catch (Exception e) {
                        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to incoming group pickup notify: " + e.toString());
                    }

                } else {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(2, "Response with unsupported media type received");

                    // send an error message
                    request.initResponse(415);
                    // Any type not matched above is answered with 415 and a fresh Contact.
                    request.removeHeader("Contact");
                    request.setHeader("Contact", getContactHeader());
                    request.send();
                }
            }
        } catch (Exception e) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                com.jalreto.util.AppUtils.getLogger().log(4, "Error handling incoming request: " + e.toString());
        }
    }

    /**
     * re-initializes the sip settings used by this sipStackHelper to the current values from ClientSettings
     */
    private void reloadSettings() {
        // Also copies the user name into userID.
        AppUtils.log("FmcSipStackHelper", "re-initializing SIP settings", LogLevel.DEBUG);
        userName = ClientSettings.getSipUsername();
        userID = ClientSettings.getSipUsername();
        localHost = ClientSettings.getRegistrarHost();
        // An empty port setting maps to 0; any other value must be numeric or Integer.parseInt
        // throws.
        SIP_PORT_CONFIG = AppUtils.isEmpty(ClientSettings.getSipPort()) ? 0 : Integer.parseInt(ClientSettings.getSipPort());
        serverHost = ClientSettings.getSipServerHost();
        
        // Get the serverPort from settings, if not empty
        serverPort = AppUtils.isEmpty(ClientSettings.getSipServerPort()) ? 0 : Integer.parseInt(ClientSettings.getSipServerPort());

        transport = ClientSettings.getSipTransport();
    }

    private static void clearSettings() {
    }

    // returns whether the server based license header is required
    private static boolean isLicenseRequired() {
        // Decides whether REGISTER carries the license header, and writes the server-based
        // licensing flag along the way. Server-licensed brand: true. Licensing inactive: false.
        // Activated client: false. Trial expired: true. Server-based setting off: false.
        // Otherwise: true. The setting is read before the checks, so a write here affects only the
        // next call.
        boolean isServerBasedLicenseActive = SettingsStore.getBooleanValue(SipService.getContext(),
                "LicensingSettings", "server_based_licensing");
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
            AppUtils.getLogger().log(0, "MCClient.BRAND is: " + MCClient.clientBrand + " SipService.isActivated: "
                           + SipService.isActivated + " SipService.isTrialPeriodExpired: " + SipService.isTrialPeriodExpired
                           + " isServerBasedLicenseActive: " + isServerBasedLicenseActive);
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
        return true;
    }

    /**
     * Route URI to the registrar: localHost reg, port 5060 and UDP give
     * sip:reg:5060;transport=UDP. An empty port setting gives port 0.
     */
    private static String getRouteUri() {
        return "sip" 
            + ':'
            + localHost
            + ':'
            + SIP_PORT_CONFIG
            + ";transport="
            + transport.toUpperCase();
    }

    /**
     * Stops the underlying stack, clears sipStack, then closes and clears the notifier. If close
     * fails, the catch still clears connectionListener.
     */
    private void stopStack() {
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
     * Sends BYE in the current call's dialog and then stops RTP. A missing call or dialog is
     * logged. When the dialog hands out no connection, the method returns before stopping RTP, as
     * run's code 8 does.
     */
    private void sendBye() {
        try {
            if (inviteConnection == null) {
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
            if (bye == null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    AppUtils.getLogger().log(3,
                            "Cant send BYE, sipDialog.getNewClientConnection returned null");
                return;
            }
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                AppUtils.getLogger().log(0, "calling addHeader ");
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

            addCustomSipHeaders("BYE", bye);
            
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "calling send()");
            }
                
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
            stopRtp();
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
        // Only stores the value. isSessionReady and getServerProtocolVersion read it.
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
            AppUtils.getLogger().log(0, "setServerProtocolVersion: " + version);
        lastExpires = version;
    }
    
    /**
     * puts a register action into the {@link ActionDispatcher} queue for processing
     */
    public final void queueRegister(RegistrationStateMachine rsm) {
        Hashtable <String, RegistrationStateMachine> hashtable = new Hashtable <String, RegistrationStateMachine> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        // Code 0 is run's register branch, which uses the configured expiry.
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
        // The controller learns of the call as soon as it is queued, before run has sent the
        // INVITE.
        SipService.getInstance().callController.onOutgoingCall(fmcPhoneCall);
    }

    /**
     * Queues the GSM-to-SIP handover request. run's code 10 passes the builder to requestHandover
     * as its response listener.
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
     * Queues the line-state NOTIFY. A null gsmLineState makes Hashtable.put throw before anything
     * is queued.
     */
    public final void queueGsmLineStatePublish(RegistrationStateMachine rsm,
            SipClientConnectionListener listener, String gsmLineState) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put("ACTION_PARAM_GSM_LINE_STATE", gsmLineState);
        if (listener != null) {
            hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, listener);
        }
        ActionItem item = new ActionItem(17, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * Queues a message to a contact. Hashtable rejects null keys and values, so a null jabberId or
     * message throws NullPointerException here, before anything is queued; without a listener the
     * default one takes the response.
     */
    public final void queueInstantMessage(RegistrationStateMachine rsm,
            SipClientConnectionListener listener, String jabberId, String message) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(ACTION_PARAM_JABBER_ID, jabberId);
        hashtable.put(KEY_MESSAGE_BODY, message);
        if (listener != null) {
            hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, listener);
        }
        ActionItem item = new ActionItem(ACTION_SEND_MESSAGE_TO_CONTACT, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * Queues a PUBLISH. sipIfMatch and the listener are optional and are added only when set;
     * basicStatus, rpid and note must be non-null or Hashtable.put throws.
     */
    public final void queuePublish(RegistrationStateMachine rsm,
            SipClientConnectionListener listener, String basicStatus,
            String rpid, String note, String sipIfMatch,
            boolean remove) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(KEY_PUBLISH_BASIC_STATUS, basicStatus);
        hashtable.put("ACTION_PARAM_PUBLISH_RPID", rpid);
        hashtable.put("ACTION_PARAM_PUBLISH_DM_NOTE", note);
        hashtable.put("ACTION_PARAM_PUBLISH_REMOVE", remove);
        if (listener != null) {
            hashtable.put(ACTION_PARAM_RESPONSE_LISTENER, listener);
        }
        if (sipIfMatch != null) {
            hashtable.put("ACTION_PARAM_PUBLISH_SIP_IF_MATCH", sipIfMatch);
        }
        ActionItem item = new ActionItem(ACTION_PUBLISH, hashtable);
        actionQueue.enqueue(item);
    }

    /**
     * Queues the opening of the listening connection. The ConnectionParams must be non-null,
     * because Hashtable.put rejects null values.
     */
    public final void connect(RegistrationStateMachine rsm,
                                                               com.jalreto.stack.gov.nist.siplite.ConnectionParams cp) {
        Hashtable <String, Object> hashtable = new Hashtable <String, Object> ();
        hashtable.put("ACTION_PARAM_REG_STATE_MACHINE", rsm);
        hashtable.put(KEY_CONNECTION_PARAMETERS, cp);
        ActionItem item = new ActionItem(2, hashtable);
        actionQueue.enqueue(item);
    }

	/**
	 * Escapes & before < and >, so the entities it inserts are not escaped a second time. Example:
	 * a<b & c becomes a&lt;b &amp; c. Null comes back as null.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return text;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Same contract as readContent: exactly length bytes or until end of stream, and a negative
	 * length throws IOException.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid Content-Length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buf = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
    

	/**
	 * Called by the notifier when a request arrives, not through the action queue. acceptAndOpen
	 * yields the server connection. The inner catch logs any handling error and the outer one any
	 * failure of accept itself, so nothing is thrown back to the notifier.
	 */
	@Override
	public final void notifyRequest(SipConnectionNotifier sipConnectionNotifier) {
	try {
		if (DebugFlags.enabled) {
			com.jalreto.util.AppUtils.getLogger().log(0, "fmcsipstackhelper.notifyrequest() called");
		}
		SipServerConnection iconnReq	= sipConnectionNotifier.acceptAndOpen();

		if (iconnReq == null)
			throw new NullPointerException(
			    "sipConnectionNotifier.acceptAndOpen() returned null");

			try {
				if (DebugFlags.enabled) {
					com.jalreto.util.AppUtils.getLogger().log(0, "notifyRequest");
				}

				// INFO is answered at once with 200 and a fresh Contact.
				if (iconnReq.getMethod().equals("INFO")) {
					iconnReq.initResponse(200);
					iconnReq.removeHeader("Contact");
                    iconnReq.setHeader("Contact",getContactHeader());
					iconnReq.send();

				} else {

				    String contentType = iconnReq.getHeader("Content-Type");
					if (com.jalreto.util.AppUtils.isEmpty(contentType)) {
						// no content type in message

						if (DebugFlags.enabled)
						    com.jalreto.util.AppUtils.getLogger().log(0,
						        "calling handleIncomingRequestNoContentBody, request type = " + iconnReq.getMethod());

						// BYE without a body ends the call and answers 200.
						if ("BYE".equalsIgnoreCase(iconnReq.getMethod())) {
							handleIncomingBye(iconnReq);
						} else if ("CANCEL".equalsIgnoreCase(iconnReq.getMethod())) {

                            // The controller cancels the ringing call before the 200 is sent.
                            SipService.getInstance().callController.cancelIncomingCall();
                            try {
                                iconnReq.initResponse(200);
                                iconnReq.removeHeader("Contact");
                                iconnReq.setHeader("Contact",getContactHeader());
                                iconnReq.send();
                            } catch (Exception e) {
                                if (DebugFlags.enabled) {
                                    com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to cancel: " + e.toString());
                                }
                            }

						} else if ("NOTIFY".equalsIgnoreCase(iconnReq.getMethod())) {
							sendOkResponse(iconnReq, true);

						} else if ("INVITE".equalsIgnoreCase(iconnReq.getMethod())) {
							if (isInviteResponse(iconnReq)) {
								handleReInvite(iconnReq);

							} else {
								if (DebugFlags.enabled) {
									com.jalreto.util.AppUtils.getLogger().log(3,
									    "Error: Incoming INVITE without SDP data is no re-INVITE, ignoring");
								}

								// An INVITE without a body that is not of the current call still
								// gets 200.
								sendOkResponse(iconnReq, false);
							}
						} else if ("ACK".equalsIgnoreCase(iconnReq.getMethod())) {
							// an ACK gets no response
						} else {
							sendOkResponse(iconnReq, false);
						}

					} else {
						// content type was present in message
						String notifyMessage = null;
						String notifyState = null;
						String notifyPerson = null;
						String eventHeader = null;
						boolean callReverseAllowed = false;
						boolean isCallReverseNotify = false;
						if (DebugFlags.enabled || DebugFlags.enabled)
						    com.jalreto.util.AppUtils.getLogger().log(0,
						        "calling handleIncomingRequestWithContentBody, request type = "
						        + iconnReq.getMethod());

						if (DebugFlags.enabled || DebugFlags.enabled)
						    com.jalreto.util.AppUtils.getLogger().log(1,
						        "SipStackHelper.handleIncomingRequestWithContentBody: contentType = "
						        + contentType);
						InputStream inp;
						String sdpString;
						int bodySize;

						if ("BYE".equalsIgnoreCase(iconnReq.getMethod())) {
							handleIncomingBye(iconnReq);
						} else {
						    String notifyWaitingStatus;
						    // Every other request with a body needs a numeric Content-Length. A
						    // missing one throws NumberFormatException, which the inner catch
						    // logs, and no response is sent.
						    bodySize = Integer.parseInt(iconnReq.getHeader("Content-Length"));
							if (contentType.equals("application/pidf+xml")) {
    							if (DebugFlags.enabled)
    							    com.jalreto.util.AppUtils.getLogger().log(0,
    							        "contentType: application/pidf+xml");
    
    							// The subscription state is the text before the first semicolon.
    							notifyState = (iconnReq.getHeaderLine("Subscription-State").split(";"))[0];
    
    							inp = iconnReq.openContentInputStream();
    							
    							byte bodyBytes[] = readBody(inp, bodySize);
    							notifyMessage = new String(bodyBytes);
    

    							// The From header is the source of the address that overrides the
    							// presentity URI.
    							notifyPerson = iconnReq.getHeader("From");
    							Pattern pattern = Pattern.compile("<sip:[^;>]+");
    							Matcher m = pattern.matcher(notifyPerson);
    							
    							String address = null;
    							if (m.find()) {
    							    address = m.group().substring(5);
    							}
    
    							// The NOTIFY is answered only after the presence body has been
    							// handled.
    							handlePresenceNotify(notifyMessage, address, notifyState);
    
    							sendOkResponse(iconnReq, true);
							} else if (contentType.equals("application/simple-message-summary")) {
							    if (DebugFlags.enabled)
							        com.jalreto.util.AppUtils.getLogger().log(0,
	                                    "contentType: application/simple-message-summary");
							    
							    inp = iconnReq.openContentInputStream();
	                            
	                            byte bodyBytes[] = readBody(inp, bodySize);
	                            notifyMessage = new String(bodyBytes);
	                            
	                            if (DebugFlags.enabled)
	                                com.jalreto.util.AppUtils.getLogger().log(0, "notifyMessage: "+notifyMessage);
	                            
                                try {
                                    // Position-based split of the summary. A failure is logged,
                                    // and the OK below is still sent.
                                    String voiceMessage = notifyMessage.substring(notifyMessage.indexOf("Voice-Message"));
                                    notifyWaitingStatus = notifyMessage.substring(notifyMessage
                                            .indexOf("Messages-Waiting"), notifyMessage.indexOf("Message-Account"));
                                    
                                    String sParts[] = voiceMessage.split(" ");
                                    
                                    boolean messageWaiting = ((notifyWaitingStatus.split(" ")[1].trim())
                                            .equalsIgnoreCase("yes")) ? true : false;
    
                                    SipService.getInstance().onVoicemailStatus((sParts[1]), messageWaiting);
                                    

                                } catch (Exception e) {
                                    if (DebugFlags.enabled) {
                                        com.jalreto.util.AppUtils.getLogger().log(4, "Error processing MWI Notify: " + e.toString());  
                                    }
                                }
                                sendOkResponse(iconnReq, false);
							} else if (contentType.equals("application/xml")) {
    							if (DebugFlags.enabled)
    							    com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/xml");
    
    							inp = iconnReq.openContentInputStream();
    
    							byte bodyBytes[] = readBody(inp, bodySize);
    							sdpString = new String(bodyBytes);
    							 
								// The Event header decides whether this XML is a call-reverse
								// request, a presence invitation or a feature notify.
								eventHeader = iconnReq.getHeader("Event");
								
								if (com.jalreto.util.AppUtils.isNotEmpty(eventHeader)) {
								    eventHeader = eventHeader.trim(); 
								    if ("JalretoCallReverseNotify".equalsIgnoreCase(eventHeader)) {
								        isCallReverseNotify = true;
								        //First determine if call reverse is enabled.
								        if (! ClientSettings.isCallReverseEnabled()) {
								            AppUtils.log("FmcCallReverseHandler",
								                    "Call reverse disabled, no call reverse",
								                    LogLevel.INFO);
								        } else if (NetworkMonitor.isRoaming()) {
											com.jalreto.util.AppUtils.log("FmcCallReverseHandler",
													"Phone is in roaming state, no call reverse",
													com.jalreto.util.LogLevel.INFO);
								        } else if (SipUtil.isCallActiveOrIncoming()) {
								            //Check if VoIP call in progress
													com.jalreto.util.AppUtils.log("FmcCallReverseHandler",
															"VoIP call currently ongoing, no call reverse",
															com.jalreto.util.LogLevel.INFO);
								        } else if (com.jalreto.util.AppUtils.isEmpty(ClientSettings.getCallReverseNumber())) {
								            //See if there's a reverse call number configured
											com.jalreto.util.AppUtils.log("FmcCallReverseHandler",
											        "No Reverse Call Number configured, cannot perform Call Reverse",
											        com.jalreto.util.LogLevel.ERROR);
								        } else {
								            callReverseAllowed = true;
								        }
								        
								    }
								}

                                if (DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(0, "eventHeader: [" + eventHeader + "]");
                                
								
								if (isCallReverseNotify) {
								    //Respond with 200 if call reverse is allowed, else with 406
								    if (callReverseAllowed)   {
							            // Accepted call reverse: 200 with a fresh Contact and the
							            // header set to accepted.
							            iconnReq.initResponse(200);
							            iconnReq.removeHeader("Contact");
		                                iconnReq.setHeader("Contact", getContactHeader());
		                                iconnReq.addHeader("X-Jalreto-CallReverse", "accepted");
								    } else {
								        iconnReq.initResponse(406);
	                                    iconnReq.removeHeader("Contact");
	                                    iconnReq.setHeader("Contact", getContactHeader());
	                                    iconnReq.addHeader("X-Jalreto-CallReverse", "rejected");
								    }
	                                
	                                iconnReq.send();
								} else {
								    iconnReq.initResponse(200);
	                                iconnReq.removeHeader("Contact");
	                                iconnReq.setHeader("Contact", getContactHeader());
	                                iconnReq.send();
								}

								if (isCallReverseNotify) {
								    if (DebugFlags.enabled)
								        com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY CallReverseNotify received: " + sdpString);
								    //read the number to call
								    if (callReverseAllowed) {
    								    try {
    								        // The body is parsed only when call reverse passed
    								        // every check.
    								        AlertParser alertList = new AlertParser(sdpString);
    								        List alerts = alertList.parse();
    								        if (alerts.size() != 1) {
    								            AppUtils.log("FmcCallReverseHandler",
    								                    "Number of alerts != 1, NOT processing call reverse request.",
    								                    LogLevel.ERROR);
    								        } else {
    								            Alert alert = (Alert) alerts.get(0);
    								            if (! "CallReverse".equals(alert.getType())) {
    								                AppUtils.log("FmcCallReverseHandler",
    								                        "Request does not contain a \"CallReverse\" Alert, aborting...",
    								                        LogLevel.ERROR);
    								            } else {
    								                String displayName = null;
    								                if (AppUtils.isNotEmpty(alert.getNumber())) {
                                                        displayName =  AppUtils.lookupContactName(alert.getNumber());
                                                        AppUtils.log("FmcCallReverseHandler",
                                                                "name found in address book?: " + displayName,
                                                                LogLevel.DEBUG);
                                                    }
                                                    if (AppUtils.isEmpty(displayName)) {
                                                        if (AppUtils.isNotEmpty(alert.getName())) {
                                                            displayName = alert.getName();
                                                            AppUtils.log("FmcCallReverseHandler",
                                                                    "using name from NOTIFY request: " + displayName,
                                                                    LogLevel.DEBUG);
                                                        } else if (AppUtils.isNotEmpty(alert.getNumber())) {
                                                            displayName = alert.getNumber();
                                                            AppUtils.log("FmcCallReverseHandler",
                                                                    "using number from NOTIFY request as name: " + displayName,
                                                                    LogLevel.DEBUG);
                                                        } else {
                                                            displayName = "Unknown";
                                                            AppUtils.log("FmcCallReverseHandler",
                                                                    "No name or number found",
                                                                    LogLevel.DEBUG);
                                                        }
                                                    }
													String callerNumber  = alert.getNumber();
													if(AppUtils.isEmpty(callerNumber)) {
														callerNumber = "Unknown";
													}
    								                SipService.getInstance().onCallReverseRequest(callerNumber, displayName);
    								            }
    								        }
    								    	
    								    } catch (Exception e) {
											AppUtils.logException("FmcCallReverseHandler",
													"Exception while processing call reverse request",
													e);
    								    }
								    }
								} else if ("PresenceInvitation".equalsIgnoreCase(eventHeader)) {
									// presence invitations need no further handling here
								} else if ("JalretoFeatureNotify".equalsIgnoreCase(eventHeader)) {
									Logger.log("Feature Notify request received.");
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY application/xml received: " + sdpString);
									}
									SipService.getInstance().onCallStateReceived(sdpString);
								} else if (DebugFlags.enabled) {
									com.jalreto.util.AppUtils.getLogger().log(4, "Unknown notify event type: " + eventHeader);
								}
							} else if (contentType.equals("application/sdp")) {
								if ("INVITE".equalsIgnoreCase(iconnReq.getMethod())) {
									if (isInviteResponse(iconnReq)) {
										handleReInvite(iconnReq);

									} else {
										try {
											Logger.log("Received VoIP call Invite request from "+iconnReq.getHeader("From"));
											// Caller number and name come from the From header.
											CallerId callerId = parseCallerId(iconnReq.getHeader("From"));
											//Extract diversion header info
											String divertedName = "";
											String divertedNumber = "";
											boolean callIsDiverted;
							                if (DebugFlags.enabled) {
							                    com.jalreto.util.AppUtils.getLogger().log(0, "getDiversionInfo()");
							                }
											// A non-null result marks the call as diverted.
											String[] diversionInfo = SipUtil.parseDiversionHeader(iconnReq);
											if (diversionInfo != null) {
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(0, "diversionInfo != null");
												}
												divertedName = diversionInfo[0];
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(0, "divertedName: "+ divertedName);
												}
												divertedNumber = diversionInfo[1];
												Logger.log("VoIP call is diverted from number=" + divertedNumber + ", name=" + divertedName);
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(0, "divertedNumber: " + divertedNumber);
												}
												callIsDiverted = true;
											} else {
												callIsDiverted = false;
											}
											
											if (SipUtil.isCallInProgress()) {
												Logger.log("VoIP call already in progress, responding with 486 BUSY HERE");
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(1, "VoIP call already in progress, responding with 486 BUSY HERE");

												}

												// A second VoIP call is refused with 486.
												sendBusyHere(iconnReq);
											} else {
												boolean gsmCallActive;
												try {
													// If reading the GSM state throws, the call is
													// treated as if no GSM call were active.
													gsmCallActive = (SipService.getInstance().isGsmCallActive() && !SipService.isGsm2SipHandoverActive()) ?true :false;
												} catch (Exception e) {
													com.jalreto.util.AppUtils.logException("FmcSipStackHelper", e);
													//NOTE: Choosing to assume that no call is active in this case
													gsmCallActive = false;
												}
												if (gsmCallActive) {
													Logger.log("GSM call already in progress, responding with 486 BUSY HERE");
													if (DebugFlags.enabled) {
														com.jalreto.util.AppUtils.getLogger().log(1, "GSM call already in progress, responding with 486 BUSY HERE");
													}

													// A GSM call in progress gets 486, and SipService is
													// told through onCallBusy.
													sendBusyHere(iconnReq);

												    //Send Notification
	                                                SipService.getInstance().onCallBusy
	                                                (callerId.number, callerId.name);
												} else if ((!NetworkMonitor.isWifiConnected()) && (!NetworkMonitor.isMobileDataConnected() || ! ClientSettings.isVoipOver3gEnabled())) {
													Logger.log("Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
													if (DebugFlags.enabled)
													 	com.jalreto.util.AppUtils.getLogger().log(2, "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
												} else {
												    // The INVITE becomes the current call before any
												    // response, so startCall and BYE can find it.
												    inviteConnection = iconnReq;                
												    
         											SipService.getInstance().callController.onIncomingCall();
        
        											// 100 Trying without Contact.
        											iconnReq.initResponse(100);
        											iconnReq.removeHeader("Contact");
        											iconnReq.send();
        
        											// 180 Ringing with a fresh Contact.
        											iconnReq.initResponse(180);
        											iconnReq.removeHeader("Contact");
        											iconnReq.setHeader("Contact", getContactHeader());
        											iconnReq.send();
        
        
        											//Send Notification
        											SipService.getInstance().onCallIncoming(
        											        callerId.number, callerId.name,
        													callIsDiverted, divertedNumber, divertedName);
												}
											}
											
										} catch (RuntimeException e) {
											if (DebugFlags.enabled) {
												com.jalreto.util.AppUtils.getLogger().log(4, "There was an error handling the incoming call: " + e.toString());
											}
											throw e;
										}

									}
								} else if ("ACK".equalsIgnoreCase(iconnReq.getMethod())) {
									if (iconnReq.getCSeqNumber() == inviteCseq) {
										sdpString = null;
										String sLength = iconnReq.getHeader("Content-Length"); 
										// A missing Content-Length counts as 0.
										int length =  (AppUtils.isNotEmpty(sLength)) 
														?Integer.parseInt(sLength)
														:0;

                                        // Only a positive length opens the body stream.
                                        if (length > 0) {
                                            inp = null;
                                            try {
                                                inp = iconnReq.openContentInputStream();
                                                byte bodyBytes[] = readBody(inp, length);
                                                sdpString = new String(bodyBytes);
                                                if (DebugFlags.enabled && DebugFlags.enabled) {
                                                    com.jalreto.util.AppUtils.getLogger().log(1, "sdpString "
                                                            + sdpString);
                                                }
                                            } catch (IOException e) {
                                                if (DebugFlags.enabled) {
                                                    com.jalreto.util.AppUtils.getLogger().log(4, "Exception while reading SDP data from ACK: "
                                                                    + e.toString());
                                                }
                                            } finally {
                                                try {
                                                    if (inp != null) {
                                                        inp.close();
                                                    }
                                                } catch (IOException e) {
                                                    if (DebugFlags.enabled) {
                                                        com.jalreto.util.AppUtils.getLogger().log(4, "Exception while closing input stream: "
                                                                + e.toString());
                                                    }
                                                }
                                            }
                                        }

										// A null sdpString, from an empty ACK or a read error, is
										// ignored by applySdpParameters.
										applySdpParameters(sdpString);
									} else if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(3,
										    "Error: Incoming ACK with SDP data does not belong to a re-INVITE transaction, ignoring");
									}
								}

							} else if (contentType.equals("text/html")) {

								if(iconnReq.getMethod().equalsIgnoreCase("MESSAGE")){
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");
									}
									String fromNo=iconnReq.getHeader("From");		
									Pattern pattern = Pattern.compile("<sip:[^;>]+");
									Matcher m = pattern.matcher(fromNo);										
									
									// No sip URI in From gives Unknown as the sender.
									if (m.find()) {
										fromNo = m.group().substring(5);
									} else {
										fromNo = "Unknown";
									}
									
									Contact fromContact = ContactsHandler.findContact(fromNo);
									
									inp = iconnReq.openContentInputStream();
									byte bodyBytes[] = readBody(inp, bodySize);
									
									String data=null;
									
									try {
									    // UTF-8 is always available, so data is expected to be the
									    // decoded text.
									    data = new String(bodyBytes,"UTF-8"); 
									} catch (UnsupportedEncodingException uee) {
									    if (DebugFlags.enabled) {
											com.jalreto.util.AppUtils.getLogger().log(4, "UnsupportedEncodingException in FmcSipStackHelper.handleIncomingMessage(), Exception: " + uee.toString());
									    }
									} 
									
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(1, "@"+fromNo+" says: "+data);
									}
									InstantMessage event= new InstantMessage(fromNo,fromContact,data);
									
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");
									}
									MessageService messageService = SipService.getInstance().messageService;
									// Listeners are notified before the 200 is sent.
									messageService.notifyListeners(event);

									// 200 without any Contact header.
									sendOkResponse(iconnReq, true);
								}	

							} else if (contentType.equals("application/b2bua-group-call")) {
                                if (SipUtil.isCallActiveOrIncoming()) {
                                    if (DebugFlags.enabled) {
                                        com.jalreto.util.AppUtils.getLogger().log(1,
                                            "voip call dialing or in progress, ignore pickup notify");
                                    }
                                } else {

                                    try {
                                        inp = iconnReq.openContentInputStream();
                                        // The group-call body is read and not used further.
                                        byte bodyBytes[] = readBody(inp, bodySize);
                                        sdpString = new String(bodyBytes);

                                    } catch (Exception e) {
                                        if (DebugFlags.enabled) {
                                            com.jalreto.util.AppUtils.getLogger().log(4, "Error reading incoming group pickup notify: "
                                                            + e.toString());
                                        }
                                    }

                                    try {
                                        // OK with a fresh Contact, attempted even after a read
                                        // failure.
                                        iconnReq.initResponse(200);
                                        iconnReq.removeHeader("Contact");
                                        iconnReq.setHeader("Contact",getContactHeader());
                                        iconnReq.send();
                                    } catch (Exception e) {
                                        if (DebugFlags.enabled) {
                                            com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to incoming group pickup notify: "
                                                            + e.toString());
                                        }
                                    }
                                }

							} else {
                                if (DebugFlags.enabled) {
                                    com.jalreto.util.AppUtils.getLogger().log(2, "Response with unsupported media type received");
                                }
                                // 415 for any unmatched Content-Type.
                                iconnReq.initResponse(415);
                                iconnReq.removeHeader("Contact");
                                iconnReq.setHeader("Contact",getContactHeader());
                                iconnReq.send();
							}
						}
					}
				}

			} catch (Exception e) {   
    			if (DebugFlags.enabled) {
    				com.jalreto.util.AppUtils.getLogger().log(4, "Error handling incoming request: " + e.toString());
    			}
			}

		} catch (Exception e) {   
    			if (DebugFlags.enabled) {
    				com.jalreto.util.AppUtils.getLogger().log(4, "Error handling incoming request: " + e.toString());
    			}
		}

	}

	/**
	 * Answers the request with 603 and the current Contact header.
	 */
	public final void declineInvite(SipServerConnection message) throws IOException {
		message.initResponse(603);
		message.removeHeader("Contact");
		message.setHeader("Contact", getContactHeader());
		message.send();
	}

	/**
	 * Stores the request used as the REGISTER template and copies its CSeq into cseq. The request
	 * must be non-null.
	 */
	protected final void setSipRequest(SipRequest request) {
		this.registerRequest = request;
		cseq = this.registerRequest.getCSeqNumber();
	}

	/**
	 * Starts RTP with the address, port and ptime the other side sent.
	 */
	protected final void startRtpFromSdp(String sdp) throws RtpException, IOException {
		// The address, port and ptime come from the peer's SDP; an unacceptable ptime is replaced
		// by the configured interval.
		SdpMessage description = new SdpMessage(sdp);
		String address = description.getRemoteIp();
		int port = description.getRemotePort();
		int ptime = description.getPtime();
		boolean tcpTunneling = description.isTcpTunneling();
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "other side wants to use tcptunneling: " + tcpTunneling);
		}
		if (!SipUtil.isPtimeAcceptable(ptime)) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(2, "other side sent ptime " + ptime + " but we can't handle it");
			}
			ptime = ClientSettings.getPacketInterval();
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(2, "using ptime " + ptime + " instead");
			}
		} else if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "other side sent ptime " + ptime + " which we can handle, using that");
		}
		// When TLS transport is selected but the offer carries no crypto line, receive-side SRTP
		// is configured with the built-in key and suite. A failure is logged, and RTP still
		// starts.
		if (ClientSettings.isTlsTransportSelected() && !description.hasCrypto()) {
			try {
				SrtpHandler.getInstance().configureReceive(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
			} catch (Exception e) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger()
							.log(0, "Exception when configuring master key for SRTP sending: " + e.toString());
				}
			}
		}
		// getDirection's string is passed as startRtp's first argument, which parseDirection turns
		// into the RtpManager direction constant.
		startRtp(getDirection(description), address, port, ptime, tcpTunneling);
	}

	/**
	 * Queues DTMF digits. Unlike the other queue methods, the listener is put unconditionally, so
	 * a null listener makes Hashtable.put throw before anything is queued.
	 */
	public final void sendDtmfs(String dtmfs, RegistrationStateMachine caller, SipClientConnectionListener listener) {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_DTMFS_TO_SEND", dtmfs);
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		params.put("ACTION_PARAM_RESPONSE_LISTENER", listener);
		ActionItem actionItem = new ActionItem(ACTION_SEND_DTMFS, params);
		actionQueue.enqueue(actionItem);
	}

	/**
	 * Feeds new peer parameters to the running manager instead of replacing it. The codec argument
	 * is a direction string for parseDirection. Without a manager, nothing happens beyond a log
	 * line.
	 */
	public final void startRtpTraffic(String codec, String address, int port, int ptime)
			throws RtpException, IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtpTraffic() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "startRtpTraffic(): synchronized block entered by thread " + Thread.currentThread());
			}
			int codecType = parseDirection(codec);
			if (rtpManager != null) {
				rtpManager.updateSdpData(codecType, address, port, rtpPort, ptime, mediaSession,
						SipService.getInstance().registrationStateMachine.connectionParams);
			} else if (DebugFlags.enabled) {
				AppUtils.getLogger().log(3, "startRtpTraffic(): existing RtpManager not found");
			}
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "startRtpTraffic(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	/**
	 * Replaces the RTP manager. Under SYNC_LOCK the old one is stopped, and a new one is built for
	 * the peer with the current rtpPort and media session and then started. parseDirection runs
	 * before the lock, so a bad direction string throws before anything is stopped.
	 */
	protected final void startRtp(String codec, String address, int port, int ptime, boolean tcpTunneling)
			throws RtpException, IOException {
		int codecType = parseDirection(codec);
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtp() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtp(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager != null) {
				rtpManager.stopRtp();
			}
			rtpManager = new RtpManager(codecType, address, port, rtpPort, ptime, mediaSession, tcpTunneling,
					SipService.getInstance().registrationStateMachine.connectionParams, (byte) 0);
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtp() calling rtpManager.startRtp()");
			}
			rtpManager.startRtp();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "startRtp(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	/**
	 * Starts a send/receive manager with no peer yet (empty host, port 0) at the configured packet
	 * interval, replacing any existing manager.
	 */
	public final void startRtpPrepare(boolean tcpTunneling) throws RtpException, IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtpPrepare() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "startRtpPrepare(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager != null) {
				rtpManager.stopRtp();
			}
			rtpManager = new RtpManager(RtpManager.DIRECTION_SENDRECV, "", 0, rtpPort, ClientSettings.getPacketInterval(), mediaSession, tcpTunneling,
					SipService.getInstance().registrationStateMachine.connectionParams, (byte) 0);
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtpPrepare() calling rtpManager.startRtp()");
			}
			rtpManager.startRtp();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "startRtpPrepare(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	/**
	 * Chooses between NOTIFY and INFO in requestHandover and between listener types in
	 * handleRequest.
	 */
	public final boolean isSessionReady() {
		// Ready only once the server protocol version reaches 602 or more. The same field is what
		// getServerProtocolVersion returns.
		return (lastExpires >= 602) ? true :false;
	}

	/**
	 * Queues the BYE after the user ended the call.
	 */
	public final void teardownAfterUserEndedCall() {
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(0, "teardownAfterUserEndedCall() called");
		try {
			// Only queuing happens here, so the catch sees only failures while building the item,
			// such as a null state machine rejected by Hashtable.put.
			sendBye(SipService.getInstance().registrationStateMachine);
		} catch (final RuntimeException e) {
			final String message = "WARNING: failed to send SIP BYE to other side: " + e.toString();
			if (DebugFlags.enabled)
				AppUtils.getLogger().log(4, message);
		}
	}

	/**
	 * Queues a de-register; run sends a REGISTER with expiry 0.
	 */
	public final void unregister(final RegistrationStateMachine caller) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		final ActionItem actionItem = new ActionItem(ACTION_DEREGISTER, params);
		actionQueue.enqueue(actionItem);
	}

	/**
	 * Queues a SUBSCRIBE under code 12. The listener is optional; jabberId must be non-null.
	 */
	public final void queueSubscribe(final RegistrationStateMachine caller, final SipClientConnectionListener listener,
			final String jabberId) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		params.put("ACTION_PARAM_JABBER_ID", jabberId);
		if (listener != null) {
			params.put("ACTION_PARAM_RESPONSE_LISTENER", listener);
		}
		actionQueue.enqueue(new ActionItem(12, params));
	}
	
	/**
	 * True pauses the RTP sender and false resumes it. Without a manager, the resulting
	 * NullPointerException is logged.
	 */
	public final void setRtpPlayback(final boolean stop) {
		try {
			if (stop) {
				this.rtpManager.pauseSender();
			} else {
				this.rtpManager.resumeSender();
			}
		} catch (final RuntimeException e) {
			AppUtils.logException("FmcSipStackHelper", e);
		}
	}
	
	/**
	 * Queues code 4, which stops the stack on the queue thread after the items queued before it.
	 */
	public final void disconnect(final RegistrationStateMachine caller) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		final ActionItem actionItem = new ActionItem(4, params);
		actionQueue.enqueue(actionItem);
	}
	
	/**
	 * Only the state machine is carried. run sends the BYE in whatever dialog inviteConnection
	 * holds when the item is processed.
	 */
	public final void sendBye(final RegistrationStateMachine caller) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		// Action code 8 is the BYE action that teardownAfterUserEndedCall relies on.
		actionQueue.enqueue(new ActionItem(8, params));
	}

	/**
	 * True while no stack connector is held, for example before the first connection opens and
	 * after stopStack.
	 */
	public final boolean isStackInactive() {
		return (sipStack != null) ? false : true;
	}
	
	/**
	 * Return the server protocol version (the number of the B2BUA's User-Agent).
	 * @return int, -1 while unknown
	 */
	public final int getServerProtocolVersion() {
		return lastExpires;
	}

	/**
	 * Stops the stack and queues the shut-down action.
	 */
	public final void shutDown(RegistrationStateMachine stateMachineStartup) {
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(1, "Sip stack helper " + Integer.toHexString(hashCode()) + " shutDown has been called");
		// The stack is stopped on the calling thread at once, so items still queued ahead of the
		// shut-down code run against a stopped stack and cleared fields.
		stopStack();
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(0, "Sip stack helper " + Integer.toHexString(hashCode()) +
				" going to push ACTION_SHUT_DOWN_STACK to queue");
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE",
				stateMachineStartup);
		// The shut-down action carries the start-up state machine.
		ActionItem actionItem = new ActionItem(ACTION_SHUT_DOWN_STACK, params);
		actionQueue.enqueue(actionItem);
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(0, "Sip stack helper " + Integer.toHexString(hashCode()) +
				"  pushed ACTION_SHUT_DOWN_STACK to queue");
	}
	
	/**
	 * Answers the current incoming call. It draws an even RTP port, sends 200 with SDP, tells the
	 * controller, and starts CallbackState with the peer's offer, held in the variable named
	 * contact. inviteConnection must be a server connection, or the cast throws
	 * ClassCastException.
	 */
	public final void startCall() throws IOException {
	    SipServerConnection message = (SipServerConnection) inviteConnection;
        
	    final int range = ClientSettings.getRtpPortBase();
	    final int delta = new Random().nextInt(range);
	    int rtpPort = ClientSettings.getRtpDefaultPort() + delta;
	    // Adjust the port number to always be even.
	    rtpPort = rtpPort + (rtpPort % 2);
        String contact = respond200ToPeerInvite(message, rtpPort);
        SipService.getInstance().callController.onCallAnswered();
        SipUtil.isWifiStrong();
        CallbackState callbackState = new CallbackState(this, contact);
        callbackState.start();
	}
	
	/**
	 * Starts a ReleaseWorker thread for this helper and returns at once.
	 */
	public final void startReleaseWorker() {
		ReleaseWorker releaseWorker = new ReleaseWorker(this);
		releaseWorker.start();
	}

	/**
	 * Starts a ReinitWorker thread for this helper and returns at once.
	 */
	public final void startReinitWorker() {
		ReinitWorker reinitWorker = new ReinitWorker(this);
		reinitWorker.start();
	}	

	/**
	 * Restarts the existing manager without rebuilding it; without a manager, it only logs.
	 */
	public final void restartRtp() throws RtpException, IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "restartRtp() called.  stop: false ignorePlayerStopEvents: true");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "restartRtp(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager == null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(3, "rtpManager is null, not calling stopRtp()");
				}
				return;
			}
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "restartRtp() calling startRtp()");
			}
			rtpManager.startRtp();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "restartRtp(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	/**
	 * Stops media of the current manager under the lock. The manager object is kept, so restartRtp
	 * can start it again.
	 */
	public final void stopRtp() throws IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "stopRtp() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "stopRtp(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager != null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "stopRtp() calling rtpManager.stopRtp()");
				}
				rtpManager.stopRtp();
			} else if (DebugFlags.enabled) {
				AppUtils.getLogger().log(3, "rtpManager is null, not calling stopRtp()");
			}
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "stopRtp(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	/**
	 * Stops only the playback player of the current manager, under the lock.
	 */
	public final void stopRtpPlaybackPlayer() throws IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "stopRtpPlaybackPlayer() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "stopRtpPlaybackPlayer(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager != null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "stopRtpPlaybackPlayer() calling rtpManager.stopRtpPlaybackPlayer()");
				}
				rtpManager.stopRtpPlaybackPlayer();
			} else if (DebugFlags.enabled) {
				AppUtils.getLogger().log(3, "rtpManager is null, not calling stopRtpPlaybackPlayer()");
			}
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "stopRtpPlaybackPlayer(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	/**
	 * Starts playback on the current manager; without one, it returns after logging.
	 */
	public final void startRtpPlaybackPlayer() throws RtpException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtpPlaybackPlayer() called.  ignorePlayerStopEvents: true");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0,
						"startRtpPlaybackPlayer(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager == null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(3, "rtpManager is null, not calling startRtpPlaybackPlayer()");
				}
				return;
			}
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtpPlaybackPlayer() calling rtpManager.startRtpPlaybackPlayer()");
			}
			rtpManager.startRtpPlayback();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "startRtpPlaybackPlayer(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	/**
	 * Example: cseq 5 becomes 6, and the next cloned REGISTER whose CSeq still matches the stored
	 * one carries 7.
	 */
	protected final void incrementRequestCount() {
		cseq += 1;
	}

	/**
	 * A missing manager throws NullPointerException, which is logged and reported as inactive.
	 */
	public final boolean isRtpActive() {
		boolean active;
		try {
			active = rtpManager.isActive();
		} catch (final RuntimeException e) {
			AppUtils.logException("FmcSipStackHelper", e);
			active = false;
		}
		return active;
	}

	/**
	 * Forwards the update to the manager when one exists.
	 */
	public final void updateRtp() {
		if (rtpManager != null) {
			rtpManager.update();
		}
	}

	/**
	 * Resumes every AudioRecorder, but only while an RTP manager exists.
	 */
	public final void activateRecorder() {
		if (this.rtpManager != null) {
			RtpManager manager = this.rtpManager;
			AudioRecorder.resumeAll();
		}
	}

	/**
	 * Pauses every AudioRecorder while an RTP manager exists.
	 */
	public final void deactivateRecorder() {
		if (this.rtpManager != null) {
			RtpManager manager = this.rtpManager;
			AudioRecorder.pauseAll();
		}
	}

    /**
     * Body of the helper thread. Each pop yields the next item, the switch runs its action, and
     * exceptions from one item, including rethrown send errors, are logged so the loop goes on. A
     * code without a case is popped and ignored. The loop ends only after the shut-down code.
     */
    @Override
    public final void run() {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0,
                    "Thread-Debug-Start-Runnable:: " + this.getClass().getName() + '@' +
                            Integer.toHexString(this.hashCode()));
        }

        while (this.running) {

            ActionItem actionItem = null;
            try {
                // pop may throw InterruptedException; the catch below logs it and the loop
                // continues.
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

                        // Sends a REGISTER with expiry 0 through register, which reports its own
                        // failures to the state machine.
                        RegistrationStateMachine registrationStateMachine = (RegistrationStateMachine) actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        register(0, registrationStateMachine);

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

                        // The state machine comes from the key that queueRegister used.
                        RegistrationStateMachine registrationStateMachine = (RegistrationStateMachine)
                        actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        // Registers again using the configured expiry. Register and deregister
                        // share register and differ only in this value.
                        register(ClientSettings.getRegistrationExpiry(), registrationStateMachine);

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Finish Action: ACTION_DO_REGISTER");

                        }
                        break;

                    // Opens the notifier with the state machine and the ConnectionParams that
                    // connect stored. openSipConnection reports success or failure to the state
                    // machine itself.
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
                        // Closes the stack on this thread, after the items queued before it.
                        stopStack();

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

                        // Reads the CallerId that queueFmcPhoneCall stored, together with the
                        // state machine and the call listener.
                        CallerId phoneCall = (CallerId) actionItem.params.get(FMC_PHONE_CALL_PARAM);
                        stateMachine = (RegistrationStateMachine) actionItem.params.get(KEY_REG_STATE_MACHINE);
                        CallResponseListener callListener = (CallResponseListener) actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);
                        try {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(0,
                                    "initiateInviteAction() destNum: " + phoneCall.number + " responseListener: " + callListener);
                            }
                            // A missing stack goes to onCallFailed. Other failures in this branch
                            // are logged by the catch below.
                            if (sipStack == null) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(3, "sip stack not initialized, cannot initiate invite");
                                }
                                callListener.onCallFailed("sip stack not initialized, cannot initiate invite");
                            } else {
                                String ipAddress = SipStackConnector.getLocalAddress();
                                Random rand = new Random();
                                int upper = ClientSettings.getRtpPortBase();
                                // Port example: base 1000, default 10000 and a draw of 999 give
                                // 10999, which becomes 11000.
                                rtpPort = rand.nextInt(upper) + ClientSettings.getRtpDefaultPort();
                                rtpPort = rtpPort + (rtpPort % 2);
                                int interval = ClientSettings.getPacketInterval();

                                String sdpBody;
                                if (ClientSettings.isUlawCodec())
                                    sdpBody = SdpMessage.pcmuSendRecvSdp(ipAddress, rtpPort, interval, SipUtil.isRoaming());
                                else
                                    sdpBody = SdpMessage.ilbcSendRecvSdp(ipAddress, rtpPort, interval, SipUtil.isRoaming());

                                ConnectionParams connParams = stateMachine.connectionParams;
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(1, "Sending invite  message to: " + serverHost + ':' + serverPort);
                                }
                                String destination = "sip:" + phoneCall.number + '@' + serverHost + ':' + serverPort;
                                Logger.log("Starting outgoing VoIP call to destination " + destination);
                                if (sipStack == null) {
                                    throw new IllegalStateException("No valid stack connector.");
                                }
                                inviteClient = (SipClientConnection) SipConnectionFactory.openClientConnection(destination, connParams, sipStack);
                                // Storing the client as the current call lets BYE, re-INVITE
                                // checks and in-dialog INFO use its dialog.
                                inviteConnection = inviteClient;
                                inviteClient.setListener((SipClientConnectionListener) callListener);
                                inviteClient.setErrorListener(callListener);
                                inviteClient.initRequest("INVITE", connectionListener);
                                inviteClient.setCredentials(ClientSettings.getUsername(),
                                        ClientSettings.getPassword(), authName);
                                inviteClient.setHeader("User-Agent", userAgent);
                                inviteClient.replaceHeader("From", buildFromHeader(inviteClient.getFromHeader()));
                                inviteClient.setHeader("Contact", getContactHeader());
                                inviteClient.addHeader("Content-Length", String.valueOf(sdpBody.length()));
                                inviteClient.addHeader("Content-Type", "application/sdp");
                                addCustomSipHeaders("INVITE", inviteClient);
                                AppUtils.trace();
                                // The monitor thread starts before the INVITE body is written.
                                CallMonitorThread callMonitorThread = new CallMonitorThread(this);
                                callMonitorThread.start();
                                // send it
                                OutputStream outputStream = inviteClient.openContentOutputStream();
                                outputStream.write(sdpBody.getBytes());
                                // Closing the stream sends the INVITE with its SDP.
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
                            // sendDtmf failures propagate to the loop's catch and are logged
                            // there.
                            sendDtmf(dtmfParam, stateMachine, _responseListener);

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
                        // The labelled block lets a missing BYE connection leave through break and
                        // skip both the send and stopRtp.
                        sendBye: {
                            try {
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

                            // RTP is stopped even when the BYE could not be built or sent; only a
                            // dialog that hands out no connection skips this.
                            try {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(0,"sendByeAction calling stopRtp()");
                                }
                                stopRtp();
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

                    case ACTION_SEND_MESSAGE_TO_CONTACT: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0, "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SIP_MESSAGE");

                            }
                            // Sends a MESSAGE addressed in To to the stored id. The request URI is
                            // the user's own address, and a missing listener becomes a
                            // DefaultResponseListener.
                            stateMachine = (RegistrationStateMachine) actionItem.params.get(KEY_REG_STATE_MACHINE);
                            String destinationJabberId = (String) actionItem.params.get(ACTION_PARAM_JABBER_ID);
                            String messageBody = (String) actionItem.params.get(KEY_MESSAGE_BODY);
                            SipClientConnectionListener responseListener = (SipClientConnectionListener) actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                            try {
                                String loginId = "sip:" + userName + '@' + serverHost;
                                ConnectionParams connParams = stateMachine.connectionParams;
                                if (sipStack == null) {
                                    throw new IllegalStateException("No valid stack connector.");
                                }
                                if (connectionListener == null) {
                                    throw new IllegalStateException("No sip connection");
                                }
                                SipClientConnection conn = (SipClientConnection) SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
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
                                // Content-Length is the byte count of the body in the platform
                                // charset, the same bytes written below.
                                conn.setHeader("Content-Length", String.valueOf(messageBody.getBytes().length));
                                conn.setHeader("Content-Type", "text/html");
                                addCustomSipHeaders("MESSAGE", conn);

                                OutputStream out = conn.openContentOutputStream();
                                out.write(messageBody.getBytes());
                                out.close();
                            } catch (Exception e) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                    AppUtils.getLogger().log(4, "Error sending Instant Message: " + e.toString());
                                }
                                // Rethrown to the loop's catch, which logs it again and moves on
                                // to the next item.
                                throw e;
                            }

                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                                AppUtils.getLogger().log(0,
                                        "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                        " Finish Action: ACTION_SIP_MESSAGE");

                            }
                            break;
                        }

                    case ACTION_SHUT_DOWN_STACK:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SHUT_DOWN_STACK");

                        }
                        // Only clears running; shutDown stops the stack before queuing this code.
                        this.running = false;
                        break;

                    case 10:
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_HANDOVER_GSM2SIP");

                        }
                        // Asks for the GSM-to-SIP handover with the RequestBuilder that
                        // queueRequest stored.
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
                        // Sends a presence SUBSCRIBE to the stored id with Expires 28800. A
                        // missing listener becomes PresenceResponseListener(false).
                        stateMachine = (RegistrationStateMachine)
                                actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        String destinationJabberId =
                                (String)actionItem.params.get(ACTION_PARAM_JABBER_ID);
                        SipClientConnectionListener responseListener = (SipClientConnectionListener)
                                actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                        try {
                            String loginId = "sip:"+ userName +'@'+ serverHost;
                            ConnectionParams connParams = stateMachine.connectionParams;
                            if (sipStack == null) {
                                throw new IllegalStateException("No valid stack connector");
                            }
                            if (connectionListener == null) {
                                throw new IllegalStateException("No sip connection ");
                            }
                            SipClientConnection conn = (SipClientConnection)
                                    SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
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
                            // Sends a PUBLISH with the stored presence. remove true withdraws it
                            // with Expires 0; otherwise a PIDF body with Expires 3600 is sent.
                            stateMachine = (RegistrationStateMachine)
                                    actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                            String basicStatus =
                                    (String)actionItem.params.get(KEY_PUBLISH_BASIC_STATUS);
                            String activity = (String)actionItem.params.get(KEY_PUBLISH_RPID);
                            String dmNote = (String)actionItem.params.get("ACTION_PARAM_PUBLISH_DM_NOTE");
                            String sipIfMatch = (String)actionItem.params.get(KEY_PUBLISH_SIP_IF_MATCH);
                            // queuePublish autoboxes remove, so this unboxing finds a Boolean. An
                            // item without the key would throw NullPointerException here.
                            boolean remove = ((Boolean) actionItem.params.get("ACTION_PARAM_PUBLISH_REMOVE")).booleanValue();
                            SipClientConnectionListener responseListener = (SipClientConnectionListener)
                                    actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                            try {
                            String loginId = "sip:"+ userName +'@'+ serverHost;

                            ConnectionParams connParams = stateMachine.connectionParams;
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
                            if (sipIfMatch != null) {
                                conn.setHeader("SIP-If-Match", sipIfMatch);
                            }
                            addCustomSipHeaders("PUBLISH", conn);

                            conn.setHeader("Supported", "100rel, timer");
                            if (remove) {
                                conn.setHeader("Expires", "0");
                                conn.send();
                            } else {
                                conn.setHeader("Expires", "3600");

                                // Example: status open, activity away and note a&b give basic
                                // open, an empty rpid:away element and dm:note a&amp;b.
                                String body = "<?xml version=\"1.0\" encoding=\"US-ASCII\" standalone=\"yes\"?>" +
                                        "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" " +
                                        "xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" xmlns:c=\"urn:ietf:params:xml:ns:pidf:cipid\" " +
                                        "entity=\"" + loginId + "\"><tuple id=\"e9f7a6f179d8e943\"><status> <basic>" + basicStatus + "</basic>" +
                                        "</status></tuple><dm:person id=\"" + userName + "\"><rpid:activities> <rpid:" + activity + "/></rpid:activities> <dm:note>" +
                                        escapeXml(dmNote) + "</dm:note></dm:person></presence>";

                                // Content-Length counts the bytes of the string that is written below.
                                conn.setHeader("Content-Length", String.valueOf(body.getBytes().length));
                                conn.setHeader("Content-Type", "application/pidf+xml");

                                OutputStream out = conn.openContentOutputStream();
                                out.write(body.getBytes());
                                out.close();
                            }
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


                    case ACTION_RE_INVITE: {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "SipStackHelper " + Integer.toHexString(this.hashCode()) +
                                    " Start Action: ACTION_SIP_PRESENCE_INVITATION_RESPONSE");

                        }
                        // Replies to a presence invitation with a NOTIFY carrying Event
                        // PresenceInvitation, accepting or denying by the stored flag.
                        stateMachine = (RegistrationStateMachine)
                                actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        String invitingParty =
                                (String)actionItem.params.get("ACTION_PARAM_INVITING_PARTY");

                            String accepted = (String)actionItem.params.get("ACTION_PARAM_ACCEPT_INVITATION");
                        // The flag was stored as text by queueCallEvent and is turned back into a
                        // boolean here.
                        boolean decision = AppUtils.toBoolean(accepted);
                        SipClientConnectionListener responseListener = (SipClientConnectionListener)
                                actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                            try {
                            String loginId = "sip:" + userName + '@' + serverHost;
                            String decisionXml = (decision == true) ? "<accept/>" : "<deny/>";

                            String body = "<?xml version='1.0' encoding='UTF-8'?>" +
                                    "<invitation><id>" +
                                    invitingParty + "</id>" +
                                    decisionXml + "</invitation>";

                            ConnectionParams connParams = stateMachine.connectionParams;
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
                            // Content-Length is the character count of body.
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

                        // Sends the GSM line-state NOTIFY to the user's own address, with
                        // X-GSM-State from the item and Event gsmlinestate.
                        stateMachine = (RegistrationStateMachine)
                                actionItem.params.get(SipStackHelper.KEY_REG_STATE_MACHINE);
                        String lineStateState =
                                (String)actionItem.params.get("ACTION_PARAM_GSM_LINE_STATE");

                        LineStateListener lineStateListener = (LineStateListener)
                                actionItem.params.get(ACTION_PARAM_RESPONSE_LISTENER);

                        try {
                            String loginId = "sip:" + userName + '@' + serverHost;

                            ConnectionParams connParams = stateMachine.connectionParams;
                            if (sipStack == null) {
                                throw new IllegalStateException(
                                        "No valid stack connector, not sending NOTIFY message");
                            }
                            if (connectionListener == null) {
                                throw new IllegalStateException(
                                        "No sip connection -- not sending NOTIFY message");
                            }
                            SipClientConnection conn = (SipClientConnection) SipConnectionFactory.openClientConnection(loginId, connParams, sipStack);
                            // The LineStateListener must also be a SipClientConnectionListener for
                            // this cast.
                            conn.setListener((lineStateListener != null) ? (SipClientConnectionListener) lineStateListener
                                    : new DefaultResponseListener());
                            conn.initRequest("NOTIFY", connectionListener);
                            conn.replaceHeader("From", buildFromHeader(conn.getFromHeader()));
                            conn.setHeader("Route", getRouteUri());
                            conn.setHeader("Contact", getContactHeader());
                            addCustomSipHeaders("NOTIFY", conn);
                            // The expiry comes from the listener, so it is only set when a
                            // listener is given.
                            if (lineStateListener != null) {
                                conn.setHeader("Expires", lineStateListener.getExpires() + "");
                            }
                            conn.setHeader("User-Agent", userAgent);
                            conn.setHeader("Content-Length", "0");
                            conn.setHeader("Event", "gsmlinestate");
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
                // An interrupt does not end the thread: running stays true and the next pop
                // follows.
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
     * A call ended: its media is stopped (and played normally again for the next call).
     */
    public final void onCallFinished() {
        try {
            // Both steps share one try, so a failure in the first also skips stopRtp.
            setSubstituteSourceEnabled(false);
            stopRtp();
        } catch (Exception e) {
            AppUtils.logException("FmcSipStackHelper", "onCallFinished(): ", e);
        }
    }

    /**
     * A VoIP call is handed over to GSM: the VoIP leg stays up until the GSM leg has taken over,
     * meanwhile its received audio is replaced by silence.
     */
    public final void prepareSip2GsmHandover() {
        setSubstituteSourceEnabled(true);
    }

    /**
     * The GSM leg of a VoIP to GSM handover ended: a VoIP leg still up is heard again.
     */
    public final void finishSip2GsmHandover() {
        setSubstituteSourceEnabled(false);
    }

    /**
     * A GSM call is handed over to VoIP: the server calls the client over SIP, which starts with no
     * media of an earlier call left.
     */
    public final void prepareGsm2SipHandover() {
        // Runs the same cleanup as the end of a call.
        onCallFinished();
    }

    /**
     * Releases every AudioRecorder while an RTP manager exists; the manager itself is not stopped.
     */
    public final void stopMedia() {
        if (rtpManager != null) {
            AudioRecorder.releaseAll();
        }
    }
}

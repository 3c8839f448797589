package com.jalreto.mcclient.sip;

import android.os.Build;
import com.jalreto.compat.javax.microedition.io.ConnectionNotFoundException;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.call.Call;
import com.jalreto.mcclient.call.CallEventHandler;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.media.MediaSession;
import com.jalreto.mcclient.media.RtpManager;
import com.jalreto.mcclient.media.stack.RtpException;
import com.jalreto.mcclient.service.NotifyItem;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionErrorListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.core.ParseException;
import com.jalreto.stack.gov.nist.microedition.sip.SipClientConnectionImpl;
import com.jalreto.stack.gov.nist.microedition.sip.SipConnectionFactory;
import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.stack.gov.nist.siplite.header.CSeqHeader;
import com.jalreto.stack.gov.nist.siplite.header.ContactHeader;
import com.jalreto.stack.gov.nist.siplite.header.ExpiresHeader;
import com.jalreto.stack.gov.nist.siplite.header.HeaderFactory;
import com.jalreto.stack.gov.nist.siplite.message.SipRequest;
import com.jalreto.util.LogLevel;
import com.jalreto.util.AppUtils;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Controls SIP stack primitives including sending SIP registration messages. Runs on a separate
 * thread.
 */
public final class SipStackHelper extends Thread implements SipServerConnectionListener {

	// action codes
	public static final int ACTION_NONE = 0;

	public static final int ACTION_DEREGISTER = 1;

	public static final int ACTION_DEREGISTER2 = 2;

	public static final int ACTION_SEND_DTMFS = 3;

	public static final int ACTION_PUBLISH = 4;

    public static final int ACTION_INVITE = 5;

	public static final int ACTION_HOLD = 6;

	public static final int ACTION_UNHOLD = 7;

	public static final int ACTION_SEND_MESSAGE = 8;

	public static final int ACTION_SEND_DTMF = 9;

	public static final int ACTION_TRANSFER = 10;

	public static final int ACTION_HANG_UP = 11;

	public static final int ACTION_ACCEPT = 12;

	public static final int STATE_13 = 13;

	/**
	 * Queued together with the inviting party and the accept flag of an invitation.
	 */
	public static final int ACTION_RE_INVITE = 14;

	public static final int ACTION_ANSWER = 15;

	public static final int ACTION_NOTIFY = 16;

	public static final int ACTION_CANCEL = 17;

	// action parameters
	/**
	 * Stores the registration state machine.
	 */
	public static final String KEY_REG_STATE_MACHINE = "ACTION_PARAM_REG_STATE_MACHINE";

	public static final String KEY_DTMFS_TO_SEND = "ACTION_PARAM_DTMFS_TO_SEND";

	public static final String KEY_CONNECTION_PARAMETERS = "ACTION_PARAM_CONNECTION_PARAMETERS";

    public static final String ACTION_PARAM_DEST_NUM = "ACTION_PARAM_DEST_NUM";

	public static final String ACTION_PARAM_JABBER_ID = "ACTION_PARAM_JABBER_ID";

	/**
	 * SIP response listener object.
	 */
	public static final String ACTION_PARAM_RESPONSE_LISTENER = "ACTION_PARAM_RESPONSE_LISTENER";
	
	public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";

	public static final String KEY_GSM_LINE_STATE = "ACTION_PARAM_GSM_LINE_STATE";

	public static final String KEY_MESSAGE_BODY = "ACTION_PARAM_MESSAGE_BODY";

    public static final String KEY_PUBLISH_BASIC_STATUS = "ACTION_PARAM_PUBLISH_BASIC_STATUS";

    public static final String KEY_PUBLISH_SIP_IF_MATCH = "ACTION_PARAM_PUBLISH_SIP_IF_MATCH";

    public static final String KEY_PUBLISH_RPID = "ACTION_PARAM_PUBLISH_RPID";

    public static final String KEY_PUBLISH_DM_NOTE = "ACTION_PARAM_PUBLISH_DM_NOTE";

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

    private static final String LOG_TAG = "FmcSipStackHelper";
	private static final String ALLOWED_METHODS = "ACK,BYE,CANCEL,OPTIONS,NOTIFY,INFO,MESSAGE";
	private static String userName = ClientSettings.getSipUsername();

    private static String authName = ClientSettings.getAuthUsername();

    private static int SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getLocalSipPort());

	private static String serverHost = ClientSettings.getSipServerHost();
	private static int serverPort = AppUtils.toInt(ClientSettings.getSipServerPort());
	private static String userAgent = "Android MC Client #" + VersionInfo.getVersionName() + " #" + Build.MANUFACTURER + " "
			+ Build.MODEL + " (" + Build.DEVICE + ") #" + Build.VERSION.RELEASE;
	private static String transport = null;

	protected static final Object SYNC_LOCK = new Object();

    private volatile RtpManager rtpManager;

    private CallEventHandler eventHandler;

	private MediaSession mediaSession;

	private String localHost;

	private SipConnectionNotifier connectionListener;

    private SipStackConnector sipStack;

    SipClientConnection inviteClient;
	SipConnection inviteConnection;
	private int inviteCseq;
	private volatile boolean running;

	/**
	 * Object used to store parameters only required for specific actions.
	 */
	protected Hashtable paramTable;

    /**
	 * Local RTP port, used for RTP and for holding.
	 */
	protected int rtpPort;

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

	private boolean hasStack() {
		return this.sipStack != null;
	}

    private int lastExpires;

	private SipRequest registerRequest = null;

    private int cseq;

	private RegisterResponseListener responseHandler;

    private Call activeCall;

	private final ActionDispatcher actionQueue;

	private DocumentBuilder xmlParser;

	static {
		// A failure reading transport leaves it null. The constructor reads it again without this
		// guard.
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
		super("FmcSipStackHelper");
		this.localHost = ClientSettings.getRegistrarHost();
		this.connectionListener = null;
		this.sipStack = null;
		this.inviteClient = null;
		this.inviteConnection = null;
		this.inviteCseq = 0;
		this.running = true;
		this.paramTable = new Hashtable();
		this.rtpPort = -1;
		// -1 marks that no registration has set an expiry yet.
		this.lastExpires = -1; // uninitialized
		this.registerRequest = null;

		// CSeq starts at 1, and register2 derives later numbers from it.
		this.cseq = 1;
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
				// Resolving external entities is turned off where the parser supports it. Parsers
				// that reject these features keep their defaults.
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
		// Settings are read again here because the static fields were captured at class load and
		// may be stale.
		userName = ClientSettings.getSipUsername();
		this.localHost = ClientSettings.getRegistrarHost();
		authName = ClientSettings.getAuthUsername();
		String defport = ClientSettings.getLocalSipPort();
		// An empty port setting becomes 0. A non-numeric one makes Integer.parseInt throw from the
		// constructor.
		if ( AppUtils.isEmpty(defport) ) {
		    SIP_PORT_CONFIG = 0;
		} else {
		    SIP_PORT_CONFIG = Integer.parseInt(defport);
		}
		serverHost = ClientSettings.getSipServerHost();
		String tmp = ClientSettings.getSipServerPort();
		if ( AppUtils.isEmpty(tmp) ) {
		    serverPort = 0;
		} else {
		    serverPort = Integer.parseInt(tmp);
		}
		transport = ClientSettings.getSipTransport();

	}

	/**
	 * A null or unrecognised SDP falls back to the configured default direction. Send-only-hold
	 * maps to "send", the same as plain send-only.
	 */
	public static String getDirection(SdpMessage sdp) {
		if ( sdp == null ) {
			return ClientSettings.getMediaDirection();
		} else if (sdp.isSendReceive()) {
			return "send/receive";
		} else if (sdp.isSendOnly()) {
			return "send";
		} else if (sdp.isReceiveOnly()) {
			return "receive";
		} else if (sdp.isSendOnlyHold()) {
			return "send";
		} else {
			return ClientSettings.getMediaDirection();
		}
	}

	/**
	 * Builds the quoted display name and contact URI from the current local IP and listener port.
	 */
	final String getContactHeader() {
		// 5060 is used when no connection listener exists yet or reading its port throws, so the
		// header can still be built before the connection opens.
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
		final String ip = NetworkHelper.getLocalIpAddress();
		if ( "tcp".equalsIgnoreCase(transport) ||
			 "tls".equalsIgnoreCase(transport) ) {
			return "\"" + userName + "\" " + "<sip:"
					+ userName + '@' + ip + ':' + port + ";transport=" + transport.toUpperCase() + ">";
		}
		return "\"" + userName + "\" " + "<sip:" + userName + '@' + ip
				+ ':' + port + ">";
	}

	/**
	 * Starts a new RTP session using the local port this.rtpPort. If it is still -1, the stream is
	 * started without an assigned local port.
	 */
	private void startRtp2(int codecId, String remoteHost, int remotePort, int ptime, boolean rtpFlag)
			throws RtpException, IOException {
    	if ( DebugFlags.enabled ) {
    		AppUtils.getLogger().log(1,
    				"startRtp() called in sipstackhelper");
    	}
    	// The lock serialises replacing the RTP manager, so two threads cannot both start media.
    	// Any running manager is stopped before its replacement is created.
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
                    SipService.getInstance().registrationStateMachine.sipService,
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

	private void setCallListener(Call callSession) {
		this.activeCall = callSession;
	}

    private void setEventHandler(CallEventHandler headerCustomizer) {
        this.eventHandler = headerCustomizer;
    }

	private void setMediaSession(MediaSession session) {
		this.mediaSession = session;
	}

	/**
	 * Sends a gsmlinestate NOTIFY on a new client connection. The notify item receives the
	 * responses. Failures are logged and rethrown.
	 */
	private void sendNotify(RegistrationStateMachine regStateMachine, NotifyItem notifyItem, String gsmState) throws IOException {

		try {

			final String requestUri = "sip:"+userName+'@'+serverHost;

			final ConnectionParams params = regStateMachine.sipService;

			// Both the stack and the connection listener must exist before opening a client
			// connection. Otherwise the NOTIFY is refused with an IllegalStateException.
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

			final String from = buildFromHeader(inviteClient.getFromHeader());

			inviteClient.replaceHeader("From", from);
			inviteClient.setHeader("Route", buildSipUri());
			inviteClient.setHeader("Contact", getContactHeader() );

			addCustomSipHeaders("NOTIFY", inviteClient);
			// Expires comes from the notify item, not from the registration's lastExpires.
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

			inviteClient.send();

		} catch ( Exception ex ) {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(4,
						"Error sending SIP NOTIFY: "+ex.toString());
			}
			throw ex;
		}
	}

	private void register2(int expires, RegistrationStateMachine regStateMachine ) {
		try {
			final ConnectionParams params =
				regStateMachine.sipService;

			// The SIP connection is opened lazily on the first register. If it is still null
			// afterwards, registering stops here before anything is sent.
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
		
			if ( this.sipStack == null ) {
				throw new IllegalStateException("No valid stack connector ");
			}
		
			final SipClientConnection inviteClient = (SipClientConnection) SipConnectionFactory.openClientConnection(
					requestUri, params, this.sipStack);

			inviteClient.initRequest("REGISTER", this.connectionListener);

			inviteClient.setCredentials(ClientSettings.getAuthUsername(), ClientSettings.getPassword(), authName);

			if ( this.registerRequest != null ) {
				// Each REGISTER after the first is built from a copy of the last stored request,
				// not from scratch. That keeps its headers, and the original stays untouched if
				// anything below throws.
				final SipRequest newRQ = (SipRequest)this.registerRequest.clone();
				if ( newRQ == null ) {
					throw new RuntimeException("Cloning of register request failed.");
				} else {
					// Old credentials are stripped from the copy. The stack adds a fresh
					// Authorization after the next challenge, using the credentials set just
					// above.
					if ( newRQ.getHeader("Authorization") != null ) {
						newRQ.removeHeader("Authorization");
					}
					// update cseq
					if ( newRQ.getCSeqNumber() == this.registerRequest.getCSeqNumber() ) {
						// Note that this mutates the header of the stored registerRequest as well,
						// because the header object itself is shared.
						CSeqHeader cSeq = this.registerRequest.getCSeqHeader();
						cSeq.setSequenceNumber(this.cseq+1);
						newRQ.setCSeqHeader(cSeq);
					}
					// Update the expires parameter
					ExpiresHeader expHdr = (ExpiresHeader)newRQ.getHeader("Expires");
					expHdr.setExpires(expires);
					if ( newRQ.hasHeader("Contact") ) {
						// update "contact" header with potentially new IP (may have changed)
						try {
							// The device address may have changed since the last registration, so
							// Contact is rebuilt from the current address and listener port. If
							// parsing fails, the old Contact is kept and only a log line is
							// written.
							newRQ.setContactHeader((ContactHeader)HeaderFactory.createHeader("Contact", getContactHeader()));
						} catch (ParseException ce) {
							if ( DebugFlags.enabled ) {
								AppUtils.getLogger().log(3,
										"register(): the contact header can not be created, check if it is correct: "+ce.toString());
							}
						}
					}
					// This uses the same port fallback as getContactHeader. It stays 5060 when
					// there is no listener or reading its port throws, which keeps the Via and
					// Contact ports consistent.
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
					try {
						viaHeaders.addElement(HeaderFactory.createViaHeader(
								NetworkHelper.getLocalIpAddress(),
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
				// Allow is set only when expires is 0, which happens on the first-time path only.
				if ( expires == 0 ) {
					inviteClient.setHeader("Allow", ALLOWED_METHODS);
				}
				inviteClient.setHeader("Contact",
						   getContactHeader() );

				inviteClient.setHeader("User-Agent", userAgent);

				// addHeader is used here, unlike setHeader elsewhere, so any Expires already
				// present is not overwritten.
				inviteClient.addHeader("Expires", "" + expires);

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

				StringBuffer sip_uri = new StringBuffer(20);
				// The request URI names only the server, without a user part. Transport is
				// upper-cased here, so a null transport throws and the registration is reported as
				// failed with -1.
				sip_uri.append("sip:").append(serverHost).append(':').append(serverPort).append(";transport=").append(transport.toUpperCase());
				inviteClient.setRequestURI( sip_uri.toString() );
			}

			// One response listener is reused across registrations. It is only re-pointed when a
			// different state machine is passed in.
			if ( this.responseHandler == null ) {
				this.responseHandler = new RegisterResponseListener(regStateMachine, this);
			} else {
				if ( this.responseHandler.getStateMachine() != regStateMachine ) {
					this.responseHandler.setStateMachine(regStateMachine);
				}
			}

			inviteClient.setListener((SipClientConnectionListener) this.responseHandler);
			inviteClient.setErrorListener((SipConnectionErrorListener) this.responseHandler);

			inviteClient.send();
		} catch (ConnectionNotFoundException cnf) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Connection not found:  " + cnf.getMessage());
			}
			regStateMachine.notifyRegisterResult(-1);
		} catch (IOException ie) {
			AppUtils.logException(LOG_TAG,
					"IOException trying to register/de-register: ", ie);
			regStateMachine.notifyRegisterResult(-1);
		} catch (Exception ie) {
			AppUtils.logException(LOG_TAG,
					"Exception trying to register/de-register: ", ie);
			regStateMachine.notifyRegisterResult(-1);
		}
	}

	/**
	 * Bundles an incoming-invite decision for the worker thread. The accept flag is stored as the
	 * string "true" or "false", so readers must parse it back.
	 */
	private void queueCallEvent(RegistrationStateMachine regStateMachine, final SipClientConnectionListener listener,
			final String invitingParty, final boolean acceptInvitation) {

		final Hashtable<String, Object> paramTable = new Hashtable<String, Object>();
		paramTable.put(KEY_REG_STATE_MACHINE, regStateMachine);
		paramTable.put(KEY_INVITING_PARTY, invitingParty);
		paramTable.put(KEY_ACCEPT_INVITATION, "" + acceptInvitation);
		// The listener is optional. Hashtable rejects null values, so it is only stored when
		// present.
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
				// Unlike hold, unhold reports a missing stack to its listener. Exceptions thrown
				// later are only logged, so the listener is not told.
				responseListener.onFailure(
						"sip stack not initialized, cannot initiate re-invite");
			} else {
				final String clientAddress =
					SipStackConnector.getLocalAddress();

				final int ptime = ClientSettings.getPacketInterval();
				final String unholdMsg;
				// Inactive mode picks the SDP variant paired with the hold side, so hold and
				// unhold stay symmetric.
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
		try {
			if ( DebugFlags.enabled ) {
				AppUtils.getLogger().log(0,
						"initiateHoldAction() started: responseListener: "+responseListener);
			}
			// With no stack, hold only logs, and responseListener is never notified.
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
}

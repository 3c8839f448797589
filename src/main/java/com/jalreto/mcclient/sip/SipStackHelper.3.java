package com.jalreto.mcclient.sip;

import android.os.Build;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.headers.SipHeaderCustomizer;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.core.ParseException;
import com.jalreto.stack.gov.nist.microedition.sip.SipConnectionFactory;
import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.stack.gov.nist.siplite.header.Header;
import com.jalreto.stack.gov.nist.siplite.header.HeaderFactory;
import com.jalreto.stack.gov.nist.siplite.message.SipRequest;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipDialog;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallerId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SIP stack helper of the client.
 */
public final class SipStackHelper extends Thread implements SipServerConnectionListener {

	public static final String PUBLISH_RPID_PARAM = "ACTION_PARAM_PUBLISH_RPID";
	public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";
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
	private static String userName = ClientSettings.getSipUsername();
	private static String authName = ClientSettings.getAuthUsername();
	private static int sipPort = AppUtils.toInt(ClientSettings.getSipPort());
	private static String serverHost = ClientSettings.getSipServerHost();
	private static int serverPort = AppUtils.toInt(ClientSettings.getSipServerPort());
	private static String userAgent = "Android MC Client #" + VersionInfo.getVersion() + " #" + Build.MANUFACTURER + " "
			+ Build.MODEL + " (" + Build.DEVICE + ") #" + Build.VERSION.RELEASE;
	private static String transport;
	/**
	 * HeaderCustomizer
	 */
	private SipHeaderCustomizer eventHandler;
	private String statusText;
	private SipConnectionNotifier sipConnector;
	private SipStackConnector sipStack;
	SipClientConnection inviteClient;
	SipConnection inviteConnection;
	protected int rtpPort;
	private DocumentBuilder xmlParser;

	/**
	 * Adds or removes the X-Jalreto-InfoREG header depending on the
	 * registration state machine.
	 */
	private static void updateInfoRegHeader(SipRequest message,
			RegistrationStateMachine registrationStateMachine) {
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
	private void sendReInvite(String sdp, SipClientConnectionListener listener) throws IOException {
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
		client.addHeader("Content-Length", "" + sdp.length());
		client.addHeader("Content-Type", "application/sdp");
		addCustomSipHeaders("REINVITE", client);
		OutputStream stream = client.openContentOutputStream();
		stream.write(sdp.getBytes());
		stream.close();
	}

	private void sendInfo(String uri, String message,
			RegistrationStateMachine registrationStateMachine,
			SipClientConnectionListener extraHeaders) throws IOException {
		sendInfoWithType(uri, message, registrationStateMachine, extraHeaders,
				"application/x-jalreto");
	}

	private void sendInfoWithType(String uri, String message,
			RegistrationStateMachine registrationStateMachine,
			SipClientConnectionListener extraHeaders, String contentType)
			throws IOException {
		try {
			ConnectionParams clientSettings = registrationStateMachine.connectionParams;
			if (null == sipStack) {
				throw new IllegalStateException("No valid stack connector");
			}
			if (null == sipConnector) {
				throw new IllegalStateException("No sip connection");
			}
			if (inviteConnection != null) {
				SipDialog sipDialog = inviteConnection.getDialog();
				if (sipDialog == null) {
					throw new IllegalStateException("curSipDialog is null");
				}
				SipClientConnection client = sipDialog
						.getNewClientConnection("INFO");
				client
						.setListener((extraHeaders != null) ? extraHeaders
								: new DefaultHeaders());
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
						: new DefaultHeaders());
				client.initRequest("INFO", sipConnector);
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
		try {
			if (!"terminated".equals(subscriptionState)) {
				ByteArrayInputStream in = new ByteArrayInputStream(presenceNotify.getBytes());

				// Parse the xml document
				Document doc = xmlParser.parse(in);
				xmlParser.reset();

				try {
					in.close();
				} catch (Exception ex) {
				}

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
					String presentityUri = ((Element) person.item(0)).getAttribute("uri");

					if (DebugFlags.enabled) {
						AppUtils.getLogger().log(
								0,
								"presentity Uri pre-extracted: "
										+ presentityUri);
					}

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
						PresenceManager.updatePresence(presentityUri, newState);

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

	private void sendNotify(String targetUri, String body,
			String overridenEvent,
			RegistrationStateMachine registrationStateHelper,
			SipClientConnectionListener extraHeaders) throws IOException {
		try {
			ConnectionParams clientSettings = registrationStateHelper.connectionParams;

			if (null == sipStack) {
				throw new IllegalStateException("No valid stack connector");
			}

			if (null == sipConnector) {
				throw new IllegalStateException("No sip connection");
			}

			SipClientConnection response = (SipClientConnection) SipConnectionFactory
					.openClientConnection(targetUri, clientSettings, sipStack);
			response.setListener((extraHeaders != null) ? extraHeaders : new DefaultHeaders());
			response.initRequest("NOTIFY", sipConnector);
			response.replaceHeader("From", buildFromHeader(response.getFromHeader()));
			response.setHeader("User-Agent", userAgent);
			response.setHeader("Supported", "100rel, timer");
			response.setHeader("Event", overridenEvent);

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

			if (null == sipConnector) {
				throw new IllegalStateException("No sip connection");
			}

			SipClientConnection response = (SipClientConnection) SipConnectionFactory
					.openClientConnection(targetUri, clientSettings, sipStack);
			response.setListener((extraHeaders != null) ? extraHeaders : new DefaultHeaders());
			response.initRequest("NOTIFY", sipConnector);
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

	private static String buildSipUri(String remoteParty) {
		StringBuffer userName = new StringBuffer(30);
		userName.append("<sip:").append(remoteParty).append(
				";transport=").append(transport.toUpperCase()).append('>');
		return userName.toString();
	}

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
				callback.onFailure("sip stack not initialized, cannot initiate invite");
				return;
			}

			String callId = SipStackConnector.getLocalAddress();

			Random random = new Random();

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

			inviteClient.initRequest("INVITE", sipConnector);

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

			CallMonitorThread ht = new CallMonitorThread(this);
			ht.start();
			/*
			 * send the invite
			 */
			OutputStream stream = inviteClient.openContentOutputStream();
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

	private void requestHandover(
			RegistrationStateMachine registrationStateHelper,
			RequestBuilder response) {
		// Request the handover from GSM to SIP.
		try {
			String targetAddr = "sip:" + userName + "@" + serverHost;
			CallEventLog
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
	private void sendPublish2(RegistrationStateMachine registrationStateMachine,
			SipClientConnectionListener extraHeaders, String basicStatus,
			String activity, String note, String sipIfMatch,
			boolean forceNewHandler) throws IOException {

		try {
			String publishUri = "sip:" + userName + "@" + serverHost;
			ConnectionParams config = registrationStateMachine.connectionParams;

			if (sipStack == null) {
				throw new IllegalStateException(
						"No valid stack connector, not sending PUBLISH message");
			}

			if (sipConnector == null) {
				throw new IllegalStateException(
						"No sip connection -- not sending PUBLISH message");
			}

			SipClientConnection response = (SipClientConnection) SipConnectionFactory
					.openClientConnection(publishUri, config, sipStack);

			response.setListener(extraHeaders != null ? extraHeaders
					: new RequestBuilder("PUBLISH"));
			// listen for the PUBLISH response
			response.initRequest("PUBLISH", sipConnector);

			// now set the event
			response.setHeader("Event", "presence");

			response.setHeader("Route", getRouteHeader());

			response.replaceHeader("From", buildFromHeader(response.getFromHeader()));

			response.setHeader("Contact", getContactHeader());

			response.setHeader("User-Agent", userAgent);

			if (sipIfMatch != null) {
				response.setHeader("SIP-If-Match",
						sipIfMatch);
			}

			addCustomSipHeaders("PUBLISH", response);

			response.setHeader("Supported", "100rel, timer");

			// fill the body
			if (forceNewHandler) {
				response.setHeader("Expires", "0");
				response.send();
			} else {
				response.setHeader("Expires", "3600");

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

}

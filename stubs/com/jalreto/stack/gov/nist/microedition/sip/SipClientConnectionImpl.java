package com.jalreto.stack.gov.nist.microedition.sip;

import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.gov.nist.javax.sip.header.HeaderExt;
import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.ListeningPoint;
import android.javax.sip.address.Address;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.ContentLengthHeader;
import android.javax.sip.header.ContentTypeHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.header.Header;
import android.javax.sip.header.RouteHeader;
import android.javax.sip.header.SubscriptionStateHeader;
import android.javax.sip.header.ViaHeader;
import android.javax.sip.message.Message;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionErrorListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipDialog;
import com.jalreto.stack.gov.nist.siplite.TimeoutEvent;
import com.jalreto.stack.gov.nist.siplite.header.HeaderFactory;
import com.jalreto.stack.gov.nist.siplite.message.SipRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * An outgoing request over a JAIN-SIP client transaction (in its dialog when made by a
 * SipDialog). Each response goes to the listener; after a 401/407 the request is sent once
 * more with the credentials (JAIN-SIP's digest helper).
 */
public final class SipClientConnectionImpl implements SipClientConnection {

	private final String uri;
	private SipConnectionNotifierImpl notifier;
	/** The dialog an in-dialog request is sent in. */
	private Dialog dialog;
	private Request request;
	private ClientTransaction transaction;
	private Request ack;
	private Dialog ackDialog;
	private Response pending;
	private Response current;
	private Dialog responseDialog;
	private volatile SipClientConnectionListener listener;
	private volatile SipConnectionErrorListener errorListener;
	private UserCredentials credentials;
	private boolean challengeAnswered;
	private boolean finalResponse;
	private volatile boolean cancelled;

	SipClientConnectionImpl(String uri) {
		this.uri = uri;
	}

	/** An in-dialog request made by the dialog. */
	SipClientConnectionImpl(SipConnectionNotifierImpl notifier, Dialog dialog, Request request) {
		this.uri = request.getRequestURI().toString();
		this.notifier = notifier;
		this.dialog = dialog;
		this.request = request;
	}

	@Override
	public synchronized void initRequest(String method, SipConnectionNotifier connectionNotifier) throws IOException {
		notifier = (SipConnectionNotifierImpl) connectionNotifier;
		SipStack stack = notifier.stack;
		try {
			Address address = stack.addressFactory.createAddress(uri);
			ListeningPoint point = notifier.provider.getListeningPoints()[0];
			ViaHeader via = stack.headerFactory.createViaHeader(point.getIPAddress(), point.getPort(),
					point.getTransport(), null);
			request = stack.messageFactory.createRequest(stack.addressFactory.createURI(uri), method,
					notifier.provider.getNewCallId(), stack.headerFactory.createCSeqHeader(1L, method),
					stack.headerFactory.createFromHeader(address, UUID.randomUUID().toString().substring(0, 8)),
					stack.headerFactory.createToHeader(address, null), Collections.singletonList(via),
					stack.headerFactory.createMaxForwardsHeader(70));
		} catch (Exception e) {
			throw new IllegalArgumentException("can not make a " + method + " to " + uri + ": " + e.getMessage(), e);
		}
	}

	private Request request() throws IOException {
		if (request == null) {
			throw new IOException("initRequest not called");
		}
		return request;
	}

	@Override
	public void setListener(SipClientConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void setErrorListener(SipConnectionErrorListener listener) {
		this.errorListener = listener;
	}

	@Override
	public synchronized void setCredentials(final String username, final String password, final String realm) {
		credentials = new UserCredentials() {
			@Override
			public String getUserName() {
				return username;
			}

			@Override
			public String getPassword() {
				return password;
			}

			@Override
			public String getSipDomain() {
				return realm;
			}
		};
	}

	synchronized UserCredentials getCredentials() {
		return credentials;
	}

	@Override
	public synchronized void setRequestURI(String requestUri) throws IOException {
		try {
			request().setRequestURI(notifier.stack.addressFactory.createURI(requestUri));
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The request of an earlier connection (edited copy) replaces this one's. */
	public synchronized void setRequest(SipRequest sipRequest) {
		request = sipRequest.getJainRequest();
	}

	@Override
	public synchronized SipRequest getRequest() {
		return request == null ? null : new SipRequest((Request) request.clone());
	}

	@Override
	public synchronized String getMethod() {
		return request == null ? null : request.getMethod();
	}

	@Override
	public synchronized String getFromHeader() {
		return request == null ? null : ((FromHeader) request.getHeader(FromHeader.NAME)).getTag();
	}

	@Override
	public synchronized void setHeader(String name, String value) throws IOException {
		setHeader(request(), name, value);
	}

	@Override
	public synchronized void replaceHeader(String name, String value) throws IOException {
		setHeader(request(), name, value);
	}

	@Override
	public synchronized void addHeader(String name, String value) throws IOException {
		addHeader(request(), name, value);
	}

	@Override
	public synchronized void removeHeader(String name) throws IOException {
		request().removeHeader(name);
	}

	static void setHeader(Message message, String name, String value) {
		if (!ContentLengthHeader.NAME.equalsIgnoreCase(name)) {
			message.removeHeader(name);
			message.setHeader(parse(name, value));
		}
	}

	static void addHeader(Message message, String name, String value) {
		if (!ContentLengthHeader.NAME.equalsIgnoreCase(name)) {
			message.addHeader(parse(name, value));
		}
	}

	private static Header parse(String name, String value) {
		try {
			Header header = HeaderFactory.parse(name, value);
			if (header instanceof RouteHeader && ((RouteHeader) header).getAddress().getURI() instanceof SipURI) {
				// a Route names the next hop (loose routing); JAIN-SIP would otherwise move the
				// Request-URI into the Route set (strict routing)
				((SipURI) ((RouteHeader) header).getAddress().getURI()).setLrParam();
			}
			return header;
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("bad header " + name + ": " + value, e);
		}
	}

	static String headerValue(Message message, String name) {
		Header header = message.getHeader(name);
		return header == null ? null : ((HeaderExt) header).getValue();
	}

	static void setContent(Message message, byte[] content) throws IOException {
		ContentTypeHeader type = (ContentTypeHeader) message.getHeader(ContentTypeHeader.NAME);
		try {
			if (type == null) {
				type = HeaderFactory.getJainFactory().createContentTypeHeader("application", "octet-stream");
			}
			message.setContent(content, type);
		} catch (java.text.ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void send() throws IOException {
		Request sending;
		Dialog inDialog;
		synchronized (this) {
			if (ack != null) {
				try {
					ackDialog.sendAck(ack);
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				} finally {
					ack = null;
				}
				return;
			}
			sending = request();
			inDialog = dialog;
			if (Request.NOTIFY.equals(sending.getMethod()) && sending.getHeader(SubscriptionStateHeader.NAME) == null) {
				// JAIN-SIP sends no NOTIFY without it; the client's own NOTIFYs stand outside a subscription
				setHeader(sending, SubscriptionStateHeader.NAME, SubscriptionStateHeader.ACTIVE);
			}
		}
		try {
			ClientTransaction t = notifier.provider.getNewClientTransaction(sending);
			t.setApplicationData(this);
			synchronized (this) {
				transaction = t;
			}
			if (inDialog != null) {
				inDialog.sendRequest(t);
			} else {
				t.sendRequest();
			}
		} catch (Exception e) {
			throw new IOException("can not send " + sending.getMethod() + ": " + e.getMessage(), e);
		}
	}

	/** A response arrived (JAIN-SIP's event thread). */
	void responseReceived(Response response, ClientTransaction t, Dialog d) {
		int code = response.getStatusCode();
		boolean retry;
		synchronized (this) {
			pending = response;
			if (d != null) {
				responseDialog = d;
			}
			retry = (code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
					&& credentials != null && !challengeAnswered;
			challengeAnswered |= retry;
			finalResponse = code >= 200 && !retry;
			notifyAll();
		}
		SipClientConnectionListener l = listener;
		if (l != null) {
			l.notifyResponse(this);
		}
		if (retry) {
			try {
				ClientTransaction again = notifier.stack.authenticationHelper.handleChallenge(response, t,
						notifier.provider, 5);
				again.setApplicationData(this);
				synchronized (this) {
					transaction = again;
					request = again.getRequest();
				}
				if (dialog != null) {
					dialog.sendRequest(again);
				} else {
					again.sendRequest();
				}
			} catch (Exception e) {
				failed();
			}
		}
	}

	/** No final response came (timeout), or the challenge could not be answered. */
	void failed() {
		SipConnectionErrorListener l = errorListener;
		if (l != null) {
			l.notifyError(new TimeoutEvent(this));
		}
	}

	@Override
	public synchronized boolean receive(long timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		while (pending == null && timeout > 0) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
		}
		if (pending == null) {
			return false;
		}
		current = pending;
		pending = null;
		return true;
	}

	@Override
	public synchronized int getStatusCode() {
		return current == null ? 0 : current.getStatusCode();
	}

	@Override
	public synchronized String getReasonPhrase() {
		return current == null ? null : current.getReasonPhrase();
	}

	@Override
	public synchronized String getHeader(String name) {
		Message message = current != null ? current : request;
		return message == null ? null : headerValue(message, name);
	}

	@Override
	public synchronized com.jalreto.stack.gov.nist.siplite.header.Header getResponseHeader(String name) {
		return current == null ? null : HeaderFactory.wrap(current.getHeader(name));
	}

	@Override
	public synchronized InputStream openContentInputStream() {
		byte[] content = current == null ? null : current.getRawContent();
		return content == null || content.length == 0 ? null : new ByteArrayInputStream(content);
	}

	@Override
	public OutputStream openContentOutputStream() throws IOException {
		request();
		return new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				synchronized (SipClientConnectionImpl.this) {
					setContent(request(), toByteArray());
				}
				send();
			}
		};
	}

	@Override
	public synchronized void initAck() throws IOException {
		Dialog d = responseDialog != null ? responseDialog : dialog;
		if (current == null || current.getStatusCode() / 100 != 2 || d == null) {
			throw new IOException("no 2xx response to acknowledge");
		}
		try {
			ack = d.createAck(((CSeqHeader) current.getHeader(CSeqHeader.NAME)).getSeqNumber());
			ackDialog = d;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/** The dialog of this INVITE: the one of its latest response, else the one being set up. */
	synchronized Dialog getJainDialog() {
		if (responseDialog != null) {
			return responseDialog;
		}
		return dialog != null ? dialog : transaction == null ? null : transaction.getDialog();
	}

	/** A BYE is asked for in this INVITE's dialog: before the final response, the call is given up. */
	synchronized void byeRequested() {
		if (!finalResponse && Request.INVITE.equals(request == null ? null : request.getMethod())) {
			cancelled = true;
		}
	}

	@Override
	public SipDialog getDialog() {
		return new SipDialogImpl(notifier, this, null);
	}

	/**
	 * close has an empty body in this stub, so the connection stays usable afterwards, unlike a
	 * JSR-180 connection, where every method but close throws an IOException once the connection
	 * is closed.
	 */
	@Override
	public void close() {
	}
}

/*
 * Wraps one incoming JAIN-SIP request and its server transaction: initResponse builds a response
 * (with this connection's fixed To tag when above 100), the header setters edit it, and send (or
 * closing the content stream) sends it and clears it. Once a response of 200 or more has gone out,
 * the connection reports an answered INVITE, or a CANCEL answered below 300, to the notifier.
 */
package com.jalreto.stack.gov.nist.microedition.sip;

import android.javax.sip.Dialog;
import android.javax.sip.ServerTransaction;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.ToHeader;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import com.jalreto.stack.api.javax.microedition.sip.SipDialog;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * An incoming request (over its JAIN-SIP server transaction) and the responses sent to it.
 */
final class SipServerConnectionImpl implements SipServerConnection {

	private final SipConnectionNotifierImpl notifier;
	final Request request;
	private final ServerTransaction transaction;
	private final Dialog dialog;
	/** The To tag of every response, so that 180 and 200 belong to one dialog. */
	private final String toTag = UUID.randomUUID().toString().substring(0, 8);
	private Response response;
	private boolean answered;

	SipServerConnectionImpl(SipConnectionNotifierImpl notifier, Request request, ServerTransaction transaction,
			Dialog dialog) {
		this.notifier = notifier;
		this.request = request;
		this.transaction = transaction;
		this.dialog = dialog;
	}

	Dialog getJainDialog() {
		return transaction != null && transaction.getDialog() != null ? transaction.getDialog() : dialog;
	}

	@Override
	public SipDialog getDialog() {
		return new SipDialogImpl(notifier, null, this);
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public String getHeader(String name) {
		return SipClientConnectionImpl.headerValue(request, name);
	}

	@Override
	public String getHeaderLine(String name) {
		return getHeader(name);
	}

	@Override
	public int getCSeqNumber() {
		return (int) ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
	}

	@Override
	public synchronized void initResponse(int code) throws IOException {
		if (transaction == null || answered) {
			throw new IOException("no response possible to this " + request.getMethod());
		}
		try {
			response = notifier.stack.messageFactory.createResponse(code, request);
			ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
			if (code > 100 && to.getTag() == null) {
				to.setTag(toTag);
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private Response response() throws IOException {
		if (response == null) {
			throw new IOException("initResponse not called");
		}
		return response;
	}

	@Override
	public synchronized void setHeader(String name, String value) throws IOException {
		SipClientConnectionImpl.setHeader(response(), name, value);
	}

	@Override
	public synchronized void addHeader(String name, String value) throws IOException {
		SipClientConnectionImpl.addHeader(response(), name, value);
	}

	@Override
	public synchronized void removeHeader(String name) throws IOException {
		response().removeHeader(name);
	}

	@Override
	public void send() throws IOException {
		Response sent;
		synchronized (this) {
			sent = response();
			try {
				transaction.sendResponse(sent);
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
			response = null;
			answered = sent.getStatusCode() >= 200;
		}
		if (answered && Request.INVITE.equals(request.getMethod())) {
			notifier.inviteAnswered(this);
		} else if (answered && sent.getStatusCode() < 300 && Request.CANCEL.equals(request.getMethod())) {
			notifier.inviteCancelled(request);
		}
	}

	/** Answers this INVITE with 487 after a CANCEL. */
	void sendRequestTerminated() {
		try {
			initResponse(Response.REQUEST_TERMINATED);
			send();
		} catch (IOException e) {
			// the INVITE was answered meanwhile
		}
	}

	@Override
	public InputStream openContentInputStream() {
		byte[] content = request.getRawContent();
		return content == null || content.length == 0 ? null : new ByteArrayInputStream(content);
	}

	@Override
	public OutputStream openContentOutputStream() throws IOException {
		response();
		return new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				synchronized (SipServerConnectionImpl.this) {
					SipClientConnectionImpl.setContent(response(), toByteArray());
				}
				send();
			}
		};
	}

	@Override
	public void close() {
	}
}

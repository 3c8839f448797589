package com.jalreto.stack.gov.nist.siplite.message;

import android.javax.sip.message.Request;

import com.jalreto.stack.gov.nist.siplite.header.CSeqHeader;
import com.jalreto.stack.gov.nist.siplite.header.ContactHeader;
import com.jalreto.stack.gov.nist.siplite.header.Header;
import com.jalreto.stack.gov.nist.siplite.header.HeaderFactory;

import java.util.Vector;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * A request message, for editing a copy of a sent request before sending it again.
 */
public final class SipRequest {

	private final Request request;

	/** Wraps a JAIN-SIP request (adapter-internal). */
	public SipRequest(Request request) {
		this.request = request;
	}

	/** The JAIN-SIP request behind this one (adapter-internal). */
	public Request getJainRequest() {
		return request;
	}

	@Override
	public Object clone() {
		return new SipRequest((Request) request.clone());
	}

	public Header getHeader(String name) {
		return HeaderFactory.wrap(request.getHeader(name));
	}

	public boolean hasHeader(String name) {
		return request.getHeader(name) != null;
	}

	public void addHeader(Header header) {
		request.addHeader(header.getJainHeader());
	}

	public void removeHeader(String name) {
		request.removeHeader(name);
	}

	public int getCSeqNumber() {
		return (int) ((android.javax.sip.header.CSeqHeader) request.getHeader(android.javax.sip.header.CSeqHeader.NAME)).getSeqNumber();
	}

	public CSeqHeader getCSeqHeader() {
		return (CSeqHeader) getHeader(android.javax.sip.header.CSeqHeader.NAME);
	}

	public void setCSeqHeader(CSeqHeader header) {
		request.setHeader(header.getJainHeader());
	}

	public void setContactHeader(ContactHeader header) {
		request.setHeader(header.getJainHeader());
	}

	/** Replaces the Via headers by the given Header objects. */
	public void setViaHeaders(Vector vias) {
		request.removeHeader(android.javax.sip.header.ViaHeader.NAME);
		for (int i = vias.size() - 1; i >= 0; i--) {
			// a Via is put on top of the others
			request.addHeader(((Header) vias.elementAt(i)).getJainHeader());
		}
	}

	@Override
	public String toString() {
		return request.toString();
	}
}

package com.jalreto.stack.gov.nist.siplite.header;

import android.gov.nist.javax.sip.header.HeaderFactoryImpl;
import android.javax.sip.InvalidArgumentException;
import android.javax.sip.PeerUnavailableException;
import android.javax.sip.SipFactory;

import com.jalreto.stack.gov.nist.core.ParseException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Makes headers from their text.
 */
public final class HeaderFactory {

	private static HeaderFactoryImpl factory;

	private HeaderFactory() {
	}

	/** JAIN-SIP's header factory (adapter-internal). */
	public static synchronized HeaderFactoryImpl getJainFactory() {
		if (factory == null) {
			SipFactory sipFactory = SipFactory.getInstance();
			sipFactory.setPathName("android.gov.nist");
			try {
				factory = (HeaderFactoryImpl) sipFactory.createHeaderFactory();
			} catch (PeerUnavailableException e) {
				throw new IllegalStateException(e);
			}
		}
		return factory;
	}

	/**
	 * Parses "name: value" into a JAIN-SIP header; a comma-separated value of a list header
	 * ("Supported: 100rel, timer") gives one header holding the list (adapter-internal).
	 */
	public static android.javax.sip.header.Header parse(String name, String value) throws java.text.ParseException {
		try {
			return getJainFactory().createHeader(name, value);
		} catch (java.text.ParseException e) {
			try {
				return (android.javax.sip.header.Header) getJainFactory().createHeaders(name + ": " + value);
			} catch (java.text.ParseException | RuntimeException ignored) {
				throw e;
			}
		}
	}

	/** The header of the right class for a JAIN-SIP header, or null (adapter-internal). */
	public static Header wrap(android.javax.sip.header.Header header) {
		if (header == null) {
			return null;
		} else if (header instanceof android.javax.sip.header.ContactHeader) {
			return new ContactHeader((android.javax.sip.header.ContactHeader) header);
		} else if (header instanceof android.javax.sip.header.ExpiresHeader) {
			return new ExpiresHeader((android.javax.sip.header.ExpiresHeader) header);
		} else if (header instanceof android.javax.sip.header.CSeqHeader) {
			return new CSeqHeader((android.javax.sip.header.CSeqHeader) header);
		}
		return new Header(header);
	}

	public static Header createHeader(String name, String value) throws ParseException {
		try {
			return wrap(parse(name, value));
		} catch (java.text.ParseException e) {
			throw new ParseException("bad header " + name + ": " + value, e);
		}
	}

	public static Header createViaHeader(String host, int port, String transport) throws ParseException {
		try {
			return wrap(getJainFactory().createViaHeader(host, port, transport, null));
		} catch (java.text.ParseException | InvalidArgumentException e) {
			throw new ParseException("bad Via " + host + ':' + port + '/' + transport, e);
		}
	}
}

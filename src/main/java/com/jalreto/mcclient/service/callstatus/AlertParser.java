/*
 * Parses a NOTIFY body into a DOM tree and builds one Alert per Alert element. parseXml is shared
 * with CallSnapshot, and a body that cannot be parsed gives an empty list rather than an error.
 */
package com.jalreto.mcclient.service.callstatus;

import com.jalreto.mcclient.service.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the &lt;Alert&gt; elements of a PBX NOTIFY body (call state or call reverse), in document order.
 */
public final class AlertParser {
	private final String xml;

	public AlertParser(String xml) {
		this.xml = xml;
	}

	public List<Alert> parse() {
		List<Alert> alerts = new ArrayList<Alert>();
		Document doc = parseXml(xml);
		if (doc != null) {
			// Finds Alert elements at any depth, not only the root's children, in document order.
			NodeList nodes = doc.getElementsByTagName("Alert");
			for (int i = 0; i < nodes.getLength(); i++) {
				alerts.add(new Alert((Element) nodes.item(i)));
			}
		}
		return alerts;
	}

	/** The document, or null (logged) when the text is empty or not XML. */
	static Document parseXml(String xml) {
		// Null or whitespace-only text is skipped without logging.
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		try {
			// Trimmed first, because the XML parser rejects text before an XML declaration; the
			// bytes are encoded as UTF-8.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.warn("AlertParser", "not a call state document: " + e);
			return null;
		}
	}
}

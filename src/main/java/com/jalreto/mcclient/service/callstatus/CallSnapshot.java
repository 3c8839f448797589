/*
 * Parses the call state document once into its state and its active and parked call lists. The
 * text is then parsed again by AlertParser for the alerts. An unparsable body gives state "" and
 * three empty lists, never an exception.
 */
package com.jalreto.mcclient.service.callstatus;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The PBX's call state of this user as sent in a JalretoFeatureNotify NOTIFY: the state
 * ("InCall", "OutOfCall", "Hold"), the active and the parked calls and the alerts.
 */
public final class CallSnapshot {
	private final String state;
	private final List<CallEntry> activeCalls = new ArrayList<CallEntry>();
	private final List<CallEntry> parkedCalls = new ArrayList<CallEntry>();
	private final List<Alert> alerts;

	public CallSnapshot(String xml) {
		Document doc = AlertParser.parseXml(xml);
		// With no document, the lists stay empty and alerts comes out empty too, because
		// AlertParser gets the same unparsable text.
		if (doc != null) {
			Element root = doc.getDocumentElement();
			state = root.getAttribute("state");
			readCalls(root, "ActiveCalls", activeCalls);
			readCalls(root, "ParkedCalls", parkedCalls);
		} else {
			state = "";
		}
		// Runs on both branches; it finds Alert elements anywhere in the tree, including inside
		// call lists.
		alerts = new AlertParser(xml).parse();
	}

	private static void readCalls(Element root, String listName, List<CallEntry> into) {
		// Every element with this name is read, at any depth, so two ActiveCalls blocks are merged
		// in document order.
		NodeList lists = root.getElementsByTagName(listName);
		for (int i = 0; i < lists.getLength(); i++) {
			NodeList calls = lists.item(i).getChildNodes();
			// Only direct Call children are taken; text nodes, whitespace and other elements are
			// skipped.
			for (int j = 0; j < calls.getLength(); j++) {
				Node n = calls.item(j);
				if (n.getNodeType() == Node.ELEMENT_NODE && "Call".equals(n.getNodeName())) {
					into.add(new CallEntry((Element) n));
				}
			}
		}
	}

	public String getState() {
		return state;
	}

	/**
	 * The internal lists are returned as they are, so a change made by a caller also changes what
	 * equals compares.
	 */
	public List<CallEntry> getActiveCalls() {
		return activeCalls;
	}

	public List<CallEntry> getParkedCalls() {
		return parkedCalls;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallSnapshot)) {
			return false;
		}
		CallSnapshot s = (CallSnapshot) o;
		// Compares all four parts; hashCode uses the text form of the same parts, so equal
		// snapshots hash alike.
		return state.equals(s.state) && activeCalls.equals(s.activeCalls) && parkedCalls.equals(s.parkedCalls)
				&& alerts.equals(s.alerts);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "CallSnapshot[state=" + state + ", active=" + activeCalls + ", parked=" + parkedCalls + ", alerts=" + alerts + "]";
	}
}

package com.jalreto.stack.gov.nist.microedition.sip;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * The handle a notifier and its client connections share on one running stack.
 */
public final class SipStackConnector {

	private final SipStack sipStack;

	SipStackConnector(SipStack sipStack) {
		this.sipStack = sipStack;
	}

	public SipStack getSipStack() {
		return sipStack;
	}

	/**
	 * The address the stack listens on: the first IPv4 address of an interface that is up and not
	 * the loopback, else 127.0.0.1.
	 */
	public static String getLocalAddress() {
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null
					&& e.hasMoreElements();) {
				NetworkInterface ni = e.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();) {
					InetAddress address = a.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// no interface list: stay on the loopback
		}
		return "127.0.0.1";
	}
}

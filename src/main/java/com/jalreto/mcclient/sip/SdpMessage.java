package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple parser for SDP data, plus builders for SDP offers.
 * Supports only heuristic validation and data extraction.
 */
public final class SdpMessage {

	/**
	 * Raw SDP text as received. Every getter searches it again from the start and nothing is
	 * cached, so each call pays for a regex compile.
	 */
	private String sdp;

	public SdpMessage(String sdpData) {
		this.sdp = sdpData;
	}

	/**
	 * @return the remote IP address associated with the SDP data, or null if none is found
	 */
	public String getRemoteIp() {

		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "FmcSdpParser.getRemoteIp() called");
		}
		
		String RE_MATCH_IP_PATTERN = "c=IN IP4 ([^\\s]*)";
		
		Pattern pattern = Pattern.compile(RE_MATCH_IP_PATTERN);
		Matcher matcher = pattern.matcher(sdp);
		boolean matched = matcher.find();
		
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "matched: " + matched);
		}
		String ipAddr = null;
		if (matched) {
			ipAddr = matcher.group(1);
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "ipAddr: " + ipAddr);
			}
		} else {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(3, "FmcSdpParser.getRemoteIp(): no ipAddr found in SDP data, returning null");
			}
		}
		
		return ipAddr;
	}
	
	/**
	 * Extract the RTP port from the SDP data.
	 * @return the remote RTP port, or 0 (no media, as in SDP) if none is found
	 */
	public int getRemotePort() {
		
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "FmcSdpParser.getRemotePort() called");
		}
		
		// This matches "audio " anywhere in the text, not only in an "m=" line, and the first
		// occurrence wins. For example, "m=audio 4000 RTP/AVP 0" yields 4000.
		String RE_MATCH_PORT_PATTERN = "audio ([\\d]*)";
		
		Pattern pattern = Pattern.compile(RE_MATCH_PORT_PATTERN);
		Matcher matcher = pattern.matcher(sdp);
		boolean matched = matcher.find();
		
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "matched: " + matched);
		}
		
		String rtpPortStr = matched ? matcher.group(1) : "";
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "rtpPortStr: [" + rtpPortStr + "]");
		}
		
		int rtpPort = rtpPortStr.length() > 0 ? Integer.parseInt(rtpPortStr) : 0;
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "rtpPort: " + rtpPort);
		}
		
		return rtpPort;
	}
	
	/**
	 * @return the remote packet time specified in the SDP data, or the configured one if none is given
	 */
	public int getPtime() {
		
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "FmcSdpParser.getPtime() called");
		}
		
		// Only the first "a=ptime" attribute is used. If none is present, the configured packet
		// time is returned, so callers always get a number.
		String RE_MATCH_PTIME_PATTERN = "a=ptime:([\\d]*)";

		int ptime;
		Pattern pattern = Pattern.compile(RE_MATCH_PTIME_PATTERN);
		Matcher matcher = pattern.matcher(sdp);
		boolean matched = matcher.find();
		
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "matched: " + matched);
		}
		
		if (matched) {
			String ptimeStr = matcher.group(1);
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "ptimeStr: [" + ptimeStr + "]");
			}
			ptime = Integer.parseInt(ptimeStr);
		}
		else {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "ClientSettings.getPacketInterval(): [" + ClientSettings.getPacketInterval() + "]");
			}
			ptime=ClientSettings.getPacketInterval();
		}
		
		return ptime;
	}
	
	/**
	 * @return true if RTP/TCP indicated in SDP data
	 */
	public boolean isTcpTunneling() {
       	
    	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "FmcSdpParser.isTcpTunnelingIndicated() called");
    	}
    	
        // This is a case-insensitive substring search over the whole SDP. The builders below
        // produce it in profiles such as "TCP/RTP/AVP" when tunneling is enabled.
        String RE_MATCH_TCP_RTP_PATTERN = "TCP/RTP";
    	
	    Pattern pattern = Pattern.compile(RE_MATCH_TCP_RTP_PATTERN, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(sdp);
	    boolean matched = matcher.find();

        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "matched: " + matched);
        }
        
		return matched;
	}
	
	/**
	 * @return true when SDES extension is indicated in SDP data, otherwise false
	 */
	public boolean isSdes() {
    	
       	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "FmcSdpParser.isSdesIndicated() called");
    	}
		
       	boolean rc = false;
      	// Any "a=crypto" attribute anywhere in the SDP counts. Its content is not inspected.
      	String RE_MATCH_CRYPTO_PATTERN = "a=crypto";

	    Pattern pattern = Pattern.compile(RE_MATCH_CRYPTO_PATTERN, Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(sdp);
    	rc = matcher.find();
    	
    	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "matched: " + rc);
    	}
    	
		return rc;		
	}
	
	/**
	 * @return true if "a=sendonly" is indicated in SDP data, otherwise false
	 */
	public boolean isSendOnly() {
    	
    	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "FmcSdpParser.isSendOnlyIndicated() called");
    	}
		
      	// The direction checks search the whole SDP, so session-level and media-level attributes
      	// both count. More than one of these checks can be true for the same SDP.
      	String RE_MATCH_SENDONLY_PATTERN = "a=sendonly";
		
		return matches(RE_MATCH_SENDONLY_PATTERN);		
	}	
	
	/**
	 * @return true if "a=recvonly" is indicated in SDP data, otherwise false
	 */
	public boolean isRecvOnly() {
    	
    	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "FmcSdpParser.isRecvOnlyIndicated() called");
    	}
    	
      	String RE_MATCH_RECVONLY_PATTERN = "a=recvonly";
		
		return matches(RE_MATCH_RECVONLY_PATTERN);		
	}
	
	/**
	 * @return true if "a=sendrecv" is indicated in SDP data, otherwise false
	 */
	public boolean isSendRecv() {
    	
    	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "FmcSdpParser.isSendRecvIndicated() called");
    	}
    	
      	String RE_MATCH_SENDRECV_PATTERN = "a=sendrecv";
		
		return matches(RE_MATCH_SENDRECV_PATTERN);		
	}
	
	/**
	 * @return true if "a=inactive" is indicated in SDP data, otherwise false
	 */
	public boolean isInactive() {
    	
    	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "FmcSdpParser.isInactiveIndicated() called");
    	}
		
      	String RE_MATCH_INACTIVE_PATTERN = "a=inactive";
		
		return matches(RE_MATCH_INACTIVE_PATTERN);		
	}	
	
	/**
	 * @return true if the connection address is 0.0.0.0 (hold in the style of RFC 2543)
	 */
	public boolean isSendOnlyHold() {
		return matches("c=IN IP4 0\\.0\\.0\\.0");
	}

	/**
	 * @return true when a crypto attribute (SDES) is given, see {@link #isSdes()}
	 */
	public boolean hasCrypto() {
		return isSdes();
	}

	/**
	 * @return true when the media profile is secure RTP (RTP/SAVP)
	 */
	public boolean hasSrtpProfile() {
		return matches("RTP/SAVP");
	}

	/**
	 * @return true when the offer asks for secured media (crypto attribute or RTP/SAVP)
	 */
	public boolean isSecure() {
		return hasCrypto() || hasSrtpProfile();
	}

	/**
	 * Re-usable method for matching a send property in SDP data.
	 * @param regEx the regular expression to match
	 * @return true when the regular expression is found in the SDP data, else false
	 */
	private boolean matches(String regEx) {
       	
		// The pattern is compiled on every call and matched case-insensitively, so "A=SENDONLY"
		// also counts.
		Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sdp);
	    boolean rc = matcher.find();
	    
    	if (DebugFlags.enabled) {
    		AppUtils.getLogger().log(0, "matched: " + rc);
    	}
    	
		return rc;
	}
	
    /**
     * Creates a sendonly SDP offer with only PCMU.
     * @param ipAddr IP address for audio connection
     * @param port port for audio RTP
     * @param ptime indicated packet duration in milliseconds
     * @param isTcpTunnelingEnabled
     * @return string with SDP data
     */
    public static String pcmuSendOnlySdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
    	String sdp =
    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
    		 "s=SIP Call\nc=IN IP4 0.0.0.0\nt=0 0\nm=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 0 101\n" 
    		+ "a=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\na=fmtp:101 0-15\n" +
    							"a=ptime:"+ptime+"\n" +
    							"a=maxptime:"+ptime+"\n" +
    							"a=sendonly\n";
    		return sdp;    		
    }
	/**
	 * Creates a SDP offer with only PCMU.
	 * @param ipAddr
	 * @param port
	 * @param ptime
	 * @param isTcpTunnelingEnabled
	 * @return
	 */
    public static String pcmuSendRecvSdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
    	// This is the same layout as the sendonly offer, but the real address goes in "c=" and the
    	// direction is sendrecv.
    	String sdp =
    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 0 101\n" 
    		+ "a=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\na=fmtp:101 0-15\n" +
    							"a=ptime:"+ptime+"\n" +
    							"a=maxptime:"+ptime+"\n" +
    							"a=sendrecv\n";
    		return sdp;
    	
    }
	/**
	 * Builds a SDP offer with only ILBC.
	 * @param ipAddr
	 * @param port
	 * @param ptime
	 * @param isTcpTunnelingEnabled
	 * @return sdp
	 */
    public static String ilbcSendRecvSdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
    	// iLBC uses dynamic payload type 97 with "mode=30", which means 30 ms frames. This matches
    	// the 30 ms ptime that isPtimeAcceptable demands for iLBC.
    	String sdp =
    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 97 101\n"+
    		 "a=rtpmap:97 iLBC/8000\na=rtpmap:101 telephone-event/8000\n"+ 
    		 "a=fmtp:97 mode=30\na=fmtp:101 0-15\n" +
    		 "a=ptime:"+ptime+"\n" +
    		 "a=maxptime:"+ptime+"\n" +
    		 "a=sendrecv\n";
    	return sdp;
    	
    }
	/**
	 * Creates a recvonly SDP offer with only PCMU.
	 * @param ipAddr
	 * @param port
	 * @param ptime
	 * @param isTcpTunnelingEnabled
	 * @return	SDP
	 */
    public static String pcmuRecvOnlySdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
    	String sdp =
    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 0 101\n" +
    		 "a=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n"+
    		 "a=fmtp:101 0-15\na=ptime:"+ptime+"\n" +
    		 "a=maxptime:"+ptime+"\n" +
    		 "a=recvonly\n";
    	return sdp;
    	
    }
	/**
	 * Creates a sendonly SDP offer with ONLY iLBC.
	 * @param ipAddr
	 * @param port
	 * @param ptime
	 * @return SDP
	 */
    public static String ilbcSendOnlySdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
		String sdp =
			 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
			 "s=SIP Call\nc=IN IP4 0.0.0.0\nt=0 0\nm=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 97 101\n"+
			 "a=rtpmap:97 iLBC/8000\na=rtpmap:101 telephone-event/8000\n"+ 
			 "a=fmtp:97 mode=30\na=fmtp:101 0-15\n" +
			 "a=ptime:"+ptime+"\n" +
			 "a=maxptime:"+ptime+"\n" +
			 "a=sendonly\n";
		return sdp;
    	
    }
	/**
	 * Creates a recvonly SDP offer with only iLBC.
	 * @param ipAddr
	 * @param port
	 * @param ptime
	 * @param isTcpTunnelingEnabled
	 * @return SDP
	 */
    public static String ilbcRecvOnlySdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
		String sdp =
			 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
			 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 97 101\n"+
			 "a=rtpmap:97 iLBC/8000\na=rtpmap:101 telephone-event/8000\n"+ 
			 "a=fmtp:97 mode=30\na=fmtp:101 0-15\n" +
			 "a=ptime:"+ptime+"\n" +
			 "a=maxptime:"+ptime+"\n" +
			 "a=recvonly\n";
    	return sdp;
    	
    }

	/**
	 * @return the RTP transport profile (SAVP when SRTP is enabled), prefixed with "TCP/" when tunneling
	 */
	private static String transportProtocol(boolean isTcpTunnelingEnabled){
		String transProt;
		// The profile follows the global SRTP setting at the moment the SDP is built. For example,
		// SRTP on with tunneling gives "TCP/RTP/SAVP", and SRTP off without tunneling gives
		// "RTP/AVP".
		if (ClientSettings.isTlsTransportSelected()) {
			transProt="RTP/SAVP";
		}
		else {
			transProt="RTP/AVP";
		}
		if(isTcpTunnelingEnabled){
			transProt = "TCP/"+transProt;
		}
		return transProt;
	}
	
	/**
	 * Builds a SDP offer w/ the given parameters.
	 * @param ipAddr
	 * @param port
	 * @param ptime
	 * @param isTcpTunnelingEnabled
	 * @return a sendrecv SDP offer with only PCMU.
	 */
    private static String buildSendRecvSdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
    	String sdp =
    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 0 101\n"+
    		 "a=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n"+
    		 "a=fmtp:101 0-15\na=ptime:"+ptime+"\n" +
    		 "a=maxptime:"+ptime+"\n" +
    		 "a=sendrecv\n";
    	return sdp;
    	
    }

	/**
	 * Builds a sendrecv SDP offer with only iLBC.
	 */
    private static String buildIlbcSendRecvSdp(String ipAddr, int port, int ptime, boolean isTcpTunnelingEnabled){
    	String sdp =
    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\n" +
    		 "m=audio "+port+" "+transportProtocol(isTcpTunnelingEnabled)+" 97 101\n"+
    		 "a=rtpmap:97 iLBC/8000\na=rtpmap:101 telephone-event/8000\n"+
    		 "a=fmtp:97 mode=30\na=fmtp:101 0-15\n" +
    		 "a=ptime:"+ptime+"\n" +
    		 "a=maxptime:"+ptime+"\n" +
    		 "a=sendrecv\n";
    	return sdp;    	
    }
	/**
	 * Creates a sendrecv SDP offer with PCMU and, if enabled, iLBC.
	 * @param ipAddr
	 * @param port
	 * @param isTcpTunnelingEnabled
	 * @param iLBCEnabled
	 * @return SDP
	 */
    private static String sendRecvSdpWithIlbcOption(String ipAddr, int port, boolean isTcpTunnelingEnabled, boolean iLBCEnabled) {
    	
    	String sdp=null;
    	// This only delegates. The result is identical to calling sendRecvSdpWithOptionalIlbc
    	// directly.
    	sdp = sendRecvSdpWithOptionalIlbc(ipAddr, port, isTcpTunnelingEnabled, iLBCEnabled);

		return sdp;
    }

	/**
	 * Creates the SDP (send-recv) for offering this host's IP address, PCMU and/or iLBC.
	 * @param ipAddr - the local IP
	 * @param port - the local port
	 * @param tcp - is this TCP?
	 * @param iLBCEnabled
	 * @return sdp
	 */
	private static String sendRecvSdpWithOptionalIlbc(String ipAddr, int port, boolean tcp, boolean iLBCEnabled) {
		String sdp=null;
        String transProt = transportProtocol(tcp);	
	
		// These offers carry no ptime or maxptime lines. When iLBC is enabled it is listed first
		// in the "m=" line, so it is the preferred payload.
		if (iLBCEnabled) {
			sdp =
	    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
	    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transProt+" 97 0 101\n"+
	    		 "a=rtpmap:97 iLBC/8000\na=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n" +
	    		 "a=fmtp:97 mode=30\na=fmtp:101 0-15\n" +
	    		 "a=sendrecv\n";
		} else {
			sdp =
	    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
	    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transProt+" 0 101\n"+
	    		 "a=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n" +
	    		 "a=fmtp:101 0-15\n" +
	    		 "a=sendrecv\n";				
		}			
		return sdp;
	}
	/**
	 * Creates the sendonly SDP for offering ipAddr, PCMU and iLBC (if codec enabled).
	 * @param ipAddr
	 * @param port
	 * @param tcp
	 * @param ptime indicated packet duration in milliseconds
	 * @param iLBCEnabled
	 * @return sdp
	 */
	private static String sendOnlySdpWithOptionalIlbc(String ipAddr, int port, boolean tcp,
			int ptime, boolean iLBCEnabled) {
		// telephone-event has payload type 101, as in the other offers.
		String sdp=null;
        String transProt = transportProtocol(tcp);	
	
		if (iLBCEnabled) {
			sdp =
	    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
	    		 "s=SIP Call\nc=IN IP4 0.0.0.0\nt=0 0\nm=audio "+port+" "+transProt+" 97 0 101\n"+
	    		 "a=rtpmap:97 iLBC/8000\na=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n" +
	    		 "a=fmtp:97 mode=30\na=fmtp:101 0-15\n" +
	    		 "a=ptime:"+ptime+"\n" +
	    		 "a=sendonly\n";
		} else {

			sdp =
	    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
	    		 "s=SIP Call\nc=IN IP4 0.0.0.0\nt=0 0\nm=audio "+port+" "+transProt+" 0 101\n"+
	    		 "a=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n" +
	    		 "a=fmtp:101 0-15\n" +
	    		 "a=ptime:"+ptime+"\n" +
	    		 "a=sendonly\n";				
		}			
		return sdp;
	}

	/**
	 * Creates the recvonly SDP for offering ipAddr, PCMU and iLBC (if codec enabled).
	 * @param ipAddr
	 * @param port
	 * @param tcp
	 * @param ptime indicated packet duration in milliseconds
	 * @param iLBCEnabled
	 * @return sdp
	 */
	private static String recvOnlySdpWithOptionalIlbc(String ipAddr, int port, boolean tcp,
			int ptime, boolean iLBCEnabled) {
		// "c=" carries the real address because the direction is recvonly.
		String sdp=null;
        String transProt = transportProtocol(tcp);	
	
		if (iLBCEnabled) {
			sdp =
	    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
	    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transProt+" 97 0 101\n"+
	    		 "a=rtpmap:97 iLBC/8000\na=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n" +
	    		 "a=fmtp:97 mode=30\na=fmtp:101 0-15\n" +
	    		 "a=ptime:"+ptime+"\n" +
	    		 "a=recvonly\n";
		} else {
			sdp =
	    		 "v=0\no=MxSIP 0 0 IN IP4 "+ipAddr+"\n" +
	    		 "s=SIP Call\nc=IN IP4 "+ipAddr+"\nt=0 0\nm=audio "+port+" "+transProt+" 0 101\n"+
	    		 "a=rtpmap:0 PCMU/8000\na=rtpmap:101 telephone-event/8000\n" +
	    		 "a=fmtp:101 0-15\n" +
	    		 "a=ptime:"+ptime+"\n" +
	    		 "a=recvonly\n";
		}
		return sdp;
	}

	/**
	 * The SDP of a HOLD re-INVITE: sendonly.
	 * @param iLBCEnabled whether iLBC is offered besides PCMU
	 */
	public static String createHoldSdp(String ipAddr, int port, int ptime, boolean iLBCEnabled) {
		return sendOnlySdpWithOptionalIlbc(ipAddr, port, SipUtil.isRoaming(), ptime, iLBCEnabled);
	}

	/**
	 * The SDP of a HOLD re-INVITE where hold is signalled as inactive.
	 */
	public static String createHoldSdpInactive(String ipAddr, int port, int ptime, boolean iLBCEnabled) {
		return createHoldSdp(ipAddr, port, ptime, iLBCEnabled).replace("a=sendonly", "a=inactive");
	}

	/**
	 * The SDP of an UNHOLD re-INVITE: sendrecv.
	 */
	public static String createUnholdSdp(String ipAddr, int port, int ptime, boolean iLBCEnabled) {
		return sendRecvSdpWithIlbcOption(ipAddr, port, SipUtil.isRoaming(), iLBCEnabled);
	}

	/**
	 * The SDP of an UNHOLD re-INVITE after an inactive hold: sendrecv as well.
	 */
	public static String createUnholdSdpInactive(String ipAddr, int port, int ptime, boolean iLBCEnabled) {
		return createUnholdSdp(ipAddr, port, ptime, iLBCEnabled);
	}

	/**
	 * The PCMU answer to an incoming offer.
	 * @param secure whether the media is answered as secure RTP (RTP/SAVP)
	 */
	public static String createUlawAnswer(String ipAddr, int port, int ptime, boolean secure) {
		return withProfile(pcmuSendRecvSdp(ipAddr, port, ptime, false), secure);
	}

	/**
	 * The answer with the other codec the client has (iLBC) to an incoming offer.
	 */
	public static String createAlawAnswer(String ipAddr, int port, int ptime, boolean secure) {
		return withProfile(ilbcSendRecvSdp(ipAddr, port, ptime, false), secure);
	}

	/**
	 * The PCMU answer to an offer of secured media.
	 * @param secure whether the offer asks for secured media
	 */
	public static String createSecureUlawAnswer(String ipAddr, int port, int ptime, boolean secure) {
		return createUlawAnswer(ipAddr, port, ptime, secure);
	}

	/**
	 * The iLBC answer to an offer of secured media.
	 */
	public static String createSecureAlawAnswer(String ipAddr, int port, int ptime, boolean secure) {
		return createAlawAnswer(ipAddr, port, ptime, secure);
	}

	private static String withProfile(String sdp, boolean secure) {
		return secure ? sdp.replace(" RTP/AVP ", " RTP/SAVP ") : sdp.replace(" RTP/SAVP ", " RTP/AVP ");
	}
}

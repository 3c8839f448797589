/*
 * One call through the PBX stand-in (part of PbxStandIn), not a rebuild of the PBX: its SIP
 * state, its SDP, and a loopback RTP port that echoes what the client sends and counts it.
 */
package com.jalreto.pbx;

import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.ServerTransaction;
import android.javax.sip.message.Request;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class PbxCall {

    private static final String EVENTS = "0123456789*#ABCD";

    public final String callId;
    /** The client's user. */
    public final String user;
    /** The other party: the number the client called, or the caller's number. */
    public final String number;
    /** True when the PBX called the client. */
    public final boolean toClient;

    final PbxSip sip;
    ServerTransaction invite;
    ClientTransaction out;
    Request request;
    Dialog dialog;

    private String state = "new";
    private final DatagramSocket rtp;
    private final AtomicInteger packets = new AtomicInteger();
    private final StringBuffer events = new StringBuffer();
    private long lastEvent = -1;
    private volatile InetSocketAddress remote;
    private volatile String profile = "RTP/AVP";
    private volatile String payload = "0";
    private volatile String ptime = "20";
    private volatile String crypto;
    private volatile String direction = "sendrecv";
    private volatile int eventType = 101;
    /** When above 0, every n-th RTP packet received is not echoed (a lossy network). */
    public volatile int dropEvery;
    private final Map<String, String> formats = new HashMap<>();
    private int version;

    PbxCall(PbxSip sip, String callId, String user, String number, boolean toClient) throws IOException {
        this.sip = sip;
        this.callId = callId;
        this.user = user;
        this.number = number;
        this.toClient = toClient;
        rtp = new DatagramSocket(0, InetAddress.getByName(PbxStandIn.HOST));
        sip.pbx.pool.execute(this::echo);
    }

    /** "new", "calling", "ringing", "answered", "ended", "cancelled" or "rejected <status>". */
    public synchronized String state() {
        return state;
    }

    /** Waits until the state starts with {@code prefix}. */
    public synchronized boolean await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!state.startsWith(prefix) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return state.startsWith(prefix);
    }

    /** RTP packets received from the client. */
    public int rtpPackets() {
        return packets.get();
    }

    /** The loopback port where the stand-in receives (and echoes) RTP. */
    public int rtpPort() {
        return rtp.getLocalPort();
    }

    /** DTMF digits that arrived as RTP telephone events. */
    public String rtpDtmf() {
        return events.toString();
    }

    /** Answers a call the client placed that is kept ringing (callAnswers 180). */
    public void answer() {
        sip.finish(this, 200);
    }

    /** The PBX side hangs up (BYE). */
    public void hangUp() throws Exception {
        Request bye = dialog.createRequest(Request.BYE);
        dialog.sendRequest(sip.provider.getNewClientTransaction(bye));
        end("ended");
    }

    /** The caller gives up before the client answers (CANCEL). */
    public void cancel() throws Exception {
        sip.provider.getNewClientTransaction(out.createCancel()).sendRequest();
    }

    /** re-INVITE from the PBX, e.g. "sendonly" to hold the client, "sendrecv" to resume. */
    public void reInvite(String newDirection) throws Exception {
        direction = newDirection;
        Request r = dialog.createRequest(Request.INVITE);
        r.addHeader(sip.contact(((android.javax.sip.header.ViaHeader) r.getHeader("Via")).getTransport(), "pbx"));
        r.setContent(sdp(), sip.headers.createContentTypeHeader("application", "sdp"));
        dialog.sendRequest(sip.provider.getNewClientTransaction(r));
    }

    synchronized void state(String s) {
        state = s;
        notifyAll();
    }

    void end(String s) {
        state(s);
        close();
    }

    void close() {
        rtp.close();
    }

    /** Reads the client's SDP; an offer also sets this side's answer (same codec and key, mirrored direction). */
    void sdp(String sdp, boolean offer) {
        String host = PbxStandIn.HOST;
        int port = 0;
        String[] formatList = {};
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                host = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                String[] m = line.substring(8).trim().split(" ");
                port = Integer.parseInt(m[0]);
                if (offer) {
                    profile = m[1];
                }
                formatList = java.util.Arrays.copyOfRange(m, 2, m.length);
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) {
                String pt = line.substring(line.indexOf(':') + 1).split(" ")[0];
                if (line.contains("telephone-event")) {
                    eventType = Integer.parseInt(pt);
                } else {
                    formats.merge(pt, line, (a, b) -> a + "\r\n" + b);
                }
            } else if (line.startsWith("a=ptime:") && offer) {
                ptime = line.substring(8).trim();
            } else if (line.startsWith("a=crypto:") && offer) {
                crypto = line.trim();
            } else if (offer && line.matches("a=(sendrecv|sendonly|recvonly|inactive)\\s*")) {
                String d = line.substring(2).trim();
                direction = d.equals("sendonly") ? "recvonly" : d.equals("recvonly") ? "sendonly" : d;
            }
        }
        if (offer) {
            for (String f : formatList) {
                if (!f.equals(String.valueOf(eventType))) {
                    payload = f;
                    break;
                }
            }
        }
        remote = port == 0 ? null : new InetSocketAddress(host, port);
    }

    /** This side's SDP, pointing RTP at the echo port. */
    synchronized String sdp() {
        String h = PbxStandIn.HOST;
        StringBuilder sb = new StringBuilder("v=0\r\no=pbx 1 " + ++version + " IN IP4 " + h + "\r\ns=pbx\r\nc=IN IP4 " + h
                + "\r\nt=0 0\r\nm=audio " + rtpPort() + " " + profile + " " + payload + " " + eventType + "\r\n");
        String f = formats.get(payload);
        sb.append(f != null ? f + "\r\n" : payload.equals("0") ? "a=rtpmap:0 PCMU/8000\r\n" : "");
        sb.append("a=rtpmap:" + eventType + " telephone-event/8000\r\na=fmtp:" + eventType + " 0-15\r\na=ptime:" + ptime + "\r\n");
        if (crypto != null) {
            sb.append(crypto).append("\r\n");
        }
        return sb.append("a=").append(direction).append("\r\n").toString();
    }

    /** Counts each RTP packet, notes telephone events, and sends the packet back while this side sends. */
    private void echo() {
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!rtp.isClosed()) {
            try {
                p.setLength(buf.length);
                rtp.receive(p);
                packets.incrementAndGet();
                if (p.getLength() >= 16 && (buf[1] & 0x7f) == eventType && (buf[13] & 0x80) != 0) {
                    long ts = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xff) << 16) | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
                    if (ts != lastEvent && buf[12] >= 0 && buf[12] < EVENTS.length()) {
                        lastEvent = ts;
                        String digit = String.valueOf(EVENTS.charAt(buf[12]));
                        events.append(digit);
                        sip.pbx.addDtmf(digit);
                        sip.pbx.featureCode(user);
                    }
                }
                InetSocketAddress to = remote != null ? remote : (InetSocketAddress) p.getSocketAddress();
                if ((direction.equals("sendrecv") || direction.equals("sendonly"))
                        && (dropEvery <= 0 || packets.get() % dropEvery != 0)) {
                    rtp.send(new DatagramPacket(buf, p.getLength(), to));
                }
            } catch (IOException e) {
                // closed at the end of the call
            }
        }
    }
}

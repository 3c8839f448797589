/*
 * Stand-in for the enterprise PBX's SIP registrar/proxy (part of PbxStandIn), not a rebuild of
 * it: a small user agent over the served JAIN-SIP that answers what the client sends (REGISTER
 * with digest, INVITE/ACK/BYE/CANCEL, re-INVITE, MESSAGE, SUBSCRIBE with a presence NOTIFY,
 * PUBLISH with SIP-ETag, INFO/NOTIFY with DTMF) and sends the client what a test asks for.
 */
package com.jalreto.pbx;

import android.javax.sip.ClientTransaction;
import android.javax.sip.Dialog;
import android.javax.sip.DialogTerminatedEvent;
import android.javax.sip.IOExceptionEvent;
import android.javax.sip.ListeningPoint;
import android.javax.sip.RequestEvent;
import android.javax.sip.ResponseEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.SipException;
import android.javax.sip.SipFactory;
import android.javax.sip.SipListener;
import android.javax.sip.SipProvider;
import android.javax.sip.SipStack;
import android.javax.sip.TimeoutEvent;
import android.javax.sip.TransactionAlreadyExistsException;
import android.javax.sip.TransactionTerminatedEvent;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.Hop;
import android.javax.sip.address.SipURI;
import android.javax.sip.address.URI;
import android.javax.sip.header.CSeqHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.ContactHeader;
import android.javax.sip.header.ExpiresHeader;
import android.javax.sip.header.Header;
import android.javax.sip.header.HeaderAddress;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.ViaHeader;
import android.javax.sip.message.Message;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;
import android.gov.nist.javax.sip.message.SIPMessage;
import android.gov.nist.javax.sip.stack.DefaultRouter;
import android.gov.nist.javax.sip.stack.HopImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PbxSip implements SipListener {

    private static final String HOST = PbxStandIn.HOST;
    private static final AtomicInteger STACKS = new AtomicInteger();
    private static final Pattern DTMF = Pattern.compile("(?:Signal\\s*=|DTMF\\s*=)\\s*([0-9A-Da-d*#]+)");

    final PbxStandIn pbx;
    final AddressFactory addresses;
    final HeaderFactory headers;
    final MessageFactory messages;
    final SipProvider provider;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pbx-sip");
        t.setDaemon(true);
        return t;
    });
    /** The port the client sees (UDP here, TCP and TLS through PbxStandIn). */
    final int port;
    private final int tcpPort;
    private final SipStack stack;
    /** Registered contacts by user: {contact URI, transport}. */
    private final Map<String, Object[]> bindings = new ConcurrentHashMap<>();
    private final Map<String, PbxCall> calls = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<PbxCall> echoes = Collections.synchronizedList(new ArrayList<>());
    /** Presence by user: {basic, activity}. */
    private final Map<String, String[]> presence = new ConcurrentHashMap<>();
    private final Map<String, String> etags = new ConcurrentHashMap<>();
    /** Presence subscriptions by watched user: {dialog, watched URI as subscribed}. */
    private final Map<String, List<Object[]>> watchers = new ConcurrentHashMap<>();

    PbxSip(PbxStandIn pbx, int port) throws Exception {
        this.pbx = pbx;
        this.port = port;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("android.gov.nist");
        Properties props = new Properties();
        props.setProperty("android.javax.sip.STACK_NAME", "pbx-stand-in-" + STACKS.incrementAndGet());
        props.setProperty("android.gov.nist.javax.sip.TRACE_LEVEL", "0");
        props.setProperty("android.javax.sip.ROUTER_PATH", ConnectionRouter.class.getName());
        props.setProperty("android.gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        // one thread takes the messages in the order they arrive (a dialog's INFOs sent back to back)
        props.setProperty("android.gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        stack = factory.createSipStack(props);
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            tcpPort = free.getLocalPort();
        }
        try {
            ListeningPoint udp = stack.createListeningPoint(HOST, port, "udp");
            ListeningPoint tcp = stack.createListeningPoint(HOST, tcpPort, "tcp");
            provider = stack.createSipProvider(udp);
            provider.addListeningPoint(tcp);
            provider.addSipListener(this);
            stack.start();
        } catch (Exception e) {
            stack.stop();
            throw e;
        }
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
    }

    int tcpPort() {
        return tcpPort;
    }

    void stop() {
        for (PbxCall c : calls()) {
            c.close();
        }
        synchronized (echoes) {
            echoes.forEach(PbxCall::close);
        }
        timer.shutdownNow();
        try {
            stack.stop();
        } catch (NullPointerException e) {
            // JAIN-SIP closing a TCP channel whose socket was still being opened: the stack is down
        }
    }

    String contact(String user) {
        Object[] b = bindings.get(user);
        return b == null ? null : b[0].toString();
    }

    PbxCall echo() throws java.io.IOException {
        PbxCall c = new PbxCall(this, "echo-" + echoes.size(), null, null, false);
        c.state("answered");
        echoes.add(c);
        return c;
    }

    List<PbxCall> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls.values());
        }
    }

    // ---- requests from the client

    @Override
    public void processRequest(RequestEvent event) {
        Request req = event.getRequest();
        String method = req.getMethod();
        pbx.record(received(method, req));
        try {
            if (Request.ACK.equals(method)) {
                PbxCall call = calls.get(callId(req));
                if (call != null && !body(req).isEmpty()) {
                    call.sdp(body(req), false);
                }
                return;
            }
            ServerTransaction st = event.getServerTransaction();
            if (st == null) {
                st = provider.getNewServerTransaction(req);
            }
            if (req.getHeader("X-Jalreto-License") != null) {
                Response r = response(req, Response.FORBIDDEN);
                r.addHeader(headers.createHeader("Reason", "SIP;cause=403;text=\"Licence refused\""));
                st.sendResponse(r);
                return;
            }
            switch (method) {
                case Request.REGISTER:
                    register(st, req);
                    break;
                case Request.INVITE:
                    invite(st, req);
                    break;
                case Request.BYE:
                    // A BYE is answered 200 here even when no call has its Call-ID, while a
                    // standard SIP user agent answers a BYE that matches no dialog with 481.
                    st.sendResponse(response(req, Response.OK));
                    PbxCall call = calls.get(callId(req));
                    if (call != null) {
                        call.end("ended");
                    }
                    break;
                case Request.CANCEL:
                    cancel(st, req);
                    break;
                case Request.MESSAGE:
                    st.sendResponse(response(req, Response.OK));
                    String to = user(req, ToHeader.NAME);
                    if (bindings.containsKey(to)) {
                        sendMessage(to, user(req, "From"), body(req));
                    }
                    break;
                case Request.SUBSCRIBE:
                    subscribe(st, req);
                    break;
                case Request.PUBLISH:
                    publish(st, req);
                    break;
                default:
                    Matcher m = DTMF.matcher(body(req));
                    if (m.find()) {
                        pbx.addDtmf(m.group(1));
                        pbx.featureCode(user(req, "From"));
                    }
                    // Every other method, whether or not it is handled anywhere here, gets 200
                    // once its body has been searched for a DTMF digit, while a standard SIP user
                    // agent answers a method it does not support with 405 or 501.
                    st.sendResponse(response(req, Response.OK));
            }
        } catch (TransactionAlreadyExistsException e) {
            // a retransmission, already being answered
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each user holds a single binding here, so a new REGISTER replaces the earlier contact and a
     * removal drops the user's only contact, while a standard SIP registrar keeps several contacts
     * per address of record.
     */
    private void register(ServerTransaction st, Request req) throws Exception {
        String user = user(req, ToHeader.NAME);
        if (!pbx.users.isEmpty()) {
            if (!pbx.users.containsKey(user)) {
                st.sendResponse(response(req, Response.NOT_FOUND));
                return;
            }
            if (pbx.digestUser(value(req.getHeader("Authorization")), Request.REGISTER) == null) {
                Response r = response(req, Response.UNAUTHORIZED);
                r.addHeader(headers.createHeader("WWW-Authenticate", pbx.challenge()));
                st.sendResponse(r);
                return;
            }
        }
        ContactHeader c = (ContactHeader) req.getHeader(ContactHeader.NAME);
        ExpiresHeader e = req.getExpires();
        int expires = c != null && c.getExpires() >= 0 ? c.getExpires() : e != null ? e.getExpires() : 3600;
        Response r = response(req, Response.OK);
        // A wildcard Contact is taken here whatever expiry the request gives, while a standard SIP
        // registrar accepts "*" only with an expiry of zero and answers 400 otherwise.
        if (c != null && (c.isWildCard() || expires == 0)) {
            bindings.remove(user);
            r.addHeader(headers.createExpiresHeader(0));
        } else if (c != null) {
            URI uri = c.getAddress().getURI();
            String transport = uri instanceof SipURI && ((SipURI) uri).getTransportParam() != null
                    ? ((SipURI) uri).getTransportParam() : transport(req);
            bindings.put(user, new Object[] {uri, transport.toLowerCase()});
            if (uri instanceof SipURI && !"udp".equalsIgnoreCase(transport(req))) {
                ConnectionRouter.CONNECTIONS.put(ConnectionRouter.key((SipURI) uri),
                        new HopImpl(HOST, ((SIPMessage) req).getRemotePort(), "tcp"));
            }
            ContactHeader granted = headers.createContactHeader((Address) c.getAddress().clone());
            granted.setExpires(expires);
            r.addHeader(granted);
            r.addHeader(headers.createExpiresHeader(expires));
        }
        synchronized (pbx.registerHeaders) {
            for (Map.Entry<String, String> h : pbx.registerHeaders.entrySet()) {
                r.addHeader(headers.createHeader(h.getKey(), h.getValue()));
            }
        }
        st.sendResponse(r);
    }

    private void invite(ServerTransaction st, Request req) throws Exception {
        PbxCall call = calls.get(callId(req));
        if (call != null && ((ToHeader) req.getHeader(ToHeader.NAME)).getTag() != null) {
            // re-INVITE: answer the new offer
            call.sdp(body(req), true);
            st.sendResponse(answer(req, call));
            return;
        }
        String number = req.getRequestURI() instanceof SipURI ? ((SipURI) req.getRequestURI()).getUser() : "";
        call = new PbxCall(this, callId(req), user(req, "From"), number, false);
        call.invite = st;
        call.request = req;
        call.dialog = st.getDialog();
        call.sdp(body(req), true);
        calls.put(call.callId, call);
        st.sendResponse(response(req, Response.TRYING));
        int status = pbx.callAnswers.getOrDefault(number, Response.OK);
        PbxCall ringing = call;
        timer.schedule(() -> {
            try {
                if (!"new".equals(ringing.state())) {
                    return;
                }
                Response r = response(req, Response.RINGING);
                r.addHeader(contact(req, "pbx"));
                st.sendResponse(r);
                ringing.state("ringing");
                if (status != Response.RINGING) {
                    timer.schedule(() -> finish(ringing, status), pbx.ringMillis, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, pbx.ringMillis, TimeUnit.MILLISECONDS);
    }

    /** Final answer to a ringing call the client placed: 200 with SDP, or a failure status. */
    void finish(PbxCall call, int status) {
        if (!"ringing".equals(call.state())) {
            return;
        }
        try {
            if (status == Response.OK) {
                call.invite.sendResponse(answer(call.request, call));
                call.dialog = call.invite.getDialog();
                call.state("answered");
            } else {
                call.invite.sendResponse(response(call.request, status));
                call.end("rejected " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response answer(Request req, PbxCall call) throws Exception {
        Response r = response(req, Response.OK);
        r.addHeader(contact(req, "pbx"));
        r.setContent(call.sdp(), headers.createContentTypeHeader("application", "sdp"));
        return r;
    }

    private void cancel(ServerTransaction st, Request req) throws Exception {
        // The CANCEL gets 200 here even when no pending INVITE has its Call-ID, while a standard
        // SIP user agent answers a CANCEL that matches no transaction with 481.
        st.sendResponse(response(req, Response.OK));
        PbxCall call = calls.get(callId(req));
        if (call != null && call.invite != null && ("ringing".equals(call.state()) || "new".equals(call.state()))) {
            call.state("cancelled");
            call.invite.sendResponse(response(call.request, Response.REQUEST_TERMINATED));
            call.end("cancelled");
        }
    }

    private void subscribe(ServerTransaction st, Request req) throws Exception {
        String watched = user(req, ToHeader.NAME);
        URI uri = ((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI();
        String watchedUri = uri instanceof SipURI ? ((SipURI) uri).getUser() + "@" + ((SipURI) uri).getHost() : uri.toString();
        ExpiresHeader e = req.getExpires();
        int expires = e != null ? e.getExpires() : 3600;
        Response r = response(req, Response.OK);
        r.addHeader(headers.createExpiresHeader(expires));
        r.addHeader(contact(req, "pbx"));
        st.sendResponse(r);
        Dialog dialog = st.getDialog();
        List<Object[]> list = watchers.computeIfAbsent(watched, k -> Collections.synchronizedList(new ArrayList<>()));
        list.removeIf(w -> w[0] == dialog);
        if (expires > 0) {
            list.add(new Object[] {dialog, watchedUri});
        }
        notifyPresence(dialog, watched, watchedUri, expires > 0 ? "active;expires=" + expires : "terminated");
    }

    private void publish(ServerTransaction st, Request req) throws Exception {
        String user = user(req, ToHeader.NAME);
        String match = value(req.getHeader("SIP-If-Match"));
        if (match != null && etags.remove(match) == null) {
            st.sendResponse(response(req, Response.CONDITIONAL_REQUEST_FAILED));
            return;
        }
        ExpiresHeader e = req.getExpires();
        int expires = e != null ? e.getExpires() : 3600;
        String pidf = body(req);
        // Presence is kept as one state per user here, so any PUBLISH replaces what earlier
        // publications set and an expiry of zero clears it whichever entity tag it names, while a
        // standard presence server keeps each publication under its own entity tag and composes
        // them.
        if (expires == 0) {
            presence.remove(user);
        } else if (!pidf.isEmpty()) {
            Matcher basic = Pattern.compile("<basic>\\s*(\\w+)\\s*</basic>").matcher(pidf);
            Matcher activity = Pattern.compile("<rpid:activities>\\s*<rpid:([\\w-]+)").matcher(pidf);
            presence.put(user, new String[] {basic.find() ? basic.group(1) : "open", activity.find() ? activity.group(1) : "unknown"});
        }
        String etag = UUID.randomUUID().toString().substring(0, 8);
        etags.put(etag, user);
        Response r = response(req, Response.OK);
        r.addHeader(headers.createHeader("SIP-ETag", etag));
        r.addHeader(headers.createExpiresHeader(expires));
        st.sendResponse(r);
        notifyWatchers(user);
    }

    void setPresence(String user, String basic, String activity) throws Exception {
        presence.put(user, new String[] {basic, activity});
        notifyWatchers(user);
    }

    private void notifyWatchers(String user) {
        List<Object[]> list = watchers.get(user);
        if (list != null) {
            for (Object[] w : new ArrayList<>(list)) {
                try {
                    notifyPresence((Dialog) w[0], user, (String) w[1], "active");
                } catch (Exception e) {
                    list.remove(w);
                }
            }
        }
    }

    /** NOTIFY in the subscription's dialog, with the watched user's presence as the client reads it. */
    private void notifyPresence(Dialog dialog, String user, String uri, String state) throws Exception {
        String[] p = presence.getOrDefault(user, new String[] {"closed", "unknown"});
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:cpim-pidf\" xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"sip:" + uri + "\">\n"
                + "<presentity uri=\"sip:" + uri + "\"/>\n"
                + "<tuple id=\"pbx\"><status status=\"" + p[0] + "\"><basic>" + p[0] + "</basic></status>\n"
                + "<rpid:activities><rpid:" + p[1] + "/></rpid:activities></tuple>\n</presence>\n";
        Request n = dialog.createRequest(Request.NOTIFY);
        n.addHeader(headers.createEventHeader("presence"));
        n.addHeader(headers.createHeader("Subscription-State", state));
        n.setContent(body, headers.createContentTypeHeader("application", "pidf+xml"));
        dialog.sendRequest(provider.getNewClientTransaction(n));
    }

    // ---- requests to the client

    PbxCall call(String user, String number, String name, String diversion) throws Exception {
        Request r = request(user, Request.INVITE, number, name);
        if (diversion != null) {
            r.addHeader(headers.createHeader("Diversion", "<sip:" + diversion + "@" + HOST + ">;reason=unconditional"));
        }
        PbxCall call = new PbxCall(this, callId(r), user, number, true);
        call.request = r;
        r.setContent(call.sdp(), headers.createContentTypeHeader("application", "sdp"));
        calls.put(call.callId, call);
        call.state("calling");
        call.out = provider.getNewClientTransaction(r);
        call.dialog = call.out.getDialog();
        call.out.sendRequest();
        return call;
    }

    void sendMessage(String user, String number, String text) throws Exception {
        Request r = request(user, Request.MESSAGE, number, null);
        // the sender as its address of record (user@host), the way the client addresses it
        ((SipURI) ((HeaderAddress) r.getHeader("From")).getAddress().getURI()).removePort();
        r.setContent(text.getBytes(StandardCharsets.UTF_8), headers.createContentTypeHeader("text", "html"));
        provider.getNewClientTransaction(r).sendRequest();
    }

    void notify(String user, String event, String contentType, String body) throws Exception {
        Request r = request(user, Request.NOTIFY, "pbx", null);
        r.addHeader(headers.createEventHeader(event));
        r.addHeader(headers.createHeader("Subscription-State", "active"));
        String[] type = contentType.split("/", 2);
        r.setContent(body.getBytes(StandardCharsets.UTF_8), headers.createContentTypeHeader(type[0], type[1]));
        provider.getNewClientTransaction(r).sendRequest();
    }

    private Request request(String user, String method, String fromUser, String fromName) throws Exception {
        Object[] b = bindings.get(user);
        if (b == null) {
            throw new IllegalStateException(user + " is not registered");
        }
        SipURI fromUri = addresses.createSipURI(fromUser, HOST);
        fromUri.setPort(port);
        Address from = addresses.createAddress(fromUri);
        if (fromName != null) {
            from.setDisplayName(fromName);
        }
        Address to = addresses.createAddress(addresses.createSipURI(user, HOST));
        String transport = (String) b[1];
        Request r = messages.createRequest((URI) ((URI) b[0]).clone(), method, provider.getNewCallId(),
                headers.createCSeqHeader(1L, method), headers.createFromHeader(from, tag()),
                headers.createToHeader(to, null),
                new ArrayList<>(List.of(headers.createViaHeader(HOST, port, transport.equals("udp") ? "udp" : "tcp", null))),
                headers.createMaxForwardsHeader(70));
        r.addHeader(contact(transport, fromUser));
        return r;
    }

    // ---- answers from the client

    @Override
    public void processResponse(ResponseEvent event) {
        Response resp = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) resp.getHeader(CSeqHeader.NAME);
        pbx.record(received(resp.getStatusCode() + " " + cseq.getMethod(), resp));
        PbxCall call = calls.get(callId(resp));
        if (call == null || !Request.INVITE.equals(cseq.getMethod())) {
            return;
        }
        int status = resp.getStatusCode();
        try {
            if (status >= 180 && status < 200 && "calling".equals(call.state())) {
                call.state("ringing");
            } else if (status >= 200 && status < 300) {
                Dialog dialog = event.getDialog() != null ? event.getDialog() : event.getClientTransaction().getDialog();
                call.dialog = dialog;
                if (!body(resp).isEmpty()) {
                    call.sdp(body(resp), false);
                }
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
                if (!"answered".equals(call.state())) {
                    call.state("answered");
                }
            } else if (status >= 300) {
                call.end(status == Response.REQUEST_TERMINATED ? "cancelled" : "rejected " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        // the client did not answer; tests see it in what was received
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        // a connection to the client failed
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
        // nothing kept per transaction
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
        // calls end by BYE
    }

    /**
     * Sends requests for a client registered over TCP or TLS back over the connection it
     * registered on (as the stack sees it, through PbxStandIn); other requests go the usual way.
     */
    public static final class ConnectionRouter extends DefaultRouter {
        /** Contact "host:port" to the stack-side end of the client's connection. */
        static final Map<String, Hop> CONNECTIONS = new ConcurrentHashMap<>();

        public ConnectionRouter(SipStack stack, String outboundProxy) {
            super(stack, outboundProxy);
        }

        @Override
        public Hop getNextHop(Request request) throws SipException {
            Hop hop = request.getRequestURI() instanceof SipURI ? CONNECTIONS.get(key((SipURI) request.getRequestURI())) : null;
            return hop != null ? hop : super.getNextHop(request);
        }

        static String key(SipURI uri) {
            return uri.getHost() + ":" + uri.getPort();
        }

        /** Forgets a connection that closed (by the stack-side port). */
        static void closed(int port) {
            CONNECTIONS.values().removeIf(h -> h.getPort() == port);
        }
    }

    // ---- helpers

    Response response(Request req, int status) throws Exception {
        Response r = messages.createResponse(status, req);
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        if (status > Response.TRYING && to.getTag() == null) {
            // one tag per call leg, the same in 180 and 200
            to.setTag(PbxStandIn.md5(callId(req) + req.getHeader("From")).substring(0, 10));
        }
        return r;
    }

    ContactHeader contact(Request req, String user) throws Exception {
        return contact(transport(req), user);
    }

    ContactHeader contact(String transport, String user) throws Exception {
        SipURI uri = addresses.createSipURI(user, HOST);
        uri.setPort(port);
        uri.setTransportParam(transport.toLowerCase());
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private static String transport(Request req) {
        return ((ViaHeader) req.getHeader(ViaHeader.NAME)).getTransport();
    }

    private static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    static String callId(Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    static String body(Message m) {
        byte[] b = m.getRawContent();
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    private static String user(Message m, String header) {
        URI uri = ((HeaderAddress) m.getHeader(header)).getAddress().getURI();
        return uri instanceof SipURI ? ((SipURI) uri).getUser() : uri.toString();
    }

    /** A header's value as it was sent, without its name. */
    private static String value(Header h) {
        if (h == null) {
            return null;
        }
        String s = h.toString();
        return s.substring(s.indexOf(':') + 1).trim();
    }

    private static PbxStandIn.Received received(String what, Message m) {
        String text = m.toString();
        int end = text.indexOf("\r\n\r\n");
        return new PbxStandIn.Received(what, user(m, "From"), user(m, ToHeader.NAME), end < 0 ? text : text.substring(0, end), body(m));
    }
}

/*
 * Stand-in for the enterprise PBX (its SIP registrar/proxy and its web side), for tests and the
 * start on this machine. It is not a rebuild of that server: it answers what the client sends,
 * on loopback ports, computing each answer from the request and from what a test has set.
 *
 * The SIP port carries SIP over UDP and TCP (and plain HTTP); the HTTPS port, with a self-signed
 * certificate for this machine, carries HTTPS and SIP over TLS (each told apart by the first
 * bytes). Every request (SIP or HTTP) that carries an X-Jalreto-License header is refused: a
 * licence server always refuses.
 */
package com.jalreto.pbx;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PbxStandIn {

    /** This machine's loopback address, where every part of the stand-in listens. */
    public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /** SIP and HTTP users and their passwords. While empty, nobody is asked to authenticate. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** The "Key: value" lines of the configuration download (cc.cgi?a=get_config), in order. */
    public final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Extra headers of the 200 answering a REGISTER (forwarding/DnD status, forced download, ...). */
    public final Map<String, String> registerHeaders = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Final status for a called number (default 200; 180 keeps it ringing until answered). */
    public final Map<String, Integer> callAnswers = new ConcurrentHashMap<>();
    /** The corporate directory: one line per entry, tab-separated key=value fields (name=..., work=...). */
    public final List<String> directory = Collections.synchronizedList(new ArrayList<>());
    /** DND state per user, switched over HTTPS. */
    public final Map<String, Boolean> dnd = new ConcurrentHashMap<>();
    /** GSM number per user, set by the SIM change request. */
    public final Map<String, String> gsmNumbers = new ConcurrentHashMap<>();
    /** Redirect server: phone number to {PIN, configuration URL}. */
    public final Map<String, String[]> redirects = new ConcurrentHashMap<>();
    /** Digest realm of SIP and HTTP challenges. */
    public volatile String realm = HOST;
    /** The LCR table and the DTMF feature file served for download. */
    public volatile String lcrTable = "";
    public volatile String featureFile = "";
    /** Delay before 180, and again before the final answer, of a call the client places. */
    public volatile int ringMillis = 100;

    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pbx");
        t.setDaemon(true);
        return t;
    });
    final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final List<Received> received = new ArrayList<>();
    private final StringBuffer dtmf = new StringBuffer();
    /** Per user, the active call and the call waiting at the PBX ({number, name} each). */
    private final Map<String, String[][]> waiting = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;
    private final ServerSocket secure;
    private final PbxSip sip;
    private final PbxWeb web = new PbxWeb(this);
    private volatile boolean stopped;

    private static SSLContext tls;

    private PbxStandIn() throws IOException {
        ServerSocket s = null;
        PbxSip p = null;
        for (int i = 0; p == null; i++) {
            s = new ServerSocket(0, 50, InetAddress.getByName(HOST));
            try {
                p = new PbxSip(this, s.getLocalPort());
            } catch (Exception e) {
                s.close();
                if (i == 5) {
                    throw new IOException("no free port for the PBX stand-in", e);
                }
            }
        }
        server = s;
        sip = p;
        try {
            secure = tls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(HOST));
        } catch (Exception e) {
            stop();
            throw new IOException("no TLS for the PBX stand-in", e);
        }
    }

    /** Starts the stand-in on free loopback ports. */
    public static PbxStandIn start() throws IOException {
        PbxStandIn pbx = new PbxStandIn();
        pbx.pool.execute(() -> pbx.accept(pbx.server));
        pbx.pool.execute(() -> pbx.accept(pbx.secure));
        return pbx;
    }

    /** The SIP port for UDP and TCP. */
    public int sipPort() {
        return server.getLocalPort();
    }

    /** The HTTPS port, also the SIP port for TLS. */
    public int httpsPort() {
        return secure.getLocalPort();
    }

    public void stop() {
        stopped = true;
        for (ServerSocket s : new ServerSocket[] {server, secure}) {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException e) {
                // closing anyway
            }
        }
        for (Socket s : sockets) {
            close(s);
        }
        sip.stop();
        pool.shutdownNow();
    }

    // ---- what tests read back

    /** Everything received so far: SIP requests and responses, HTTP requests. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** What was received matching {@code what} (see {@link Received#matches}). */
    public List<Received> received(String what) {
        List<Received> list = new ArrayList<>();
        for (Received r : received()) {
            if (r.matches(what)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits until {@code count} messages matching {@code what} have arrived; returns them (fewer on timeout). */
    public List<Received> await(String what, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            List<Received> list = received(what);
            while (list.size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
                list = received(what);
            }
            return list;
        }
    }

    /** Waits for the first message matching {@code what}; null on timeout. */
    public Received await(String what, long timeoutMs) throws InterruptedException {
        List<Received> list = await(what, 1, timeoutMs);
        return list.isEmpty() ? null : list.get(0);
    }

    /** DTMF digits received so far, in order: SIP INFO/NOTIFY bodies and RTP telephone events. */
    public String dtmf() {
        return dtmf.toString();
    }

    /** The user's contact, once registered; null otherwise. */
    public String contact(String user) {
        return sip.contact(user);
    }

    /** A loopback RTP port that echoes and counts RTP without a SIP call (rtpPort, rtpPackets, rtpDtmf). */
    public PbxCall rtpEcho() throws IOException {
        return sip.echo();
    }

    /** Calls in the order they began, both directions. */
    public List<PbxCall> calls() {
        return sip.calls();
    }

    // ---- what the PBX sends to the client when a test asks

    /** Calls the registered user from {@code number}; {@code diversion} (a number) may be null. */
    public PbxCall call(String user, String number, String name, String diversion) throws Exception {
        return sip.call(user, number, name, diversion);
    }

    /** Sends the registered user an instant message from {@code number}. */
    public void sendMessage(String user, String number, String text) throws Exception {
        sip.sendMessage(user, number, text);
    }

    /** Sends the registered user a NOTIFY outside a dialog. */
    public void notify(String user, String event, String contentType, String body) throws Exception {
        sip.notify(user, event, contentType, body);
    }

    /** Voicemail indication: new and old message counts. */
    public void notifyVoicemail(String user, int newMessages, int oldMessages) throws Exception {
        notify(user, "message-summary", "application/simple-message-summary",
                "Messages-Waiting: " + (newMessages > 0 ? "yes" : "no") + "\r\n"
                + "Message-Account: sip:" + user + "@" + HOST + "\r\n"
                + "Voice-Message: " + newMessages + "/" + oldMessages + " (0/0)\r\n");
    }

    /** Call-reverse request: one CallReverse alert for the number and name (call-state XML). */
    public void notifyCallReverse(String user, String number, String name) throws Exception {
        notify(user, "JalretoCallReverseNotify", "application/xml",
                "<Alerts><Alert type=\"CallReverse\" number=\"" + xml(number) + "\" name=\"" + xml(name) + "\"/></Alerts>");
    }

    /** Feature/call-state notification; the body is the call-state XML. */
    public void notifyFeature(String user, String callStateXml) throws Exception {
        notify(user, "JalretoFeatureNotify", "application/xml", callStateXml);
    }

    /**
     * A second caller reaches the user during a call: the PBX keeps the call waiting and alerts it
     * in a call-state NOTIFY; the user's toggle code takes it in (see {@link #featureCode}).
     */
    public void callWaiting(String user, String number, String name) throws Exception {
        String[] active = null;
        for (PbxCall call : calls()) {
            if (user.equals(call.user) && "answered".equals(call.state())) {
                active = new String[] {call.number, call.number};
            }
        }
        waiting.put(user, new String[][] {active, {number, name}});
        notifyFeature(user, callState(active, null, "<Alert type=\"CallWaiting\" number=\"" + xml(number)
                + "\" name=\"" + xml(name) + "\" text=\"" + xml(name + " " + number) + "\"/>"));
    }

    /**
     * After each DTMF digit from the user: the toggle code (**62, as the feature file has it) takes
     * a waiting call in and parks the active one.
     */
    void featureCode(String user) {
        String[][] calls = dtmf.toString().endsWith("**62") ? waiting.remove(user) : null;
        if (calls != null) {
            pool.execute(() -> {
                try {
                    notifyFeature(user, callState(calls[1], calls[0], ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /** Call-state XML of a user in a call. */
    private static String callState(String[] active, String[] parked, String alerts) {
        return "<CallStatus state=\"InCall\"><ActiveCalls>" + callXml(active) + "</ActiveCalls><ParkedCalls>"
                + callXml(parked) + "</ParkedCalls><Alerts>" + alerts + "</Alerts></CallStatus>";
    }

    private static String callXml(String[] call) {
        return call == null ? "" : "<Call callId=\"" + xml(call[0]) + "\" name=\"" + xml(call[1]) + "\" number=\""
                + xml(call[0]) + "\" direction=\"incoming\"/>";
    }

    /** Sets a user's presence (basic "open"/"closed", activity such as "away"), as a PUBLISH would. */
    public void setPresence(String user, String basic, String activity) throws Exception {
        sip.setPresence(user, basic, activity);
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- shared by the SIP and HTTP parts

    void record(Received r) {
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
    }

    void addDtmf(String digits) {
        dtmf.append(digits);
    }

    String newNonce() {
        byte[] b = new byte[12];
        new SecureRandom().nextBytes(b);
        String nonce = hex(b);
        nonces.add(nonce);
        return nonce;
    }

    String challenge() {
        return "Digest realm=\"" + realm + "\", nonce=\"" + newNonce() + "\", algorithm=MD5";
    }

    /**
     * Checks a Digest Authorization value (with or without qop=auth) against the users; returns
     * the user name, or null.
     */
    String digestUser(String authorization, String method) {
        if (authorization == null || !authorization.trim().regionMatches(true, 0, "Digest", 0, 6)) {
            return null;
        }
        Map<String, String> p = new LinkedHashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))").matcher(authorization.trim().substring(6));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(4));
        }
        String user = p.get("username");
        String pass = user == null ? null : users.get(user);
        if (pass == null || !nonces.contains(p.get("nonce"))) {
            return null;
        }
        String ha1 = md5(user + ":" + p.get("realm") + ":" + pass);
        String ha2 = md5(method + ":" + p.get("uri"));
        String expected = p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response")) ? user : null;
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- the TCP ports

    private void accept(ServerSocket listener) {
        while (!stopped) {
            try {
                Socket s = listener.accept();
                sockets.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Tells HTTP from SIP by the first word. */
    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            in.mark(8);
            String word = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
            in.reset();
            if (word.startsWith("GET ") || word.startsWith("HEAD") || word.startsWith("POST")) {
                try {
                    web.serve(in, s.getOutputStream());
                } finally {
                    close(s);
                }
            } else {
                Socket stack = new Socket(HOST, sip.tcpPort());
                sockets.add(stack);
                pipe(in, stack.getOutputStream(), s, stack);
                pipe(stack.getInputStream(), s.getOutputStream(), s, stack);
            }
        } catch (Throwable e) {
            close(s);
        }
    }

    /** Copies SIP bytes between the client's connection and the SIP stack's TCP listening point. */
    private void pipe(InputStream in, OutputStream out, Socket a, Socket b) {
        pool.execute(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                close(a);
                close(b);
            }
        });
    }

    private void close(Socket s) {
        sockets.remove(s);
        if (s.getPort() == sip.tcpPort()) {
            PbxSip.ConnectionRouter.closed(s.getLocalPort());
        }
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * A self-signed certificate for this machine, made once per run with the JDK's keytool, served
     * by the default TLS provider (the JDK's, or Conscrypt under Robolectric).
     */
    static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            char[] pass = "pbx-stand-in".toCharArray();
            File store = File.createTempFile("pbx", ".p12");
            store.delete();
            store.deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "pbx", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST + ",dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            tls = c;
        }
        return tls;
    }

    /** One message the stand-in received. */
    public static final class Received {
        /** "INVITE" for a SIP request, "200 INVITE" for a SIP response, "/cc.cgi?a=..." for HTTP. */
        public final String what;
        /** SIP: the From and To users; HTTP: the authenticated (or named) user in both. */
        public final String from;
        public final String to;
        public final String body;
        /** The message as it arrived (start line and headers). */
        public final String head;
        private final Map<String, String> headers = new LinkedHashMap<>();

        Received(String what, String from, String to, String head, String body) {
            this.what = what;
            this.from = from;
            this.to = to;
            this.head = head;
            this.body = body;
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith(" ")) {
                    headers.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
        }

        /** The first header of that name (any case), or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** True for the same {@code what}, or one that starts with it followed by a space or '?'. */
        public boolean matches(String w) {
            return what.equals(w) || what.startsWith(w + " ") || what.startsWith(w + "?");
        }

        @Override
        public String toString() {
            return head + "\r\n\r\n" + body;
        }
    }
}

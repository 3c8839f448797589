/*
 * Stand-in for the enterprise PBX's web side (part of PbxStandIn), not a rebuild of it: answers
 * the client's HTTP(S) GET requests from the request and from what a test has set.
 *   /cc.cgi?a=get_config&u=U[&pw=md5][&pkey=K]        configuration, "Key: value" lines
 *   /cc.cgi?action=s_gsm&user=U[&pw=md5]&gsm=N         SIM change
 *   /client_contact.cgi?action=initiate_callback&user=U[&pw=md5]&target=N   callback
 *   /client_contact.cgi?action=enable_dnd|disable_dnd&user=U   DND, answered "Enabled" or "Disabled"
 *   /client_contact.cgi?action=search_directory&user=U&query=TEXT&offset=N   corporate directory
 *   /mts/changesim?newphonenum=N&dir=D                  SIM change (AMC form)
 *   /lcr, /amc/lcr?calling=N                             LCR table
 *   /feature_c.txt                                       DTMF feature file
 *   /redirect.cgi?phone=N&pin=P                          redirect server: configuration URL
 * Any of them may carry &pkey=K: each answer line is then encrypted with AastraCrypt.
 */
package com.jalreto.pbx;

import com.jalreto.mcclient.aastracrypt.AastraCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PbxWeb {

    /** Directory entries a page, as the client's ContactSource pages them. */
    private static final int PAGE = 20;

    private final PbxStandIn pbx;
    private final Map<String, Integer> wrongPins = new HashMap<>();

    PbxWeb(PbxStandIn pbx) {
        this.pbx = pbx;
    }

    /** Answers one request and closes. */
    void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        for (int c; last != 0x0d0a0d0a && (last & 0xffff) != 0x0a0a && (c = in.read()) >= 0; ) {
            head.write(c);
            last = last << 8 | c;
        }
        String text = head.toString(StandardCharsets.ISO_8859_1.name()).trim();
        String[] start = text.split("\r\n", 2)[0].split(" ");
        String target = start.length > 1 ? start[1] : "/";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = new HashMap<>();
        if (q >= 0) {
            for (String kv : target.substring(q + 1).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        PbxStandIn.Received req = new PbxStandIn.Received(target, null, null, text, "");
        String user = first(p.get("u"), p.get("user"));
        String authUser = pbx.digestUser(req.header("Authorization"), start[0]);
        if (authUser != null) {
            user = authUser;
        }
        pbx.record(new PbxStandIn.Received(target, user, user, text, ""));

        if (req.header("X-Jalreto-License") != null) {
            answer(out, 403, "Forbidden", "Licence refused", null);
            return;
        }
        String pw = p.get("pw");
        String known = user == null ? null : pbx.users.get(user);
        boolean allowed = pbx.users.isEmpty() || authUser != null
                || (known != null && pw != null && PbxStandIn.md5(known).equalsIgnoreCase(pw));
        if (!allowed && !path.equals("/redirect.cgi")) {
            answer(out, 401, "Unauthorized", "", "WWW-Authenticate: " + pbx.challenge());
            return;
        }
        String action = first(p.get("a"), p.get("action"));
        String body;
        switch (path) {
            case "/cc.cgi":
                if ("get_config".equals(action)) {
                    StringBuilder sb = new StringBuilder();
                    synchronized (pbx.config) {
                        for (Map.Entry<String, String> e : pbx.config.entrySet()) {
                            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                        }
                    }
                    body = sb.toString();
                } else {
                    body = "s_gsm".equals(action) ? simChange(user, p.get("gsm")) : null;
                }
                break;
            case "/client_contact.cgi":
                if ("initiate_callback".equals(action) && notEmpty(p.get("target"))) {
                    body = "<response><message>Callback to " + p.get("target") + " initiated</message></response>\n";
                } else if ("enable_dnd".equals(action) || "disable_dnd".equals(action)) {
                    pbx.dnd.put(String.valueOf(user), "enable_dnd".equals(action));
                    body = "enable_dnd".equals(action) ? "Enabled\n" : "Disabled\n";
                } else if ("search_directory".equals(action)) {
                    body = search(p.get("query"), number(p.get("offset")));
                } else {
                    body = null;
                }
                break;
            case "/mts/changesim":
                body = simChange(user, p.get("newphonenum"));
                break;
            case "/lcr":
            case "/amc/lcr":
                body = pbx.lcrTable;
                break;
            case "/feature_c.txt":
                body = pbx.featureFile;
                break;
            case "/redirect.cgi":
                body = redirect(p.get("phone"), p.get("pin"));
                break;
            default:
                body = null;
        }
        if (body == null) {
            answer(out, 404, "Not Found", "", null);
            return;
        }
        String key = p.get("pkey");
        if (notEmpty(key)) {
            StringBuilder sb = new StringBuilder();
            for (String line : body.split("\n")) {
                sb.append(AastraCrypt.encrypt(line, key)).append('\n');
            }
            body = sb.toString();
        }
        answer(out, 200, "OK", body, null);
    }

    private String simChange(String user, String number) {
        if (!notEmpty(number)) {
            return "<response><message>No new number given</message></response>\n";
        }
        pbx.gsmNumbers.put(String.valueOf(user), number);
        return "<response><message>Number changed successfully to " + number + "</message></response>\n";
    }

    /** "total=N", then a page of the entries whose name contains the text (any case), one line each. */
    private String search(String text, int offset) {
        String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        synchronized (pbx.directory) {
            for (String entry : pbx.directory) {
                for (String field : entry.split("\t")) {
                    if (field.startsWith("name=") && field.substring(5).toLowerCase(Locale.ROOT).contains(needle)) {
                        hits.add(entry);
                        break;
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder("total=" + hits.size() + "\n");
        for (int i = offset; i < hits.size() && i < offset + PAGE; i++) {
            sb.append(hits.get(i)).append('\n');
        }
        return sb.toString();
    }

    /** The configuration URL for a phone and its PIN; WRONG-PIN, then PIN-CLOSE after three; empty if unknown. */
    private synchronized String redirect(String phone, String pin) {
        String[] entry = phone == null ? null : pbx.redirects.get(phone);
        if (entry == null) {
            return "\n";
        }
        if (entry[0].equals(pin)) {
            wrongPins.remove(phone);
            return entry[1] + "\n";
        }
        int wrong = wrongPins.merge(phone, 1, Integer::sum);
        return wrong >= 3 ? "PIN-CLOSE\n" : "WRONG-PIN\n";
    }

    private static void answer(OutputStream out, int code, String reason, String body, String header) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + (header != null ? header + "\r\n" : "")
                + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static int number(String s) {
        try {
            return Math.max(0, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

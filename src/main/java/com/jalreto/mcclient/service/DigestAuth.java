/*
 * Answers a 401 Digest challenge. authenticate finds the WWW-Authenticate header and parse splits
 * its parameters. The MD5 digest of user, realm, password, method and URI then goes into an
 * Authorization header on a fresh connection. A shared SecureRandom supplies the client nonce, and
 * the class has no other state.
 */
package com.jalreto.mcclient.service;

import com.jalreto.util.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP Digest authentication (RFC 2617, MD5, qop "auth" or none) for a request the server answered
 * with 401 and a "WWW-Authenticate: Digest ..." challenge.
 */
final class DigestAuth {
	private static final SecureRandom random = new SecureRandom();

	private DigestAuth() {
	}

	/**
	 * A new, not yet connected GET connection to the same URL carrying the Authorization header
	 * that answers the challenge; null when there is no digest challenge.
	 */
	static HttpURLConnection authenticate(HttpURLConnection unauthorized, String user, String pass) throws java.io.IOException {
		String challenge = null;
		// Index 0 of HttpURLConnection's headers is the status line, whose key is null, so a null
		// key and value end the scan only from index 1 on.
		for (int i = 0; ; i++) {
			String name = unauthorized.getHeaderFieldKey(i);
			String value = unauthorized.getHeaderField(i);
			if (name == null && value == null && i > 0) {
				break;
			}
			if (name != null && name.equalsIgnoreCase("WWW-Authenticate") && value != null
					&& value.trim().toLowerCase(Locale.US).startsWith("digest")) {
				challenge = value.trim();
				break;
			}
		}
		if (challenge == null) {
			return null;
		}
		// Strips the scheme word, e.g. "Digest realm="x", nonce="n"" leaves " realm="x",
		// nonce="n"", which parse turns into realm=x and nonce=n.
		Map<String, String> params = parse(challenge.substring("digest".length()));
		String realm = params.get("realm");
		String nonce = params.get("nonce");
		if (realm == null || nonce == null) {
			return null;
		}
		URL url = unauthorized.getURL();
		// getFile is the path with its query, e.g. "/cfg?id=1", and an empty path becomes "/"; the
		// same string goes into HA2 and the uri field so the server can recompute the digest.
		String uri = url.getFile().length() == 0 ? "/" : url.getFile();
		String method = unauthorized.getRequestMethod();
		String ha1 = AppUtils.md5Hex(user + ":" + realm + ":" + pass);
		String ha2 = AppUtils.md5Hex(method + ":" + uri);
		String qop = params.get("qop");
		StringBuilder header = new StringBuilder("Digest username=\"").append(user)
				.append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		String response;
		if (qop != null && qop.toLowerCase(Locale.US).contains("auth")) {
			String cnonce = Long.toHexString(random.nextLong());
			// Each returned connection answers the challenge once, so the nonce count always
			// starts at 00000001.
			String nc = "00000001";
			response = AppUtils.md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		} else {
			response = AppUtils.md5Hex(ha1 + ":" + nonce + ":" + ha2);
		}
		header.append(", response=\"").append(response).append('"');
		if (params.get("opaque") != null) {
			header.append(", opaque=\"").append(params.get("opaque")).append('"');
		}
		header.append(", algorithm=MD5");

		// Returned unconnected, so the caller connects and reads; only the first request's method
		// and the Authorization header are set on it.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Authorization", header.toString());
		return conn;
	}

	/** The name=value pairs of a challenge; values may be quoted. */
	static Map<String, String> parse(String text) {
		Map<String, String> params = new HashMap<String, String>();
		int i = 0;
		int n = text.length();
		// Each round skips separating spaces and commas and takes the lowercased name up to '='.
		// The value is either quoted, running to the closing quote or the end, or bare, running to
		// the next comma. A later duplicate name replaces the earlier one.
		while (i < n) {
			while (i < n && (text.charAt(i) == ' ' || text.charAt(i) == ',')) {
				i++;
			}
			int eq = text.indexOf('=', i);
			// Trailing text without '=' ends parsing.
			if (eq < 0) {
				break;
			}
			String name = text.substring(i, eq).trim().toLowerCase(Locale.US);
			i = eq + 1;
			String value;
			if (i < n && text.charAt(i) == '"') {
				int end = text.indexOf('"', i + 1);
				if (end < 0) {
					end = n;
				}
				value = text.substring(i + 1, end);
				i = end + 1;
			} else {
				int end = text.indexOf(',', i);
				if (end < 0) {
					end = n;
				}
				value = text.substring(i, end).trim();
				i = end;
			}
			params.put(name, value);
		}
		return params;
	}
}

/*
 * Searches the PBX directory. search builds the URL from the settings, fetches it with
 * FmcHttpClient and reads the answer. The first line must carry the total, each later non-blank
 * line goes raw to the callback, and onSearchFinished ends the sequence. search hands entries on
 * unparsed; the static parseEntry turns one such line into a ContactInfo.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.ContactSearchCallback;
import com.jalreto.util.AppUtils;

/**
 * The corporate directory search on the PBX's web interface:
 * <pre>GET https://&lt;registrar&gt;:&lt;https port&gt;/client_contact.cgi?action=search_directory&amp;user=&lt;user&gt;&amp;query=&lt;text&gt;&amp;offset=&lt;n&gt;</pre>
 * The answer is plain text: a line "total=&lt;number of matches&gt;", then one line for each entry of
 * the page (at most PAGE_SIZE entries from the offset on) in the form parseEntry reads.
 */
public final class ContactSource {
	private static final String TAG = "ContactSource";

	/** Entries in one page of the answer. */
	public static final int PAGE_SIZE = 20;

	/**
	 * User and query are URL-encoded by the caller; registrar and port go in as they are, and
	 * offset fills %d.
	 */
	private static final String SEARCH_URL_FORMAT = "https://%s:%s/client_contact.cgi?action=search_directory&user=%s&query=%s&offset=%d";

	/** FmcHttpClient joins the lines of an answer with this. */
	private static final String LINE_SEPARATOR = " ##";

	private final ContactSearchCallback callback;

	public ContactSource(ContactSearchCallback callback) {
		this.callback = callback;
	}

	/**
	 * Sends the search and reports the answer to the callback: the number of matches, each entry,
	 * the end of the search.
	 *
	 * @return false when the request failed or the answer is not a directory answer
	 */
	public boolean search(String text, int offset) {
		String url = String.format(SEARCH_URL_FORMAT, ClientSettings.getSipRegistrar(), ClientSettings.getHttpsPort(),
				AppUtils.urlEncode(ClientSettings.getUsername()), AppUtils.urlEncode(text), offset);
		// Certificate verification follows the client setting.
		FmcHttpClient client = new FmcHttpClient(url, null, null, null, ClientSettings.isSslVerifyEnabled());
		// A failed request or a null body returns false before any callback, so the callback gets
		// either the whole sequence or nothing.
		if (!client.execute().isSuccess() || client.getContent() == null) {
			Logger.warn(TAG, "directory search failed");
			return false;
		}
		// " ##" holds no regex metacharacters, so it splits literally: "total=2 ##A ##B" gives
		// ["total=2", "A", "B"].
		String[] lines = client.getContent().split(LINE_SEPARATOR);
		if (!lines[0].startsWith("total=")) {
			Logger.warn(TAG, "no directory answer: " + lines[0]);
			return false;
		}
		// substring(6) skips "total=", so "total= 42 " yields 42 after trimming.
		callback.onCorpCountReceived(Integer.parseInt(lines[0].substring(6).trim()));
		for (int i = 1; i < lines.length; i++) {
			// Lines holding only whitespace are skipped and not reported as entries.
			if (lines[i].trim().length() > 0) {
				callback.onCorpResultReceived(lines[i]);
			}
		}
		callback.onSearchFinished();
		return true;
	}

	/**
	 * Reads one directory entry: tab-separated key=value fields; a key may repeat. Keys: name,
	 * company, department, userid, additional, cell, home, work, main, callback, fax, other, pager,
	 * sip (numbers), custom ("label=number"), im, email. Unknown keys are skipped.
	 */
	public static ContactInfo parseEntry(String entry) {
		// An entry with no tab gives one field.
		String[] fields = entry.split("\t");
		String name = "";
		// The loop does not break, so with several name fields the last one wins; with none the
		// name is "".
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].startsWith("name=")) {
				name = fields[i].substring(5);
			}
		}
		// Directory entries carry no short name.
		ContactInfo info = new ContactInfo(name, null);
		for (int i = 0; i < fields.length; i++) {
			// Fields without '=' or with an empty key are skipped. The value is everything after
			// the first '=', so it may itself contain '='.
			int split = fields[i].indexOf('=');
			if (split <= 0) {
				continue;
			}
			String key = fields[i].substring(0, split);
			String value = fields[i].substring(split + 1);
			// Repeating keys add to their lists, while single-value keys such as company keep the
			// last value. "custom=Desk=123" gives the value "Desk=123", stored as "Desk ##123",
			// the form ContactInfo.getNumbers splits. A custom value with no '=' after its first
			// character matches no branch and is dropped, and the name key also falls through
			// here.
			if ("company".equals(key)) info.setCompany(value);
			else if ("department".equals(key)) info.setDepartment(value);
			else if ("userid".equals(key)) info.setUserId(value);
			else if ("additional".equals(key)) info.setAdditionalNumber(value);
			else if ("cell".equals(key)) info.addMobileNumber(value);
			else if ("home".equals(key)) info.addHomeNumber(value);
			else if ("work".equals(key)) info.addWorkNumber(value);
			else if ("main".equals(key)) info.addMainNumber(value);
			else if ("callback".equals(key)) info.addCallbackNumber(value);
			else if ("fax".equals(key)) info.addFaxNumber(value);
			else if ("other".equals(key)) info.addOtherNumber(value);
			else if ("pager".equals(key)) info.addPagerNumber(value);
			else if ("sip".equals(key)) info.addSipNumber(value);
			else if ("custom".equals(key) && value.indexOf('=') > 0) info.addCustomNumber(value.replaceFirst("=", " ##"));
			else if ("im".equals(key)) info.addImAddress(value);
			else if ("email".equals(key)) info.addEmail(value);
		}
		return info;
	}
}

/*
 * Reports a changed mobile number to the server over HTTPS and runs a background search whose
 * result is handled by SimTravellingHandler. The constructor calls buildQueryString, which writes
 * the static queryString. It uses the changesim path when MCClient.clientBrand is AMC and the
 * cc.cgi s_gsm path otherwise. requestSimChange sends that string and turns a response lacking
 * "successfully" into an error result. Because queryString is static, the latest buildQueryString
 * call decides what every requestSimChange sends. startSearch records searchNumber and starts
 * searchThread if none is running; the handler interrupts and clears it when a result message
 * arrives.
 */
package com.jalreto.mcclient.service;

import android.os.Handler;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.util.AppUtils;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import com.jalreto.ssl.TrustAllManager;
import com.jalreto.ssl.HostnameVerifierImpl;

public final class SimTravelling {

    /**
     * Shared by all instances. It stays empty until buildQueryString runs, and while empty
     * requestSimChange returns -4.
     */
    static String queryString;

    static String TAG = "SimTravelling";

    private final static int TIMEOUT_MS = 20 * 1000;
    /**
     * Query without a password, used when isControllerOlderThan19() is false.
     */
    private final static String GSM_URL_FORMAT =
            "https://%s:%s/cc.cgi?action=s_gsm&user=%s&gsm=%s";

    /**
     * Adds the MD5 hex of the password as pw; used only when isControllerOlderThan19() is true.
     */
    private final static String GSM_URL_FORMAT_PORT =
            "https://%s:%s/cc.cgi?action=s_gsm&user=%s&pw=%s&gsm=%s";

    /**
     * AMC server URL for sending a request to change the phone number.
     */
    private final static String CHANGE_SIM_URL_FORMAT =
            "https://%s/mts/changesim?newphonenum=%s&dir=%s";

    /**
     * Used instead of CHANGE_SIM_URL_FORMAT when a custom port is configured.
     */
    private final static String CHANGE_SIM_URL_FORMAT_PORT =
            "https://%s:%s/mts/changesim?newphonenum=%s&dir=%s";

    /**
     * thread which is searching for sim card call number;
     */
    public Thread searchThread;

    /**
     * sim card call number
     */
    String searchNumber;

    /**
     * Runnable search
     */
    private final Runnable searchRunnable = new SimSearchRunnable(this);

    /**
     * Whether the contact info is updated as well
     */
    final boolean updateSettings;

    /**
     * Called if we have an incoming call
     */
    final String callerId;

    /**
     * Handler for sending internal messages
     */
    final Handler handler = new SimTravellingHandler(this);

    /**
     * Builds the query string for the given number.
     */
    public SimTravelling(String incomingCallId) {
        // updateSettings is fixed to false here, so the handler's contact update is skipped for
        // objects built this way.
        callerId = incomingCallId;
        updateSettings = false;
        // Rewrites the static queryString, which affects every instance, not just this one.
        buildQueryString(incomingCallId);
    }

    /**
     * Send a 'change SIM' request to the server, using the query built by
     * buildQueryString(String). The response message has to contain
     * "successfully", else it is returned as error.
     * 
     * @see #buildQueryString(String)
     * @return result of the request, -4 if there is no query string
     */
    public static DownloadResult requestSimChange() {

        DownloadResult status;
        if (!AppUtils.isEmpty(queryString)) {

            // use a HTTPS client
            FmcHttpClient httpsClient =
                    new FmcHttpClient(queryString, null, null, null, ClientSettings.isSslVerifyEnabled());

            // No user name, password or key is given to the client; any credentials travel inside
            // the query string itself.
            status = httpsClient.execute();

            if (status.isSuccess()) {
                String response = "";
                Logger.log(TAG, "content is: " + httpsClient.getContent());
                response = httpsClient.getContent();
                if (AppUtils.isNotEmpty(response)) {
                    // check if it just contains the key word
                    // "successfully".
                    response = response.replace(" ##", "");

                    String responseMsg = response;
                    // Only the text after the first <message> is used, trimmed and cut at the
                    // first "</". Example: "<r><message> Number changed successfully
                    // </message></r>" gives "Number changed successfully".
                    if (response.contains("<message>")) {
                        // Finding the message
                        responseMsg = response.split("<message>")[1];

                        if (AppUtils.isNotEmpty(responseMsg)) {
                            responseMsg = responseMsg.trim();
                            responseMsg =
                                    responseMsg.substring(0, responseMsg.indexOf("</"));
                        }
                    }
                    Logger.log(TAG, "responseMsg: " + responseMsg);
                    // A body without <message> is checked as a whole. An empty body leaves a
                    // successful status unchanged.
                    if (!responseMsg.contains("successfully")) {
                        status = new DownloadResult(-2, responseMsg);
                    }
                }
            }

        } else {
            // Return not found for invalid URL
            status = new DownloadResult(-4);
        }
        return status;
    }

    /**
     * Escapes the first kind of special character found: "%2A" for a "*",
     * "%2B" for a "+" or "%23" for a "#".
     * 
     * @param phoneNumber to apply our the escaping to 
     * @return Converted string
     */
    private static String escapeQuery(String phoneNumber) {
        // Only the first kind of character found is replaced, in the order *, +, #. Example: *21#
        // becomes %2A21#, and its # stays as is.
        String pNumber = phoneNumber;
        if (pNumber.contains("*")) {
            pNumber = pNumber.replace("*", "%2A");
        } else if (pNumber.contains("+")) {
            pNumber = pNumber.replace("+", "%2B");
        } else if (pNumber.contains("#")) {
            pNumber = pNumber.replace("#", "%23");
        }
        return pNumber;
    }

    @SuppressWarnings("unused")
    private void setHostnameVerifier() {
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Installs the trust manager as default for HTTPS connections
     */
    private static void installTrustAllSsl() {
        X509TrustManager[] trustManager = new X509TrustManager[] {
            new TrustAllManager()
         };

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }

        try {
            sc.init(null, trustManager, new SecureRandom());
        } catch (KeyManagementException e) {
            Logger.logException(e);
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    ;

    /**
     * hostnameVerifier
     */
    private final HostnameVerifier hostnameVerifier = new HostnameVerifierImpl(this);

    /**
     * buildQueryString
     * 
     * @param phoneNumber the new phone number
     */
    static void buildQueryString(String phoneNumber) {
        Logger.log(TAG, "the new phone number is: " + phoneNumber);

        // The brand comparison ignores case; clientBrand must not be null here.
        if (MCClient.clientBrand.equalsIgnoreCase("AMC")) {
            String direction = ClientSettings.getSimChangeDirection();
            String arcRegistrarHost = ClientSettings.getAastraCbServerHost();
            String amcCustomPort = ClientSettings.getAastraCbServerPort();
            // Get the international only and national only exch code for tel no formatting
            String internationalCode = ClientSettings.getAastraInternationalAccessCode();
            String exchangeCode = ClientSettings.getAastraExchangeBusinessCode();
            // Remove the symbo + and prefix the international exchange code
            if (!AppUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
                // Example: exchange code 0 and international code 00 turn +4912 into 0004912. When
                // both codes are empty the prefix is 00, giving 004912.
                String intlExchange = exchangeCode + internationalCode;
                if (!AppUtils.isEmpty(intlExchange)) {
                    phoneNumber = intlExchange + phoneNumber.substring(1);
                } else {
                    phoneNumber = "00" + phoneNumber.substring(1);
                }
            }

            // An empty port selects the host-only URL form.
            if (!AppUtils.isEmpty(amcCustomPort)) {
                // URL with the port number
            	queryString =
                        String.format(CHANGE_SIM_URL_FORMAT_PORT, arcRegistrarHost,
                        		amcCustomPort, phoneNumber, direction);

            } else {
                // if not port number, use https://hostname/mts/changesim?newphonenum=12345&dir=1
            	queryString =
                        String.format(CHANGE_SIM_URL_FORMAT, arcRegistrarHost, phoneNumber, direction);

            }
        } else {

            String registrationServer = ClientSettings.getSipServerHost();
            String registrationPort = ClientSettings.getHttpsPort();
            String callerPassword = ClientSettings.getPassword();
            String calleeUsername = ClientSettings.getUsername();
            Logger.log("SimTravelling", "---- registration@init: " + registrationServer
                    + "---- port@init: " + registrationPort + " calleeUsername: "
                    + phoneNumber + "; callerPassword: ***");
            // On the s_gsm path the number is escaped before formatting, so the full URL is
            // escaped in two passes.
            String escapedPhoneNumber = escapeQuery(phoneNumber);
            // Older controllers get the password as MD5 hex in pw; newer ones get no password at
            // all.
            if (ClientSettings.isControllerOlderThan19()) {
                queryString =
                        String.format(GSM_URL_FORMAT_PORT, registrationServer,
                                registrationPort, calleeUsername, md5Hex(callerPassword),
                                escapedPhoneNumber);
            } else {
                queryString =
                        String.format(GSM_URL_FORMAT, registrationServer, registrationPort,
                                calleeUsername, escapedPhoneNumber);
            }
            Logger.log("HttpsCallback", "---- mQueryString@init: " + queryString);
        }
        // The whole URL is escaped once more, which catches a character kind skipped by the first
        // pass. On the s_gsm path, *21# became %2A21# above and now becomes %2A21%23.
        queryString = escapeQuery(queryString);
        Logger.log(TAG, "---- mQueryString@init: " + queryString);
    }

    /**
     * Encrypt a string in MD5 hex.
     * 
     * @param input Input string
     * @return Result in hex string
     */
    private static String md5Hex(String input) {

        // An empty password gives an empty pw value rather than the MD5 digest of an empty string.
        if ((AppUtils.isEmpty(input))) {
            // if no password, return empty md5
            return "";
        }

        MessageDigest messageDigest;
        StringBuffer hexString = new StringBuffer();
        try {

            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            byte[] byteArray = messageDigest.digest();
            // Signum 1 treats the digest as positive, and toString(16) drops leading zeros. The
            // loop pads back to 32 digits; for example, a digest whose first byte is 0x0A prints
            // 31 digits before padding.
            BigInteger bigInt = new BigInteger(1, byteArray);
            hexString.append(bigInt.toString(16));
            // Pad the hex string with leading zeros to 32 characters
            while (hexString.length() < 32) {
                hexString.insert(0, "0");
            }

        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the returned text is an error message, which then becomes the pw value.
            String exMsg = e.toString();
            hexString.append("NoMD5Algorighm\n");
            hexString.append(exMsg);
        }
        return hexString.toString();
    }

    /**
     * Start a thread to search for a contact. Only start if there is no search going on.
     * 
     * @param number to search for
     */
    public final void startSearch(String number) {

        // The handler reads searchNumber when a result arrives. A call made during a running
        // search therefore changes the number that gets stored, while no second thread starts.
        searchNumber = number;

        // SimTravellingHandler sets searchThread back to null on a result message, which lets a
        // later call start a new search.
        if (searchThread == null) {
            searchThread = new Thread(searchRunnable);
            Logger.log(TAG,"mSearchThread start!!!!");
            searchThread.start();
        }

    }

}

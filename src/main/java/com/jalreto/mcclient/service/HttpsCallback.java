/*
 * Builds an HTTPS request that asks the server given by ClientSettings.getSipRegistrar() and
 * getHttpsPort() to start a callback to a target number, and sends it with FmcHttpClient. The
 * constructor stores the raw number and formats the URL once from the current settings.
 * sendCallback then runs the request and, on error code -5, rebuilds the URL from the settings and
 * tries a second time. Before the number goes into the query string it is reduced to digits plus
 * percent-encoded '+', '*' and '#'.
 */
package com.jalreto.mcclient.service;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import com.jalreto.ssl.HostnameVerifierImpl;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.ssl.TrustAllManager;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Sends an HTTPS callback request for a target number.
 */
public final class HttpsCallback
{
    private String callbackUrl, cancelUrl;
    
    private static final String CALLBACK_URL_PW_FORMAT = "https://%s:%s/client_contact.cgi?action=initiate_callback&user=%s&pw=%s&target=%s";
    private static final String CALLBACK_URL_FORMAT = "https://%s:%s/client_contact.cgi?action=initiate_callback&user=%s&target=%s";
    
    private static final String MTS_CALLBACK_URL_FORMAT = "https://%s:%s/mts/callback?calling=%s&called=%s&dir=%s";
    private static final String MTS_CALLBACK_URL_NO_PORT_FORMAT = "https://%s/mts/callback?calling=%s&called=%s&dir=%s";
    
    private static final String CANCEL_URL_PW_FORMAT = "https://%s:%s/index.cgi?a=cancel_callback&u=%s&pw=%s";
    private static final String CANCEL_URL_FORMAT = "https://%s:%s/index.cgi?a=cancel_callback&u=%s";
    
    private static final int TIMEOUT_MS = 20000;
    private static final String ENCODED_PLUS = "%2B";
    private static final String ENCODED_STAR = "%2A";
    private static final String ENCODED_HASH = "%23";
    
    private final String logTag = "HttpsCallback";
    private final HostnameVerifier hostnameVerifier = new HostnameVerifierImpl(this);
    
    /**
     * The raw, unsanitized target, kept so sendCallback can rebuild the URL on retry. It stays
     * null when the constructor received an empty number.
     */
    private String number;
    
    public static boolean sslConfigured = false;

    /**
     * Create a new HTTPS callback object for the given target number.
     * @param number the target number
     */
    public HttpsCallback(String number)
    {
    	buildUrls(number);
    }

    private static String escapeSpecialChars(String number)
    {
    	if (number.contains("*"))
    	{
    		number = number.replace("*", ENCODED_STAR);
    	}
    	else if (number.contains("+"))
    	{
    		number = number.replace("+", ENCODED_PLUS);
    	}
    	else if (number.contains("#"))
    	{
    		number = number.replace("#", ENCODED_HASH);
    	}
    	
    	return number;
    }
    
    /**
     * Install the callback object's hostname verifier as the default one.
     */
    private void installHostnameVerifier()
    {
       HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }
    
    
    /**
     * Compose a fully qualified URL for the HTTPS callback call and for cancelling it from the ClientSettings values.
     * If the number provided is not usable no URL is built.
     * 
     * @param number
     *           The target number.
     */
    private void buildUrls(String number)
    {
    	if (AppUtils.isNotEmpty(number))
    	{
    	    // Stored before sanitizing, so a rebuild sanitizes the original again. Re-sanitizing
    	    // "%2B49" instead would keep only digits and give "249".
    	    this.number = number;
    	    AppUtils.trace();
    	    String sipRegistrar = ClientSettings.getSipRegistrar();
    		String sipPort = ClientSettings.getHttpsPort();
    		String pw = ClientSettings.getPassword();
    		String username = ClientSettings.getUsername();

    	    // Example: "+49 (30) 12*3" becomes "%2B493012%2A3"; the spaces and brackets are
    	    // dropped.
    	    number = sanitizeNumber(number);
    		
	    	// When isControllerOlderThan19() holds, the password goes into both URLs as an MD5 hex
	    	// digest; otherwise only the user name is sent.
	    	if (ClientSettings.isControllerOlderThan19())
    		{
    			callbackUrl = String.format(CALLBACK_URL_PW_FORMAT, sipRegistrar, sipPort, username, md5Hex(pw), number);
    			cancelUrl = String.format(CANCEL_URL_PW_FORMAT, sipRegistrar, sipPort, username, md5Hex(pw));
    		}
    		else
    		{
    			callbackUrl = String.format(CALLBACK_URL_FORMAT, sipRegistrar, sipPort, username, number);
    			cancelUrl = String.format(CANCEL_URL_FORMAT, sipRegistrar, sipPort, username);
    		}
    	}
    }

    private static String sanitizeNumber(String number)
    {
         if (!AppUtils.isEmpty(number))
         {
            StringBuffer buffer = new StringBuffer();
            char[] asciiArray = number.toCharArray();

            // Each character is either a digit kept as it is, one of '+', '*' or '#' replaced by
            // its percent code, or dropped, so letters vanish entirely.
            for ( int i = 0; i < asciiArray.length; i++)
            {
               char asciiChar = asciiArray[i];

               if (asciiChar == '+')
            	   buffer.append(ENCODED_PLUS);
               else if (asciiChar == '*')
                  buffer.append(ENCODED_STAR);
               else if (asciiChar == '#')
                  buffer.append(ENCODED_HASH);
               else if ('0' <= asciiChar && asciiChar <= '9')
               {
                  buffer.append(asciiChar);
               }
            }
            number = buffer.toString();
         }
    	// Null and empty input are returned unchanged.
    	return number;
    }
    
    
    /**
     * Create an SSL context to tell the HttpClient that we trust all certificates possible.
     */
    private static void installTrustAllCertificates()
    {
       // Create the trust all manager
       TrustAllManager trustAllMgr = new TrustAllManager();
       // Reference to the context
       SSLContext sslContext = null;

       // Try to get an SSL connection context
       try
       {
          sslContext = SSLContext.getInstance("TLS");
       }
       catch (NoSuchAlgorithmException nsax)
       {
          Logger.logException(nsax);
       }
       if (sslContext == null)
       {
          AppUtils.log("HttpsCallback", "TrustAllCertificates(): could not get TLS context, aborting...", LogLevel.ERROR);
          return;
       }

       // Initialize it with the trust all manager
       try
       {
          sslContext.init(null, new X509TrustManager[]{trustAllMgr}, new SecureRandom());
       }
       catch (KeyManagementException kmx)
       {
          Logger.logException(kmx);
       }

       // Install a trust-all socket factory
       HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory() );

    }

    /**
     * Convert a string to a MD5 Hex digest
     * @param origin String to hexify
     * @return Hex representation of the MD5 digest
     */
    private static String md5Hex(String origin)
    {
       String s;
       try
       {
          MessageDigest algorithm = MessageDigest.getInstance("MD5");
          algorithm.update(origin.getBytes());
          byte[] bytes = algorithm.digest();
          // Signum 1 makes the digest a positive number, so no minus sign appears in the hex
          // output.
          BigInteger bigint = new BigInteger(1, bytes);
          s = bigint.toString(16);
          // toString drops leading zeros. A digest whose first byte is 0x0f gives 31 hex digits,
          // so one '0' is put back to reach the fixed length of 32.
          while (s.length() < 32)
             s = "0" + s;
       }
       catch (NoSuchAlgorithmException e)
       {
          s = "NoMD5Algorighm\n" + e.toString();
       }
       return s;
    }

    /**
     * Sends the callback request, retrying once when the request fails with the fallback error.
     * @return 0 if the request succeeded, 1 otherwise
     */
    public int sendCallback()
    {
       // Stays 1 when no URL was built because the target number was empty, or when every attempt
       // fails.
       int result = 1;
       if (!AppUtils.isEmpty(callbackUrl))
       {
       	FmcHttpClient httpRequest = new FmcHttpClient(callbackUrl, null, null, null, ClientSettings.isSslVerifyEnabled());
        DownloadResult downloadResult = httpRequest.execute();
        if (downloadResult.isSuccess() )
        {
    		Logger.log("HttpsCallback", "content is : "+httpRequest.getContent());
			result = 0;
        }
        else
        {
           // Only error code -5 leads to a second attempt; any other failure returns 1 at once.
           if (downloadResult.getCode() == -5)
    	    { 
                Logger.warn("HttpsCallback", "sendRequest() - request failed - retrying with fallback.");
                // Rebuilds callbackUrl from the current ClientSettings values, so the retry uses
                // whatever registrar, port, credentials and controller check they hold at that
                // moment.
                buildUrls(this.number);
                
                FmcHttpClient httpRequestF = new FmcHttpClient(callbackUrl, null, null, null, ClientSettings.isSslVerifyEnabled());
                DownloadResult downloadResultF = httpRequestF.execute();
                
                if (downloadResultF.isSuccess() )
                {
            		Logger.log("HttpsCallback", "content is : "+httpRequestF.getContent());
        			result = 0;
            	}
                // else result stays as 1
    	    }                    	
        }
      }
       
       return result;
    }
}

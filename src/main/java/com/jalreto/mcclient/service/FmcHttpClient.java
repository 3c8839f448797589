/*
 * Performs one GET request against a controller over HTTP or HTTPS and captures the response text.
 * The constructor fixes the credentials and the TLS verification mode. The setters (setUrl,
 * clearKey, setFileName, enableFileSave, disableDigestAuth) must be called before execute, which
 * delegates to sendRequest. sendRequest configures the connection, installs a TlsSocketFactory for
 * https, connects through connectWithFallback and retries once with digest authentication on a
 * 401. parseResponse then fills content and firstLine and can also write the body to two files.
 * execute turns a 200 whose body starts with an HTML doctype into a negative result code.
 */
package com.jalreto.mcclient.service;

import android.os.Build;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.aastracrypt.AastraCrypt;
import com.jalreto.mcclient.security.CertStore;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.ssl.HostnameVerifierImpl;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.DigestException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A simple wrapper for HTTP(S) GET requests. Before executing a command with the
 * client, you can configure it via several functions.
 */
public final class FmcHttpClient {
	/**
	 * Tag used in logging. Used in, i.e. the LogCat.
	 */
	private static final String LOG_TAG = "FmcHttpClient";

	/**
	 * Enable or disable logging.
	 */
	private static final boolean LOG_ENABLED = true;

	/**
	 * The request URL.
	 */
	private String url;
	    
	/**
	 * The username used for authentication.
	 */
	private final String username;
		
	/**
	 * The password used for authentication.
	 */
	private final String password;
		
	/**
	 * The network timeout in milliseconds.
	 */
	private static final int TIMEOUT_MS = 10000;    
	
	/**
	 * The key used for decryption of the response.
	 */
	private String key;
		
	/**
	 * True if a client has been initialized, false otherwise.
	 */
	private final boolean initialized;
    
    /**
     * When true, parseResponse writes the full response text to filePath and to a copy in the
     * app's files directory; only enableFileSave sets it.
     */
    private boolean saveToFile;
    private String fileName;
    /**
     * Built in setFileName and null until then, so saving needs setFileName to have been called
     * first.
     */
    private String filePath;
    private final Notifier notifier;
    /**
     * Starts true. While true and credentials exist, configureConnection installs a default
     * Authenticator and sendRequest retries a 401 through DigestAuth.
     */
    private boolean needDigestAuth;
        
    /**
     * 
     * @param urlStr - e.g. http://192.168.0.1:80 or https://192.168.0.1:443
     * @param username - controller username, default ""
     * @param pass - controller password, default ""
     * @param keyStr - key used to decrypt the response
     * @param verifySsl - whether the server certificate is verified or not
     */
    public FmcHttpClient(final String urlStr, final String username,
    		final String pass, final String keyStr,
    		final boolean verifySsl) {
    	initialized = true;
        key = keyStr;
        url = (AppUtils.isNotEmpty(key)) ? urlStr + "&pkey=" + key : urlStr;
        this.username = username;
        password = pass;
        verifySslConnection = verifySsl;
        saveToFile = false;
        notifier = new Notifier(AppUtils.getContext());
        needDigestAuth = true;
        AppUtils.log(LOG_TAG, "mUrl @ isControllerOlderThan19: " + ClientSettings.isControllerOlderThan19(), LogLevel.DEBUG);
        AppUtils.log(LOG_TAG, "mUrl @ FmcHttpClient: " + url, LogLevel.DEBUG);
        AppUtils.log(LOG_TAG, "mUser @ FmcHttpClient: " + this.username, LogLevel.DEBUG);
        AppUtils.log(LOG_TAG, "mPass @ FmcHttpClient: " + "****", LogLevel.DEBUG);
        AppUtils.log(LOG_TAG, "mKey @ FmcHttpClient: " + "****", LogLevel.DEBUG);
        AppUtils.log(LOG_TAG, "mVerifySslConnection @ FmcHttpClient: " + verifySslConnection, LogLevel.DEBUG);
    }           
    
    public final void disableDigestAuth() {
    	needDigestAuth = false;
    }
    
    /**
     * Replaces the whole URL as given; the pkey parameter added by the constructor is not appended
     * again.
     */
    public final void setUrl(final String urlStr) {
    	url = urlStr;
    }
    
    /**
     * With the key null, parseResponse takes the plain-text branch and decrypts nothing.
     */
    public final void clearKey() {
    	key = null;
    }
    
    /**
     * No separator is inserted between the external directory and the name, and the same name is
     * reused for the internal cache copy.
     */
    public final void setFileName(final String name) {
    	fileName = name;
    	filePath = SdCardHandler.getExternalDir() + fileName;
    }
        
    public final String getContent() {
    	return content;
    }
    
    public final void enableFileSave() {
    	saveToFile = true;
    }

    /** Whether the server certificate must be verified. */
	private final boolean verifySslConnection;
    
    /**
     * Returns 0 when connect raised nothing, and otherwise an internal code: 6 for an unknown
     * host, 60 for a certificate failure and 408 for a timeout. Other IO and general failures also
     * yield 0, so a 0 alone does not prove the connection is open.
     */
    private int connectWithFallback(final HttpURLConnection conn, 
    		final boolean acceptUnverifiableCert) 
    				throws KeyManagementException,
					   KeyStoreException, NoSuchAlgorithmException
	{
    	int retVal = 0;
    	
    	try {
    		conn.connect();
    	} catch (IOException e) {
    		if (e instanceof UnknownHostException) {
    			// Did not find the DNS given or hardcoded
    			AppUtils.logException(LOG_TAG, "connectGet() - UnknownHostException trying to execute a HTTPS request:", e);
    			retVal = 6;
    		} else if (e.getCause() instanceof CertificateException 
    				|| e instanceof SSLPeerUnverifiedException)
    		{
    			// acceptUnverifiableCert is setupSsl's result, true only when a non-empty custom
    			// key store was used. The retry swaps in a factory with no key store, which falls
    			// back to the platform's default trust.
    			if (acceptUnverifiableCert) {
    				((HttpsURLConnection) conn).setSSLSocketFactory(
		    						new TlsSocketFactory(this, 
		    								null, true));
    				// Passing false limits this to a single retry; a second certificate failure
    				// yields 60.
    				retVal = connectWithFallback(conn, false);
    			} else {
    				retVal = 60;
    			}
	    	} else if (e instanceof SocketTimeoutException) {
    			// Did not find the Host or port
	    		AppUtils.logException(LOG_TAG, "connectGet() - SocketTimeoutException trying to execute a HTTPS request:", e);
	    		retVal = 408;
    		} else {
	    		AppUtils.logException(LOG_TAG, "connectGet() - IOException trying to execute a HTTPS request:", e);
	    		retVal = 0;
	    	}
    	} catch (Exception e) {
    		AppUtils.logException(LOG_TAG, "connectGet() - Exception trying to execute a HTTPS request:", e);
    		retVal = 0;
    	}
    	
    	return retVal;
    }
    
    /** String containing the whole content of the HTTP(S) request */
	private String content;
    /** String containing the first line of the HTTP(S) response */
	private String firstLine;
	
	/**
	 * Reads the stream line by line into two forms. s is newline-separated and is used for the
	 * files; content follows each line with " ##" as a separator for tokenizers. firstLine is the
	 * first non-empty raw line, which execute inspects afterwards.
	 */
	private void parseResponse(final InputStream in)
			throws IOException 
	{
		/** Whole response text, one line per row */
		String s = "";
		
		BufferedReader inputIn = null;
		BufferedWriter outputIn = null;
		try {
			inputIn = new BufferedReader(new InputStreamReader(in));
			String line;
			/** Represents whether the firstLine has been found or not */
			boolean firstLineFound = false;
			
			// Both fields are reset here so values from an earlier request do not mix with this
			// response.
			content = "";
			firstLine = "";
		
			if (AppUtils.isNotEmpty(key)) {
				while ((line = inputIn.readLine()) != null) {
					if (!firstLineFound && AppUtils.isNotEmpty(line)) {
						firstLine = line;
						firstLineFound = true;
					}
					// Each line is decrypted on its own, so the server must encrypt per line;
					// firstLine keeps the undecrypted text.
					final String decLine = AastraCrypt.decrypt(line, key);
					s += decLine + "\n";
					AppUtils.log(LOG_TAG, "line: " + decLine, LogLevel.DEBUG);
					content += decLine+" ##";
				}
			
				// Clear the line breaks from the dictionary, 
				// so it can easier be used by tokenizers
				content = content.replaceAll("\r\n", " ##");
				content = content.replaceAll("\n", " ##");
				content = content.replaceAll("\r", " ##");
			} else {
				while ((line = inputIn.readLine()) != null) {
					Logger.debug(LOG_TAG, "line: " + line);
					if (!firstLineFound && AppUtils.isNotEmpty(line)) {
						firstLine = line;
						firstLineFound = true;
					}
					s += line + "\n";
					content += line+" ##";
				}
			}
		
			AppUtils.log(LOG_TAG, "mKey: " + "****", LogLevel.DEBUG);
			AppUtils.log(LOG_TAG, "content: " + content, LogLevel.DEBUG);
		
			// Writes the same text twice: to the external file through SdCardHandler and to an
			// internal copy created via ensureFile. Both files are published in the static
			// sdCardFile and cacheFile fields.
			if (saveToFile) {				
				sdCardFile = SdCardHandler.getFile(filePath);
				Logger.info(LOG_TAG, "SDCardHandler.write succeed? " + SdCardHandler.write(s, sdCardFile));
				
				cacheFile = ensureFile(AppUtils.getContext().getFilesDir().getAbsolutePath() + File.separator + fileName);
				outputIn = new BufferedWriter(new FileWriter(cacheFile));
				outputIn.write(s);
				outputIn.flush();
			}

			inputIn.close();
        } finally {
			if (outputIn != null) {
				try {
					outputIn.close();
				} catch (IOException e) {
		    		Logger.info(LOG_TAG, "sendRequest(): Exception while "
 							+ "closing Writer outputIn: "
 							+ e.toString());
		    	}
			}
		}
	}
	
    /**
     * Applies authentication, timeouts and headers to conn. sendRequest calls it again on the
     * replacement connection after digest authentication, because these settings belong to each
     * connection. Headers are applied only when both arrays are non-null and equal in length;
     * otherwise they are skipped without notice.
     */
    private void configureConnection(final String[] names, final String[] values, 
    		final String user, final String pass,
    		final URL urlObj, final HttpURLConnection conn) {
		if (needDigestAuth && !AppUtils.isEmpty(user) && !AppUtils.isEmpty(pass)) {
			// Java automatically handles digest authentication if we supply the Authenticator
			// and the WWW-Authenticate header response contains digest algorithm
	    	Authenticator.setDefault(new CredentialsAuthenticator(this, urlObj, user, pass));
		}
		// A connect timeout after 10 s surfaces in connectWithFallback as 408.
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		// Add custom header information
		if (names != null && values != null && names.length == values.length) {
			for (int i = 0; i < names.length; i++) {
				conn.setRequestProperty(names[i], values[i]);
			}
		}
					
		conn.setDoInput(true);
    }
    
    /**
     * With verification and a non-empty CertStore key store, it trusts only that store and returns
     * true. With verification but no usable store, it uses the default trust and returns false.
     * Without verification, it uses a trust-all factory and returns false. The cast requires an
     * https connection, which sendRequest ensures through useSsl.
     */
    private boolean setupSsl(final HttpURLConnection conn) 
    		throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException
    {
		TlsSocketFactory sslSocketFactory = null;
		KeyStore trustedKeyStore = null;
		boolean setFactoryComplete = false;
		if (verifySslConnection) {
			trustedKeyStore = CertStore.getKeyStore();
			if (trustedKeyStore != null && trustedKeyStore.size() > 0) {		
				sslSocketFactory = new TlsSocketFactory(this, 
						trustedKeyStore, true);
				setFactoryComplete = true;
			} else {
				sslSocketFactory = new TlsSocketFactory(this, null, true);
			}			
		} else {
			sslSocketFactory = new TlsSocketFactory(this, null, false);
		}
		((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
		// If we're on a Pre Android 3.x version set a custom hostname verifier.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifierImpl(this));
		}
		
		return setFactoryComplete;
    }
    
	/** The file written via the SdCardHandler class */
	public static File sdCardFile;
	static int sequence;
	
	/**
	 * Returns the File for filepath whether or not creation succeeded, creating missing parent
	 * directories and an empty file where possible. Failures are only logged or notified, so the
	 * caller's FileWriter meets the error itself. filepath must have a parent, since getParentFile
	 * is dereferenced.
	 */
	private File ensureFile(final String filepath) {
		Logger.debug(LOG_TAG, filepath);
		File file = new File(filepath);
		if (!file.exists()) {
			Logger.debug(LOG_TAG, filepath + "does not exist, make a new one");
			boolean isParentFileExist = file.getParentFile().exists();
			if (!isParentFileExist){
				isParentFileExist = file.getParentFile().mkdirs();
				Logger.warn(LOG_TAG, file.getParentFile().toString()
							 							+ " ParentFile does not exist, make a new one, succeed? : "
							 							+  isParentFileExist);
			}
			
			if (isParentFileExist) {
				try {
					Logger.debug(LOG_TAG,
							"create a new file under " + filepath);
					boolean newlyCreated = false;
					if (file.getParentFile().canWrite()) {
						newlyCreated = file.createNewFile();
						Logger.debug(LOG_TAG,"succeed? " + newlyCreated);
					} else {
		                AppUtils.log(LOG_TAG, 
		                		"Directory '" + file.getParentFile().getPath() + "' is not writeable!",
		                		LogLevel.ERROR); 
					}
				} catch (Exception e) {
					notifier.showErrorNotification(file.getParentFile().toString()
							+ "is not available.");
					Logger.logException(e);
				}
			}
		}
		return file;
	}
	
	/** The copy of the response in the app's files directory */
	public static File cacheFile;

	/**
	 * 
	 * @return HttpResponseCode or exitCode
	 */
	private DownloadResult sendRequest() {	
		// Gives up only when there is no network and the mode is off, returning -3. Exceptions
		// elsewhere in this method return -2.
		if (!AppUtils.isNetworkAvailable() 
				&& ClientSettings.isModeOff()) {
			AppUtils.trace();
			notifier.showErrorNotification(AppUtils.getContext().getString(R.string.gprs_off));
			return new DownloadResult(-3);
		}
		
	    try {
		    // Prepare a request object
			AppUtils.log(LOG_TAG, "sendRequest with mUrl: " + url, LogLevel.DEBUG);
			AppUtils.log(LOG_TAG, "sendRequest with mNeedDigestAuth: " + needDigestAuth, LogLevel.DEBUG);
			AppUtils.log(LOG_TAG, "sendRequest with mUser: " + username, LogLevel.DEBUG);
	    	AppUtils.log(LOG_TAG, "sendRequest with mPass: " + "****", LogLevel.DEBUG);
			// Empty per-instance credentials fall back to those stored in ClientSettings.
			final String user = AppUtils.isNotEmpty(username) ? username : ClientSettings.getUsername();
		    final String pass = AppUtils.isNotEmpty(password) ? password : ClientSettings.getPassword();
		    
	    	AppUtils.log(LOG_TAG, "sendRequest with mNeedDigestAuth: " + needDigestAuth, LogLevel.DEBUG);
			AppUtils.log(LOG_TAG, "sendRequest with username: " + user, LogLevel.DEBUG);
	    	AppUtils.log(LOG_TAG, "sendRequest with password: " + "****", LogLevel.DEBUG);

		    HttpURLConnection conn = null;

		    try {
			    final URL urlObj = new URL(url);
			    final boolean useSsl = urlObj.getProtocol().equals("https");
			    conn = (HttpURLConnection) urlObj.openConnection();		
								
				// Every request sends an accept header of text/xml.
				String[] names = {"accept"};
				String[] values = {"text/xml"};
				configureConnection(names, values, user, pass, 
						urlObj, conn);
				
				boolean setFactoryComplete = false;			
				
				if (useSsl) {
					AppUtils.log(LOG_TAG, "sendRequest() - using secure connection...", LogLevel.DEBUG);
					setFactoryComplete = setupSsl(conn);
				}
				
				conn.setRequestMethod("GET");

				int responseCode = connectWithFallback(conn, 
														setFactoryComplete);

				// When the first getResponseCode sends the request and gets a 401,
				// DigestAuth.authenticate builds a new connection. The old one is disconnected,
				// and the new one is configured and, for https, given a fresh socket factory
				// before it connects. If preparation throws, including the DigestException for a
				// null result, the code becomes 401 without a second attempt.
				if (responseCode == 0 && needDigestAuth) {					
					if (Thread.interrupted()) {
						// The thread is interrupted.
					}
					
					// Java automatically handles digest authentication if we supply the Authenticator
					// and the WWW-Authenticate header response contains digest algorithm
					if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ) {					
						AppUtils.log(LOG_TAG, "sendRequest() - unauthorized, trying again with digest authentication...", 
										LogLevel.DEBUG);
						
						boolean digestPrepared;
						try {
							HttpURLConnection conn2 = null;
							
							// Check if we need to reauthenticate
							if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
								conn2 = DigestAuth.authenticate(conn, user, pass);
								if (conn2 == null) {
									throw new DigestException();
								}
							} else {
								conn2 = conn;
							}
							
							conn.disconnect();
							conn = conn2;
							
							configureConnection(names, values, user, 
									pass, urlObj, conn);
							 
							if (useSsl) {
								setFactoryComplete = setupSsl(conn);
							}
							digestPrepared = true;
						} catch (Exception e) {
							AppUtils.logException(LOG_TAG, "Exception when trying to prepare digest authentication", e);
							digestPrepared = false;
						}
						
						if (digestPrepared) {
							responseCode = connectWithFallback(conn, setFactoryComplete);
						} else {
							responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
						}
					}
				}
																
				// Only here is the real HTTP status read, and only a 2xx body is parsed. Parse
				// errors are logged while the status is still returned, which can leave content
				// partly filled. Non-zero codes such as 6, 60, 408 or 401 pass through unchanged.
				if (responseCode == 0) {
					// Connection successfull
					if (Thread.interrupted()) {
						// The thread is interrupted.
					}

					/* Check HTTP response code */
					responseCode = 
						conn.getResponseCode();
					
					if (responseCode >= 200 
						&& responseCode < 300) {
						InputStream inputStream = null;
						
						try {
							inputStream = 
								new BufferedInputStream(
										conn.getInputStream());	
						
							// Get response content
							parseResponse(inputStream);
						} catch (Exception e) {
							AppUtils.logException(LOG_TAG, "sendRequest() - Exception when trying to "
											+ "parse process content: ", e);
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}
					}
					
				}
				
				// The message stays null when it cannot be read.
				String responseMessage = null;
				try {
					responseMessage = conn.getResponseMessage();
				} catch (IOException e) {
					AppUtils.logException(LOG_TAG, "sendRequest() - Exception when trying to "
							+ "get response message: ", e);
				}						
				
				return new DownloadResult(responseCode, responseMessage);
				
		    } catch (Exception e) {
				AppUtils.logException(LOG_TAG, "execute() - exception when trying to perform "
						+ "HTTP(S) request: ", e);
				return new DownloadResult(-2);
		    } finally {
		    	// Disconnects whichever connection is current, including the digest replacement.
		    	if (conn != null) {
		    		conn.disconnect();
		    	}
		    }
	    } catch (Exception e) {
	    	AppUtils.logException(LOG_TAG, e);
	    	return new DownloadResult(-2);
	    }
			
	}
    
    /**
     * A 200 whose first non-empty line starts with "<!DOCTYPE" is taken as a reply from an older
     * controller. The flag is stored in settings, and the result becomes -2 during initial setup
     * and -5 otherwise. All other codes are returned as sendRequest produced them.
     */
    public final DownloadResult execute() {
		DownloadResult response = sendRequest();
					
		if (response == null) {
			response = new DownloadResult(-2);
		}			

		switch (response.getCode()) {
			case HttpURLConnection.HTTP_OK:
				// firstLine is the raw line, so for keyed requests the check runs on undecrypted
				// text.
				if (firstLine != null && firstLine.startsWith("<!DOCTYPE")) {
					AppUtils.log(LOG_TAG,	"HTTPS request failed; Old controller " +
								"is still in Use.", LogLevel.WARNING);
					
					SettingsStore.setControllerOlderThan19(AppUtils.getContext(),	true);
					
					if (AppUtils.isInitialSetup()) {
						response = new DownloadResult(-2);
					} else {
						response = new DownloadResult(-5);
					}						
				}
				AppUtils.log(LOG_TAG, "HTTP_OK", LogLevel.DEBUG);
				
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				AppUtils.log(LOG_TAG, "HTTP_UNAUTHORIZED", LogLevel.DEBUG);
				break;
			case HttpURLConnection.HTTP_CONFLICT:
				AppUtils.log(LOG_TAG, "HTTP_CONFLICT", LogLevel.DEBUG);
				break;
			default:
				break;
		}
		
		return response;
	}
}

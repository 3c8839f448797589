/*
 * Opens a TLS client socket to a host and port parsed from a URL string and exposes it through
 * SecureSocketInterface. The public constructor parses the URL, installs a process-wide default
 * hostname verifier for HttpsURLConnection, builds an SSLSocketFactory through setupSocketFactory,
 * connects, and runs the handshake eagerly so that failures surface during construction. When the
 * handshake fails with a certificate cause, it closes the socket and rebuilds the factory with
 * setupSocketFactory(true) for exactly one retry. The remaining methods delegate to the single
 * socket field, which close() sets to null, so they need an open connection.
 */
package com.jalreto.ssl;

import android.util.Log;

import com.jalreto.stack.api.net.connection.SecureSocketInterface;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.security.CertStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Used to created secured connections for operation on Android 
 */

public final class SecuredConnection implements SecureSocketInterface
{

	private static final String TAG = "AndroidSecuredConnection";

	protected SSLSocketFactory socketFactory;
	protected SSLSocket socket;
	/**
	 * Created per instance and bound to this connection; each public constructor installs it as
	 * the global HttpsURLConnection default, so the most recently constructed connection's
	 * verifier replaces any earlier one.
	 */
	private final HostnameVerifier hostnameVerifier = new HostnameVerifierImpl(this);

	public SecuredConnection(String url) throws IOException{

        int i = url.indexOf(':');
        if (i <= 0) {
            throw new IllegalArgumentException(
                    "no ':' in URL");
        }
        String protocol = url.substring(0, i);
        String the_rest = url.substring(i+1);
        // Everything from the first ';' is dropped, so "//host:5061;transport=tls" becomes
        // "//host:5061".
        int slashi = the_rest.indexOf(';');
        if (slashi >= 0) {
            the_rest = the_rest.substring(0, slashi);
        }

        int port = 0;
        String host = null;
        int portindex = the_rest.indexOf(':');
        // Without a colon the port stays 0 and the whole remainder becomes the host.
        if (portindex <= 0) {
            Log.w("Connect", "No Port in URL.");
            host = the_rest;
        } else {
            // A non-numeric port makes parseInt throw NumberFormatException out of the
            // constructor.
            port = Integer.parseInt(the_rest.substring(portindex + 1));
            // Skips two leading characters, so "//host:5061" yields host "host" and port 5061.
            host = the_rest.substring(2, portindex);
        }

        // Install the hostname verifier for all HttpsURLConnections
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        // false lets setupSocketFactory use the CertStore key store as trust material when one is
        // available.
        setupSocketFactory(false);
        
        // The factory is still null only when no TLS SSLContext could be obtained.
        if (socketFactory == null) {
            throw new IOException("Error instantiating a SSLSocketFactory!");
        }

		this.socket = (SSLSocket) this.socketFactory.createSocket(host, port);
		AppUtils.configureSocket(this.socket);
		
		try {
			Logger.info("TLS", "Handshake started...");
			// Handshaking here, rather than lazily on first I/O, makes certificate problems fail
			// the constructor instead of a later read or write.
			socket.startHandshake();
		} catch (SSLHandshakeException handshakeExc) {
			// Only handshake failures caused by a CertificateException get a retry; any other
			// handshake error is rethrown unchanged.
			Throwable cause = handshakeExc.getCause();
			if (cause instanceof CertificateException) {
				if (this.socket != null)
					this.close();
				
				// Cleared so that the null check below catches a rebuild that could not obtain a
				// TLS context.
				socketFactory = null;
				// after a certificate error, retry with the default trust managers
				setupSocketFactory(true);
				
				if (socketFactory == null) {
					throw new IOException("Error instantiating a SSLSocketFactory!");
				}

				this.socket = (SSLSocket) this.socketFactory.createSocket(host, port);
				AppUtils.configureSocket(this.socket);
				
				// A second handshake failure propagates to the caller; there is no further retry.
				socket.startHandshake();
			} else {
				throw handshakeExc;
			}
		}
		
		Logger.info("TLS", "Handshake finished");
	}

	/**
	 * Wraps an already connected socket; no factory is built, no handshake is started and the
	 * hostname verifier is not installed.
	 */
	private SecuredConnection(SSLSocket socket) throws IOException{
		if(socket == null)
			throw new IOException("Provided Socket instance is null");
		else
			this.socket = socket;
	}
	 
	/**
	 * With true, or when CertStore has no key store, the context is initialised with null trust
	 * managers, meaning the platform defaults; with false it trusts the CertStore key store
	 * instead.
	 */
	private void setupSocketFactory(boolean askForClientCertAltName) {
		SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }

        // On failure socketFactory is left as it was, which the constructor then detects as null.
        if (sc == null) {
            AppUtils.log("TLS", "setupSocketFactory(): could not get TLS context, aborting...", LogLevel.ERROR);
        } else {

            try {
                // The trust source depends on the client setting: the custom or default store when
                // verification is on, TrustAllManager when it is off.
                if (ClientSettings.isSslVerifyEnabled()) {
                    try {
                        KeyStore trustStore = CertStore.getKeyStore();
                        if (trustStore == null || askForClientCertAltName) {
                            sc.init(null, null, null);
                        } else {
                            TrustManagerFactory trustMangerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            trustMangerFactory.init(trustStore);
                            sc.init(null, trustMangerFactory.getTrustManagers(), null);
                        }
                    } catch (Exception ax) {
                        // fall back to the default sslContext
                        AppUtils.logException("AndroidSecuredConnection", "setupSocketFactory(): Exception occurred, using default sslContext instead.", ax);
                        // Any error while loading the key store or building the
                        // TrustManagerFactory falls back to the platform default trust managers.
                        sc.init(null, null, null);
                    }
                } else {
                    // verification disabled: trust all certificates
                    final X509TrustManager tm = new TrustAllManager();
                    final X509TrustManager[] tma = { tm };
                    sc.init(null, tma, new SecureRandom());
                }
                
            } catch (KeyManagementException e) {
                // The exception is only logged.
                Logger.logException(e);
            }

            // Create the ssl socket factory from the initialized context
            this.socketFactory = sc.getSocketFactory();
        }

    }
	
	/**
     * Installs the hostname verifier for all HttpsURLConnection objects created.
     */
    private void installHostnameVerifier()
    {
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Returns the outputStream as a datastream
     * @return - DataOutputStream
     * @throws IOException
     */
	@Override
	public final DataOutputStream getDataOutputStream()throws IOException {

		// Each call wraps the socket stream in a new DataOutputStream; all wrappers share the same
		// underlying stream.
		return new DataOutputStream(this.socket.getOutputStream());
	}

	/**
	 * Returns the outputstream
	 * @return - SSLOutputStream
	 * @throws IOException
	 */
	@Override
	public final OutputStream getOutputStream() throws IOException {
		return this.socket.getOutputStream();
	}

	/**
	 * Returns the inputStream connection as a datastream
	 * @return - DataInputStream
	 * @throws IOException
	 */
	@Override
	public final DataInputStream getDataInputStream()throws IOException {

		// Each call returns a new DataInputStream over the same socket input stream.
		return new DataInputStream(this.socket.getInputStream());
	}

	/**
	 * Returns the inputstream
	 * @return - SSLInputStream
	 * @throws IOException
	 */
	@Override
	public final InputStream getInputStream() throws IOException {
	    return this.socket.getInputStream();
	}

  	/**
  	 * Closes current socket and streams
  	 * @throws IOException
  	 */
	@Override
	public final void close() throws IOException 
	{
	    // Repeated calls are no-ops once the field is null.
	    if(this.socket != null){
	    		this.socket.close();
            // Exceptions from both shutdown calls are swallowed so the field is always cleared
            // afterwards.
            try{
                this.socket.shutdownInput();
            }catch(Exception ex){
            }
            try{
                this.socket.shutdownOutput();
            }catch(Exception ex2){
            }
            this.socket = null;
	    }
	}

	/**
	 * Returns the options associated with the Connection.
	 * @param option - The option code for which a value is required
	 * @return - int value of associated option
	 * @throws SocketException
	 */
	@Override
	public final int getSocketOption(byte option) throws SocketException
	{
		// Option codes outside 0 to 5 fall through the switch and return 0.
		int toReturn = 0;
		
		switch (option)
		{
		case 0 : // TCP no delay
		{	
			// Boolean options are reported as 1 for true and 0 for false.
			toReturn = socket.getTcpNoDelay() ? 1 : 0;
			break;
		} 
		case 1 : { // linger
			// Per java.net.Socket, this is -1 when linger is disabled.
			toReturn = socket.getSoLinger();
			break;
		}
		case 2 : { // keep alive
			toReturn = socket.getKeepAlive() ? 1 : 0;
			break;
		} 
		case 3  : { // receive buffer size
			toReturn = socket.getReceiveBufferSize();
			break;
		}
		case 4  : { // send buffer size
			toReturn = socket.getSendBufferSize();
			break;
		} 
		case 5  : { // read timeout
			// Milliseconds; 0 means reads block without a timeout.
			toReturn = socket.getSoTimeout();
			break;
		}
		}
		
		return toReturn;
	}
	
	/**
	 * Sets the options associated with the Connection
	 * @param option - The option code
	 * @param value - Value to be associated with the option
	 * @throws SocketException
	 */
	@Override
	public final void setSocketOption(byte option, int value) throws SocketException {
		// Codes outside 0 to 5 are silently ignored.
		switch (option)
		{
			case 0 : // TCP no delay
				socket.setTcpNoDelay((value!=0) ? false : true);
				break;
			case 1 : // linger
				// Linger is always enabled here, with value as the timeout in seconds.
				socket.setSoLinger(true, value);
				break;
			case 2 : // keep alive
				socket.setKeepAlive(true);
				break;
			case 3 : // receive buffer size
				socket.setReceiveBufferSize(value);
				break;
			case 4 : // send buffer size
				socket.setSendBufferSize(value);
				break;
			case 5 : // read timeout
				// value is in milliseconds; 0 disables the timeout.
				socket.setSoTimeout(value);
				break;
		}
	}

	/**
	 * Returns the connected socket, for the SIP stack's TLS transport
	 * @return - SSLSocket
	 */
	@Override
	public final SSLSocket getSocket() {
		// Returns null after close().
		return this.socket;
	}

	/**
	 * return Remote IPaddress 
	 * 
	 * @return String
	 */
	@Override
	public final String getRemoteAddress(){
		// InetAddress.toString yields the "hostname/address" form, with the part before the slash
		// empty when no host name is known.
		return this.socket.getInetAddress().toString();
	}
	
	/**
	 * returns local IPaddress
	 * @return String
	 */
	@Override
	public final String getLocalAddress(){
		return this.socket.getLocalAddress().toString();
	}
	
	/**
	 * 
	 * returns remote port
	 * @return int
	 */
	@Override
	public final int getPort(){
		return this.socket.getPort();	
	}
	
	/**
	 * returns local port
	 * @return int
	 */
	@Override
	public final int getLocalPort(){
		return this.socket.getLocalPort();
		
	}
    
}

/*
 * An SSLSocketFactory whose sockets come from a private TLS SSLContext, with trust chosen by the
 * constructor arguments. Every socket passes through AppUtils.configureSocket before it is
 * returned. FmcHttpClient installs it on its HTTPS connections and builds a new one whenever trust
 * must change. The reported cipher suite lists are filtered by algorithm name.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.util.AppUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import com.jalreto.ssl.TrustAllManager;

public final class TlsSocketFactory extends SSLSocketFactory {
    
	// The context may disable certificate validation
	private final SSLContext sslContext;	
	
	final FmcHttpClient owner; 
	    
    /**
     * The three trust modes work as follows. With verification and a key store, the trust managers
     * come from the default-algorithm factory initialized with that store, so only its CAs are
     * trusted. With verification and no key store, init(null, null, null) uses the platform's
     * default trust managers and randomness. Without verification, a TrustAllManager accepts every
     * chain. Key managers are always null, so no client certificate is presented.
     */
    public TlsSocketFactory(final FmcHttpClient owner,
    		final KeyStore keyStore, final boolean verifySslConnection) 
    				throws KeyManagementException, KeyStoreException,
    						NoSuchAlgorithmException {
    	super();
    	sslContext = SSLContext.getInstance("TLS");
        this.owner = owner;
    	
    	Logger.info("FmcHttpClient", "ClientSettings.isSelfSignedCaFromController(): " + 
    			ClientSettings.isSelfSignedCaFromController());
		
    	if (verifySslConnection) {
    		if (keyStore != null) {
    			TrustManagerFactory trustManagerFactory = TrustManagerFactory.
    					getInstance(TrustManagerFactory.getDefaultAlgorithm());

    			trustManagerFactory.init(keyStore);

    			// Create a SSLContext with the certificate that uses a TrustManager 
    			// that trusts the CAs in the KeyStore
    			sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

    		} else {
    			sslContext.init(null, null, null);
    		}
    	} else {
			// Create a trust manager that does not validate certificate chains like the default TrustManager
    		TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };
			/* init ssl call with ssl context object */
			sslContext.init(null, trustAllCerts, new SecureRandom());
    	}
    }
    
    /**
     * Each createSocket overload delegates to the context's own factory and then applies
     * AppUtils.configureSocket, so any change to socket setup belongs in that single call.
     */
    @Override
    public final Socket createSocket() throws IOException {
        SSLSocket result = (SSLSocket) sslContext.getSocketFactory().createSocket();
        AppUtils.configureSocket(result);
        return result;
    }
    
    @Override
    public final Socket createSocket(final String host, final int port) throws IOException {
        SSLSocket result = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        AppUtils.configureSocket(result);
        return result;
    }
    
    @Override
    public final Socket createSocket(final String host, final int port, final InetAddress localAddress,
            final int localPort) throws IOException {
        SSLSocket result = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
        AppUtils.configureSocket(result);
        return result;
    }
    
    @Override
    public final Socket createSocket(final InetAddress address, final int port) throws IOException {
        SSLSocket result = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port);
        AppUtils.configureSocket(result);
        return result;
    }
    
    @Override
    public final Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
            final int localPort) throws IOException {
        SSLSocket result = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        AppUtils.configureSocket(result);
        return result;
    }
    
    /**
     * Creates a secure socket layered on top of an existing socket
     */
    @Override
    public final Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket; with autoClose true, closing
        // the TLS socket also closes the underlying one.
        SSLSocket result = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        AppUtils.configureSocket(result);
        return result;
    }
    
    @Override
    public final String[] getDefaultCipherSuites() {
        // The defaults are the same filtered list as the supported suites.
        return getSupportedCipherSuites();
    }
    
    @Override
    public final String[] getSupportedCipherSuites() {
        /* Start with the default list of supported suites ... */
        String[] supported = sslContext.getSocketFactory().getSupportedCipherSuites();
        
        /* ... and exclude all but AES, 3DES, IDEA, CAMELLIA, SEED and CHACHA suites */
        List<String> aesOnly = new ArrayList<String>(Arrays.asList(supported));
        
        ListIterator<String> i = aesOnly.listIterator();
        while (i.hasNext()) {
            String suite = i.next();
            // Suites are matched by substring, so "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" is kept
            // because it contains "_AES", while "TLS_RSA_WITH_RC4_128_SHA" is removed.
            if (!suite.contains("_AES") && !suite.contains("_3DES")
                    && !suite.contains("_IDEA")
                    && !suite.contains("_CAMELLIA")
                    && !suite.contains("_SEED")
                    && !suite.contains("_CHACHA")) {
                i.remove();
            }
        }
        
        // This list is only reported to callers; the createSocket methods here do not enable it on
        // the sockets themselves.
        return aesOnly.toArray(new String[aesOnly.size()]);
    }
}

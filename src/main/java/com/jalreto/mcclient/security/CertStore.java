/*
 * Reads every X.509 certificate in the CA file of the app's data directory into a new, empty key
 * store of the platform's default type. A missing file returns null. A read or parse error is
 * logged and also returns null, so callers cannot tell the two cases apart.
 */
package com.jalreto.mcclient.security;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * The certificates the client trusts besides the system's: the PEM/DER certificates in the file
 * CA.crt of the app's files directory (provisioned; removed by a factory reset).
 */
public final class CertStore {
	private static final String TAG = "CertStore";
	static final String CA_FILE = "CA.crt";

	private CertStore() {
	}

	/** A key store holding those certificates, or null when there is no CA file. */
	public static KeyStore getKeyStore() {
		// The directory string is joined directly to the file name, so it has to end with a path
		// separator.
		File file = new File(AppUtils.getDataDirectory() + CA_FILE);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// generateCertificates returns all certificates in the stream, so a file holding
			// several concatenated certificates yields each one.
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream initialises an empty store; without this call
			// setCertificateEntry throws KeyStoreException.
			store.load(null, null);
			int i = 0;
			for (Certificate c : certs) {
				// Aliases follow file order as ca0, ca1, ca2, so every certificate of a bundle
				// gets its own entry.
				store.setCertificateEntry("ca" + (i++), c);
			}
			return store;
		} catch (Exception e) {
			Logger.logException(TAG, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Logger.logException(TAG, e);
				}
			}
		}
	}
}

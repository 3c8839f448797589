/*
 * Both directions derive the AES key through toKey(), so any key text works and the same text
 * always gives the same key. encrypt() draws a fresh IV from the shared SecureRandom on every
 * call, so equal texts encrypt differently. decrypt() reads the IV back from the first 16 bytes.
 * Neither method throws: encrypt() returns null on failure and decrypt() returns its input
 * unchanged.
 */
package com.jalreto.mcclient.aastracrypt;

import android.util.Base64;

import com.jalreto.mcclient.service.Logger;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher for the settings kept at rest (SIP user name and password, with KEY) and for
 * the lines of an HTTPS answer that the controller encrypts with the key the request sent as
 * "pkey" (getKey()). AES-128/CBC/PKCS5Padding; the AES key is the first 16 bytes of SHA-256 of the
 * key text; the result is Base64 (no line breaks) of a random 16-byte IV followed by the cipher
 * text.
 */
public final class AastraCrypt {

	private static final String TAG = "AastraCrypt";

	/** Key of the values kept at rest. */
	public static final String KEY = "McClientSettingsAtRest";

	private static final SecureRandom random = new SecureRandom();

	private AastraCrypt() {
	}

	/** A fresh random key for one HTTPS request: the answer's lines come back encrypted with it. */
	public static String getKey() {
		// 16 random bytes become a 32-character lowercase hex key. Each byte is masked to 0..255
		// first so negative bytes do not print as long sign-extended values.
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Encrypts the text; null and "" stay as they are. */
	public static String encrypt(String plain, String key) {
		if (plain == null || plain.length() == 0) {
			return plain;
		}
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(plain.getBytes("UTF-8"));
			// Output is the IV followed by the cipher text. For example, a 5-byte text pads to one
			// 16-byte block, giving 32 bytes and a 44-character Base64 string.
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.logException(TAG, "encrypt failed", e);
			return null;
		}
	}

	/**
	 * Decrypts a text that encrypt() made with the same key. A text that is not such a value (a
	 * plain line, an empty value) is returned as it is.
	 */
	public static String decrypt(String encrypted, String key) {
		if (encrypted == null || encrypted.length() == 0) {
			return encrypted;
		}
		try {
			byte[] in = Base64.decode(encrypted.trim(), Base64.NO_WRAP);
			// A value from encrypt() has at least one IV block and one cipher block, in whole
			// 16-byte blocks. Anything else is returned as plain text. A wrong key normally fails
			// the padding check and also falls back to the input.
			if (in.length < 32 || in.length % 16 != 0) {
				return encrypted;
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return encrypted;
		}
	}

	private static SecretKeySpec toKey(String key) throws Exception {
		// Only the first 16 of the 32 hash bytes are used, which gives AES-128.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}

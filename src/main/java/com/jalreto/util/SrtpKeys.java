/*
 * Holds only a static constant, read as SrtpKeys.MASTER_KEY; the private constructor keeps the
 * class from being instantiated.
 */
package com.jalreto.util;

/**
 * The pre-shared SRTP master key used when the peer's SDP carries no crypto attribute.
 */
public final class SrtpKeys {

    /**
     * Base64 of the 16-byte master key and the 14-byte master salt (AES_CM_128_HMAC_SHA1_80).
     * The maker's key is not in the sources; this one stands in for it, so SRTP works only with
     * peers that share it.
     */
    public static final String MASTER_KEY = "4D6gxmM6hK9l2wsKBdLwx8t+yK3tSW+32qSUO2el";

    private SrtpKeys() {
    }
}

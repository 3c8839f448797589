/*
 * Applies SRTP through a single shared instance that holds one send context and one receive
 * context. Each context is built from a base64 master key and salt and derives its encryption key,
 * authentication key and session salt once. It tracks the SSRC, the rollover counter and the
 * highest sequence number. Payloads are encrypted with AES counter mode, then an HMAC-SHA1 tag is
 * computed over header, ciphertext and rollover counter. All public methods lock the instance, and
 * protect and unprotect throw IllegalStateException until the matching configure call has run.
 */
package com.jalreto.mcclient.media.stack;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP (RFC 3711) for the RTP sessions, with a pre-shared master key: suite 1 is
 * AES_CM_128_HMAC_SHA1_80. The send and receive sides have their own keys and rollover counters.
 */
public final class SrtpHandler {
    public static final int AES_CM_128_HMAC_SHA1_80 = 1;

    private static final int TAG_SIZE = 10;
    private static SrtpHandler instance;

    private Context sendContext;
    private Context receiveContext;

    private SrtpHandler() {
    }

    public static synchronized SrtpHandler getInstance() {
        if (instance == null) {
            instance = new SrtpHandler();
        }
        return instance;
    }

    /**
     * Drops the send key when the RTP streams stop. The receive key stays: the SIP layer sets it
     * for the next streams before the old ones are stopped.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.sendContext = null;
        }
    }

    /**
     * @param masterKey base64 of the 16-byte master key followed by the 14-byte master salt
     */
    public synchronized void configureSend(String masterKey, int suite) throws GeneralSecurityException {
        sendContext = new Context(masterKey, suite);
    }

    public synchronized void configureReceive(String masterKey, int suite) throws GeneralSecurityException {
        receiveContext = new Context(masterKey, suite);
    }

    /**
     * Encrypts the RTP packet in place and appends the authentication tag; the buffer needs room
     * for it.
     * 
     * @return the new packet length
     */
    public synchronized int protect(byte[] packet, int length) throws GeneralSecurityException {
        if (sendContext == null) {
            throw new IllegalStateException("SRTP send key not configured");
        }
        return sendContext.protect(packet, length);
    }

    /**
     * Checks the authentication tag and decrypts the SRTP packet in place.
     * 
     * @return the length of the plain RTP packet
     */
    public synchronized int unprotect(byte[] packet, int length) throws GeneralSecurityException {
        if (receiveContext == null) {
            throw new IllegalStateException("SRTP receive key not configured");
        }
        return receiveContext.unprotect(packet, length);
    }

    /**
     * Session keys and packet index of one direction.
     */
    private static final class Context {
        private final Cipher cipher;
        private final Mac mac;
        private final SecretKeySpec encryptionKey;
        private final byte[] salt;
        /**
         * rollover and lastSequence together form the packet index; a lastSequence of -1 means no
         * packet has been seen yet for this SSRC.
         */
        private int rollover = 0;
        private int lastSequence = -1;
        private int ssrc;

        Context(String masterKey, int suite) throws GeneralSecurityException {
            if (suite != AES_CM_128_HMAC_SHA1_80) {
                throw new GeneralSecurityException("Unsupported SRTP suite: " + suite);
            }
            byte[] keyAndSalt = Base64.decode(masterKey, Base64.DEFAULT);
            // Expects 16 bytes of master key followed by 14 bytes of master salt; any other length
            // is refused before any key is built.
            if (keyAndSalt.length != 30) {
                throw new GeneralSecurityException("SRTP master key must hold 30 bytes");
            }
            byte[] master = new byte[16];
            byte[] masterSalt = new byte[14];
            System.arraycopy(keyAndSalt, 0, master, 0, 16);
            System.arraycopy(keyAndSalt, 16, masterSalt, 0, 14);
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // Labels 0, 1 and 2 yield the 16-byte AES key, the 20-byte HMAC key and the 14-byte
            // session salt.
            encryptionKey = new SecretKeySpec(derive(master, masterSalt, 0, 16), "AES");
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(derive(master, masterSalt, 1, 20), "HmacSHA1"));
            salt = derive(master, masterSalt, 2, 14);
        }

        /** Key derivation (RFC 3711 4.3) with a key derivation rate of 0. */
        private byte[] derive(byte[] master, byte[] masterSalt, int label, int length) throws GeneralSecurityException {
            byte[] iv = new byte[16];
            System.arraycopy(masterSalt, 0, iv, 0, 14);
            // With a derivation rate of 0, only the label enters the key id. The key id's 7 bytes
            // line up with the salt's last 7 bytes, so the label lands in byte 7. IV bytes 14 and
            // 15 stay zero and serve as the block counter.
            iv[7] ^= (byte) label;
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master, "AES"), new IvParameterSpec(iv));
            // Encrypting zeros yields the raw keystream, which becomes the derived key.
            return cipher.doFinal(new byte[length]);
        }

        int protect(byte[] packet, int length) throws GeneralSecurityException {
            checkSsrc(packet);
            int sequence = sequenceOf(packet);
            // A drop of more than 0x8000 means the 16-bit sequence wrapped, so 65535 followed by 0
            // raises rollover by one.
            if (lastSequence >= 0 && sequence < lastSequence && lastSequence - sequence > 0x8000) {
                rollover++;
            }
            lastSequence = sequence;
            // The payload is encrypted first and the ciphertext is tagged afterwards. unprotect
            // checks the tag before decrypting, so both sides must keep this order.
            crypt(packet, length, rollover, sequence);
            byte[] tag = tag(packet, length, rollover);
            // Only the first 10 of the 20 HMAC bytes are written, directly after the packet, which
            // is why callers keep spare room.
            System.arraycopy(tag, 0, packet, length, TAG_SIZE);
            return length + TAG_SIZE;
        }

        int unprotect(byte[] packet, int length) throws GeneralSecurityException {
            if (length < RtpPacket.HEADER_SIZE + TAG_SIZE) {
                throw new GeneralSecurityException("SRTP packet too short");
            }
            int plainLength = length - TAG_SIZE;
            // Saved so that a packet failing authentication leaves the context unchanged, even if
            // checkSsrc has reset it for a new SSRC.
            int previousSsrc = ssrc;
            int previousRollover = rollover;
            int previousSequence = lastSequence;
            checkSsrc(packet);
            int sequence = sequenceOf(packet);
            // estimate the rollover counter of this packet (RFC 3711 3.3.1)
            int guess = rollover;
            if (lastSequence >= 0) {
                // Examples with rollover 3: last 65530 and sequence 5 give guess 4, a packet after
                // a wrap. Last 10 and sequence 65530 give guess 2, a late packet from before the
                // wrap.
                if (lastSequence < 0x8000) {
                    if (sequence - lastSequence > 0x8000) {
                        guess = rollover - 1;
                    }
                } else if (lastSequence - 0x8000 > sequence) {
                    guess = rollover + 1;
                }
            }
            byte[] tag = tag(packet, plainLength, guess);
            for (int i = 0; i < TAG_SIZE; i++) {
                if (tag[i] != packet[plainLength + i]) {
                    ssrc = previousSsrc;
                    rollover = previousRollover;
                    lastSequence = previousSequence;
                    throw new GeneralSecurityException("SRTP authentication failed");
                }
            }
            crypt(packet, plainLength, guess, sequence);
            // The stored index only moves forward. A late packet is decrypted with its own guess
            // but does not pull the counter back.
            if (guess > rollover || lastSequence < 0 || (guess == rollover && sequence > lastSequence)) {
                rollover = guess;
                lastSequence = sequence;
            }
            return plainLength;
        }

        /** A new stream (SSRC) starts a new packet index. */
        private void checkSsrc(byte[] packet) {
            int packetSsrc = ((packet[8] & 0xff) << 24) | ((packet[9] & 0xff) << 16) | ((packet[10] & 0xff) << 8)
                    | (packet[11] & 0xff);
            // A different SSRC, or no packet seen yet, resets the index; an unchanged SSRC keeps
            // it.
            if (lastSequence < 0 || packetSsrc != ssrc) {
                ssrc = packetSsrc;
                rollover = 0;
                lastSequence = -1;
            }
        }

        private static int sequenceOf(byte[] packet) {
            return ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        }

        /** AES counter mode over the payload; the same operation encrypts and decrypts. */
        private void crypt(byte[] packet, int length, int roc, int sequence) throws GeneralSecurityException {
            // Skips the fixed header, the CSRC list and the header extension, the same way
            // RtpPacket.getPayloadOffset does, so only the payload is encrypted.
            int offset = RtpPacket.HEADER_SIZE + 4 * (packet[0] & 0x0f);
            if ((packet[0] & 0x10) != 0) {
                offset += 4 + 4 * (((packet[offset + 2] & 0xff) << 8) | (packet[offset + 3] & 0xff));
            }
            byte[] iv = new byte[16];
            System.arraycopy(salt, 0, iv, 0, 14);
            // The IV is the session salt XORed with the SSRC in bytes 4-7, the rollover counter in
            // bytes 8-11 and the sequence in bytes 12-13. Bytes 14-15 are left as the AES block
            // counter.
            for (int i = 0; i < 4; i++) {
                iv[4 + i] ^= packet[8 + i];
                iv[8 + i] ^= (byte) (roc >> (24 - 8 * i));
            }
            iv[12] ^= (byte) (sequence >> 8);
            iv[13] ^= (byte) sequence;
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
            cipher.doFinal(packet, offset, length - offset, packet, offset);
        }

        private byte[] tag(byte[] packet, int length, int roc) {
            // The tag covers the packet as given, header included, followed by the 4-byte rollover
            // counter. doFinal also resets the Mac for the next packet.
            mac.update(packet, 0, length);
            mac.update(new byte[] {(byte) (roc >> 24), (byte) (roc >> 16), (byte) (roc >> 8), (byte) roc});
            return mac.doFinal();
        }
    }
}

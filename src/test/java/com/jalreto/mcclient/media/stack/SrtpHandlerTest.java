/*
 * Round-trips RTP packets through SrtpHandler's protect and unprotect, with the same master key
 * configured for both directions. One test crosses the 16-bit sequence wrap; the other flips a
 * payload bit, which must fail authentication. The handler comes from getInstance, so each test
 * configures it again before use.
 */
package com.jalreto.mcclient.media.stack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.jalreto.util.SrtpKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SrtpHandlerTest {

    private static byte[] rtp(int sequence) {
        // 172 bytes of header and payload plus 10 spare bytes, room for the 80-bit authentication
        // tag that protect appends.
        byte[] packet = new byte[12 + 160 + 10];
        RtpPacket header = new RtpPacket(12);
        // The timestamp advances by 160 per sequence step, and the payload bytes also shift with
        // the sequence, so every packet differs.
        header.setHeader(0, false, sequence, 160L * sequence, 0x1234);
        System.arraycopy(header.getBuffer(), 0, packet, 0, 12);
        for (int i = 12; i < 172; i++) {
            packet[i] = (byte) (i + sequence);
        }
        return packet;
    }

    @Test
    public void protectedPacketsDecryptAcrossSequenceWrap() throws Exception {
        SrtpHandler srtp = SrtpHandler.getInstance();
        srtp.configureSend(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
        srtp.configureReceive(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
        // 65535 to 0 is where the sequence wraps; packets 0 and 1 decrypt only if the receiver's
        // rollover count advances along with the sender's.
        for (int sequence : new int[] {65534, 65535, 0, 1}) {
            byte[] plain = rtp(sequence);
            byte[] packet = plain.clone();
            // protect returns the new length: 172 plus the 10-byte tag gives 182, and unprotect
            // gives back 172.
            assertEquals(182, srtp.protect(packet, 172));
            assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 12, 172), Arrays.copyOfRange(packet, 12, 172)));
            assertEquals(172, srtp.unprotect(packet, 182));
            assertArrayEquals(Arrays.copyOf(plain, 172), Arrays.copyOf(packet, 172));
        }
    }

    @Test
    public void tamperedPacketIsRejected() throws Exception {
        SrtpHandler srtp = SrtpHandler.getInstance();
        srtp.configureSend(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
        srtp.configureReceive(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
        byte[] packet = rtp(7);
        srtp.protect(packet, 172);
        // Byte 40 lies in the encrypted payload, which the tag covers, so one flipped bit must
        // make unprotect throw.
        packet[40] ^= 1;
        try {
            srtp.unprotect(packet, 182);
            fail("tampered packet accepted");
        } catch (GeneralSecurityException expected) {
            // rejected
        }
    }
}

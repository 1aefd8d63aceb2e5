/*
 * Sha1.sha1 compresses one 64-byte block into the digest array, which holds the state and is
 * updated in place.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Sha1Test {

    @Test
    void paddedAbcFromTheInitialStateGivesTheStandardDigest() {
        byte[] block = new byte[64];
        block[0] = 'a';
        block[1] = 'b';
        block[2] = 'c';
        // 0x80 is the padding bit after the message. Bytes 4..62 stay 0.
        block[3] = (byte)0x80;
        block[63] = 24; // message length in bits
        // The standard SHA-1 initial state, H0 to H4.
        byte[] digest = HexFormat.of().parseHex("67452301efcdab8998badcfe10325476c3d2e1f0");

        Sha1.sha1(block, digest);

        assertArrayEquals(HexFormat.of().parseHex("a9993e364706816aba3e25717850c26c9cd0d89d"), digest);
    }
}

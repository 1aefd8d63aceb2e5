/*
 * Checks encryptBlock and decryptBlock against the FIPS-197 C.1 vector. It also checks that the
 * key is read from the given offset and length only.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AesCipherTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** The FIPS-197 C.1 vector both ways, with the key at keyOffset in key. */
    private static void assertC1BothWays(byte[] key, byte keyOffset) {
        byte[] plain = hex("00112233445566778899aabbccddeeff");
        byte[] cipher = new byte[16];
        // The 128 matches the 16-byte key of the C.1 vector.
        AesCipher.encryptBlock(plain, cipher, key, keyOffset, (short)128);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), cipher);

        byte[] back = new byte[16];
        AesCipher.decryptBlock(cipher, back, key, keyOffset, (short)128);
        assertArrayEquals(plain, back);
    }

    @Test
    void fips197AppendixC1EncryptsAndDecrypts() {
        assertC1BothWays(hex("000102030405060708090a0b0c0d0e0f"), (byte)0);
    }

    @Test
    void keyAtAnOffsetInALongerArrayGivesTheSameVector() {
        // Marker bytes ff sit on both sides of the key at offset 1. Reading any byte outside the
        // key would change the result.
        assertC1BothWays(hex("ff000102030405060708090a0b0c0d0e0fff"), (byte)1);
    }
}

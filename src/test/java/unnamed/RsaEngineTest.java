/*
 * Makes one 512-bit RSA key for all tests, with n and d held in static arrays and e = 65537. The
 * tests cover four cases. A block-type-2 encrypt with e decrypts back to the message. A signature
 * made with d verifies only for its hash. A signature whose first byte is 0 keeps the full 64-byte
 * length. A message longer than 53 bytes is refused.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javacard.security.CryptoException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaEngineTest {

    /**
     * The bytes 01 00 01 are e = 65537.
     */
    private static final byte[] e = {1, 0, 1};
    private static final byte[] n = new byte[64];
    private static final byte[] d = new byte[64];

    @BeforeAll
    static void generateKey() {
        // Fills n and d for the given e, and returns the modulus length in bytes.
        assertEquals(64, RsaEngine.generatePrivateExponent(n, (short)64, e, (short)3, d));
    }

    @Test
    void blockType2EncryptThenDecryptGivesTheMessage() {
        byte[] message = "a 512-bit RSA key".getBytes();
        byte[] cipher = new byte[64];
        // Block type 2 pads with random bytes, so the ciphertext differs from run to run. Only the
        // decrypted result is compared.
        assertEquals(64, RsaEngine.pkcs1Encrypt(n, (short)64, e, (short)3, message, (short)message.length,
                                                cipher, (short)0, (byte)2));

        byte[] plain = new byte[64];
        short plainLength = RsaEngine.rsaDecrypt(n, (short)64, d, (short)64, cipher, plain, (short)0);

        assertArrayEquals(message, Arrays.copyOf(plain, plainLength));
    }

    @Test
    void signatureVerifiesOnlyForItsHash() {
        byte[] hash = new byte[20];
        new Random(1).nextBytes(hash);
        byte[] signature = new byte[64];
        // Signs with the private exponent d. The returned length is passed to verifySignature.
        short length = RsaEngine.pssEncodeWithPublicKey(n, (short)64, d, (short)64, hash, signature, (short)0);

        assertTrue(RsaEngine.verifySignature(n, (short)64, e, (short)3, hash, signature, (short)0, length));
        // Changing one bit of the hash must make verification fail.
        hash[0] ^= 1;
        assertFalse(RsaEngine.verifySignature(n, (short)64, e, (short)3, hash, signature, (short)0, length));
    }

    @Test
    void signatureWithALeadingZeroByteKeepsTheModulusLengthAndVerifies() {
        Random random = new Random(2);
        byte[] hash = new byte[20];
        byte[] signature = new byte[64];
        short length;
        // about one signature in 200 is below 2^504; a short result ends the search as well
        do {
            // The loop stops when the signature starts with 0 or its length is not 64. The
            // assertion after it then rules out the short case.
            random.nextBytes(hash);
            length = RsaEngine.pssEncodeWithPublicKey(n, (short)64, d, (short)64, hash, signature, (short)0);
        } while (length == 64 && signature[0] != 0);

        assertEquals(64, length);
        assertTrue(RsaEngine.verifySignature(n, (short)64, e, (short)3, hash, signature, (short)0, length));
    }

    @Test
    void messageLongerThanModulusLessElevenIsRefused() {
        // 54 is one byte more than 64 − 11 = 53, the most a 64-byte block can carry.
        byte[] message = new byte[54];
        CryptoException thrown = assertThrows(CryptoException.class, () ->
            RsaEngine.pkcs1Encrypt(n, (short)64, e, (short)3, message, (short)54, new byte[64], (short)0, (byte)2));
        assertEquals(CryptoException.ILLEGAL_VALUE, thrown.getReason());
    }
}

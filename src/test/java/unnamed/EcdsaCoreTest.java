package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The 160-bit curve of getStandardParameter, stored as parameter types 1..6:
// a, b, p, Gx, Gy, order.
class EcdsaCoreTest {

    private final byte[] pool = new byte[1];
    private final byte[] p = new byte[20];

    @BeforeEach
    void storeCurve() {
        byte[] buffer = new byte[64];
        short length = EcdsaCore.getStandardParameter(buffer, (short)1, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)0, length, (byte)1, pool, null);
        length = EcdsaCore.getStandardParameter(buffer, (short)2, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)0, length, (byte)2, pool, null);
        EcdsaCore.getStandardParameter(p, (short)5, (short)160);
        EcdsaCore.storeDomainParameter(p, (short)0, (short)20, (byte)3, pool, null);
        EcdsaCore.getStandardParameter(buffer, (short)3, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)1, (short)20, (byte)4, pool, null);
        EcdsaCore.storeDomainParameter(buffer, (short)21, (short)20, (byte)5, pool, null);
        length = EcdsaCore.getStandardParameter(buffer, (short)4, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)0, length, (byte)6, pool, null);
    }

    /** A key pair: 21 bytes of private key, then the public point 04 X Y. */
    private byte[][] keyPair() {
        byte[] privateKey = new byte[21];
        byte[] publicKey = new byte[41];
        EcdsaCore.generateKeyPair(pool, privateKey, (short)0, (short)21, publicKey, (short)0, (short)41);
        return new byte[][] {privateKey, publicKey};
    }

    @Test
    void standardCurveValidatesAndAChangedBDoesNot() {
        assertTrue(EcdsaCore.validateDomain(pool));
        EcdsaCore.storeDomainParameter(new byte[] {8}, (short)0, (short)1, (byte)2, pool, null);
        assertFalse(EcdsaCore.validateDomain(pool));
    }

    @Test
    void exportGivesBackP() {
        byte[] out = new byte[20];
        assertEquals(20, EcdsaCore.exportDomainParameter((byte)3, pool, out, (short)0));
        assertArrayEquals(p, out);
    }

    @Test
    void signatureVerifiesOnlyForItsHashAndWellFormed() {
        byte[][] keys = keyPair();
        EcdsaCore.storeDomainParameter(keys[0], (short)0, (short)21, (byte)7, pool, null);
        EcdsaCore.storeDomainParameter(keys[1], (short)1, (short)20, (byte)8, pool, null);
        EcdsaCore.storeDomainParameter(keys[1], (short)21, (short)20, (byte)9, pool, null);
        byte[] hash = new byte[20];
        Arrays.fill(hash, (byte)0x5a);
        byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] signature = new byte[64];

        EcdsaCore.sign(hash, (short)0, seed, (short)8, (short)0, pool, signature, (short)0);

        assertTrue(EcdsaCore.verify(signature, (short)0, hash, (short)0, pool));
        byte[] otherHash = hash.clone();
        otherHash[19] ^= 1;
        assertFalse(EcdsaCore.verify(signature, (short)0, otherHash, (short)0, pool));
        signature[0] = 0x31; // not a DER SEQUENCE
        assertFalse(EcdsaCore.verify(signature, (short)0, hash, (short)0, pool));
    }

    @Test
    void ecdhSecretsAgreeWithAndWithoutCofactor() {
        byte[][] alice = keyPair();
        byte[][] bob = keyPair();
        byte[] secretA = new byte[21];
        byte[] secretB = new byte[21];
        byte[] cofactorSecret = new byte[21];

        short length = EcdsaCore.ecdhSharedSecret(secretA, (short)0, pool, alice[0], (short)21, bob[1], (short)0, (short)41);
        EcdsaCore.ecdhSharedSecret(secretB, (short)0, pool, bob[0], (short)21, alice[1], (short)0, (short)41);
        EcdsaCore.setCofactor((short)1, pool);
        EcdsaCore.ecdhCofactorSecret(cofactorSecret, (short)0, pool, alice[0], (short)21, bob[1], (short)0, (short)41);

        assertTrue(length > 0 && length <= 20);
        assertArrayEquals(secretA, secretB);
        assertArrayEquals(secretA, cofactorSecret);
    }
}

/*
 * Stores the curve's parameters into a domain reached through pool. Then it checks the following:
 * validation, export of p, ECDSA sign and verify, ECDH secrets with and without the cofactor,
 * point multiplication by a negative scalar, and fixed-length point encoding. pool[0] holds the
 * 1-based index of the domain in EcdsaCore.domainTable, and the tests read the table directly
 * through it. JUnit makes a new instance for each test, so each test stores into a new pool.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The 160-bit curve of getStandardParameter, stored as parameter types 1..6:
// a, b, p, Gx, Gy, order. The domain table holds six domains for the whole JVM, and these tests
// take all six: one for each test, one more for the fresh domain of the cofactor.
class EcdsaCoreTest {

    private final byte[] pool = new byte[1];
    private final byte[] p = new byte[20];

    @BeforeEach
    void storeCurve() {
        // 64 bytes hold the largest standard parameter read here, the 41-byte point.
        byte[] buffer = new byte[64];
        short length = EcdsaCore.getStandardParameter(buffer, (short)1, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)0, length, (byte)1, pool, null);
        length = EcdsaCore.getStandardParameter(buffer, (short)2, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)0, length, (byte)2, pool, null);
        // Standard parameter 5 is written straight into the field p, which exportGivesBackP
        // compares with, and stored as type 3.
        EcdsaCore.getStandardParameter(p, (short)5, (short)160);
        EcdsaCore.storeDomainParameter(p, (short)0, (short)20, (byte)3, pool, null);
        // Standard parameter 3 comes as 04 X Y. Its 20-byte halves at offsets 1 and 21 are stored
        // as types 4 and 5.
        EcdsaCore.getStandardParameter(buffer, (short)3, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)1, (short)20, (byte)4, pool, null);
        EcdsaCore.storeDomainParameter(buffer, (short)21, (short)20, (byte)5, pool, null);
        length = EcdsaCore.getStandardParameter(buffer, (short)4, (short)160);
        EcdsaCore.storeDomainParameter(buffer, (short)0, length, (byte)6, pool, null);
    }

    /** A key pair: 21 bytes of private key, then the public point 04 X Y. */
    private byte[][] keyPair() {
        // The private key is 21 bytes and the public point is 1 + 20 + 20 = 41 bytes.
        byte[] privateKey = new byte[21];
        byte[] publicKey = new byte[41];
        EcdsaCore.generateKeyPair(pool, privateKey, (short)0, (short)21, publicKey, (short)0, (short)41);
        return new byte[][] {privateKey, publicKey};
    }

    @Test
    void standardCurveValidatesAndAChangedBDoesNot() {
        assertTrue(EcdsaCore.validateDomain(pool));
        // A 1-byte value 08 replaces b, so the stored point no longer fits the curve.
        EcdsaCore.storeDomainParameter(new byte[] {8}, (short)0, (short)1, (byte)2, pool, null);
        assertFalse(EcdsaCore.validateDomain(pool));
    }

    @Test
    void exportGivesBackP() {
        byte[] out = new byte[20];
        // The return value is the length written: 20 bytes for the 160-bit p.
        assertEquals(20, EcdsaCore.exportDomainParameter((byte)3, pool, out, (short)0));
        assertArrayEquals(p, out);
    }

    @Test
    void signatureVerifiesOnlyForItsHashAndWellFormed() {
        byte[][] keys = keyPair();
        // sign and verify take no key arguments, so the key goes into the domain. The private key
        // is type 7, and X and Y from 04 X Y are types 8 and 9.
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
        // Flipping one bit of the last byte makes the hash differ from the one signed.
        otherHash[19] ^= 1;
        assertFalse(EcdsaCore.verify(signature, (short)0, otherHash, (short)0, pool));
        signature[0] = 0x31; // not a DER SEQUENCE
        assertFalse(EcdsaCore.verify(signature, (short)0, hash, (short)0, pool));
    }

    @Test
    void ecdhSecretsAgreeWithAndWithoutCofactorAtTheirOffsets() {
        byte[][] alice = keyPair();
        byte[][] bob = keyPair();
        byte[] secretA = new byte[20];
        // secretB is written at offset 1 and cofactorSecret at offset 2. The extra leading bytes
        // check that the offset is honoured.
        byte[] secretB = new byte[21];
        byte[] cofactorSecret = new byte[22];

        short length = EcdsaCore.ecdhSharedSecret(secretA, (short)0, pool, alice[0], (short)21, bob[1], (short)0, (short)41);
        EcdsaCore.ecdhSharedSecret(secretB, (short)1, pool, bob[0], (short)21, alice[1], (short)0, (short)41);
        // With cofactor 1 the cofactor secret must equal the plain one.
        EcdsaCore.setCofactor((short)1, pool);
        EcdsaCore.ecdhCofactorSecret(cofactorSecret, (short)2, pool, alice[0], (short)21, bob[1], (short)0, (short)41);

        assertEquals(20, length);
        assertArrayEquals(secretA, Arrays.copyOfRange(secretB, 1, 21));
        assertArrayEquals(secretA, Arrays.copyOfRange(cofactorSecret, 2, 22));

        byte[] freshPool = new byte[1];
        // A new pool takes a new domain, here the sixth, and a cofactor set on it reads back as 1.
        EcdsaCore.setCofactor((short)1, freshPool);
        assertEquals(1, EcdsaCore.getCofactor(freshPool));
    }

    @Test
    void negativeMultipleGivesTheNegatedPointAndPointsEncodeInTheFieldLength() {
        BigInteger gx = EcdsaCore.domainTable[pool[0] - 1][EcdsaCore.baseX];
        BigInteger gy = EcdsaCore.domainTable[pool[0] - 1][EcdsaCore.baseY];
        BigInteger[] five = EcdsaHelper.multiplyPoint(pool, gx, gy, BigInteger.valueOf(5));
        // -5·G has the same x as 5·G and y = p − y, the negated point.
        BigInteger[] minusFive = EcdsaHelper.multiplyPoint(pool, gx, gy, BigInteger.valueOf(-5));
        assertEquals(five[0], minusFive[0]);
        assertEquals(new BigInteger(1, p).subtract(five[1]), minusFive[1]);

        byte[] point = new byte[41];
        // X = 1 and Y = 2 are left-padded to 20 bytes each after 04. That puts 01 at index 20 and
        // 02 at index 40.
        assertEquals(41, EcdsaHelper.encodePoint(pool, BigInteger.ONE, BigInteger.TWO, point, (short)0));
        byte[] expected = new byte[41];
        expected[0] = 4;
        expected[20] = 1;
        expected[40] = 2;
        assertArrayEquals(expected, point);
    }
}

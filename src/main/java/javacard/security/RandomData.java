package javacard.security;

import java.security.SecureRandom;

/**
 * Random number generator of the card API, backed by java.security.SecureRandom.
 */
public class RandomData {

    public static final byte ALG_SECURE_RANDOM = 2;

    private final SecureRandom random = new SecureRandom();

    private RandomData() {
    }

    /** Returns a generator; ALG_SECURE_RANDOM is the only algorithm there is. */
    public static RandomData getInstance(byte algorithm) {
        // The algorithm is not checked; each call gives a new generator with its own SecureRandom.
        return new RandomData();
    }

    /** Fills length bytes of buffer from offset with random bytes. */
    public void generateData(byte[] buffer, short offset, short length) {
        // Generated into a new array and copied, so only length bytes of buffer from offset
        // change.
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, buffer, offset, length);
    }
}

/*
 * Fills a byte range with pseudo-random bytes from the 48-bit linear congruential generator used
 * by java.util.Random, seeded from a byte array, and writes the advanced state back into that
 * array so a later call continues the sequence. Because the state is one static field, every call
 * shares it.
 */
package unnamed;

public class SeededScrambler {
    private static long seed;

    private static final long MULTIPLIER = 0x5deece66dL;
    private static final long INCREMENT = 0xbL;
    private static final long MASK_48 = ((1L << 48) - 1);
    private static final short BYTE_BITS = 8;
    private static final short INT_BYTES = 4;

    public static void scramble(byte[] buf, short offset, short len, byte[] seedBytes, short seed_offset, short seed_len) {
        long seedValue = 0;
        for (short j=0;j< seed_len; ++j){
            // Bytes are folded big-endian, and after the 48-bit mask only the last six seed bytes
            // count.
            seedValue = (seedValue << BYTE_BITS) | (seedBytes[seed_offset + j] & 0xFF);
        }
        seed = (seedValue ^ MULTIPLIER) & MASK_48;
        byte[] data = new byte[len];


        System.arraycopy( buf, offset, data, 0, len);

        fillRandomBytes( data );

        System.arraycopy( data, 0, buf, offset, len);

        byte[] final_seed = new byte[seed_len];
        for (short i = 0; i < seed_len; i ++) {
            final_seed[seed_len-1-i] = (byte)(seed & 0xFF);
            seed = seed >> BYTE_BITS;
        }

        System.arraycopy( final_seed, 0, seedBytes, seed_offset, seed_len);

    }


    public static void fillRandomBytes(byte[] bytes) {
        short numRequested = (short) bytes.length;
        short numGot = 0;
        short i;
        int rnd = 0;

        for(;;) {
            for(i=0; i<INT_BYTES; i++) {
                if(numGot == numRequested)
                    return;

                // Each 32-bit draw feeds four bytes, lowest first; for 6 bytes the second draw's
                // top two bytes are dropped.
                rnd = (i == 0) ? nextBits(32) : rnd >> 8;
                bytes[numGot++] = (byte) rnd;
            }
        }
    }

    public static int nextBits(int bits) {
        seed = (seed * MULTIPLIER + INCREMENT) & MASK_48;

        return (int)(seed >>> (48 - bits));
    }

}

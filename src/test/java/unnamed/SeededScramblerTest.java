/*
 * scramble derives output bytes from a seed and updates that seed in place. The same starting seed
 * gives the same output and the same new seed. Only the seed bytes inside the given offset and
 * length are read or written.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SeededScramblerTest {

    @Test
    void sameSeedGivesSameBytesAndTheSeedMovesOn() {
        byte[] seed1 = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] seed2 = seed1.clone();
        byte[] out1 = new byte[24];
        byte[] out2 = new byte[24];

        SeededScrambler.scramble(out1, (short)0, (short)24, seed1, (short)0, (short)8);
        // seed2 starts as a copy of seed1, so both calls begin from the same state.
        SeededScrambler.scramble(out2, (short)0, (short)24, seed2, (short)0, (short)8);

        assertArrayEquals(out1, out2);
        assertArrayEquals(seed1, seed2);
        // The output is not left all zero.
        assertFalse(Arrays.equals(new byte[24], out1));
        // The seed has changed from its starting value.
        assertFalse(Arrays.equals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, seed1));
    }

    @Test
    void seedInsideALargerArrayIsReadAndWrittenOnlyInItsRange() {
        byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8};
        // framed holds the same 8 seed bytes at 1..8, with a 9 on each side as a guard.
        byte[] framed = {9, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        byte[] out1 = new byte[24];
        byte[] out2 = new byte[24];

        SeededScrambler.scramble(out1, (short)0, (short)24, seed, (short)0, (short)8);
        SeededScrambler.scramble(out2, (short)0, (short)24, framed, (short)1, (short)8);

        assertArrayEquals(out1, out2);
        // The window and the plain seed move to the same new value. The guards at 0 and 9 are
        // untouched.
        assertArrayEquals(seed, Arrays.copyOfRange(framed, 1, 9));
        assertEquals(9, framed[0]);
        assertEquals(9, framed[9]);
    }
}

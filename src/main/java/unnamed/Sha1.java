/*
 * Runs one SHA-1 compression step, in which a 64-byte block from data updates the 20-byte chaining
 * value held in digest, in place. No padding or length encoding is done, so the caller supplies a
 * prepared block and, for a fresh hash, the standard initial values in digest. digest must be
 * exactly 20 bytes, since 20 bytes are read from it and digest.length bytes are copied back from a
 * 20-byte buffer.
 */
package unnamed;

public class Sha1 {
    public static void sha1(byte[] data, byte[] digest) {
        int MSG_BLOCK_WORD_SIZE = 16;
        int NO_OF_STEPS = 80;

        int[] W = new int[MSG_BLOCK_WORD_SIZE];
        int MASK_LASTBYTE = 0xFF;
        int MASK = 0x0F;


        int round1_kt = 0x5a827999;
        int round2_kt = 0x6ed9eba1;
        int round3_kt = 0x8f1bbcdc;
        int round4_kt = 0xca62c1d6;

        int H0, H1, H2, H3, H4;
        int A, B, C, D, E;
        int TEMP;
        int X;
        int i,j,m,n,s;
        int k;

        // Packs the block big-endian into 16 words; data needs at least 64 bytes.
        for(i=0, m=0; i<MSG_BLOCK_WORD_SIZE; ++i){
            k = 0;
            for (j=0;j<4;j++){
                k = (k << 8) | (data[m+j] & MASK_LASTBYTE);
            }
            W[i] = k;
            m=m+4;
        }

        H0 = 0;
        for (j=0;j<4;j++){
            H0 = (H0 << 8) | (digest[j] & MASK_LASTBYTE);
        }

        H1 = 0;
        for (j=0;j<4;j++){
            H1 = (H1 << 8) | (digest[j+4] & MASK_LASTBYTE);
        }

        H2 = 0;
        for (j=0;j<4;j++){
            H2 = (H2 << 8) | (digest[j+8] & MASK_LASTBYTE);
        }

        H3 = 0;
        for (j=0;j<4;j++){
            H3 = (H3 << 8) | (digest[j+12] & MASK_LASTBYTE);
        }

        H4 = 0;
        for (j=0;j<4;j++){
            H4 = (H4 << 8) | (digest[j+16] & MASK_LASTBYTE);
        }

        A = H0;
        B = H1;
        C = H2;
        D = H3;
        E = H4;

        for (n=0;n<NO_OF_STEPS;++n)
        {
            s = n & MASK;

            if (n >= MSG_BLOCK_WORD_SIZE)
            {
                // W is a 16-word ring: (s+13), (s+8) and (s+2) mod 16 are steps n-3, n-8 and n-14,
                // and W[s] still holds n-16; at n=20, s=4, this reads W[1], W[12], W[6] and W[4].
                X = W[(s+13) & MASK] ^ W[(s+8) & MASK] ^ W[(s+2) & MASK] ^ W[s];
                W[s] = ((X << 1) | (X >>> 31));
            }

            // Steps 0-19 use the choose function, 20-39 and 60-79 parity, 40-59 majority, each
            // with its own constant.
            if (n >= 0 && n <= 19)
            {
                TEMP = ((A << 5) | (A >>> 27)) + ((B & C) | ((~B) & D)) + E + W[s] + round1_kt;
                E = D;
                D = C;
                C = (B << 30) | (B >>> 2);
                B = A;
                A = TEMP;
            }
            else if (n >= 20 && n <= 39)
            {
                TEMP = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + W[s] + round2_kt;
                E = D;
                D = C;
                C = (B << 30) | (B >>> 2);
                B = A;
                A = TEMP;
            }
            else if (n >= 40 && n <= 59)
            {
                TEMP = ((A << 5) | (A >>> 27)) + ((B & C) | (B & D) | (C & D)) + E + W[s] + round3_kt;
                E = D;
                D = C;
                C = (B << 30) | (B >>> 2);
                B = A;
                A = TEMP;
            }
            else if (n >= 60 && n <= 79)
            {
                TEMP = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + W[s] + round4_kt;
                E = D;
                D = C;
                C = (B << 30) | (B >>> 2);
                B = A;
                A = TEMP;
            }

        }

        // Adding back the starting values gives the new chaining value; int overflow wraps, which
        // gives the mod 2^32 addition SHA-1 requires.
        H0 += A;
        H1 += B;
        H2 += C;
        H3 += D;
        H4 += E;

        byte[] buf = new byte[20];
        // Serializes each word big-endian, shifting by 24, 16, 8 and then 0.
        for (i=0, j=24;i<4;++i, j-=8)
        {
            buf[i] = (byte) ((H0 >> j) & MASK_LASTBYTE);
        }

        for (m=4, j=24;m<8;++m, j-=8)
        {
            buf[m] = (byte) ((H1 >> j) & MASK_LASTBYTE);
        }

        for (n=8, j=24;n<12;++n, j-=8)
        {
            buf[n] = (byte) ((H2 >> j) & MASK_LASTBYTE);
        }

        for (s=12, j=24;s<16;++s, j-=8)
        {
            buf[s] = (byte) ((H3 >> j) & MASK_LASTBYTE);
        }

        for (i=16, j=24;i<20;++i, j-=8)
        {
            buf[i] = (byte) ((H4 >> j) & MASK_LASTBYTE);
        }

        System.arraycopy( buf, 0, digest, 0, digest.length);
    }
}

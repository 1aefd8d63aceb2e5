/*
 * Encrypts and decrypts single 16-byte blocks with AES-128 on a state kept in column order, where
 * byte 4*c+r holds row r of column c. encryptBlock and decryptBlock each build a fresh instance
 * and expand the key into the 176-byte roundKeys table. They then run an initial key XOR, the
 * middle rounds and a final round without column mixing. Decryption first runs invExpandKey, which
 * passes round keys 1 to 9 through the inverse column mix so the inverse rounds can keep the same
 * step order as encryption. sbox, invSbox, rcon and the mixing matrices are inherited from
 * AesConstants.
 */
package unnamed;

// AES block cipher with a fixed 128 bit configuration
public class AesCipher implements AesConstants {
      
    public short keyWords;

 
    public short blockWords;

 
    public short roundCount;

      
    public short wordBytes = 4;

 
    public short blockBytes;

      
    /**
     * Holds 11 round keys of 16 bytes each, key i at offset 16*i, so configure sizes it 4*(10+1)*4
     * = 176.
     */
    public byte[] roundKeys;
    
    public static short defaultKeyBits = 128;

    
    /**
     * Leaves roundKeys null and the sizes zero, so configure must be called before expandKey or
     * any round method.
     */
    public AesCipher(){
    }
    

    public AesCipher(short len) {
         configure(len);
     }

       /**
        * Sets the fixed AES-128 sizes of a 4-word key and block, 10 rounds and a 16-byte block,
        * and allocates a fresh roundKeys table.
        */
       public void configure(short bitlen) {
        keyWords = 4;
        blockWords = 4;
        roundCount = 10;
        blockBytes = 16;
        roundKeys = new byte[keyWords * (roundCount+1) * wordBytes];
    }

       public static void encryptBlock(byte[] plain_in, 
                                       byte[] cipher_out, 
                                       byte[] key, 
                                       byte keyOffset, 
                                       short alg_size){
        AesCipher aes = new AesCipher(alg_size);
        aes.expandKey(key, keyOffset);
        // The first XOR uses the raw key bytes, which equal roundKeys[0..15] once expandKey has
        // run.
        aes.encrypt(plain_in, cipher_out, key, keyOffset, aes.blockBytes);
    }

      
    public static void decryptBlock(byte[] cipher_in, 
                                    byte[] plain_out, 
                                    byte[] key, 
                                    byte keyOffset, 
                                    short alg_size) {
        AesCipher aes = new AesCipher(alg_size);
        aes.invExpandKey(key, keyOffset);
        // Decryption starts from the last round key, at offset 176 - 16 = 160.
        aes.decrypt(cipher_in, plain_out, aes.roundKeys, 
                   (short) (aes.roundKeys.length - aes.blockBytes), 
                   aes.blockBytes);
    }

    public void encrypt(byte[] plain_in, byte[] ciph_out, 
                        byte[] key, short keyOffset, short keylen) {
        
        addRoundKey(plain_in, ciph_out, key, keyOffset, keylen);
        
        cipherRounds(ciph_out);
        finalCipherRound(ciph_out, (short)0);
    }

    public void decrypt(byte[] cipher_in, byte[] plain_out,
                        byte[] key, short keyOffset, short keylen){
        
        addRoundKey(cipher_in, plain_out, key, keyOffset, keylen);
        invCipherRounds(plain_out);
        finalInvCipherRound(plain_out,(short)0);
    }

   
    public void substituteBytes(byte[] in, short inOff, 
                                byte[] out, short outOff, short len,
                                byte[] sbox){

        // Masking with 0xFF turns negative bytes into indexes 128 to 255 instead of negative array
        // indexes.
        for(short i = inOff, j = outOff; i < (short)(inOff + len); i++, j++){
            out[j] = sbox[in[i] & 0xFF];
        }
    }

      
    public static void rotateLeft(byte[] state, 
                                  short offset, 
                                  short len, 
                                  short byte_places) {

        // Saves the first byte_places bytes, slides the rest down, then appends the saved bytes;
        // for example [a,b,c,d] rotated by 1 becomes [b,c,d,a].
        short i = offset;
        short j = 0;
        byte[] temp = new byte[byte_places];
        for(; i < (offset + byte_places); i++, j++){
                temp[j] = state[i];
            } 
            
        i = offset;
        for(j = (short)(offset + byte_places); j < len + offset; j++){
            state[i] = state[j];  
            i++;
            }

        for(j = 0; i < len + offset; j++){
                state[i] = temp[j];
                i++;
            }        
    }

    public static byte substituteByte(byte in, byte[] sbox){

        return sbox[in & 0xFF];
    }

      
    /**
     * Row 0 stays, row 1 (bytes 1,5,9,13) rotates left by one, row 2 swaps its halves, and row 3
     * (bytes 3,7,11,15) rotates right by one, which equals left by three.
     */
    public static void shiftRows(byte[] in, short offset) {
 
        byte temp = in[offset + 2];
        in[offset + 2] = in[offset + 10];
        in[offset + 10] = temp;
        temp = in[offset + 6];
        in[offset + 6] = in[offset + 14];
        in[offset + 14] = temp;

        temp = in[offset + 1];
        in[offset + 1] = in[offset + 5];
        in[offset + 5] = in[offset + 9];
        in[offset + 9] = in[offset + 13];
        in[offset + 13] = temp;

        temp = in[offset + 3];
        in[offset + 3] = in[offset + 15];
        in[offset + 15] = in[offset + 11];
        in[offset + 11] = in[offset + 7];
        in[offset + 7] = temp;
    }
    
        
    /**
     * Reverses shiftRows: row 1 rotates right by one, row 3 left by one, and the row 2 swaps undo
     * themselves.
     */
    public void invShiftRows(byte[] in, short inOff){
        byte temp = in[inOff + 10];
        in[inOff + 10] = in[inOff + 2];
        in[inOff + 2] = temp;
        temp = in[inOff + 14];
        in[inOff + 14] = in[inOff + 6];
        in[inOff + 6] = temp;
      
        temp = in[inOff + 13];
        in[inOff + 13] = in[inOff + 9];
        in[inOff + 9] = in[inOff + 5];
        in[inOff + 5] = in[inOff + 1];
        in[inOff + 1] =  temp;

        temp = in[inOff + 7];
        in[inOff + 7] = in[inOff + 11];
        in[inOff + 11] = in[inOff + 15];
        in[inOff + 15] = in[inOff + 3];
        in[inOff + 3] = temp;

    
    }
    
        
    /**
     * Multiplies in GF(2^8) by shift and add: each set bit of multiplier XORs in the current
     * multiplicand, which doubles every step; for example gfMultiply(2, 0x80) gives 0x1b.
     */
    public byte gfMultiply(byte multiplier, byte multiplicand){
 
        byte result = 0;
		while(multiplier != 0) {
			if((multiplier & 1) != 0) {
				result ^= multiplicand;
			}
			// Doubling a byte whose top bit is set overflows, so 0x1b is XORed in to reduce it;
			// 0x80 doubles to 0x1b.
			if((multiplicand & (byte)(0x80)) != 0) {
				multiplicand <<= 1;
				multiplicand ^= (byte)0x1b;
			} else {
				multiplicand <<= 1;
			}
			multiplier = (byte)((multiplier & 0xFF) >>> 1); // 0x80->0x40->0x20 (Unsigned division by 2)
		}
		return result;

    }

    
    public void gfMatrixMultiply(byte[] left, byte[] right, byte[]result, short rclen){
        
        // Row i/4 of left is dotted with each 4-byte group of right, and r counts across, so with
        // 16-byte inputs result[4*row+group] holds matrix row times state column.
        for(short i = 0, r=0; i < (short)left.length; i+= (rclen)){
            for(short j= 0; j< (short)right.length; j+=(rclen), r++){
                byte x=0;
                for(short k=0;k < (rclen);k++){
                    x^= gfMultiply(left[(short)(i+k)],right[(short)(j+k)]);
                    
                }
                result[r]=x;
            }
        }
    }

          
    /**
     * Mixes all four columns in one product, but the result comes out in row order, so callers
     * transpose afterwards, as cipherRounds, invCipherRounds and invExpandKey do.
     */
    public void mixColumns(byte[] in, byte[] mixcol_const){
        
        byte[]result = new byte[in.length];
        gfMatrixMultiply(mixcol_const, in, result,(short)4);
        System.arraycopy(result,0,in,0,result.length);
    
    }

       /**
        * Swaps state[4*r+c] with state[4*c+r] for the six off-diagonal pairs, switching between
        * row order and column order.
        */
       public static void transposeState(byte[] state, short offset, short len){

        byte temp = state[offset +1];
        state[offset + 1] = state[offset + 4];
        state[offset + 4] = temp;
        temp = state[offset +2];
        state[offset + 2] = state[offset + 8];
        state[offset + 8] = temp;
        temp = state[offset +3];
        state[offset + 3] = state[offset + 12];
        state[offset + 12] = temp;

        temp = state[offset + 6];
        state[offset + 6] = state[offset + 9];
        state[offset + 9] = temp;
        temp = state[offset + 7];
        state[offset + 7] = state[offset + 13];
        state[offset + 13] = temp;

        temp = state[offset + 11];
        state[offset + 11] = state[offset + 14];
        state[offset + 14] = temp;

    }



        
    /**
     * Always writes out from index 0 while reading key from keyOffset; in and out may be one array
     * because each byte is read before it is written.
     */
    public void addRoundKey(byte[] in, byte[] out, byte[] key, short keyOffset, short keylen) 
    {
 
        for(short i=0,j = keyOffset; i < keylen; i++,j++){
            out[i] = (byte)(in[i] ^ key[j]);
        } 
    }

 
    public void cipherRounds(byte[] state) 
    {
 
		// Rounds 1 to 9 use the round key at 16*round, so round 3 reads roundKeys[48..63]; the
		// tenth round is left to finalCipherRound because it has no column mix.
		for(short round = 1; round < roundCount; round++) {
			substituteBytes(state,(short)0, state, (short)0, blockBytes, sbox);
            shiftRows(state,(short)0);
			mixColumns(state, mixColumnsMatrix);
            transposeState(state,(short)0, blockBytes);
			addRoundKey(state, state, roundKeys,(short)(blockBytes * round), blockBytes);
		}
    }

       public void invCipherRounds(byte[] state)
    {
   
        // Walks round keys 9 down to 1, which invExpandKey has already passed through the inverse
        // column mix, so the inverse mix can come before the key XOR here.
        for(short round = (short)(roundCount-1); round > 0; round--) {
            substituteBytes(state,(short)0, state, (short)0, blockBytes, invSbox);
            invShiftRows(state,(short)0);
            mixColumns(state, invMixColumnsMatrix);
            transposeState(state,(short)0, blockBytes);
            addRoundKey(state, state, roundKeys, (short)(blockBytes * round), blockBytes);

           }
    }

      
    public void finalCipherRound(byte[] state, short offset)
    {
  
        substituteBytes(state, offset, state, offset, blockBytes, sbox);
        shiftRows(state, offset);
        // The last round key sits at 16*10 = 160.
        addRoundKey(state, state, roundKeys,(short)(blockBytes * roundCount), blockBytes);
    }

 
    public void finalInvCipherRound(byte[] state, short offset)
    {

        substituteBytes(state, offset, state, offset, blockBytes, invSbox);
        invShiftRows(state, offset);
        // Ends with round key 0, the unmodified cipher key.
        addRoundKey(state, state, roundKeys,(short)(blockBytes * 0), blockBytes);
    }

      
    public void expandKey(byte[] cipher_key, byte keyOffset)
    {
        
        byte[] temp = new byte[4];

        // The first four words are the cipher key itself.
        for(byte i=0; i < (short)(blockWords * 4); i++){
            roundKeys[i] = cipher_key[keyOffset + i];
        }
        
        for (short i = (short)(blockWords*4), round=1; i < (short)(keyWords * (roundCount+1)* 4); i+=4) {
            
            // Every fourth word, starting at word 4, takes the rotate, substitute and rcon path.
            if (((i / 4) % blockWords) == 0) {
                temp[0] = roundKeys[i-4];
                temp[1] = roundKeys[i-3];
                temp[2] = roundKeys[i-2];
                temp[3] = roundKeys[i-1];
                rotateLeft(temp, (short)0, (short)4, (short)1);
                for(short j = i, p = 0; j < (short)(i+4); j++, p++){
                    // Each byte is the byte 16 positions back XORed with the substituted rotated
                    // word; for i = 16 that reads roundKeys[0..3] and the rotated bytes 12..15.
                    roundKeys[j] = (byte)(roundKeys[j-(keyWords * wordBytes)] ^ substituteByte(temp[p], sbox));
                }
                // round runs 1 to 10 over the ten such words, so only the first byte of each gets
                // the round constant.
                roundKeys[i] ^= rcon[round];
                round++;
            } else{
                for(short j = i; j < (short)(i+4); j++){
                    // Other words are the word four back XORed with the previous word.
                    roundKeys[j] = (byte)(roundKeys[j-(keyWords * wordBytes)] ^ roundKeys[j-4]);
                }
            }
        }

    }
        
    public void invExpandKey(byte[] cipher_key, byte keyOffset) {
        expandKey(cipher_key, keyOffset);

        byte[] inv_temp = new byte[blockBytes]; 
        // Keys 0 and 10 stay as expanded because the first and last decryption steps have no
        // column mix.
        for (short round = 1; round < roundCount; round++) {
            // The index round*(16-1) + round + i equals 16*round + i, so round 2 reads and
            // rewrites bytes 32..47.
            for(short i = 0, k = round; i < blockBytes; i++, k++)
            inv_temp[i] = roundKeys[round*(blockBytes-1) + k];
            mixColumns(inv_temp, invMixColumnsMatrix);
            transposeState(inv_temp,(short)0, blockBytes);
            for(short i = 0, k = round; i < blockBytes; i++, k++)
            roundKeys[round*(blockBytes-1) + k] = inv_temp[i];
        }
    }
        
}

package unnamed;

import java.math.BigInteger;

import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.RandomData;

/**
 * RSA helpers built on BigInteger: PKCS#1 v1.5 padding, SHA-1 signatures and key generation.
 */
public class RsaEngine {

    /**Performs an RSA encryption procedure on the input data.
     * @param n is the modulus used in the RSA operation.
     * @param modLength is the byte length of the modulus.
     * @param e is the public exponent used in the RSA operation.
     * @param expLength is the byte length of the public exponent.
     * @param M is the data to be encrypted.
     * @param MLength is the byte length of the data.
     * @param C is the resultant data from the RSA operation.
     * @param offSet is the offset in C the result is written to.
     * @param BT the block type of the encryption operation, to be used in padding.
     * @return the length of the resultant data from the RSA operation.
     */
    public static short pkcs1Encrypt(byte[] n, short modLength, byte[] e, short expLength, byte[] M, short MLength, byte[] C, short offSet, byte BT) throws CryptoException {
        // The 11 bytes are the leading 00, BT, at least 8 padding bytes and the separator. A
        // 64-byte modulus allows at most 53 message bytes.
        if (MLength > modLength - 11) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }
        
        // Creates encoded message block
        padPkcs1Block(M, MLength, (short) (modLength -1), workBuffer, BT);

        // The block is modLength-1 bytes long. The leading 00 is omitted because it doesn't change
        // the integer, so BT is the first byte.
        short results = rsaPublicOp(n, e, expLength, workBuffer, (short)(modLength - 1), C , offSet);
        // workBuffer is shared by every static operation. Each public operation zeroes it before a
        // normal return.
        Util.arrayFillNonAtomic(workBuffer, (short)0, (short)workBuffer.length, (byte)0);
        return results;
    }

    /**PKCS#1 format encryption block
     * @param M the data that will be encoded in the block.
     * @param MLength byte length of the data.
     * @param emLen byte length of the encoded block.
     * @param EM receives the block of data.
     * @param BT the block type, can be 1 or 2. 
     */
    private static void padPkcs1Block(byte[] M, short MLength, short emLen, byte[] EM, byte BT) throws CryptoException {
        if (MLength > emLen - 10) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // Layout is BT, emLen-2-MLength padding bytes, 00, then M. With emLen 63 and a 20-byte M
        // that is 41 padding bytes.
        short index = 0;
        EM[index++] = BT;
        for (short i = 0; i < emLen - 2 - MLength; i++) {
            if (BT == 2) {
                // padding bytes of block type 2 must be non-zero
                do {
                    // Bytes are drawn one at a time and redrawn while zero, because a zero would
                    // end the padding early.
                    randomSource.generateData(EM, index, (short)1);
                } while (EM[index] == 0);
            } else {
                EM[index] = (byte) 0xFF;
            }
            index++;
        }

        EM[index++] = 0;
        Util.arrayCopy(M, (short)0, EM, index, MLength);
    }

    /**The RSA public key operation.
     * @param n the RSA modulus.
     * @param e the public exponent.
     * @param m the input to be encrypted.
     * @param c receives the resultant ciphertext, right-aligned in the modulus length.
     * @return the length of the ciphertext, which is the modulus length.
     */
    private static short rsaPublicOp(byte[] n, byte[] e, short expLength, byte[] m, short mLength, byte[] c, short cOffSet) throws CryptoException {
        // modExpBytes writes the minimal-length result at cOffSet. It is moved right first and the
        // gap is zero-filled afterwards; filling first would overwrite unmoved result bytes.
        short length = modExpBytes(m, mLength, e, expLength, n, c, cOffSet);
        System.arraycopy(c, cOffSet, c, cOffSet + n.length - length, length);
        Util.arrayFillNonAtomic(c, cOffSet, (short)(n.length - length), (byte)0);
        return (short)n.length;
    }

    private static RandomData randomSource = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
    /**
     * 64 bytes limits every modulus handled here to 64 bytes (512 bits).
     */
    private static byte[] workBuffer = new byte[64];


    /**Performs an RSA Decryption procedure on the input data.
     * @param n is the modulus used in the RSA operation.
     * @param d is the private exponent used in the RSA decryption operation.
     * @param cipherText is the data to be decrypted.
     * @param M receives the resultant data from the RSA decryption operation.
     * @return the length of the decrypted message.
     */
    public static short rsaDecrypt(byte[] n, short nLength, byte[] d, short dLength, byte[] cipherText, byte[] M, short offSet) throws CryptoException {
        // The whole cipherText array is used, so its length must equal the modulus length exactly.
        if (cipherText.length != nLength){
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // The result sits at index 0 in minimal length. The block began with 01 or 02 after the
        // dropped 00, so workBuffer[0] is BT.
        short length = rsaPrivateOp(n, d, dLength, cipherText, (short)cipherText.length , workBuffer);

        //Removes padding from decrypted message block
        length = unpadPkcs1Block(workBuffer, length, M, offSet);
        Util.arrayFillNonAtomic(workBuffer, (short)0, (short)workBuffer.length, (byte)0);
        return length;
    }

    /**The RSA private key operation.
     * @param d the private exponent used in the RSA decryption operation.
     * @param c the input ciphertext.
     * @param EM is the resultant decrypted block of data.
     */
    private static short rsaPrivateOp(byte[] n, byte[] d, short dLength, byte[] c, short cLength, byte[] EM) throws CryptoException {
        return modExpBytes(c, cLength, d, dLength, n, EM, (short)0);
    }

    /**Removes padding from a decrypted ciphertext block
     * @param EM is the decrypted block, with padding.
     * @param decryptedLength is the length of the decrypted block including padding bytes.
     * @param M is the resultant data from the unpadding operation.
     * @param offSet is the offset of the M byte array the data will be copied too.
     * @return mLength the length of the original message.
     */
    private static short unpadPkcs1Block(byte[] EM, short decryptedLength, byte[] M, short offSet) throws CryptoException {

        short resultLength =0;

        if (EM.length < 10) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        byte BT = EM[0];
        if (BT != 2 && BT != 1) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        
        boolean doReturn = false;

        for (short index = 1; index < decryptedLength;) {
             if (EM[index] == 0) {
                index++;

                // A zero at index 9 gives index 10 and passes, which guarantees at least 8 padding
                // bytes at positions 1 to 8. A separator at position 8 or earlier is rejected.
                if (index < 10) {
                    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
                }
                resultLength = (short)(decryptedLength - index);
                Util.arrayCopy(EM, index, M, offSet, resultLength);
                doReturn = true;
                break;
            }
            index++;
        }

        // A block with no zero separator is rejected.
        if(!doReturn){
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        return resultLength;
    }

    /**Signs a SHA-1 hash with the given key.
     * @param n is the modulus used in the RSA operation.
     * @param e is the exponent used in the RSA operation.
     * @param M is the 20 byte hash to be signed.
     * @param S receives the signature.
     * @param SoffSet is the offset in S the signature is written to.
     * @return the length of the signature.
     */
    public static short pssEncodeWithPublicKey(byte[] n, short nLength, byte[] e, short eLength, byte[] M, byte[] S, short SoffSet) throws CryptoException {
       
        // Creates encoded message block
        padSignatureBlock(M, (short) (nLength -1), workBuffer);

        short result = rsaPublicOp(n, e, eLength, workBuffer, (short)(nLength - 1), S, SoffSet);
        Util.arrayFillNonAtomic(workBuffer, (short)0, (short)workBuffer.length, (byte)0);

        return result;
    }

    /**PKCS#1 block type 1 with a SHA-1 DigestInfo
     * @param H the 20 byte hash that will be encoded in the block.
     * @param emLen byte length of the encoded block.
     * @param EM receives the block of data.
     */
    private static void padSignatureBlock(byte[] H, short emLen, byte[] EM) throws CryptoException {
        if (H.length != 20) {	// hLen
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        if (emLen < 45) {	// 35 byte DigestInfo + block type, 8 padding bytes and separator
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

       // With emLen 63: 1 + 26 bytes of 0xFF + 1 + 35 = 63.
       short index = 0;
       EM[index++] = 0x01;

       for (short i = 0; i < emLen - hashTotalLength - 2; i++) {	// fill up to the separator and DigestInfo
            EM[index++] = (byte) 0xFF;
       }

       EM[index++] = 0;

       writeDigestInfo(H, EM, index);
    }


     /**Verifies an RSA signature
      * @param n is the modulus used in the signature operation.
      * @param e is the public exponent used in the signature operation.
      * @param M is the 20 byte hash that was signed.
      * @param S is the signature.
      * @return boolean of success or failure.
      */
   public static boolean verifySignature(byte[] n, short nLength, byte[] e, short eLength, byte[] M, byte[] S, short SoffSet, short SLen) throws CryptoException {
        // A length mismatch returns false instead of throwing.
        if (SLen != nLength) {
            return false;
        }

        // Decrypt signature and store in compare buffer
        Util.arrayCopy(S, SoffSet, workBuffer, (short)0, SLen);
        // This applies e to the signature. The value lands in compareBuffer from index 0 without
        // its leading 00, so it lines up with the expected block that starts with 01.
        rsaPrivateOp(n, e, eLength, workBuffer, SLen, compareBuffer);


        //Compute expected block for the hash
        padSignatureBlock(M, (short) (nLength - 1), workBuffer);

        //loop through and compare arrays
        byte diff = 0;
        // Differences are ORed over all nLength-1 bytes, so the loop never stops at the first
        // mismatch.
        for (short i = 0; i < nLength - 1; i++) {
            diff |= (byte)(workBuffer[i] ^ compareBuffer[i]);
        }
        Util.arrayFillNonAtomic(workBuffer, (short)0, (short)workBuffer.length, (byte)0);
        Util.arrayFillNonAtomic(compareBuffer, (short)0, (short)compareBuffer.length, (byte)0);
        return diff == 0;
    }

    // DER DigestInfo prefix for SHA-1
    private static final byte[] digestInfoPrefix = new byte[] {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
        0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    private static byte[] compareBuffer = new byte[64];

    /**
     * 15-byte DigestInfo prefix + 20-byte SHA-1 hash = 35.
     */
    private static final short hashTotalLength = 35;

    // 15 bytes is digest info length (without digest) + 20 byte is SHA-1 size
    private static final short digestInfoLength = 15;

    /**Writes DigestInfo block used in RSA operations. Assumes a 160 bit digest length.
     * @param d the digest to be written.
     * @param buffer the buffer to write the digest info too.
     * @param index the offset in buffer to write at.
     */
    private static void writeDigestInfo(byte[] d, byte[] buffer, short index) {
        short messageOffset = (short)(index + digestInfoLength);
        Util.arrayCopy(digestInfoPrefix, (short) 0, buffer, index, digestInfoLength);
        Util.arrayCopy(d, (short) 0, buffer, messageOffset, (short)d.length);
    }

    private static RandomData primeRandomSource = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
    /**
     * A 512-bit modulus is built from two 32-byte primes.
     */
    private static final int modulusBits = 512;
    

    /**Generates random primes p and q, writes their product to pub_mod and the private exponent for pub_exp to priv_exp.
     * @param pub_mod receives the generated modulus.
     * @param pub_mod_len is the byte length of the modulus; only 64 is supported.
     * @param pub_exp is the public exponent.
     * @param priv_exp receives the private exponent corresponding to the generated key pair.
     * @return priv_exp_len is the length of the private exponent returned.
     */
    public static short generatePrivateExponent(byte[] pub_mod, short pub_mod_len,  byte[] pub_exp, short pub_exp_len, byte[] priv_exp){
        short priv_exp_len = 0;
        byte[] mul_result = new byte[64];
        short mul_result_len = 0;
        
        // Only a 64-byte modulus is accepted; any other length throws NO_SUCH_ALGORITHM.
        switch(pub_mod_len * 8) {
	    case modulusBits:
            {
                byte[] random_p = new byte[32];
                byte[] random_q = new byte[32];
                byte[] gcd_result;
                short results_len;

                // Retries with fresh primes until gcd(phi, e) = 1. pub_mod is rewritten on every
                // pass, so it always matches the final p and q.
                do{
                    // fill random_p with a prime number
                    fillRandomPrime(random_p);

                    // fill random_q with another prime number
                    fillRandomPrime(random_q);

                    // modulus = p * q
                    mul_result_len = multiplyBytes(pub_mod, (short)0, random_p, (short)0, (short)random_p.length,  random_q, (short)0, (short)random_q.length);


                    // compute p-1
                    byte[] subtract_result = new byte[32];
                    byte[] byte_one = new byte[]{(byte)0x01};
                    // p is odd with its top byte at least 0xC0, so p-1 only clears the low bit and
                    // stays 32 bytes. subtractBytes writes it at the front and the copy
                    // right-aligns it.
                    short subtract_result_len = subtractBytes(subtract_result, (short)0, random_p, (short)0, (short)random_p.length, byte_one, (short)0,(short)1);
                    Util.arrayCopy(subtract_result, (short)0, random_p, (short)(random_p.length - subtract_result_len), subtract_result_len);

                    //clear the leading bytes
                    for (short i = 0; i < (random_p.length-subtract_result_len);i++){
                        random_p[i] = 0;
                    }
                    

                    // compute q-1
                    subtract_result_len = subtractBytes(subtract_result, (short)0, random_q, (short)0, (short)random_q.length, byte_one, (short)0,(short)1);
                    Util.arrayCopy(subtract_result, (short)0, random_q, (short)(random_q.length - subtract_result_len), subtract_result_len);
                    //clear the leading bytes
                    for (short i = 0; i < (random_q.length-subtract_result_len);i++){
                        random_q[i] = 0;
                    }
                    
                    // multiply p-1 and q-1
                    mul_result_len = multiplyBytes(mul_result, (short)0, random_p, (short)0, (short)random_p.length,  random_q, (short)0, (short)random_q.length);

                    // check whether phi and the public exponent are relatively prime
                    // by checking if gcd = {1}
                    gcd_result = new byte[64];
                    // Both primes have their top two bits set (0xC0*0xC0 = 0x9000), so p*q and phi
                    // fill all 64 bytes. mul_result_len is therefore 64 and reading from index 0
                    // is consistent. A gcd of 1 comes back as the single byte 0x01.
                    results_len = gcdBytes(gcd_result, (short) 0, mul_result, (short) 0, (short)mul_result_len, pub_exp, (short) 0, (short)pub_exp_len);
                }while(results_len != 1 || gcd_result[0] != (byte)0x01);

                // Always writes and returns 64 bytes with leading zeros, so priv_exp needs room
                // for 64.
                priv_exp_len = modInverseBytes(priv_exp, (short)0, pub_exp, (short)0, pub_exp_len, mul_result, (short)0, mul_result_len);

		    break;
            }
	    default:
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
		    break;
	    }
        return priv_exp_len;

    }

    // step wheel used to skip candidates divisible by 2, 3 or 5
    public static byte[] primeStepTable = new byte[]{6, 4, 2, 4, 2, 4, 6, 2};

    /**
     * random must be 32 bytes; indices 0 to 31 are fixed.
     */
    private static void fillRandomPrime(byte[] random){
        byte x;
		byte j;

        // The AND is -1 only when bytes 1 to 30 are all 0xFF. Rejecting that case stops every
        // carry from byte 31 before it reaches byte 0, so the bits set below survive.
        do {
            primeRandomSource.generateData(random, 	(short)0, (short)random.length);
            x = (byte)-1;
            for (j=1; j<=30; j++) {
                x &= random[j];
            }
        } while (x == (byte)-1);

		// The top two bits keep the modulus at a full 512 bits, and the low bit makes the
		// candidate odd.
		random[0] |= 0xc0;
		random[31] |= 1;

        short t = 0;

        for (j=0; j<=30; j++) {
            // convert to unsigned
			t += (short)(random[j] & 0xff);
        }
        // 256 ≡ 16 (mod 30) and 16*16 ≡ 16, so candidate mod 30 = (16*sum of bytes 0..30 + last
        // byte) mod 30. The sum is at most 31*255 = 7905, which fits in a short.
        t = (short)(((short)(t%30) << 4) + (short)(random[31] & 0xff));

		byte r = (byte)(t % 30);
		byte smallstep = 0;
		// Moves r to a residue coprime to 30: 5, 9, 15, 21 and 27 become 7, 11, 17, 23 and 29
		// after +2; 3 and 25 become 7 and 29 after +4.
		if (r==5 || r==9 || r==15 || r==21 || r==27) {
			smallstep=2;
        } else if (r==3 || r==25) {
			smallstep=4;
        }

        //Add smallstep to last byte of candidate
		x = random[31];
		random[31] += smallstep;
		// Only a byte of 0x80 or more can carry. Adding at most 6 makes it positive only by
		// wrapping past 0xFF.
		if (x < 0) {
			if (random[31] > 0) {
				// carry
				for (j=30; (++random[j] == 0) && j >= 0; j--);
			}
		}

        // stepIndex tracks the current position in primeStepTable
		byte stepIndex = 0;
		// The original r selects the index of the adjusted residue in the cycle
		// 1,7,11,13,17,19,23,29. For example r 25 becomes 29, index 7.
		if (r==1) {
			stepIndex = 0;
        } else if (r<=7) {
			stepIndex = 1;
        } else if (r<=11) {
			stepIndex = 2;
        } else if (r==13) {
			stepIndex = 3;
        } else if (r<=17) {
			stepIndex = 4;
        } else if (r==19) {
			stepIndex = 5;
        } else if (r<=23) {
			stepIndex = 6;
        } else {
			stepIndex = 7;
        }

        // Loop till prime is found
		while (!isProbablePrimeAt(random, (short) 0, (short) random.length)) {
			x = random[31];
			// primeStepTable[i] steps from residue i to the next one: 1+6 = 7, 7+4 = 11 … 29+2 =
			// 31 ≡ 1. Multiples of 2, 3 and 5 are never tested.
			random[31] += primeStepTable[stepIndex];
			if (x < 0) {
				if (random[31] > 0) {
					// carry
					for (j=30; (++random[j])==0 && j >= 0; j--);
				}
			}
            stepIndex++;
			if (stepIndex == 8) stepIndex = 0;
		}
    }
    // convert generated bytes to bigint and check if it is a probable prime
    private static boolean isProbablePrimeAt(byte[] X, short offset, short size){
        byte[] bytes = new byte[size];

        for (int i = 0; i < size; i++){
            bytes[i] = X[i + offset];
        }

        // Signum 1 reads the bytes as an unsigned number.
        BigInteger value = new BigInteger(1,bytes);
		return value.isProbablePrime(1);
    }
    
    // function that calculates modular exponentiation objective is to calculate  (X^Y) % n and store the byte-format of it, and return the length of the resulting value.
    private static short modExpBytes(byte[] X, short XSize, byte[] Y, short YSize, byte[] N, byte[] Z, short Zoffset) throws CryptoException {
        byte[] temp = new byte[64];
        
        byte[] xBytes = new byte[XSize];
        Util.arrayCopy(X, (short)0, xBytes, (short)0, XSize);

        byte[] yBytes = new byte[YSize];
        Util.arrayCopy(Y, (short)0, yBytes, (short)0, YSize);

        short resultLength = modExp(xBytes, yBytes, N, temp);

        // Copies the last resultLength bytes of temp to Z. If the value is under 64 bytes with its
        // top bit set, resultLength includes the 00 sign byte from toByteArray.
        Util.arrayCopy(temp,(short)(temp.length - resultLength), Z , Zoffset, resultLength);
        return resultLength;

    }

    // function that calculates modular inverse objective is to calculate   x^-1 mod N  and store the byte-format of it, and return the length of the resulting value.
    private static short modInverseBytes(byte[] result, short resOffset ,byte[] X, short XOffset, short XSize, byte[] N, short NOffset, short NSize){
        byte[] xBytes = new byte[XSize];

        for (short i = 0; i<XSize; i++){
            xBytes[i] = X[i+ XOffset];
        }

        byte[] nBytes = new byte[NSize];

        for (short i = 0; i<NSize; i++){
            nBytes[i] = N[i+ NOffset];
        }

        BigInteger xValue = new BigInteger(1,xBytes);
        BigInteger nValue = new BigInteger(1,nBytes);
        BigInteger inverse = xValue.modInverse(nValue);
        byte[] inverseBytes = new byte[64];
        toFixedBytes(inverse,inverseBytes);

        System.arraycopy(inverseBytes, 0, result, resOffset, inverseBytes.length);

        return (short)inverseBytes.length;
    }

    // gcd  returns positive integer, used to check if two integers are relatively prime  objective is to get gcd of  x and y  and store the byte-format of it, and return the length of the resulting value.
    private static short gcdBytes(byte[] result, short resOffSet, byte[] val1, short v1Offset,short v1Size, byte[] val2, short v2Offset,short v2Size){

        byte[] tmp_val1 = new byte[v1Size];

        for (short i = 0; i< v1Size; i ++){
            tmp_val1[i] = val1[i + v1Offset];
        }

        byte[] tmp_val2 = new byte[v2Size];

        for (short i = 0; i< v2Size; i ++){
            tmp_val2[i] = val2[i + v2Offset];
        }

        BigInteger value1 = new BigInteger(1,tmp_val1);
		BigInteger value2 = new BigInteger(1,tmp_val2);

        BigInteger gcd = value1.gcd(value2);

        // Minimal length, so a gcd of 1 is one byte.
        byte[] res =  new byte[(gcd.bitLength() + 7)/8];
        toFixedBytes(gcd, res);
        // Written at result[0]; resOffSet is not applied.
        System.arraycopy(res, 0, result, 0, res.length);

        return (short)res.length;

    }

    // multiply => val1 * vall2
    private static short multiplyBytes(byte[] result, short resOffSet, byte[] val1, short v1Offset,short v1Size, byte[] val2, short v2Offset,short v2Size){
        

        byte[] tmp_val1 = new byte[v1Size];

        for (short i = 0; i< v1Size; i ++){
            tmp_val1[i] = val1[i + v1Offset];
        }

        byte[] tmp_val2 = new byte[v2Size];

        for (short i = 0; i< v2Size; i ++){
            tmp_val2[i] = val2[i + v2Offset];
        }

        BigInteger value1 = new BigInteger(1,tmp_val1);
		BigInteger value2 = new BigInteger(1,tmp_val2);

        BigInteger product = value1.multiply(value2);

        byte[] res =  new byte[(product.bitLength() + 7)/8];
        toFixedBytes(product, res);

        for (int i = 0; i < result.length - res.length; i++) {
            result[resOffSet + i] = 0x00;
        }

        // The product is right-aligned across the rest of result after resOffSet, with leading
        // bytes zeroed.
        System.arraycopy(res, 0, result, (short)(resOffSet +(result.length - res.length)), res.length);
        return (short)res.length;

    }

    // subtract => val1-val2
    private static short subtractBytes(byte[] result, short resOffSet, byte[] val1, short v1Offset,short v1Size, byte[] val2, short v2Offset,short v2Size){

        byte[] tmp_val1 = new byte[v1Size];

        for (short i = 0; i< v1Size; i ++){
            tmp_val1[i] = val1[i + v1Offset];
        }

        byte[] tmp_val2 = new byte[v2Size];

        for (short i = 0; i< v2Size; i ++){
            tmp_val2[i] = val2[i + v2Offset];
        }

        BigInteger value1 = new BigInteger(1,tmp_val1);
		BigInteger value2 = new BigInteger(1,tmp_val2);

        BigInteger subtract = value1.subtract(value2);

        byte[] res = new byte[(subtract.bitLength() + 7)/8];
        toFixedBytes(subtract, res);
        // Minimal length, written at the front of result from resOffSet.
        System.arraycopy(res, 0, result, resOffSet, res.length);
        return (short)res.length;

    }

    // function that calculates modular exponentiation objective is to calculate  (X^Y) % N and store the fixed-byte-format of it, and return the length of the resulting value.
    private static short modExp(byte[] X, byte[] Y, byte[] N, byte[] Z) throws CryptoException {
        if (!isValidModulus(N)) {
            CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
		BigInteger x = new BigInteger(1,X);
		BigInteger y = new BigInteger(1,Y);
		BigInteger n = new BigInteger(1,N);
		// Rejects x >= n.
		if (x.compareTo(n) != -1){
            CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
		BigInteger z = x.modPow(y,n);
		return toFixedBytes(z, Z);
    }
    
    // checks whether N is a valid modulus by checking if the first and last bits are 1
    private static boolean isValidModulus(byte[] array){
        boolean ret = true;

        // The whole array is read, so N must be exactly the modulus bytes: odd, with bit 7 of the
        // first byte set.
        byte lowByte= array[array.length-1];
		byte highByte = array[0];
		if ((lowByte&0x01) == 0) ret = false;
		if ((highByte&(byte)0x80) == 0) ret = false;
        return ret;
    }

    // converts bigint into a fixed size array of bytes
    public static short toFixedBytes(BigInteger bi, byte[] result) {
        byte[] valueBytes = bi.toByteArray();

        int srcPos;
        int destPos;
        short resultLength = (short) valueBytes.length;
        // A 64-byte value with its top bit set gives 65 bytes from toByteArray; srcPos 1 drops the
        // sign byte and 64 is returned. A shorter value is right-aligned after leading zeros.
        // Bytes beyond result.length at the high end are dropped.
        if (result.length < valueBytes.length) {
            srcPos = valueBytes.length - result.length;
            resultLength -= srcPos; // leadingZeroes
            destPos = 0;
        } else {
            srcPos = 0;
            destPos = result.length - valueBytes.length;
        }

        System.arraycopy(valueBytes, srcPos, result, destPos, result.length - destPos);
        return resultLength;
    }


}

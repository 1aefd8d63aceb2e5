package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

import javacard.security.CryptoException;

/**Provides ECDSA and ECDH operations on stored domain parameters.
 * 
 * Internal methods. Not to be used with APDU calls.
 *
 */
public final class EcdsaCore {

	/**
	 * Rows are domain id - 1 and columns are the slot constants below. The table is created on the
	 * first storeDomainParameter or setCofactor call. Callers pass parameterType as slot + 1, so
	 * type 1 is curveA, type 3 is primeModulus and type 9 is publicY.
	 */
	public static BigInteger[][] domainTable = null;
	public static short[] cofactors = null;
	/**
	 * This is the next domain id to hand out. It starts at 1 so that 0 in memoryPool[0] can mean
	 * "no domain yet". Ids are stored in a single byte and map to row id - 1, so only ids
	 * 1..maxCurves address a row. A later id indexes past the table and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static short nextSlot = 0;

	//Slot indexes for table
	public static final short curveA = 0;
	public static final short curveB = 1;
	public static final short primeModulus = 2;
	public static final short baseX = 3;
	public static final short baseY = 4;
	public static final short orderSlot = 5;
	public static final short privateKeySlot = 6;
	public static final short publicX = 7;
	public static final short publicY = 8; 
	/**
	 * This is the column count, so it must stay one more than the highest slot index.
	 */
	public static final short slotCount = 9;
	public static final short maxCurves = 6;

	/**
	 * sign and verify both take exactly this many hash bytes from text.
	 */
	public static final short hashLength = 20;
	/**
	 * Inside sign, the parameter named seedLength shadows this constant.
	 */
	public static final short seedLength = 8;


	/**
	 * As a short this is -1, which can never be a valid output length.
	 */
	public static final short errorCode = (short)0xFFFF;
	/**Sign operation. Performs a full ECDSA signature generation task on a given domain.
	 * 
	 * @param text Input text for signature operation. Must be initialized; that is, message hash value must be calculated for the correct curve beforehand.
	 * @param textOffset Start index of text.
	 * @param seed Seed value for scrambler.
	 * @param seedLength Length of seed value for scrambler.
	 * @param seedOffset Start index of seed.
	 * @param memoryPool Pool for ECArithmetic use.
	 * @param signature Output signature will be written to this buffer.
	 * @param signatureOffset Start index of output signature.
	 * @return Length of the output.
	 */
	public static short sign(
			byte[] text, short textOffset,
			byte[] seed, short seedLength, short seedOffset,
			byte[] memoryPool, 
			byte[] signature, short signatureOffset){
		BigInteger r = BigInteger.valueOf(0);	
		BigInteger x1 = BigInteger.valueOf(0);
		BigInteger e = BigInteger.valueOf(0);
		// memoryPool[0] must hold a domain id from 1 up that was set by storeDomainParameter or
		// setCofactor.
		short i = 0;
		BigInteger[] results = new BigInteger[2];
		//i will always be positive. So this is valid.
		i = (short)(memoryPool[0] - 1);
		byte[] kIn = null;
		BigInteger k = BigInteger.valueOf(0);
		//Repeat with a new k until both r and s are nonzero
		while(true){
			//1 & 2. Select k. k is valid only if it is smaller than order
			kIn = new byte[(domainTable[i][privateKeySlot].bitLength()+7)/8];
			// kIn is as long as the stored private key in bytes, so a 161-bit key gives 21 bytes.
			// The k it yields is kept only if it is below the order, so every accepted k lies in
			// 0..n-1.
			SeededScrambler.scramble(
					kIn, (short)0, (short)kIn.length, 
					seed, seedOffset, seedLength);
			k = new BigInteger(1, kIn);
			if(k.compareTo(domainTable[i][orderSlot]) == -1){
				//3. Compute (x1, y1) = k(xg, yg)
				results = EcdsaHelper.multiplyPoint(memoryPool, domainTable[i][baseX], domainTable[i][baseY], k);
				x1 = results[0];
				//4. Calculate r = x1 mod n. If r is zero, select a new k.
				r = x1.mod(domainTable[i][orderSlot]);
				if(!r.equals(BigInteger.ZERO)){
					//5. Convert the 20-byte hash value to an integer e
					x1 = r.multiply(domainTable[i][privateKeySlot]);
					byte[] tmpx = new byte[hashLength];
					// Exactly hashLength bytes are read, so text needs at least textOffset + 20
					// bytes.
					for(short j = (short)0; j < hashLength; j++){
						tmpx[j] = text[j+textOffset];
					}
					// Signum 1 keeps a leading byte of 0x80 or above from turning the hash
					// negative.
					e =new BigInteger(1, tmpx);
					//6. Calculate s = k^-1 * (x1 + e) mod n
					BigInteger t1 = x1.add(e);
					// This needs gcd(k, n) = 1, otherwise modInverse throws ArithmeticException.
					x1 = k.modInverse(domainTable[i][orderSlot]);
					k = x1.multiply(t1);
					// e is reused to hold s. A zero s falls through and the loop draws a new k.
					e = k.mod(domainTable[i][orderSlot]);
					//7. If s is zero, select a new k.
					if(!e.equals(BigInteger.ZERO)){
						//8. Return (r,s)
						return EcdsaHelper.encodeSignature(r, e, signature, signatureOffset);
					}
				}
			}
		}
	}
	/**Verify operation. Performs a full ECDSA signature verification task on a given domain.
	 * 
	 * @param signature Incoming signature buffer.
	 * @param signatureOffset Start index of signature.
	 * @param text Input text for verify operation. Must be initialized; that is, message hash value must be calculated for the correct curve beforehand.
	 * @param textOffset Start index of text.
	 * @param memoryPool Pool for ECArithmetic use.
	 * @return True if the signature is valid, false if not.
	 */
	public static boolean verify(byte[] signature, short signatureOffset,
			byte[] text, short textOffset,
			byte[] memoryPool){
		//C1 Parse signature
		BigInteger u1 = BigInteger.valueOf(0);
		BigInteger u2 = BigInteger.valueOf(0);
		short i = 0;
		BigInteger[] results = new BigInteger[2];
		BigInteger[] results2 = new BigInteger[2];
		BigInteger r; 
		//i will always be positive. So this is valid.
		i = (short)(memoryPool[0] - 1);
		// A null result means the bytes did not parse. Otherwise results[0] is r and results[1] is
		// s.
		results = EcdsaHelper.parseSignature(signature, signatureOffset);
		if(results == null){
			return false; //Signature can't be parsed to (r,s)
		}
		else{
			//C2 Check range condition r <= n - 1
			if(results[0].compareTo(domainTable[i][orderSlot]) != -1)	{
				// r and s must each satisfy 1 <= v <= n-1. With n = 7, an r of 7 or 0 is rejected
				// here.
				return false;
			}

			//C2 and C3 Check range condition r, s >= 1
			if(results[0].compareTo(BigInteger.ZERO) <= 0){
				return false; //r failed
			}
			else{ 
				r = results[0];
			}
			//C3 Check range condition s <= n - 1
			if(results[1].compareTo(domainTable[i][orderSlot]) != -1){
				return false;
			}
			if(results[1].compareTo(BigInteger.ZERO) <= 0){
				return false; //s failed
			}
		}
		// With c = s^-1 mod n, u2 = r*c mod n and u1 = e*c mod n. The range checks above guarantee
		// s is in 1..n-1 before it is inverted.
		BigInteger c = results[1].modInverse(domainTable[i][orderSlot]);
		u2 = results[0].multiply(c);
		u2 = u2.mod(domainTable[i][orderSlot]);
		// verify reads the same 20 hash bytes that sign does.
		byte[] tmpx = new byte[hashLength];
		for(short j = (short)0; j < hashLength; j++){
			tmpx[j] = text[j+textOffset];
		}
		BigInteger hash = new BigInteger(1,tmpx);
		hash = hash.multiply(c);
		u1 = hash.mod(domainTable[i][orderSlot]);
		//Calculate P = u1g + u2Qa
		results = EcdsaHelper.multiplyPoint(memoryPool, domainTable[i][baseX], domainTable[i][baseY], u1); //results = u1*G
		// This uses the public point stored in the domain, so publicX and publicY must be set
		// before verify runs.
		results2 = EcdsaHelper.multiplyPoint(memoryPool, domainTable[i][publicX], domainTable[i][publicY], u2); //u2Qa
		results = EcdsaHelper.addPoints(memoryPool, results[0], results[1], results2[0], results2[1]); //P
		if(EcdsaHelper.isInfinity(memoryPool, results[0], results[1])){
			return false; //P is the point at infinity. Invalid signature
		}
		//C6. v = x1 mod n
		BigInteger v = results[0].mod(domainTable[i][orderSlot]);

		//C7. r = v? If equal, signature is accepted
		if(r.compareTo(v) == 0 ){
			return true; //valid signature
		}
		return false;
	}
	/** storeDomainParameter
	 *  Places the domain parameters in RAM. starting from the parameterOffset of the buffer
	 * @param domainParameter        buffer which contains the domain parameters
	 * @param parameteroffset		The starting offset of the parameter
	 * @param parameterLength        The length of the parameter
	 * @param parameterType           The type of the parameter (A,B,p,etc.)
	 * @param memoryPool1	will hold the identifier for domain
	 * @param memoryPool2	not used
	 * @return condition               true if the store was successful.
	 */
	public static boolean storeDomainParameter(byte[] domainParameter, short parameteroffset, 
			short parameterLength,  byte parameterType, byte[] memoryPool1, byte[] memoryPool2) {

		// setCofactor does the same lazy setup, so either one may be the first call for a new
		// domain.
		if(domainTable == null){
			domainTable = new BigInteger[maxCurves][slotCount];
			cofactors = new short[maxCurves];
			nextSlot = 1;
		}
		short i = 0;
		//Add new domain if slot is empty
		if(memoryPool1[0]== (byte)0){
			memoryPool1[0] = (byte)nextSlot;
			nextSlot++;
		}
		//i will always be positive. So this is valid.
		i = (short)(memoryPool1[0] - 1);
		// parameterLength bytes are read from parameteroffset. A length of zero stores the value
		// 0.
		byte[] tmpx = new byte[parameterLength];
		for(short j = (short)0; j < parameterLength; j++){
			tmpx[j] = domainParameter[j+parameteroffset];
		}
		//Positive short value, always valid
		BigInteger value = new BigInteger(1, tmpx); //1 as sign indicates a positive value
		// Types 1..9 map to slots 0..8, and type 0 would index -1 and throw. Storing the same type
		// again overwrites the earlier value.
		byte slot = (byte)(parameterType-1); //Convert parameter type to slot index

		domainTable[i][slot] = value;
		// This returns true on every path that finishes. Bad indexes surface as exceptions
		// instead.
		return true;
	}

	public static short exportDomainParameter(byte parameterType, byte[] memoryPool,
			byte[] DomainParameter, short parameterOffset) {
		short i = 0;
		//i will always be positive. So this is valid.
		i = (short)(memoryPool[0] - 1);
		// The byte count is the minimal length of the stored value, so 0x07 gives 1 byte and 0
		// gives 0 bytes. An unset slot throws NullPointerException.
		byte[] tmp = new byte[(EcdsaCore.domainTable[i][parameterType-1].bitLength()+7)/8];
		RsaEngine.toFixedBytes(EcdsaCore.domainTable[i][parameterType-1],tmp);
		System.arraycopy(tmp, 0, DomainParameter, parameterOffset, tmp.length);
		// This is the number of bytes written at parameterOffset.
		return (short)tmp.length;
	}
	public static boolean validateDomain(byte[] memoryPool){
		short i = 0;
		//i will always be positive. So this is valid.
		i = (short)(memoryPool[0] - 1);
		BigInteger[] results = new BigInteger[2];
		//1. p is prime (result is not enforced)
		if(!domainTable[i][primeModulus].isProbablePrime(20)){
		}
		//2. Check  r_i in F_p for ECDSA
		if(!(domainTable[i][curveA].compareTo(domainTable[i][primeModulus]) == -1 && (domainTable[i][curveA]).signum() != -1)){ //If compareTo(p) == -1, then it is smaller than p.
			return false; // Not in F_p . Return fail
		}
		if(!(domainTable[i][curveB].compareTo(domainTable[i][primeModulus]) == -1 && (domainTable[i][curveB]).signum() != -1)){ 
			return false; // Not in F_p. Return fail
		}
		if(!(domainTable[i][baseX].compareTo(domainTable[i][primeModulus]) == -1 && (domainTable[i][baseX]).signum() != -1)){ 
			return false; // xg not in F_p. Return fail
		}
		if(!(domainTable[i][baseY].compareTo(domainTable[i][primeModulus]) == -1 && (domainTable[i][baseY]).signum() != -1)){ 
			return false; // yg not in F_p. Return fail
		}
		// The public point is checked only when both coordinates are stored, and the private key
		// only when it is stored. This lets a domain be validated before a key pair exists.
		if(domainTable[i][publicX] != null && domainTable[i][publicY] != null){
			if(!(domainTable[i][publicX].compareTo(domainTable[i][primeModulus]) == -1 && (domainTable[i][publicX]).signum() != -1)){ 
				return false; // public x not in F_p. Return fail
			}
			if(!(domainTable[i][publicY].compareTo(domainTable[i][primeModulus]) == -1 && (domainTable[i][publicY]).signum() != -1)){ 
				return false; // public y not in F_p. Return fail
			}
		}
		if(domainTable[i][privateKeySlot] != null){
			if(domainTable[i][privateKeySlot].compareTo(BigInteger.ZERO) == 0){
				return false; //private key may not be zero
			}
			// Together with the zero check, this keeps the private key in 1..n-1.
			if(domainTable[i][privateKeySlot].compareTo(domainTable[i][orderSlot]) != -1){
				return false; //private key must be smaller than order
			}
		}
		//3. 4a^3 + 27b^2 mod p must not be zero
		BigInteger temp1 = domainTable[i][curveB].multiply(domainTable[i][curveB]);//b^2
		// The discriminant 4a^3 + 27b^2 is built from b^2 and a^3. With a = 0 and b = 7 it is
		// 27*49 = 1323, and the domain fails only if that is 0 mod p.
		BigInteger temp2 = domainTable[i][curveA].multiply(domainTable[i][curveA]);//a^2
		BigInteger temp3 = domainTable[i][curveA].multiply(temp2);//a^3
		temp2 = BigInteger.valueOf(27);
		BigInteger temp4 = temp1.multiply(temp2);
		temp2 = BigInteger.valueOf(4);
		temp1 = temp3.multiply(temp2);
		temp2 = temp4.add(temp1);
		temp1 = temp2.mod(domainTable[i][primeModulus]);
		if(temp1.compareTo(BigInteger.ZERO) == 0){
			return false; //singular curve. Return false.
		}
		//Base point must satisfy the curve equation
		temp2 = domainTable[i][baseY].multiply(domainTable[i][baseY]);
		// This checks yg^2 ≡ xg^3 + a*xg + b mod p. Both sides are reduced before they are
		// compared.
		temp1 = temp2.mod(domainTable[i][primeModulus]);
		temp2 = domainTable[i][baseX].multiply(domainTable[i][baseX]);//x^2
		temp3 = temp2.multiply(domainTable[i][baseX]); //x^3
		temp2 = domainTable[i][curveA].multiply(domainTable[i][baseX]);//x*a
		temp4 = temp3.add(temp2);
		 temp3 = temp4.add(domainTable[i][curveB]);
		temp4 = temp3.mod(domainTable[i][primeModulus]);
		if(temp1.compareTo(temp4) != 0){
			return false; //fails cubic form check => Fail
		}
		//4. Order conditions
		//n is prime (result is not enforced)
		if(!domainTable[i][orderSlot].isProbablePrime(20)){
		}
		// The rule is n^2 > 16p, that is n > 4*sqrt(p), and equality is rejected. Example: p = 23
		// gives 16p = 368, so n = 19 (361) fails and n = 20 (400) passes.
		temp3 = domainTable[i][primeModulus].multiply(BigInteger.valueOf(16));
		temp2 = domainTable[i][orderSlot].multiply(domainTable[i][orderSlot]);
		if(temp2.compareTo(temp3) != 1){
			return false; //failed order condition check (n^2 must be bigger than 16p)
		}
		//5. n*G must be the point at infinity
		results = EcdsaHelper.multiplyPoint(memoryPool, domainTable[i][baseX], domainTable[i][baseY], domainTable[i][orderSlot]); //results = n*G. Must be infinity
		if(! EcdsaHelper.isInfinity(memoryPool, results[0], results[1])){
			return false;
		}
		//MOV CONDITION check
		temp1 = BigInteger.valueOf(1);
		// temp1 runs through p^j mod n for j = 1..20, and the domain is rejected if any of them is
		// 1. Example: p = 5 and n = 3 give 2, then 25 mod 3 = 1, so the domain is rejected at j =
		// 2.
		for(short j = (short)1; j <= 20; j++){
			temp2 = temp1.multiply(domainTable[i][primeModulus]);
			temp1 = temp2.mod(domainTable[i][orderSlot]);
			if(temp1.compareTo(BigInteger.ONE) == 0){
				return false;
			}
		}
		return true;
	}

	/**
	 * memoryPool[0] must hold an id from 1 up. A domain whose cofactor was never set returns 0.
	 */
	public static short getCofactor(byte[] memoryPool) {
		short i = (short)(memoryPool[0] - 1);
		return cofactors[i];
	}

	public static void setCofactor(short cofactor, byte[] memoryPool) {
		if(domainTable == null){
			domainTable = new BigInteger[maxCurves][slotCount];
			cofactors = new short[maxCurves];
			nextSlot = 1;
		}
		short i;
		if(memoryPool[0]== (byte)0){
			// i is taken before nextSlot is incremented, so it equals the newly written id - 1.
			i = (short)(nextSlot - 1);
			memoryPool[0] = (byte)nextSlot;
			nextSlot++;
		}
		else{
			//i will always be positive. So this is valid.
			i = (short)(memoryPool[0] - 1);
		}
		cofactors[i] = cofactor;
	}
	/** 
	 * Parameters
	 * @param memoryPool				Index for current domain
	 * @param privateKey The private key of the party that performs the GenerateECKeyPair primitive.
	 * @param privateKeyOffset the private key offset in the buffer
	 * @param privateKeyLength the length of the private key 
	 * @param publicKey The new public key.
	 * @param publicKeyOffset public key offset
	 * @param publicKeyLength length of the public key 
	 */
	public static void generateKeyPair(byte[] memoryPool, byte[] privateKey, short privateKeyOffset, short privateKeyLength,
			byte[] publicKey, short publicKeyOffset, short publicKeyLength){
		BigInteger[] results = new BigInteger[2];
		BigInteger k =BigInteger.valueOf(0);
		short i = 0;
		//i will always be positive. So this is valid.
		i = (short)(memoryPool[0] - 1);
		byte[] kBytes = new byte[privateKeyLength];
		//Checks if the private key length is not bigger than the order.
		if(privateKeyLength > (short)((domainTable[i][orderSlot].bitLength()+7)/8)){
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		// Candidates are redrawn until k < n. A key length shorter than the order's byte length
		// always passes on the first draw.
		do{
			//1. Select a random value k smaller than the order
			kBytes = new byte[privateKeyLength];
			keyRandom.nextBytes(kBytes);
			k = new BigInteger(1, kBytes);
		}while(k.compareTo(domainTable[i][orderSlot]) != -1); 

		//2. Compute point (x1, y1) = kG.
		results = EcdsaHelper.multiplyPoint(memoryPool, domainTable[i][baseX], domainTable[i][baseY], k);
		//3. Return the pair Qa = (xa, ya) as the public key and the integer k as the private key.

		//output private key
		System.arraycopy(kBytes, 0,
				privateKey, privateKeyOffset,
				privateKeyLength);
		EcdsaHelper.encodePoint(memoryPool, results[0], results[1], publicKey, publicKeyOffset);
	}

	/**
	 * One generator is shared by every key pair generation.
	 */
	private static final SecureRandom keyRandom = new SecureRandom();
	/** ECDHSharedSecret
	 * Calculates ECDH shared secret.
	 * Parameters
	 * @param result The output buffer.
	 * @param resultOffset The offset of the output.
	 * @param domainParameters the domain parameter to be used. Parameter type p is needed. Uses all domain parameter as its parameter.
	 * @param privKey The sensitive data (private key).
	 * @param privKeyLength The length of private key. No input check performed.
	 * @param pubKey The public key.
	 * @param pubOffset The offset of the public key.
	 * @param pubLen The length of the public key.
	 * Return
	 * @return The length of the output data. Returns 0xFFFF if there is an illegal value.
	 */
	public static short ecdhSharedSecret(byte[] result, short resultOffset,
			byte[] domainParameters,
			byte[] privKey,	short privKeyLength, 
			byte[] pubKey, short pubOffset, short pubLen){
		//1. Let Qb = (xb, yb) be the peer’s public key. If Qb is not a valid public key for the EC domain parameters,
		//output an error indicator and halt.
		byte[] S_tmp = new byte[privKeyLength];
		// The private key is always read from index 0 of privKey, privKeyLength bytes in all.
		System.arraycopy(privKey, 0, S_tmp, 0, privKeyLength);
		BigInteger S = new BigInteger(1, S_tmp); //exponent
		// The peer key skips one leading byte at pubOffset, then holds X and Y as two halves of
		// pubLen/2 bytes each. Example: pubLen 57 gives 28 bytes each, X from pubOffset+1 and Y
		// from pubOffset+29. The leading byte itself is never inspected.
		byte[] tmp = new byte[(pubLen/2)];
		System.arraycopy(pubKey, pubOffset + 1, tmp, 0, pubLen/2);
		BigInteger X = new BigInteger(1, tmp);
		System.arraycopy(pubKey, pubLen/2+pubOffset + 1, tmp, 0, pubLen/2);
		BigInteger Y = new BigInteger(1, tmp);
		BigInteger temp1, temp2, temp3, temp4;
		// 1.1. Check if bigger than domain param
		short i = 0;
		//i will always be positive. So this is valid.
		i = (short)(domainParameters[0] - 1);
		if(X.compareTo(domainTable[i][primeModulus]) == 1){ //if xb is bigger than P, it is malformed
			return errorCode; 
		}
		if(Y.compareTo(domainTable[i][primeModulus]) == 1){ //if yb is bigger than P, it is malformed
			return errorCode; 
		}
		//1.2. Check if it satisfies the curve equation
		temp2 = Y.multiply(Y); 
		temp1 = temp2.mod(domainTable[i][primeModulus]);//y^2
		temp2 = X.multiply(X);//x^2
		temp3 = temp2.multiply(X); //x^3
		
		temp2 = domainTable[i][curveA].multiply(X);//x*a
		temp4 = temp3.add(temp2);
		 temp3 = temp4.add(domainTable[i][curveB]);
		 temp4 = temp3.mod(domainTable[i][primeModulus]);
		if(temp1.compareTo(temp4) != 0){ //does not lie on the curve => invalid
			return errorCode;
		}

		//2. Compute the shared secret curve point S = da*(xb, yb).
		//If (xs, ys) = ∞, output an error indicator and halt.
		BigInteger[] sharedSecret = EcdsaHelper.multiplyPoint(domainParameters, X, Y, S);
		// A shared point whose x is zero is reported as errorCode instead of being output.
		if(sharedSecret[0].equals(BigInteger.ZERO)){
			return errorCode; // Shared secret failed.
		}

		//3. Convert xs to an octet string xsBytes of the field length
		//4. Output xsBytes
		byte[] X_res = new byte[(domainTable[i][primeModulus].bitLength()+7)/8];
		// The output always has the byte length of p, for example 16 bytes for a 128-bit p. The
		// result buffer must have that much room from resultOffset.
		RsaEngine.toFixedBytes(sharedSecret[0], X_res);
		System.arraycopy(X_res, 0, result, resultOffset, X_res.length); //Get shared secret
		return (short)X_res.length;
	}
	/** ECDHCofactorSharedSecret
	 * Calculates ECDH shared secret with cofactor multiplication.
	 * Parameters
	 * @param result The output buffer.
	 * @param resultOffset The offset of the output.
	 * @param domainParameters the domain parameter to be used. Parameter type p is needed. Uses all domain parameter as its parameter.
	 * @param privKey The sensitive data (private key).
	 * @param privKeyLength The length of private key. No input check performed.
	 * @param pubKey The public key.
	 * @param pubOffset The offset of the public key.
	 * @param pubLen The length of the public key.
	 * Return
	 * @return The length of the output data. Returns 0xFFFF if there is an illegal value.
	 */
	public static short ecdhCofactorSecret(byte[] result, short resultOffset,
			byte[] domainParameters,
			byte[] privKey,	short privKeyLength, 
			byte[] pubKey, short pubOffset, short pubLen){
		//1. Let Qb = (xb, yb) be the peer’s public key. If Qb is not a valid public key for the EC domain parameters,
				//output an error indicator and halt.
				byte[] S_tmp = new byte[privKeyLength];
				System.arraycopy(privKey, 0, S_tmp, 0, privKeyLength);
				BigInteger S = new BigInteger(1, S_tmp); //exponent
				byte[] tmp = new byte[(pubLen/2)];
				System.arraycopy(pubKey, pubOffset + 1, tmp, 0, pubLen/2);
				BigInteger X = new BigInteger(1, tmp);
				System.arraycopy(pubKey, pubLen/2+pubOffset + 1, tmp, 0, pubLen/2);
				BigInteger Y = new BigInteger(1, tmp);
				BigInteger temp1, temp2, temp3, temp4;
				// 1.1. Check if bigger than domain param
				short i = 0;
				//i will always be positive. So this is valid.
				i = (short)(domainParameters[0] - 1);
				if(X.compareTo(domainTable[i][primeModulus]) == 1){ //if xb is bigger than P, it is malformed
					return errorCode; 
				}
				if(Y.compareTo(domainTable[i][primeModulus]) == 1){ //if yb is bigger than P, it is malformed
					return errorCode; 
				}
				//1.2. Check if it satisfies the curve equation
				temp2 = Y.multiply(Y); 
				temp1 = temp2.mod(domainTable[i][primeModulus]);//y^2
				temp2 = X.multiply(X);//x^2
				temp3 = temp2.multiply(X); //x^3
				
				temp2 = domainTable[i][curveA].multiply(X);//x*a
				temp4 = temp3.add(temp2);
				 temp3 = temp4.add(domainTable[i][curveB]);
				 temp4 = temp3.mod(domainTable[i][primeModulus]);
				if(temp1.compareTo(temp4) != 0){ //does not lie on the curve => invalid
					return errorCode;
				}
				//3. Let h be the cofactor of the curve 
				BigInteger cofactor = new BigInteger(1, new byte[]{(byte)getCofactor(domainParameters)});
				//4. Compute the integer t ◄ h-1 dA mod n
				BigInteger t = cofactor.modInverse(domainTable[i][orderSlot]);
				t = t.multiply(S);
				t = t.mod(domainTable[i][orderSlot]);
				//5. Compute the elliptic curve point S ◄ h*t*Qb = (xs,ys)
				BigInteger mul = cofactor.multiply(t);
				BigInteger[] sharedSecret = EcdsaHelper.multiplyPoint(domainParameters, X, Y, mul);
				if(sharedSecret[0].equals(BigInteger.ZERO)){
					return errorCode; // Shared secret failed.
				}
				//6. Convert xs to an octet string xsBytes of the field length
				//7. Output xsBytes
				byte[] X_res = new byte[(domainTable[i][primeModulus].bitLength()+7)/8];
				RsaEngine.toFixedBytes(sharedSecret[0], X_res);
				System.arraycopy(X_res, 0, result, resultOffset, X_res.length); //Get shared secret
				return (short)X_res.length;
}
	/** Returns standard curve parameters. Used especially by test procedures.
	 * 
	 * @param destination Destination buffer where parameter will be written to.
	 * @param what Type of parameter. 1: a, 2: b, 3: uncompressed base point G, 4: order, 5: p.
	 * @param keyLength Key length of curve. May be 112, 128, 160 or 192.
	 * @return The amount of bytes returned.
	 */
	public static short getStandardParameter(byte[] destination, short what, short keyLength){
		// Output always starts at index 0 of destination. An unknown keyLength or what returns 0.
		// For what = 3 the length is one prefix byte plus both coordinates, for example 1 + 2*14 =
		// 29 bytes at 112 bits.
		switch(keyLength){
		case 112:
			switch(what){
			case 1:
				System.arraycopy(curve112Param1, 0, destination, 0, curve112Param1.length);
				return (short)curve112Param1.length;
			case 2:
				System.arraycopy(curve112Param2, 0, destination, 0, curve112Param2.length);
				return (short)curve112Param2.length;
			case 3:
				System.arraycopy(curve112Param3, 0, destination, 0, curve112Param3.length);
				return (short)curve112Param3.length;
			case 4:
				System.arraycopy(curve112Param4, 0, destination, 0, curve112Param4.length);
				return (short)curve112Param4.length;
			case 5:
				System.arraycopy(curve112Param5, 0, destination, 0, curve112Param5.length);
				return (short)curve112Param5.length;	
			default:
				return 0;
			}

		case 128:
			switch(what){
			case 1:
				System.arraycopy(curve128Param1, 0, destination, 0, curve128Param1.length);
				return (short)curve128Param1.length;
			case 2:
				System.arraycopy(curve128Param2, 0, destination, 0, curve128Param2.length);
				return (short)curve128Param2.length;
			case 3:
				System.arraycopy(curve128Param3, 0, destination, 0, curve128Param3.length);
				return (short)curve128Param3.length;
			case 4:
				System.arraycopy(curve128Param4, 0, destination, 0, curve128Param4.length);
				return (short)curve128Param4.length;
			case 5:
				System.arraycopy(curve128Param5, 0, destination, 0, curve128Param5.length);
				return (short)curve128Param5.length;	
			default:
				return 0;
			}

		case 160:
			switch(what){
			case 1:
				System.arraycopy(curve160Param1, 0, destination, 0, curve160Param1.length);
				return (short)curve160Param1.length;
			case 2:
				System.arraycopy(curve160Param2, 0, destination, 0, curve160Param2.length);
				return (short)curve160Param2.length;
			case 3:
				System.arraycopy(curve160Param3, 0, destination, 0, curve160Param3.length);
				return (short)curve160Param3.length;
			case 4:
				System.arraycopy(curve160Param4, 0, destination, 0, curve160Param4.length);
				return (short)curve160Param4.length;
			case 5:
				System.arraycopy(curve160Param5, 0, destination, 0, curve160Param5.length);
				return (short)curve160Param5.length;	
			default:
				return 0;
			}
		case 192:
			switch(what){
			case 1:
				System.arraycopy(curve192Param1, 0, destination, 0, curve192Param1.length);
				return (short)curve192Param1.length;
			case 2:
				System.arraycopy(curve192Param2, 0, destination, 0, curve192Param2.length);
				return (short)curve192Param2.length;
			case 3:
				System.arraycopy(curve192Param3, 0, destination, 0, curve192Param3.length);
				return (short)curve192Param3.length;
			case 4:
				System.arraycopy(curve192Param4, 0, destination, 0, curve192Param4.length);
				return (short)curve192Param4.length;
			case 5:
				System.arraycopy(curve192Param5, 0, destination, 0, curve192Param5.length);
				return (short)curve192Param5.length;	
			default:
				return 0;
			}
		default:
			return 0;
		}
	}
	//112-bit param. buffers
	private static final byte[] curve112Param1 = new byte[]{
		(byte)0xDB, (byte)0x7C, (byte)0x2A, (byte)0xBF, (byte)0x62, (byte)0xE3, (byte)0x5E, (byte)0x66, (byte)0x80, (byte)0x76, 
		(byte)0xBE, (byte)0xAD, (byte)0x20, (byte)0x88};
	private static final byte[] curve112Param2 = new byte[]{
		(byte)0x65, (byte)0x9E, (byte)0xF8, (byte)0xBA, (byte)0x04, (byte)0x39, (byte)0x16, (byte)0xEE, (byte)0xDE, (byte)0x89, 
		(byte)0x11, (byte)0x70, (byte)0x2B, (byte)0x22};
	private static final byte[] curve112Param3 = new byte[]{
		(byte)0x04, (byte)0x09, (byte)0x48, (byte)0x72, (byte)0x39, (byte)0x99, (byte)0x5A, (byte)0x5E, 
		(byte)0xE7, (byte)0x6B, (byte)0x55, (byte)0xF9, (byte)0xC2, (byte)0xF0, (byte)0x98, (byte)0xA8,
		(byte)0x9C, (byte)0xE5, (byte)0xAF, (byte)0x87, (byte)0x24, (byte)0xC0, (byte)0xA2, (byte)0x3E,
		(byte)0x0E, (byte)0x0F, (byte)0xF7, (byte)0x75, (byte)0x00						
	};
	private static final byte[] curve112Param4 = new byte[]{
		(byte)0xDB, (byte)0x7C, (byte)0x2A, (byte)0xBF, (byte)0x62, (byte)0xE3, (byte)0x5E, (byte)0x76, (byte)0x28, (byte)0xDF,
		(byte)0xAC, (byte)0x65, (byte)0x61, (byte)0xC5}; 
	private static final byte[] curve112Param5 = new byte[]{
		(byte)0xDB, (byte)0x7C, (byte)0x2A, (byte)0xBF, (byte)0x62, (byte)0xE3, (byte)0x5E, (byte)0x66, (byte)0x80, (byte)0x76,
		(byte)0xBE, (byte)0xAD, (byte)0x20, (byte)0x8B}; 
	//128-bit buffers
	private static final byte[] curve128Param1 = new byte[]{
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFD,(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFC};
	private static final byte[] curve128Param2 = new byte[]{
		(byte)0xE8, (byte)0x75, (byte)0x79, (byte)0xC1, (byte)0x10, (byte)0x79, (byte)0xF4, (byte)0x3D,
		(byte)0xD8, (byte)0x24, (byte)0x99, (byte)0x3C, (byte)0x2C, (byte)0xEE, (byte)0x5E, (byte)0xD3};
	private static final byte[] curve128Param3 = new byte[]{
		(byte)0x04, (byte)0x16, (byte)0x1F, (byte)0xF7, (byte)0x52, (byte)0x8B, (byte)0x89, (byte)0x9B,
		(byte)0x2D, (byte)0x0C, (byte)0x28, (byte)0x60, (byte)0x7C, (byte)0xA5, (byte)0x2C, (byte)0x5B,
		(byte)0x86, (byte)0xCF, (byte)0x5A, (byte)0xC8, (byte)0x39, (byte)0x5B, (byte)0xAF, (byte)0xEB,
		(byte)0x13, (byte)0xC0, (byte)0x2D, (byte)0xA2, (byte)0x92, (byte)0xDD, (byte)0xED, (byte)0x7A,
		(byte)0x83};
	private static final byte[] curve128Param4 = new byte[]{(byte)0xFF,(byte)0xFF, (byte)0xFF, (byte)0xFE, 
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x75, (byte)0xA3, (byte)0x0D, (byte)0x1B, 
		(byte)0x90, (byte)0x38, (byte)0xA1, (byte)0x15};
	private static final byte[] curve128Param5 = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFD,
		(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF, (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF, (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
	//160-bit buffers
	private static final byte[] curve160Param1 = new byte[]{(byte)0x00};
	private static final byte[] curve160Param2 = new byte[]{(byte)0x07};
	private static final byte[] curve160Param3 = new byte[]{
		(byte)0x04, (byte)0x3B, (byte)0x4C, (byte)0x38, (byte)0x2C, (byte)0xE3, (byte)0x7A, (byte)0xA1,
		(byte)0x92, (byte)0xA4, (byte)0x01, (byte)0x9E, (byte)0x76, (byte)0x30, (byte)0x36, (byte)0xF4, 
		(byte)0xF5, (byte)0xDD, (byte)0x4D, (byte)0x7E, (byte)0xBB, (byte)0x93, (byte)0x8C, (byte)0xF9, 
		(byte)0x35, (byte)0x31, (byte)0x8F, (byte)0xDC, (byte)0xED, (byte)0x6B, (byte)0xC2, (byte)0x82, 
		(byte)0x86, (byte)0x53, (byte)0x17, (byte)0x33, (byte)0xC3, (byte)0xF0, (byte)0x3C, (byte)0x4F, 
		(byte)0xEE};	
	private static final byte[] curve160Param4 = new byte[]{
		(byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
		(byte)0x00, (byte)0x00, (byte)0x01, (byte)0xB8, (byte)0xFA, (byte)0x16, (byte)0xDF, (byte)0xAB, 
		(byte)0x9A, (byte)0xCA, (byte)0x16, (byte)0xB6, (byte)0xB3};
	private static final byte[] curve160Param5 = new byte[]{
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFE,
		(byte)0xFF, (byte)0xFF, (byte)0xAC, (byte)0x73};
	//192-bit buffers
	private static final byte[] curve192Param1 = new byte[]{
		(byte)0x00};
	private static final byte[] curve192Param2 = new byte[]{
		(byte)0x03};
	private static final byte[] curve192Param3 = new byte[]{
		(byte)0x04, (byte)0xDB, (byte)0x4F, (byte)0xF1, (byte)0x0E, (byte)0xC0, (byte)0x57, (byte)0xE9, 
		(byte)0xAE, (byte)0x26, (byte)0xB0, (byte)0x7D, (byte)0x02, (byte)0x80, (byte)0xB7, (byte)0xF4, 
		(byte)0x34, (byte)0x1D, (byte)0xA5, (byte)0xD1, (byte)0xB1, (byte)0xEA, (byte)0xE0, (byte)0x6C, 
		(byte)0x7D, (byte)0x9B, (byte)0x2F, (byte)0x2F, (byte)0x6D, (byte)0x9C, (byte)0x56, (byte)0x28,
		(byte)0xA7, (byte)0x84, (byte)0x41, (byte)0x63, (byte)0xD0, (byte)0x15, (byte)0xBE, (byte)0x86, 
		(byte)0x34, (byte)0x40, (byte)0x82, (byte)0xAA, (byte)0x88, (byte)0xD9, (byte)0x5E, (byte)0x2F,
		(byte)0x9D	
	};	
	private static final byte[] curve192Param4 = new byte[]{
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFE, (byte)0x26, (byte)0xF2, (byte)0xFC, (byte)0x17, 
		(byte)0x0F, (byte)0x69, (byte)0x46, (byte)0x6A, (byte)0x74, (byte)0xDE, (byte)0xFD, (byte)0x8D};
	private static final byte[] curve192Param5 = new byte[]{
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
		(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFE, (byte)0xFF, (byte)0xFF, (byte)0xEE, (byte)0x37};
}

/*
112-bit Prime Field P112r1

p =                                                  DB7C2ABF62E35E668076BEAD208B (hex)
a =                                                  DB7C2ABF62E35E668076BEAD2088 (hex)
b =                                                  659EF8BA043916EEDE8911702B22 (hex)
gx=                                                  09487239995A5EE76B55F9C2F098 (hex)
gy=                                                  A89CE5AF8724C0A23E0E0FF77500 (hex)
order =                                              DB7C2ABF62E35E7628DFAC6561C5 (hex)


128-bit Prime Field P128r1

p =                                                  FFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF (hex)
p =     2^128 - 2^97 - 1
a =                                                  FFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFC (hex)
b =                                                  E87579C11079F43DD824993C2CEE5ED3 (hex)
gx=                                                  161FF7528B899B2D0C28607CA52C5B86 (hex)
gy=                                                  CF5AC8395BAFEB13C02DA292DDED7A83 (hex)
order =                                              FFFFFFFE0000000075A30D1B9038A115 (hex)
*/

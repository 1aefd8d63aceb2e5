/*
 * Implements elliptic-curve point arithmetic over a prime field with BigInteger values, plus DER
 * encoding and decoding of (r, s) signatures and uncompressed point encoding. Every point routine
 * takes the domain byte array, whose first byte selects a 1-based row of EcdsaCore.domainTable
 * holding the prime, a and b. multiplyPoint drives addPoints for each doubling and addition.
 * addPoints, isInfinity and infinity share one coding of the point at infinity, which depends on
 * whether b is zero. The encoders write into caller buffers and return the byte count.
 */
package unnamed;

import java.math.BigInteger;

import javacard.framework.Util;
import javacard.security.CryptoException;

public final class EcdsaHelper {

	/**
	 * Returns the affine sum as a new two-element array {x, y}, and returns the other point
	 * unchanged when one input is infinity. Distinct x values use the chord slope (y1 - y2) / (x1
	 * - x2) mod p, and equal points use the tangent slope (3x^2 + a) / (2y). Equal x with
	 * different y means P + (-P), which yields infinity.
	 */
	public static BigInteger[] addPoints(byte[] DomainParams, BigInteger pt1X, BigInteger pt1Y, BigInteger pt2X,
			BigInteger pt2Y) {

		// DomainParams[0] is 1-based, so a value of 1 selects row 0 of the table.
		short domainIndex = (short) (DomainParams[0] - 1);

		BigInteger[] sum = new BigInteger[2];

		// Affine point addition
		if (isInfinity(DomainParams, pt1X, pt1Y)) {
			sum[0] = pt2X;
			sum[1] = pt2Y;
			return sum;
		} else if (isInfinity(DomainParams, pt2X, pt2Y)) {
			sum[0] = pt1X;
			sum[1] = pt1Y;
			return sum;
		}

		BigInteger temp1, temp2;
		BigInteger temp3;
		if (pt1X.compareTo(pt2X) != 0) {
			temp1 = pt1Y.subtract(pt2Y);
			temp2 = pt1X.subtract(pt2X);

			temp3 = temp2.modInverse(EcdsaCore.domainTable[domainIndex][EcdsaCore.primeModulus]);
			temp2 = temp1.multiply(temp3);

			temp1 = temp2.mod(EcdsaCore.domainTable[domainIndex][EcdsaCore.primeModulus]);
		} else if (pt1Y.compareTo(pt2Y) == 0) {
			// A point with y zero has a vertical tangent, so doubling it gives infinity; returning
			// here also keeps modInverse from being asked to invert zero.
			if (pt2Y.compareTo(BigInteger.ZERO) == 0) {
				return infinity(DomainParams);
			}
			temp2 = pt2X.multiply(pt2X);
			temp3 = temp2.multiply(BigInteger.valueOf(3));
			temp2 = temp3.add(EcdsaCore.domainTable[domainIndex][EcdsaCore.curveA]);

			temp3 = pt2Y.multiply(BigInteger.valueOf(2));
			temp1 = temp3.modInverse(EcdsaCore.domainTable[domainIndex][EcdsaCore.primeModulus]);

			temp3 = temp1.multiply(temp2);
			temp1 = temp3.mod(EcdsaCore.domainTable[domainIndex][EcdsaCore.primeModulus]);
		} else {
			return infinity(DomainParams);
		}

		// Computes x3 = slope^2 - x1 - x2 mod p, then y3 = slope * (x2 - x3) - y2 mod p.
		// BigInteger.mod returns a value in [0, p) even when the intermediate values are negative.
		temp2 = temp1.multiply(temp1);

		temp3 = temp2.subtract(pt1X);
		temp2 = temp3.subtract(pt2X);

		sum[0] = temp2.mod(EcdsaCore.domainTable[domainIndex][EcdsaCore.primeModulus]);

		temp2 = pt2X.subtract(sum[0]);
		temp3 = temp1.multiply(temp2);
		temp1 = temp3.subtract(pt2Y);

		sum[1] = temp1.mod(EcdsaCore.domainTable[domainIndex][EcdsaCore.primeModulus]);

		return sum;
	}

	/**
	 * Computes multiple times the point with a signed-digit method: after each doubling, a bit
	 * where h = 3k and k differ marks a place to add or subtract the base point. Zero gives
	 * infinity, and a negative multiple negates the base y and uses |k|. Example k = 5: h = 15 and
	 * topBit = 2. Starting from S = Q, step i = 2 doubles to 2Q and adds nothing because the bits
	 * match. Step i = 1 doubles to 4Q and adds Q, giving 5Q.
	 */
	public static BigInteger[] multiplyPoint(byte[] DomainParams, BigInteger pt1X, BigInteger pt1Y, BigInteger multiple) {
		BigInteger[] results = new BigInteger[2];
		BigInteger SX = BigInteger.valueOf(0);
		BigInteger SY = BigInteger.valueOf(0);

		if (multiple.compareTo(BigInteger.valueOf(0)) == 0) {
			return infinity(DomainParams);
		}

		BigInteger k = multiple;
		BigInteger QY = pt1Y;
		BigInteger QX = pt1X;
		if (multiple.signum() == -1) {
			k = k.abs();
			QY = QY.negate();
		}

		BigInteger h = k.multiply(BigInteger.valueOf(3));

		// Starting S at Q uses up the top bit of h. Bit 0 is skipped because 3k and k always have
		// the same parity. For k = 1, h = 3 gives topBit 0, so the loop does not run and Q is
		// returned.
		short topBit = (short) (h.bitLength() - 2);

		SX = QX;
		SY = QY;
		for (short i = topBit; i > 0; i--) {
			boolean hBit = h.testBit(i);
			boolean kBit = k.testBit(i);

			results = addPoints(DomainParams, SX, SY, SX, SY);
			SX = results[0];
			SY = results[1];

			// h bit set and k bit clear means add Q; h bit clear and k bit set means subtract Q.
			if (hBit && !kBit) {
				results = addPoints(DomainParams, SX, SY, QX, QY);
				SX = results[0];
				SY = results[1];
			} else if (!hBit && kBit) {
				results = addPoints(DomainParams, SX, SY, QX, QY.negate());
				SX = results[0];
				SY = results[1];
			}
		}
		results[0] = SX;
		results[1] = SY;

		return results;
	}

	public static boolean isInfinity(byte[] DomainParams, BigInteger ptX, BigInteger ptY) {
		short domainIndex = (short) (DomainParams[0] - 1);

		// When the curve's b is zero, the point at infinity is coded as (0, 1);
		// otherwise it is coded as (0, 0). infinity() must use the same coding.
		if (EcdsaCore.domainTable[domainIndex][EcdsaCore.curveB].compareTo(BigInteger.valueOf(0)) == 0
				&& ptX.compareTo(BigInteger.valueOf(0)) == 0 && ptY.compareTo(BigInteger.valueOf(1)) == 0) {
			return true;
		}
		if (EcdsaCore.domainTable[domainIndex][EcdsaCore.curveB].compareTo(BigInteger.valueOf(0)) != 0
				&& ptX.compareTo(BigInteger.valueOf(0)) == 0 && ptY.compareTo(BigInteger.valueOf(0)) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a fresh array in the same coding that isInfinity accepts.
	 */
	public static BigInteger[] infinity(byte[] DomainParams) {
		short domainIndex = (short) (DomainParams[0] - 1);
		BigInteger[] results = new BigInteger[2];
		results[0] = BigInteger.valueOf(0);
		if (EcdsaCore.domainTable[domainIndex][EcdsaCore.curveB].compareTo(BigInteger.valueOf(0)) == 0) {
			results[1] = BigInteger.valueOf(1);
		} else {
			results[1] = BigInteger.valueOf(0);
		}
		return results;
	}

	/**
	 * Decodes a DER SEQUENCE of two INTEGERs into {r, s} as non-negative BigIntegers. Returns null
	 * on a wrong tag or on a length that would run past the array. Lengths are read as single
	 * signed bytes, so only short-form lengths can pass. The sequence length must equal rSize +
	 * sSize + 4; for example, 32- and 33-byte integers need 69.
	 */
	public static BigInteger[] parseSignature(byte[] sig, short sigOffset) {
		BigInteger[] results;
		results = new BigInteger[2];
		short currentOffset;
		if (sigOffset < 0 || sigOffset + 4 > sig.length) {
			return null;
		}
		if (sig[sigOffset] == 48) {
			currentOffset = (short) (sigOffset + 1);
		} else {
			return null;
		}
		// Read total length
		short sequenceLength = sig[currentOffset++];
		short rTagIndex = currentOffset++;

		if (sig[rTagIndex] != 2) {
			return null;
		}

		short rSize = sig[currentOffset++];
		// The +2 reserves the tag and length bytes of s before they are read.
		if (rSize < 0 || currentOffset + rSize + 2 > sig.length) {
			return null;
		}
		byte[] r = new byte[rSize];
		Util.arrayCopyNonAtomic(sig, currentOffset, r, (short) 0, rSize);
		results[0] = new BigInteger(1, r);
		currentOffset = (short) (currentOffset + rSize);

		short sTagIndex = currentOffset++;
		if (sig[sTagIndex] != 2) {
			return null;
		}

		short sSize = sig[currentOffset++];
		if (sSize < 0 || currentOffset + sSize > sig.length) {
			return null;
		}
		if ((short) (sSize + rSize + 4) != sequenceLength) {
			return null;
		}
		byte[] s = new byte[sSize];
		Util.arrayCopyNonAtomic(sig, currentOffset, s, (short) 0, sSize);
		results[1] = new BigInteger(1, s);
		return results;
	}

	/**
	 * Writes r and s as a DER SEQUENCE at sigOffset and returns the number of bytes written. Each
	 * value uses its minimal big-endian byte count. A 0x00 byte is prefixed when the top bit is
	 * set so that the INTEGER stays positive. Example: a 32-byte r with its top bit set and a
	 * 32-byte s without give rSize 33, sSize 32, length byte 69 and 71 bytes in total.
	 */
	public static short encodeSignature(BigInteger rIn, BigInteger sIn, byte[] sig, short sigOffset) {
		byte[] r = new byte[(rIn.bitLength() + 7) / 8];
		RsaEngine.toFixedBytes(rIn, r);
		byte[] s = new byte[(sIn.bitLength() + 7) / 8];
		RsaEngine.toFixedBytes(sIn, s);

		short currentOffset = sigOffset;
		short seqTagIndex = currentOffset++;
		sig[seqTagIndex] = 48;

		boolean rExtended = false;
		boolean sExtended = false;
		short rSize = (short) r.length;
		short sSize = (short) s.length;

		if ((r[0] & 0x80) != 0) {
			rExtended = true;
			rSize++;
		}
		if ((s[0] & 0x80) != 0) {
			sExtended = true;
			sSize++;
		}

		short len = (short) (rSize + sSize + 4);

		short lenIndex = currentOffset++;
		// Single length bytes follow the DER short form, which covers lengths up to 127.
		sig[lenIndex] = (byte) len;

		short rTagIndex = currentOffset++;
		sig[rTagIndex] = 2;

		short rLenIndex = currentOffset++;
		sig[rLenIndex] = (byte) (rSize);

		if (rExtended) {
			sig[currentOffset] = 0;
			currentOffset++;
			// rSize counts the pad byte, so only rSize - 1 bytes come from r.
			Util.arrayCopyNonAtomic(r, (short) 0, sig, currentOffset, (short) (rSize - 1));
			currentOffset = (short) (currentOffset + rSize - 1);
		} else {
			Util.arrayCopyNonAtomic(r, (short) 0, sig, currentOffset, rSize);
			currentOffset = (short) (currentOffset + rSize);
		}

		short sTagIndex = currentOffset++;
		sig[sTagIndex] = 2;

		short sLenIndex = currentOffset++;
		sig[sLenIndex] = (byte) (sSize);
		if (sExtended) {
			sig[currentOffset] = 0;
			currentOffset++;

			Util.arrayCopyNonAtomic(s, (short) 0, sig, currentOffset, (short) (sSize - 1));
			currentOffset = (short) (currentOffset + sSize - 1);
		} else {
			Util.arrayCopyNonAtomic(s, (short) 0, sig, currentOffset, sSize);
			currentOffset = (short) (currentOffset + sSize);
		}

		return (short) (currentOffset - sigOffset);
	}

	/**
	 * Writes an uncompressed point of 2 * xy_size + 1 bytes and returns that size. It throws
	 * ILLEGAL_VALUE when the buffer after ptOffset is too short. Example: a 256-bit prime gives
	 * xy_size 32 and 65 bytes, and a 31-byte x lands at ptOffset + 2.
	 */
	public static short encodePoint(byte[] DomainParams, BigInteger xIn, BigInteger yIn, byte[] pt, short ptOffset) {
		byte[] x = new byte[(xIn.bitLength() + 7) / 8];
		RsaEngine.toFixedBytes(xIn, x);
		byte[] y = new byte[(yIn.bitLength() + 7) / 8];
		RsaEngine.toFixedBytes(yIn, y);

		// Both coordinates are right-aligned in fields of the byte length of the field prime, after
		// the 0x04 uncompressed prefix; the zero fill supplies the left padding.
		short xy_size = (short) ((EcdsaCore.domainTable[DomainParams[0] - 1][EcdsaCore.primeModulus].bitLength() + 7) / 8);
		short totalSize = (short) (2 * xy_size + 1);

		if (totalSize > (short) (pt.length - ptOffset)) {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
		Util.arrayFillNonAtomic(pt, ptOffset, totalSize, (byte) 0);
		pt[ptOffset] = (byte) 0x04;
		// The +1 skips the prefix byte, so x ends just before the y field starts.
		Util.arrayCopyNonAtomic(x, (short) 0, pt, (short) (ptOffset + xy_size - x.length + 1), (short) x.length);
		Util.arrayCopyNonAtomic(y, (short) 0, pt, (short) (ptOffset + totalSize - y.length), (short) y.length);

		return totalSize;
	}

}

package javacard.framework;

/**
 * Byte array helpers of the card API.
 */
public class Util {

    /**
     * Copies len bytes of src from srcOff to dest at destOff.
     * @return destOff + len
     */
    public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short len) {
        // No atomic copy in the simulator; both copies are the same.
        return arrayCopyNonAtomic(src, srcOff, dest, destOff, len);
    }

    /**
     * Copies len bytes of src from srcOff to dest at destOff.
     * @return destOff + len
     */
    public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short len) {
        System.arraycopy(src, srcOff, dest, destOff, len);
        // Returns the offset after the copied bytes, e.g. destOff 5 and len 3 give 8, ready for
        // the next copy.
        return (short)(destOff + len);
    }

    /**
     * Sets bLen bytes of bArray from bOff to bValue.
     * @return bOff + bLen
     */
    public static short arrayFillNonAtomic(byte[] bArray, short bOff, short bLen, byte bValue) {
        // The end index is exclusive: bOff 2 and bLen 3 fill indexes 2 to 4.
        java.util.Arrays.fill(bArray, bOff, bOff + bLen, bValue);
        return (short)(bOff + bLen);
    }
}

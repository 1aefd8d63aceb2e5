package javacard.framework;

/**
 * An application identifier: 5 to 16 bytes that name an applet.
 */
public final class AID {

    private final byte[] aid;

    /** Copies length bytes of bArray from offset. */
    public AID(byte[] bArray, short offset, byte length) {
        // The bytes are copied, so later changes to bArray leave the AID as it was.
        aid = new byte[length];
        System.arraycopy(bArray, offset, aid, 0, length);
    }

    /** True if the length bytes of bArray from offset are this AID. */
    public boolean equals(byte[] bArray, short offset, byte length) {
        // Lengths are compared first, so a shorter or longer run of the same bytes is not equal.
        return length == aid.length
            && java.util.Arrays.equals(aid, 0, length, bArray, offset, offset + length);
    }

    /**
     * Copies the AID bytes to dest at offset.
     * @return the AID length
     */
    public byte getBytes(byte[] dest, short offset) {
        System.arraycopy(aid, 0, dest, offset, aid.length);
        // The byte cast keeps any length up to 127.
        return (byte)aid.length;
    }
}

package javacard.security;

import javacard.framework.CardRuntimeException;

/**
 * Thrown by the crypto operations; the reason tells what went wrong.
 */
public class CryptoException extends CardRuntimeException {

    /**
     * Reason codes, read back with getReason.
     */
    public static final short ILLEGAL_VALUE = 1;
    public static final short NO_SUCH_ALGORITHM = 3;
    public static final short ILLEGAL_USE = 5;

    public CryptoException(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) throws CryptoException {
        throw new CryptoException(reason);
    }
}

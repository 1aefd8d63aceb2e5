package javacard.framework;

/**
 * Thrown by APDU when a transfer with the terminal fails.
 */
public class APDUException extends CardRuntimeException {

    public static final short IO_ERROR = 4;
    /**
     * Thrown when the terminal does not send the GET RESPONSE the response needs.
     */
    public static final short NO_T0_GETRESPONSE = 0xAA;

    public APDUException(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) throws APDUException {
        throw new APDUException(reason);
    }
}

package javacard.framework;

/**
 * Thrown by an applet to end a command; the reason is the status word sent to the terminal.
 */
public class ISOException extends CardRuntimeException {

    /**
     * The reason is the status word, e.g. throwIt(0x6A86) answers 6A86.
     */
    public ISOException(short sw) {
        super(sw);
    }

    public static void throwIt(short sw) throws ISOException {
        throw new ISOException(sw);
    }
}

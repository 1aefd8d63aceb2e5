package javacard.framework;

/**
 * Base of the card API's exceptions: each carries a reason code.
 */
public class CardRuntimeException extends RuntimeException {

    /**
     * For an ISOException the reason becomes the status word; other subclasses reaching the
     * dispatcher answer 6F00.
     */
    private final short reason;

    public CardRuntimeException(short reason) {
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }

    public static void throwIt(short reason) throws CardRuntimeException {
        throw new CardRuntimeException(reason);
    }
}

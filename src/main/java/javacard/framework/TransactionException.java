package javacard.framework;

/**
 * Thrown when a transaction is begun, committed or aborted out of turn.
 */
public class TransactionException extends CardRuntimeException {

    /**
     * IN_PROGRESS: begin during a transaction; NOT_IN_PROGRESS: commit or abort with none running.
     */
    public static final short IN_PROGRESS = 1;
    public static final short NOT_IN_PROGRESS = 2;

    public TransactionException(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) throws TransactionException {
        throw new TransactionException(reason);
    }
}

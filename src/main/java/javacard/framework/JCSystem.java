package javacard.framework;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcwde.SimSystem;

/**
 * Transactions and transient arrays for applets.
 */
public final class JCSystem {

    public static final byte CLEAR_ON_RESET = 1;
    public static final byte CLEAR_ON_DESELECT = 2;

    public static void beginTransaction() throws TransactionException {
        NativeMethods.beginTransactionNative();
    }

    public static void commitTransaction() throws TransactionException {
        NativeMethods.commitTransactionNative();
    }

    public static void abortTransaction() throws TransactionException {
        NativeMethods.abortTransactionNative();
    }

    /** A byte array that is zeroed when event (CLEAR_ON_RESET or CLEAR_ON_DESELECT) happens. */
    public static byte[] makeTransientByteArray(short length, byte event) {
        // The event is stored unchecked; the array belongs to the current context and is cleared
        // only for that context.
        return SimSystem.makeTransientByteArray(length, event);
    }
}

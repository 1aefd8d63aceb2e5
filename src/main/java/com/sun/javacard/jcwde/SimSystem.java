package com.sun.javacard.jcwde;

import com.sun.javacard.impl.NativeMethods;

import java.util.Arrays;
import java.util.Vector;

import javacard.framework.TransactionException;

/**
 * The simulated card's system state: one transaction level and the transient arrays.
 */
public class SimSystem {

    /**
     * One flag, so transactions do not nest: a second begin throws IN_PROGRESS.
     */
    private static boolean inTransaction = false;

    /** Transient arrays with the event that clears each and the context that made it. */
    private static Vector<TransientArray> transients = new Vector<>();

    /** Resets the state: no transaction, no transient arrays. */
    public static void init() {
        inTransaction = false;
        transients.clear();
    }

    public static void beginTransaction() {
        if (inTransaction) {
            TransactionException.throwIt(TransactionException.IN_PROGRESS);
        }
        inTransaction = true;
    }

    public static void commitTransaction() {
        endTransaction();
    }

    public static void abortTransaction() {
        endTransaction();
    }

    /**
     * Commit and abort both only clear the flag; no writes are tracked, so nothing is kept or
     * undone.
     */
    private static void endTransaction() {
        if (!inTransaction) {
            TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
        }
        inTransaction = false;
    }

    /** A new array, cleared on event, owned by the current context. */
    public static byte[] makeTransientByteArray(short length, byte event) {
        byte[] array = new byte[length];
        // Recorded with the creating context, so clearTransientObjs zeroes it only for that
        // context.
        transients.add(new TransientArray(array, event, NativeMethods.getCurrentContext()));
        return array;
    }

    /** Zeroes the arrays made with event by the context active on channelId. */
    public static void clearTransientObjs(byte channelId, byte event) {
        // The context is read from the channel at call time, so this must run before the channel's
        // context is cleared.
        byte contextId = SimChannelManager.getActiveContext(channelId);
        // Arrays are never removed here; only init empties the list.
        for (TransientArray t : transients) {
            if (t.event == event && t.contextId == contextId) {
                // Zeroed in place, so the applet's references to the array stay valid.
                Arrays.fill(t.array, (byte)0);
            }
        }
    }

    private static class TransientArray {
        final byte[] array;
        final byte event;
        final byte contextId;

        TransientArray(byte[] array, byte event, byte contextId) {
            this.array = array;
            this.event = event;
            this.contextId = contextId;
        }
    }
}

/*
 * Checks two behaviours through JCSystem, the calls an applet makes. Only one transaction may be
 * open at a time. Clearing CLEAR_ON_DESELECT arrays for a channel zeroes only the arrays made in
 * the context held by that channel. Each test first resets the simulator and the channel manager.
 */
package com.sun.javacard.jcwde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javacard.framework.JCSystem;
import javacard.framework.TransactionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Transactions and transient arrays, through JCSystem as an applet uses them.
class SimSystemTest {

    @BeforeEach
    void freshCard() {
        SimSystem.init();
        SimChannelManager.init((byte)4);
    }

    @Test
    void oneTransactionLevel() {
        // With nothing begun, commit fails with reason NOT_IN_PROGRESS.
        assertEquals(TransactionException.NOT_IN_PROGRESS,
                     assertThrows(TransactionException.class, JCSystem::commitTransaction).getReason());
        JCSystem.beginTransaction();
        // A second begin inside an open transaction is refused with IN_PROGRESS, so there is only
        // one level.
        assertEquals(TransactionException.IN_PROGRESS,
                     assertThrows(TransactionException.class, JCSystem::beginTransaction).getReason());
        // The abort closes the transaction, so the abort that follows has nothing to end.
        JCSystem.abortTransaction();
        assertEquals(TransactionException.NOT_IN_PROGRESS,
                     assertThrows(TransactionException.class, JCSystem::abortTransaction).getReason());
    }

    @Test
    void deselectClearsOnlyTheChannelContextsDeselectArrays() {
        // Arrays take the context that is current when they are made: deselect and reset belong to
        // 0x10, other belongs to 0x20.
        SimPrivAccess.setCurrentContext((byte)0x10);
        byte[] deselect = JCSystem.makeTransientByteArray((short)2, JCSystem.CLEAR_ON_DESELECT);
        byte[] reset = JCSystem.makeTransientByteArray((short)2, JCSystem.CLEAR_ON_RESET);
        SimPrivAccess.setCurrentContext((byte)0x20);
        byte[] other = JCSystem.makeTransientByteArray((short)2, JCSystem.CLEAR_ON_DESELECT);
        // The chained assignment sets index 1 of all three arrays to 7, so a clear shows up as 0.
        deselect[1] = reset[1] = other[1] = 7;
        SimPrivAccess.setChannelContext((byte)0, (byte)0x10, false);

        // Only deselect matches both the context held by channel 0 and the event, so only it is
        // zeroed. reset has the other event and other has the other context.
        SimSystem.clearTransientObjs((byte)0, JCSystem.CLEAR_ON_DESELECT);

        assertEquals(0, deselect[1]);
        assertEquals(7, reset[1]);
        assertEquals(7, other[1]);
    }
}

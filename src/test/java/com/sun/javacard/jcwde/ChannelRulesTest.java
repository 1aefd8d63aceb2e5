/*
 * Checks the channel and context rules of NativeMethods and SimChannelManager on a card of four
 * channels. The state is rebuilt before each test, so each test starts with only channel 0 open
 * and no context selected. The status bits checked are the ones JCWDEDispatcher tests.
 */
package com.sun.javacard.jcwde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.impl.NativeMethods;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The channel and context rules of NativeMethods, on the four channels the simulator runs.
class ChannelRulesTest {

    @BeforeEach
    void fourChannels() {
        SimChannelManager.init((byte)4);
    }

    @Test
    void channelStatusOfOpenClosedAndOutOfRangeChannels() {
        assertEquals(2, NativeMethods.getChannelStatus((byte)0));
        assertEquals(0, NativeMethods.getChannelStatus((byte)1));
        // Channel 4 is past the last of the four channels; its status is 1, unlike the 0 of a
        // closed channel.
        assertEquals(1, NativeMethods.getChannelStatus((byte)4));
        NativeMethods.setChannelContext((byte)0, (byte)0x10, true);
        // A context on channel 0 adds bit 1 to the open bit 2.
        assertEquals(3, NativeMethods.getChannelStatus((byte)0));
    }

    @Test
    void channelManageOpensClosesAndAutoselectsUntilNoneIsLeft() {
        // Opening or closing the same channel twice fails with -1 the second time; autoselect then
        // hands out channels 1, 2 and 3 in order, and -1 once all four are open.
        assertEquals(0, NativeMethods.channelManage((byte)2, (byte)1));
        assertEquals(-1, NativeMethods.channelManage((byte)2, (byte)1));
        assertEquals(0, NativeMethods.channelManage((byte)2, (byte)0));
        assertEquals(-1, NativeMethods.channelManage((byte)2, (byte)0));
        assertEquals(1, NativeMethods.channelManage((byte)0, (byte)2));
        assertEquals(2, NativeMethods.channelManage((byte)0, (byte)2));
        assertEquals(3, NativeMethods.channelManage((byte)0, (byte)2));
        assertEquals(-1, NativeMethods.channelManage((byte)0, (byte)2));
    }

    @Test
    void contextStatusOnOneAndOnTwoChannels() {
        assertEquals(0, NativeMethods.getContextStatus((byte)0x10));
        NativeMethods.setChannelContext((byte)0, (byte)0x10, true);
        assertEquals(1 | 4, NativeMethods.getContextStatus((byte)0x10));
        NativeMethods.channelManage((byte)1, (byte)1);
        NativeMethods.setChannelContext((byte)1, (byte)0x10, true);
        // Selected on two channels, the context gains the package-multiselected bit 2 and the
        // applet-multiselected bit 8.
        assertEquals(1 | 2 | 4 | 8, NativeMethods.getContextStatus((byte)0x10));
        // Applet 0x11 of the same package is not selected itself: it has the package bits but not
        // bits 4 and 8.
        assertEquals(1 | 2, NativeMethods.getContextStatus((byte)0x11));
    }

    @Test
    void secondSelectionOfANonMultiselectablePackageIsRefused() {
        NativeMethods.channelManage((byte)1, (byte)1);
        assertTrue(NativeMethods.setChannelContext((byte)0, (byte)0x20, false));
        // 0x21 is in the same package as 0x20, which was selected as not multiselectable, so it is
        // refused; 0x30 is in another package and is accepted.
        assertFalse(NativeMethods.setChannelContext((byte)1, (byte)0x21, false));
        assertEquals(SimChannelManager.NULL_CONTEXTID, NativeMethods.getChannelContext((byte)1));
        assertTrue(NativeMethods.setChannelContext((byte)1, (byte)0x30, false));
    }

    @Test
    void shareableAccessFollowsTheMultiselectionOfActivePackagesFromNibbleEightOn() {
        assertTrue(SimChannelManager.isShareableAccessAllowed((byte)0x81));
        NativeMethods.setChannelContext((byte)0, (byte)0x81, true);
        assertTrue(SimChannelManager.isShareableAccessAllowed((byte)0x82));
        NativeMethods.setChannelContext((byte)0, (byte)0x91, false);
        // Once package 9 is active and not multiselectable, another of its contexts is refused.
        assertFalse(SimChannelManager.isShareableAccessAllowed((byte)0x92));
    }

    @Test
    void statusWordsOutsideSixAndNineAreRefused() {
        assertEquals(0, NativeMethods.t0SetStatus((short)0x9000));
        assertThrows(SimulationException.class, () -> NativeMethods.t0SetStatus((short)0x6000));
        // Only 9000 is accepted here; 6000 and 1234 both stop the simulation.
        assertThrows(SimulationException.class, () -> NativeMethods.t0SetStatus((short)0x1234));
    }
}

/*
 * Runs the simulated card. main installs every applet of the package table, marks the card
 * initialized, then loops: each command is received into one shared buffer, dispatched, and its
 * status word is sent, until a transfer call returns nonzero. dispatch takes the logical channel
 * from the low two CLA bits and handles MANAGE CHANNEL and SELECT by AID itself. Every other
 * command goes to the applet whose context is set on that channel. select and deselect keep that
 * context through NativeMethods, and selectingApplet, read by Applet.selectingApplet(), is true
 * only while process runs for a successful SELECT.
 */
package javacard.framework;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.jcwde.SimChannelManager;
import com.sun.javacard.jcwde.SimulationException;

/**
 * The card's command loop: installs the configured applets, then reads each command from the
 * terminal, hands it to the applet selected on its logical channel and sends back the status word.
 */
public class JCWDEDispatcher {

    /**
     * MANAGE CHANNEL; P1 00 opens and P1 80 closes, and P2 names the channel.
     */
    private static final byte INS_MANAGE_CHANNEL = 0x70;
    private static final byte P1_OPEN_CHANNEL = 0x00;
    private static final byte P1_CLOSE_CHANNEL = (byte)0x80;

    // Operations of NativeMethods.channelManage
    private static final byte OP_CHANNEL_CLOSE = 0;
    private static final byte OP_CHANNEL_OPEN = 1;
    /**
     * Ignores the channel argument; as ChannelRulesTest shows, it returns the lowest free channel,
     * or -1 when none is left.
     */
    private static final byte OP_CHANNEL_OPEN_AUTOSELECT = 2;

    // Bits of NativeMethods.getChannelStatus and getContextStatus
    private static final byte CHANNEL_OPEN = 0x02;
    /**
     * Context status bits: the package is selected on more than one channel, the applet is
     * selected somewhere, the applet is selected on more than one channel.
     */
    private static final byte PACKAGE_MULTISELECTED = 2;
    private static final byte APPLET_ACTIVE = 4;
    private static final byte APPLET_MULTISELECTED = 8;

    /** True while an applet processes the SELECT that selected it. */
    static boolean selectingApplet = false;

    /** Runs the card until the terminal goes away. */
    public static void main() {
        // The buffer is made once; each APDU wraps it after the next command has been received
        // into it.
        byte[] buffer = NativeMethods.t0InitAPDUBuffer();
        // Every applet is installed before the card is marked initialized and before the first
        // command is read.
        installApplets();
        NativeMethods.setCardInitialized();
        // If the first receive fails, the run ends without dispatching anything.
        if (NativeMethods.t0RcvCommand() != 0) {
            return;
        }
        while (true) {
            // A new APDU per command resets the incoming and outgoing counters, and its
            // constructor reads Lc from the freshly received header.
            NativeMethods.t0SetStatus(dispatch(new APDU(buffer)));
            // Sends the status word set above and receives the next command in one call.
            if (NativeMethods.t0SndStatusRcvCommand() != 0) {
                return;
            }
        }
    }

    /** Installs the applets of the package table, each with the install parameters [AID length, AID, 0, 0]. */
    private static void installApplets() {
        for (byte pkgId = 0; pkgId < PackageMgr.f_pkgTable.length; pkgId++) {
            PackageEntry entry = PackageMgr.f_pkgTable[pkgId];
            // A null slot is a package identifier with no package; it is skipped.
            if (entry == null) {
                continue;
            }
            for (byte i = 0; i < entry.appletCount; i++) {
                AID aid = entry.appletAIDs[i];
                byte[] params = new byte[19]; // the length byte, at most 16 AID bytes, two zeros
                // getBytes writes the AID from offset 1 and returns its length, which goes into
                // byte 0: a 6-byte AID gives [6, six AID bytes, 0, 0], and a length of 9 is passed
                // to install.
                byte length = aid.getBytes(params, (short)1);
                params[0] = length;
                // Set before the call so that register() without arguments, called inside install,
                // picks up this AID.
                AppletMgr.installingAID = aid;
                // The package's context goes in the high nibble and the applet's index in the low
                // nibble: package context 1 with i = 2 gives 0x12.
                byte contextId = (byte)((PackageMgr.packageContextTable[pkgId] << 4) | i);
                NativeMethods.callInstall(entry.installAddresses[i], contextId,
                                          params, (short)0, (byte)(length + 3), pkgId);
            }
        }
    }

    /** Handles one command, @return its status word */
    private static short dispatch(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        byte channel = (byte)(buffer[ISO7816.OFFSET_CLA] & 3);
        // A command on a closed channel is refused before any data is received.
        if ((NativeMethods.getChannelStatus(channel) & CHANNEL_OPEN) == 0) {
            return ISO7816.SW_LOGICAL_CHANNEL_NOT_SUPPORTED;
        }
        // Recorded so that APDU.sendBytes can name this channel in the GET RESPONSE exchange.
        NativeMethods.setCurrentlySelectedChannel(channel);
        try {
            // Only when the upper six CLA bits are zero are MANAGE CHANNEL and SELECT handled
            // here; other classes go to the selected applet whatever their INS.
            if ((buffer[ISO7816.OFFSET_CLA] & 0xFC) == 0) {
                if (buffer[ISO7816.OFFSET_INS] == INS_MANAGE_CHANNEL) {
                    return manageChannel(apdu);
                }
                // P1 04 selects by AID. If no installed applet has that AID, the SELECT goes on to
                // the current applet, whose setIncomingAndReceive returns the count already
                // received without reading again.
                if (buffer[ISO7816.OFFSET_INS] == ISO7816.INS_SELECT && buffer[ISO7816.OFFSET_P1] == 0x04) {
                    short length = apdu.setIncomingAndReceive();
                    byte contextId = AppletMgr.getContext(buffer, ISO7816.OFFSET_CDATA, (byte)length);
                    if (contextId != SimChannelManager.NULL_CONTEXTID) {
                        return select(channel, contextId, apdu);
                    }
                }
            }
            Applet applet = AppletMgr.getApplet(NativeMethods.getChannelContext(channel));
            if (applet == null) {
                return ISO7816.SW_APPLET_SELECT_FAILED;
            }
            // A normal return means 9000; any response data has already gone out through the APDU.
            applet.process(apdu);
            return ISO7816.SW_NO_ERROR;
        } catch (ISOException e) {
            // The thrown status word goes out as it is: ISOException.throwIt(0x6A82) sends 6A82.
            return e.getReason();
        } catch (SimulationException e) {
            // Rethrown so that it stops the run; the clause below would otherwise turn it into
            // 6F00.
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime exception, APDUException and TransactionException among them,
            // becomes 6F00.
            return ISO7816.SW_UNKNOWN;
        }
    }

    /** Selects the applet of contextId on channel and lets it process the SELECT. */
    private static short select(byte channel, byte contextId, APDU apdu) {
        // The current applet is deselected first, even when the same applet is selected again, so
        // a reselect gets deselect and then select.
        deselect(channel);
        Applet applet = AppletMgr.getApplet(contextId);
        boolean multiSelectable = applet instanceof MultiSelectable;
        // Read after deselect has cleared this channel, so it tells whether the applet is still
        // selected on another channel.
        boolean alreadyActive = (NativeMethods.getContextStatus(contextId) & APPLET_ACTIVE) != 0;
        // As ChannelRulesTest shows, this refuses a second channel for a package that is not
        // multiselectable; the channel then keeps no context.
        if (!NativeMethods.setChannelContext(channel, contextId, multiSelectable)) {
            return ISO7816.SW_CONDITIONS_NOT_SATISFIED;
        }
        boolean selected = multiSelectable ? ((MultiSelectable)applet).select(alreadyActive)
                                           : applet.select();
        if (!selected) {
            // The previous applet has already been deselected, so a refused selection leaves the
            // channel empty.
            NativeMethods.setChannelContext(channel, SimChannelManager.NULL_CONTEXTID, false);
            return ISO7816.SW_APPLET_SELECT_FAILED;
        }
        // The finally block resets the flag even when process throws, and dispatch then turns the
        // exception into a status word.
        selectingApplet = true;
        try {
            applet.process(apdu);
        } finally {
            selectingApplet = false;
        }
        return ISO7816.SW_NO_ERROR;
    }

    /** Deselects the applet of channel, if any, and clears the channel. */
    private static void deselect(byte channel) {
        byte contextId = NativeMethods.getChannelContext(channel);
        Applet applet = AppletMgr.getApplet(contextId);
        if (applet == null) {
            return;
        }
        // Read while this channel still holds the context, so APPLET_MULTISELECTED means the
        // applet stays selected on another channel.
        byte status = NativeMethods.getContextStatus(contextId);
        if (applet instanceof MultiSelectable) {
            ((MultiSelectable)applet).deselect((status & APPLET_MULTISELECTED) != 0);
        } else {
            applet.deselect();
        }
        // CLEAR_ON_DESELECT arrays are cleared only when the package is not selected on another
        // channel; this happens before the channel's context is cleared.
        if ((status & PACKAGE_MULTISELECTED) == 0) {
            NativeMethods.clearTransientObjs(channel, JCSystem.CLEAR_ON_DESELECT);
        }
        NativeMethods.setChannelContext(channel, SimChannelManager.NULL_CONTEXTID, false);
    }

    /** MANAGE CHANNEL: P1 00 opens channel P2 (0: the first free one, sent back), P1 80 closes channel P2. */
    private static short manageChannel(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        byte p1 = buffer[ISO7816.OFFSET_P1];
        byte p2 = buffer[ISO7816.OFFSET_P2];
        // P2 must be below getMaxChannels; a P2 of 80 to FF is a negative byte and is refused too.
        if (p2 < 0 || p2 >= NativeMethods.getMaxChannels()) {
            return ISO7816.SW_INCORRECT_P1P2;
        }
        // P1 00 with P2 00 opens the first free channel and returns its number as the single data
        // byte, such as 01 followed by 9000.
        if (p1 == P1_OPEN_CHANNEL && p2 == 0) {
            byte opened = NativeMethods.channelManage((byte)0, OP_CHANNEL_OPEN_AUTOSELECT);
            if (opened < 0) {
                return ISO7816.SW_FUNC_NOT_SUPPORTED;
            }
            buffer[0] = opened;
            apdu.setOutgoingAndSend((short)0, (short)1);
            return ISO7816.SW_NO_ERROR;
        }
        if (p1 == P1_OPEN_CHANNEL) {
            // Opening a channel that is already open returns nonzero and ends with 6A86.
            if (NativeMethods.channelManage(p2, OP_CHANNEL_OPEN) == 0) {
                return ISO7816.SW_NO_ERROR;
            }
        } else if (p1 == P1_CLOSE_CHANNEL && p2 != 0) {
            // Channel 0 is never closed here. The applet on the channel is deselected before the
            // channel is closed.
            deselect(p2);
            if (NativeMethods.channelManage(p2, OP_CHANNEL_CLOSE) == 0) {
                return ISO7816.SW_NO_ERROR;
            }
        }
        // Any other P1, a request to close channel 0, or a failed open or close gives 6A86.
        return ISO7816.SW_INCORRECT_P1P2;
    }
}

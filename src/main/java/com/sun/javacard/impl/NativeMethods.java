/*
 * Acts as the native-method layer of a simulated Java Card runtime. APDU T=0 traffic, channel and
 * context bookkeeping, transactions and applet install calls are forwarded to the SimAPDU,
 * SimChannelManager, SimPrivAccess and SimSystem classes. The memory, heap, garbage-collection and
 * package-removal entry points return fixed values without touching any state. Shared static state
 * is the cardInitialized flag, a sendRcvCycleStarted flag that lets t0RcvCommand run only once,
 * and objectTable, which maps objects to short IDs. Channel and context status are returned as
 * small bit sets built from the constants below.
 */
package com.sun.javacard.impl;

import com.sun.javacard.jcwde.Globals;
import com.sun.javacard.jcwde.MaskedApplets;
import com.sun.javacard.jcwde.SimAPDU;
import com.sun.javacard.jcwde.SimChannelManager;
import com.sun.javacard.jcwde.SimPrivAccess;
import com.sun.javacard.jcwde.SimSystem;
import com.sun.javacard.jcwde.SimulationException;

import java.text.MessageFormat;
import java.util.Vector;

import javacard.framework.TransactionException;

/**
 * Every member is static, so callers use the class directly and no instance is created.
 */
public class NativeMethods {

    // Constants for getContextStatus
    private static final byte APPLET_MULTISELECTED = 8;
    /**
     * Each constant is a distinct bit, so getContextStatus can OR them together; a multiselected
     * bit is only ever added after its matching active bit.
     */
    private static final byte APPLET_ACTIVE = 4;
    private static final byte PACKAGE_MULTISELECTED = 2;
    private static final byte PACKAGE_ACTIVE = 1;

    // Constants for channelManage
    private static final byte OP_CHANNEL_CLOSE = 0x00;
    private static final byte OP_CHANNEL_OPEN = 0x01;
    private static final byte OP_CHANNEL_OPEN_AUTOSELECT = 0x02;

    // Constants for getChannelStatus
    private static final byte CHANNEL_CLOSED = 0x00;
    /**
     * CHANNEL_OPEN_MS equals CHANNEL_OPEN_MASK | CHANNEL_MS_MASK (0x02 | 0x01 = 0x03), and
     * CHANNEL_CLOSED is the value left when neither mask bit is set.
     */
    private static final byte CHANNEL_DISABLED = 0x01;
    private static final byte CHANNEL_OPEN = 0x02;
    private static final byte CHANNEL_OPEN_MS = 0x03;
    // For channel status we return two bits
    private static final byte CHANNEL_MS_MASK = 0x01;
    private static final byte CHANNEL_OPEN_MASK = 0x02;

    // Keeps track of whether the card has been initialized
    private static boolean cardInitialized = false;

    /**
     * Set only by t0RcvCommand and never cleared in this class, so the first command receive can
     * happen only once per run.
     */
    private static boolean sendRcvCycleStarted = false;
    /**
     * The object at index i has ID i + 1, leaving ID 0 free to stand for null; entries are only
     * ever appended, so an ID stays valid once given out.
     */
    private static Vector objectTable = new Vector();

    // T=0 protocol
    public static short t0RcvCommand() {
        // Later commands must arrive through t0SndStatusRcvCommand. A second call here prints the
        // apdu.status0 message and throws SimulationException.
        if (sendRcvCycleStarted) {
            System.err.println(Globals._messages.getString("apdu.status0"));
            throw new SimulationException();
        }
        sendRcvCycleStarted = true;
        return SimAPDU.t0RcvCommand();
    }

    public static short t0SndStatusRcvCommand() {
        return SimAPDU.t0SndStatusRcvCommand();
    }

    public static short t0RcvData(short offset) {
        return SimAPDU.t0RcvData(offset);
    }

    public static short t0SndData(byte[] data, short offset, short length, byte procByteType) {
        return SimAPDU.t0SndData(data, offset, length, procByteType);
    }

    public static short t0SndGetResponse(byte channelId) {
        return SimAPDU.t0SndGetResponse(channelId);
    }

    public static short t0Wait() {
        return SimAPDU.t0Wait();
    }


    // APDU Buffer
    public static byte[] t0InitAPDUBuffer() {
        return SimAPDU.t0InitAPDUBuffer();
    }

    // Status Word
    public static short t0SetStatus(short sw1Sw2) {
        // Accepts only status words whose SW1 high nibble is 6 or 9, and rejects SW1 equal to
        // exactly 0x60. So 0x9000 and 0x6A82 pass, while 0x6000 and 0x8000 fail. The short is
        // sign-extended before masking, but the 0xf000 and 0xff00 masks still isolate the right
        // bits.
        if ((sw1Sw2 & 0xf000) != 0x6000 && (sw1Sw2 & 0xf000) != 0x9000 ||
                (sw1Sw2 & 0xff00) == 0x6000) {
            // The message shows SW1 alone in hex; for 0x8000 the value (0x8000 >> 8) prints as
            // "80".
            Object[] args =
            {Integer.toHexString((sw1Sw2 & 0xff00) >> 8)};
            System.out.println(MessageFormat.format(Globals._messages.getString(
                    "apdu.badstatus"), args));
            throw new SimulationException();
        }
        return SimAPDU.t0SetStatus(sw1Sw2);
    }

    public static void clearTransientObjs(byte channelId, byte event) {
        SimSystem.clearTransientObjs(channelId, event);
    }

    public static void clearInvalidTransientReferences() {
    }

    /**
     * The channel is bound to the context only if the channel manager allows selecting it;
     * otherwise nothing changes and false is returned.
     */
    public static boolean setChannelContext(byte channelId, byte contextId, boolean isMultiSelectable) {
        if (SimChannelManager.isAppletSelectionAllowed(contextId)) {
            SimPrivAccess.setChannelContext(channelId, contextId, isMultiSelectable);
            return true;
        }
        return false;
    }

    public static byte getChannelContext(byte channelId) {
        return SimPrivAccess.getChannelContext(channelId);
    }

    public static byte getCurrentContext() {
        return SimPrivAccess.getCurrentContext();
    }

    public static byte getPreviousContext() {
        return SimPrivAccess.getPreviousContext();
    }

    public static void checkPreviousContextAccess(Object theObject) {
    }

    public static void setJCREentry(Object theObject, boolean temporary) {
        SimPrivAccess.setJCREentry(theObject, temporary);
    }

    public static void setObjectContext(Object clinitArray, byte contextId) {
    }

    /**
     * Close and open map the manager's boolean result to 0 for success or -1 for failure.
     * Auto-select passes on whatever openAvailableChannel returns, and any other operation code
     * yields -1.
     */
    public static byte channelManage(byte channelId, byte operation) {
        switch (operation) {
            case OP_CHANNEL_CLOSE:
                if (SimChannelManager.closeChannel(channelId)) {
                    return 0;
                } else {
                    return -1;
                }
            case OP_CHANNEL_OPEN:
                if (SimChannelManager.openChannel(channelId)) {
                    return 0;
                } else {
                    return -1;
                }
            case OP_CHANNEL_OPEN_AUTOSELECT:
                return SimChannelManager.openAvailableChannel();
        }
        return -1;
    }

    // This needs two bits for status
    public static byte getChannelStatus(byte channelId) {
        byte response = 0x00;
        // A channel number at or beyond the maximum reports CHANNEL_DISABLED (0x01) before the
        // channel manager is asked about it.
        if (channelId >= getMaxChannels()) {
            return CHANNEL_DISABLED;
        } else if (SimChannelManager.isChannelOpen(channelId)) {
            // An open channel gives 0x02. If its package is multiselectable, the MS bit is added
            // to make 0x03, and a closed channel stays 0x00.
            response |= CHANNEL_OPEN_MASK;
            if (SimChannelManager.isPkgMultiSelectable(channelId)) {
                response |= (CHANNEL_MS_MASK | CHANNEL_OPEN_MASK);
            }
        }
        return response;
    }

    public static byte getMaxChannels() {
        return SimChannelManager.getMaxChannels();
    }

    /**
     * The package bits and applet bits are computed independently. For example, an active,
     * multiselected package with a singly selected active applet gives 1 | 2 | 4 = 7.
     */
    public static byte getContextStatus(byte contextId) {
        byte response = 0x00;
        if (SimChannelManager.isContextActive(contextId)) {
            response |= PACKAGE_ACTIVE;
            if (SimChannelManager.isPkgMultiSelected(contextId)) {
                response |= PACKAGE_MULTISELECTED;
            }
        }
        if (SimChannelManager.isAppletActive(contextId)) {
            response |= APPLET_ACTIVE;
            if (SimChannelManager.isAppletMultiSelected(contextId)) {
                response |= APPLET_MULTISELECTED;
            }
        }
        return response;
    }

    public static void setCurrentlySelectedChannel(byte channelId) {
        SimPrivAccess.setCurrentlySelectedChannel(channelId);
    }

    public static byte getCurrentlySelectedChannel() {
        return SimPrivAccess.getCurrentlySelectedChannel();
    }

    public static byte getMaxPackageIdentifier() {
        // The ROM applet count is narrowed to a byte, so only its low 8 bits are returned.
        return (byte) MaskedApplets.getNumberOfROMApplets();
    }

    public static int getPackageExportComponent(byte packageId) {
        return 0;
    }

    public static void beginTransactionNative()
            throws TransactionException {
        SimSystem.beginTransaction();
    }

    public static void commitTransactionNative()
            throws TransactionException {
        SimSystem.commitTransaction();
    }

    public static void abortTransactionNative()
            throws TransactionException {
        SimSystem.abortTransaction();
    }

    public static int allocate(short chunkSize) {
        return 0;
    }

    public static void freeHeap(int address, short length) {
    }

    public static short E2P_Available() {
        return 0x7fff;
    }

    public static short dtr_Available() {
        return 0x100;
    }

    public static short rtr_Available() {
        return 0x100;
    }

    public static void writeByte(int address, short offset, byte data) {
    }

    public static void writeShort(int address, short offset, short data) {
    }

    public static short copyBytes(byte[] src, short srcOff,
            int address, short offset, short length) {
        return 0;
    }

    public static byte readByte(int address, short offset) {
        return 0x00;
    }

    public static short readShort(int address, short offset) {
        return 0x0000;
    }

    public static void addExcTable(byte pkgId) {
    }

    /**
     * Passes the install parameters on to SimPrivAccess.callInstall; pkgId is not part of that
     * call.
     */
    public final static void callInstall(short address, byte contextId,
            byte[] bArray, short bOffset, byte bLength, byte pkgId) {
        SimPrivAccess.callInstall(address, contextId, bArray, bOffset, bLength);
    }

    public static void writeObjectReference(int address, short offset,
            Object obj) {
    }

    public static void installDebugInfo(byte aidLength, byte[] aid,
            int[] addresses) {
    }

    public static byte getPkgIDForAddress(int address) {
        return 0;
    }

    /**
     * A one-way flag, since no method in this class sets cardInitialized back to false.
     */
    public static void setCardInitialized() {
        cardInitialized = true;
    }

    public static boolean isCardInitialized() {
        return cardInitialized;
    }

    public static boolean initializeGC() {
        return true;
    }

    public static byte markAppletRoots(Object applets) {
        return 1;
    }

    public static byte markStaticRoots(byte pkgId, short refCount) {
        return 1;
    }

    public static byte doGC() {
        return 1;
    }

    public static void initializeAppletDeletion(byte[] contextsArray, byte count) {
    }

    public static byte removePackage(byte pkgId, byte isInstallAbort) {
        return -1;
    }

    public static void cleanupExportedObjectsArray(short[] RMIExpObjArray) {
    }

    /**
     * Null gets ID 0. Any other object is looked up with indexOf, which uses equals, so equal
     * objects share one ID; if absent it is appended first. The index is then shifted by one, so
     * the first object registered receives ID 1 and asking again returns 1.
     */
    public static short getObjectID(Object obj) {
        short index = 0;
        if (obj != null) {
            index = (short) objectTable.indexOf(obj);
            if (index == -1) {
                objectTable.add(obj);
                index = (short) objectTable.indexOf(obj);
            }
            index++;
        }

        return index;
    }

    public static Object getObject(short objectId) {
        // Reverses getObjectID by subtracting one, so ID 1 reads index 0. ID 0 would ask for index
        // -1, which Vector.get rejects with ArrayIndexOutOfBoundsException.
        return objectTable.get(objectId - 1);
    }

    public static void checkAccess(short objectID) {
    }

    public static void checkArrayArgs(byte[] bufin, short inoffset, short inlen)
            throws ArrayIndexOutOfBoundsException, NullPointerException {
        // check offset and length and throw an exception if not
        // within array bounds
        if (bufin == null) {
            throw new NullPointerException();
        }
        // An offset equal to the array length is allowed, which describes an empty range at the
        // end of the buffer.
        if ((inoffset < 0) || (inoffset > bufin.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // The end of the range must not pass the array length. For a 10-byte buffer at offset 4, a
        // length of 6 ends at 10 and passes, while a length of 7 ends at 11 and throws.
        if ((inlen < 0) || ((short)(inoffset+inlen) > bufin.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public static short addReferenceAddress(int refAddress, byte pkgId) {
        return 0;
    }

    public static int getReferenceAddress(short ref) {
        return 0;
    }

    public static short getReferenceForAddress(int addr) {
        return -1;
    }

    public static void setComponentInfoForPkg(byte pkgId, byte componentID,
            int address, short size) {
    }

    public static int getPackageComponentLocation(byte pkgId, byte compId) {
        return 0;
    }
}

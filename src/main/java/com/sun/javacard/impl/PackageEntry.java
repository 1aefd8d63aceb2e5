package com.sun.javacard.impl;

import javacard.framework.AID;

/**
 * One package of the card: its applets' AIDs and install addresses, in the order they were added.
 */
public class PackageEntry {

    public AID[] appletAIDs;
    public short[] installAddresses;
    public byte appletCount;

    /** The simulator keeps no package AID, version or flags; the arguments are not used. */
    public PackageEntry(AID packageAID, byte majorVersion, byte minorVersion, byte flags) {
    }

    /**
     * Must be called before addAppletInfo: it sizes both arrays to count and restarts the fill at
     * zero.
     */
    public void initializeAppletArray(byte count) {
        appletAIDs = new AID[count];
        installAddresses = new short[count];
        appletCount = 0;
    }

    /**
     * Fills the next free slot, so appletAIDs[i] and installAddresses[i] describe the same applet.
     */
    public void addAppletInfo(AID appletAID, short installAddress) {
        appletAIDs[appletCount] = appletAID;
        installAddresses[appletCount] = installAddress;
        appletCount++;
    }
}

package com.sun.javacard.jcwde;

/**
 * The SimChannelManager emulates the behavior of the channel manager in the
 * JavaCard Runtime Environment.
 * 
 * The ChannelManager provides a way for the CAD to create a simple
 * representation of 4 logical channels, and use them for routing files to
 * the correct application. 
 */

public class SimChannelManager {
    // Public Constants
    public static final byte NULL_CONTEXTID = 15;

    /**
     * Context IDs hold the package in the high nibble and the applet in the low nibble; 15
     * (NULL_CONTEXTID) marks a channel with no applet.
     */
    static ChannelInfo[]    logicChannel = null;
    static byte             maxChannels  = -1;

	public SimChannelManager() { }

	//Initializes the logical channel
	public static void init(byte maxChn) {
	    maxChannels = maxChn;
	    // maxChn must be at least 1, because channel 0 is opened unconditionally below.
	    logicChannel = new ChannelInfo[maxChannels];
	    for (int i=0 ; i < maxChn; i++) {
		logicChannel[i] = new ChannelInfo();
		// Every channel starts closed with no context, so none counts as active until it is opened
		// and assigned.
		logicChannel[i].setChannelInfo( NULL_CONTEXTID, false);
		logicChannel[i].closeChannel();
	    }

	    // Channel 0 is always open in the JRE.
	    logicChannel[0].openChannel();
	}

    public static byte getActiveContext(byte channelID) {
        // The channel ID is not range-checked; a value at or above maxChannels throws
        // ArrayIndexOutOfBoundsException.
        return logicChannel[ channelID ].getActiveContext();
    }

    public static void setChannelInfo( byte channelID, byte ContextID, boolean isMultiSelect) {
		logicChannel[ channelID ].setChannelInfo(ContextID, isMultiSelect);
     }

    public static boolean isPkgMultiSelectable(byte channelID) {
        return logicChannel[ channelID ].isPkgMultiSelectable();
    }

    public static boolean isChannelOpen(byte channelID) {
        return logicChannel[ channelID ].isChannelOpen();
    }

    public static boolean openChannel(byte channelID) {
        return logicChannel[ channelID ].openChannel();
    }

    public static boolean closeChannel(byte channelID) {
        return logicChannel[ channelID ].closeChannel();
    }

     
    /**
     * returns an internal number for the max number of channels allowed/supported.
     *
     * @return byte value that indicates the max number of channels.
     */
    public static byte getMaxChannels() {
        return maxChannels;
    }

    /**
     * Returns the next available channel number and opens it. If no channels are available return -1.
     *
     * @return byte value for the first available channel ID. If no channels are available, return -1
     */
    public static byte openAvailableChannel() {
	byte foundChannel = -1;
	// Start counting from ONE here.  The default channel
	// is never available for allocation.
	for (byte i = 1; i < maxChannels; i++) {
	    if (!logicChannel[i].isChannelOpen()) {
		foundChannel = i;
		logicChannel[i].openChannel();
		break;
	    }
	}
	return foundChannel;
    }

    /** determines if the contextID passed resolves to an active applet.
     * Active == Selected.
     *
     * This method returns true if the contextID passed in resolves to an
     * applet that is active in any way.  It returns false if the contextID is
     * unused (unlikely), or if the defined applet is not active.
     *
     * @return BOOLEAN that indicates an active (true) or inactive (false) state.
     */
    public static boolean isAppletActive(int contextID) {
	// At the top-level, only full applet contexts can be active.
	if (contextID == NULL_CONTEXTID) {
	    return false;
	}
	boolean activeApp = false;
        // Scans every channel without stopping early; the result is true if any open channel holds
        // this context.
        for (byte i=0; i<maxChannels; i++) {
	    if ( logicChannel[i].getActiveContext() == contextID &&
		 logicChannel[i].isChannelOpen()) {
		// This applet is active (or multiselected) on some channel.
		activeApp = true;
	    }
        }
        return activeApp;
    }

    /** determines if the contextID passed resolves to an active package;
     * Active == Selected.
     *
     * This method returns true if the contextID passed in resolves to an
     * package with any active or multiselected applet.  It returns false if the
     * contextID is unused (unlikely), or if none of the applets are active.
     *
     * @return BOOLEAN that indicates an active (true) or inactive (false) state.
     */
    public static boolean isContextActive(byte contextID) {
        // At the top-level, only full applet contexts can be active.
	if (contextID == NULL_CONTEXTID) {
	    return false;
	}
	boolean activePkg = false;
        
	// Keep only the package part of the contextID to compare with the active applets
	byte tgtCtx = (byte)(contextID & ~0x0F);
        
	for (byte i=0; i < maxChannels; i++) {
            // Get the active context and mask the applet number
            // to only compare the package number for this applet.
            byte pkgCtx = logicChannel[i].getActiveContext();
            // Skipped before masking, because 15 masked would become 0 and wrongly match package
            // 0.
            if (pkgCtx == NULL_CONTEXTID) {
                continue;
            }
	    pkgCtx &= ~0x0F;
	    if (tgtCtx == pkgCtx && logicChannel[i].isChannelOpen()) {
		activePkg = true;
	    }
        }
        return activePkg;
    }

    /** determines if the contextID passed is multiselected on more than one
     * channel (Not necessarily in the same applet).
     *
     * @return BOOLEAN that indicates an multiselect (true) or no multi select(false)
     *          state.
     */
    public static boolean isPkgMultiSelected(byte contextID) {
	boolean isMS = false;
	byte targetCount = 0;

	// At the top-level, only full applet contexts can be active.
	if (contextID == NULL_CONTEXTID) {
	    return false;
	}

	// Keep only the package part of the contextID to compare with the active applets
	int tgtCtx = (byte)(contextID & 0xF0);
        
	// Search through all the channels and compare the active and
	// multi-selected applets to the argument contextID.
	for (int i=0; i < maxChannels; i++) {
            // Get the active context and mask the applet number
            // to only compare the package number for this applet.
            int pkgCtx = logicChannel[i].getActiveContext() & 0x00FF;
            if (pkgCtx == NULL_CONTEXTID) {
                continue;
            }
	    pkgCtx = (byte)(pkgCtx & 0xF0);
	    if (tgtCtx == pkgCtx && logicChannel[i].isChannelOpen()) {
		targetCount++;
	    }
        }
        // A single channel does not count; multiselection means more than one open channel in the
        // same package.
        if (targetCount > 1) {
	    isMS = true;
        }
        return isMS;
    }

    /** determines if the contextID passed is multiselected on more than one
     * channel for the same applet.
     *
     * @return BOOLEAN that indicates an multiselect (true) or no multi select(false)
     *          state.
     */
    public static boolean isAppletMultiSelected(byte contextID) {
	boolean isMS = false;
	int targetCount = 0;

	// At the top-level, only full applet contexts can be active.
	if (contextID == NULL_CONTEXTID) {
	    return false;
	}

	// Search through all the channels and compare the active and
	// multi-selected applets to the argument contextID.
	for (byte i=0; i < maxChannels; i++) {
	    int pkgCtx = (byte)(logicChannel[i].getActiveContext() & 0x00FF);
	    // Compares the full ID, so only the same applet on more than one channel counts.
	    if ((contextID == pkgCtx) && logicChannel[i].isChannelOpen()) {
		targetCount++;
	    }
	}

	if (targetCount > 1) {
	    isMS = true;
        }

        return isMS;
    }
    
    /** determines if Shareable Access is allowed between contextID and the
     * currentContextID i.e. one of the following must be true:
     * <br> 1. Active context id belongs to one of the target's multiselected packages
     * <br> 2. Target uses the multi-selectable interface and the active context id
     *         refers to a ACTIVATED or MULTI_SELECTABLE applet.
     */
    public static boolean isShareableAccessAllowed(byte contextID)
    {
       // An inactive package can always be accessed.
	if (!isContextActive(contextID)) {
	    // Only packages active on some open channel are restricted.
	    return true;
	}

	boolean msFlag = false;
	int tgtCtx = contextID & 0xF0;
        
	for (byte i=0; i<maxChannels; i++) {
            // Get the active context and mask the applet number
	    // to only compare the package number for this applet.
	    int pkgCtx = logicChannel[i].getActiveContext();
	    if (pkgCtx == NULL_CONTEXTID) {
		continue;
	    }
	    pkgCtx &= 0xF0;
	    if (tgtCtx == pkgCtx && logicChannel[i].isChannelOpen()) {
		// The last matching channel scanned decides the result, not any of them.
		msFlag = logicChannel[i].isPkgMultiSelectable();
	    }
	}
        return msFlag;
    }
    
    
    /** determines if applet can be selected on more than one channel.
     * Only allowed if both the applets implement the multi-selectable interface
     */
    public static boolean isAppletSelectionAllowed( int contextID )
    {
        int tgtCtx = contextID & 0xF0;
	// At the top-level, only full applet contexts can be active.
	if (contextID == NULL_CONTEXTID) {
	    return true;
	}
	// Only return false when an active context ID and the
	// argument context ID are for the same package and
	// at least one of them does not support multiselect.
	for (byte i=0; i<maxChannels; i++) {
            // Get the active context and mask the applet number
	    // to only compare the package number for this applet.
	    int pkgCtx = logicChannel[i].getActiveContext();
	    if (pkgCtx == NULL_CONTEXTID) {
		continue;
	    }
	    pkgCtx &= 0xF0;
	    // A single open non-multiselectable channel in the same package is enough to block
	    // selection.
	    if (tgtCtx == pkgCtx && logicChannel[i].isChannelOpen()
	      && !logicChannel[i].isPkgMultiSelectable()) {
		// Found an active package id that is not multi-selectable
		return false;
	    }
	}
	// Allow the selection if it doesn't violate the multiselect rules.
	return true;
    }
}

package com.sun.javacard.jcwde;

/**
 * This class gives access to the JCRE methods which are defined to be privileged use only. 
 */

public class SimPrivAccess {

    private static byte currentContextId, selectChannelId;
    
    /** 
     * Sets the unique ID of the current context.
     */
    public static void setCurrentContext(byte theContextId)
    {
        currentContextId = theContextId;
    }
    
    
    /** 
     * Returns the unique ID of the current context.
     */
    public static byte getCurrentContext()
    {
        return currentContextId;
    }
    
    
    /** 
     * Returns the active context of the currently selected channel.
     */
    public static byte getPreviousContext()
    {
        // This is the selected channel's stored context, which can differ from currentContextId
        // while callInstall has temporarily switched it.
        return getChannelContext( getCurrentlySelectedChannel() );
    }
    
    
    public static void setJCREentry( Object theObject, boolean temporary ) {}
    
    
    /**
     * Sets (a currently valid) channel-id to be the currently selected channel.
     * And sets the current context to the active context associated w/ the channel.
     */
    public static void setCurrentlySelectedChannel(byte theChannelId)
    {
        selectChannelId = theChannelId;
        // Switching channel also replaces the current context, discarding any earlier
        // setCurrentContext value.
        currentContextId = SimChannelManager.getActiveContext( selectChannelId );
    }
    
    
    /** 
     * Returns the channel that is currently selected.
     */
    public static byte getCurrentlySelectedChannel()
    {
        return selectChannelId;
    }
    
    /** 
     * Sets the active context and the select-able/multi-selectable status of the given channel.
     * If the channel-id is the current channel id, then also sets the current context.
     */
    public static void setChannelContext(byte theChannelId, byte theContextId, boolean isMultiSelectable) {
        SimChannelManager.setChannelInfo( theChannelId, theContextId, isMultiSelectable );
        // Keeps the current context consistent when the selected channel is reassigned.
        if( theChannelId == getCurrentlySelectedChannel() )
        {
            currentContextId = theContextId;
        }
    }
    
    
    /**
     *  Returns the current active context for this channel-id
     */
    public static byte getChannelContext(byte theChannelId) {
        return SimChannelManager.getActiveContext( theChannelId );
    }
    
    
    /**
     * Calls install() for the given install method address from the given context
     */
    public static void callInstall(short address, byte contextId, byte[] bArray, short bOffset, byte bLength)
    {
        byte myContextId = getCurrentContext();
        try 
        {
            // install runs in the target context; finally restores the caller's context even when
            // install throws.
            setCurrentContext( contextId );
            // The address is the applet index from getInstallInstance, narrowed to a byte; -1
            // means it was not found and would fail the array access.
            MaskedApplets.install( (byte)address, bArray, bOffset, bLength );
        } 
        finally 
        {
            setCurrentContext( myContextId );
        }
    }

}

package com.sun.javacard.jcwde;

/**
 * The state of one logical channel: open or closed, the context selected on it, and whether the
 * package of that context is multiselectable.
 */
public class ChannelInfo {

    /**
     * A channel starts closed, with no context.
     */
    private byte activeContext = SimChannelManager.NULL_CONTEXTID;
    private boolean pkgMultiSelectable;
    private boolean open;

    public ChannelInfo() {
    }

    /**
     * Neither checks nor changes whether the channel is open.
     */
    public void setChannelInfo(byte contextId, boolean multiSelectable) {
        activeContext = contextId;
        pkgMultiSelectable = multiSelectable;
    }

    public byte getActiveContext() {
        return activeContext;
    }

    public boolean isPkgMultiSelectable() {
        return pkgMultiSelectable;
    }

    public boolean isChannelOpen() {
        return open;
    }

    /** Opens the channel; false if it was open already. */
    public boolean openChannel() {
        if (open) {
            return false;
        }
        open = true;
        return true;
    }

    /** Closes the channel and clears its context; false if it was closed already. */
    public boolean closeChannel() {
        if (!open) {
            return false;
        }
        open = false;
        // Closing also forgets the context and the multiselectable flag, so a reopened channel
        // starts with nothing selected.
        setChannelInfo(SimChannelManager.NULL_CONTEXTID, false);
        return true;
    }
}

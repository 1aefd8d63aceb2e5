package com.sun.javacard.impl;

import com.sun.javacard.jcwde.SimChannelManager;

import javacard.framework.AID;
import javacard.framework.Applet;

/**
 * The registry of installed applets: each applet with its AID and the context it was installed in.
 */
public class AppletMgr {

    private static final int MAX_APPLETS = 16;

    /** Set while an applet's install method runs. */
    public static boolean installTransactionFlag;

    /** The AID of the applet being installed, which Applet.register() registers under. */
    public static AID installingAID;

    /**
     * Parallel arrays: applets[i], aids[i] and contexts[i] describe one entry, filled in
     * registration order.
     */
    private static Applet[] applets = new Applet[MAX_APPLETS];
    private static AID[] aids = new AID[MAX_APPLETS];
    private static byte[] contexts = new byte[MAX_APPLETS];
    private static int count = 0;

    /** Records applet under aid, in the current context. */
    public static void register(Applet applet, AID aid) {
        // Entries are appended; lookups scan from the first, so the earliest entry for a context
        // or AID wins.
        applets[count] = applet;
        aids[count] = aid;
        // The context is the caller's current one, not passed in.
        contexts[count] = NativeMethods.getCurrentContext();
        count++;
    }

    /** The applet installed in contextId, or null. */
    public static Applet getApplet(byte contextId) {
        for (int i = 0; i < count; i++) {
            if (contexts[i] == contextId) {
                return applets[i];
            }
        }
        return null;
    }

    /** The context of the applet whose AID is in bArray, or NULL_CONTEXTID if there is none. */
    public static byte getContext(byte[] bArray, short offset, byte length) {
        for (int i = 0; i < count; i++) {
            // Lengths must match too, so a prefix of a registered AID does not find it.
            if (aids[i].equals(bArray, offset, length)) {
                return contexts[i];
            }
        }
        return SimChannelManager.NULL_CONTEXTID;
    }
}

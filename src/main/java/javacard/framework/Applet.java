package javacard.framework;

import com.sun.javacard.impl.AppletMgr;

/**
 * Base of every applet. A subclass has a static install(byte[], short, byte) that creates the
 * applet and registers it.
 */
public abstract class Applet {

    protected Applet() {
    }

    /** Handles one command; the status word is 9000 unless it throws ISOException. */
    public abstract void process(APDU apdu) throws ISOException;

    /** Called when the applet is selected; false refuses the selection. */
    public boolean select() {
        return true;
    }

    /** Called when another applet is selected on the channel, or the channel is closed. */
    public void deselect() {
    }

    /** Registers this applet under the AID that is being installed. */
    protected final void register() {
        // Uses installingAID, so it names the right AID only while install runs.
        AppletMgr.register(this, AppletMgr.installingAID);
    }

    /** Registers this applet under the AID in bArray. */
    protected final void register(byte[] bArray, short bOffset, byte bLength) {
        // The AID is copied, so bArray may be reused after the call.
        AppletMgr.register(this, new AID(bArray, bOffset, bLength));
    }

    /** True while process handles the SELECT that selected this applet. */
    protected final boolean selectingApplet() {
        // The dispatcher sets the flag only around process of a successful SELECT.
        return JCWDEDispatcher.selectingApplet;
    }
}

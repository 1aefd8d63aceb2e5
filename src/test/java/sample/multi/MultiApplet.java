package sample.multi;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.MultiSelectable;

/**
 * A sample applet that may be selected on several channels at once.
 * INS 40: keeps P1 in a CLEAR_ON_DESELECT array; INS 42: sends that byte, then 01 if the applet
 * was active on another channel when it was last selected, else 00.
 */
public class MultiApplet extends Applet implements MultiSelectable {

    private final byte[] kept = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_DESELECT);
    /**
     * One field per instance, so the latest select on any channel overwrites it.
     */
    private boolean alreadyActive;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new MultiApplet().register();
    }

    public boolean select(boolean appInstAlreadyActive) {
        // True when the instance is already selected on another channel. INS 42 reports it as 01.
        alreadyActive = appInstAlreadyActive;
        return true;
    }

    public void deselect(boolean appInstStillActive) {
    }

    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        byte[] buffer = apdu.getBuffer();
        switch (buffer[ISO7816.OFFSET_INS]) {
        case 0x40:
            kept[0] = buffer[ISO7816.OFFSET_P1];
            return;
        case 0x42:
            buffer[0] = kept[0];
            buffer[1] = (byte)(alreadyActive ? 1 : 0);
            apdu.setOutgoingAndSend((short)0, (short)2);
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}

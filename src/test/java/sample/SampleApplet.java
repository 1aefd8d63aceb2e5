package sample;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * A sample applet for the simulator and its tests.
 * INS 10: sends P3 bytes 00 01 02 ...; INS 20: sends back the data it received;
 * INS 30: fails with status word P1 P2; INS 40: keeps P1 in a CLEAR_ON_DESELECT array;
 * INS 42: sends that byte; INS 50: commits a transaction.
 */
public class SampleApplet extends Applet {

    private final byte[] kept = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_DESELECT);

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // The first byte at bOffset is the AID length and the AID follows it, so the instance
        // registers under the AID given at install.
        new SampleApplet().register(bArray, (short)(bOffset + 1), bArray[bOffset]);
    }

    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        byte[] buffer = apdu.getBuffer();
        switch (buffer[ISO7816.OFFSET_INS]) {
        case 0x10:
            // setOutgoing returns P3, for example 5 for 0010000005.
            short length = apdu.setOutgoing();
            for (short i = 0; i < length; i++) {
                buffer[i] = (byte)i;
            }
            apdu.setOutgoingLength(length);
            apdu.sendBytes((short)0, length);
            return;
        case 0x20:
            // Echoes the received bytes, starting at OFFSET_CDATA, with the length
            // setIncomingAndReceive returns.
            apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, apdu.setIncomingAndReceive());
            return;
        case 0x30:
            // P2 is masked so that a byte of 0x80 or more does not sign-extend over P1: 69 82
            // gives 0x6982. throwIt always throws, so this case never falls through.
            ISOException.throwIt((short)((buffer[ISO7816.OFFSET_P1] << 8) | (buffer[ISO7816.OFFSET_P2] & 0xFF)));
        case 0x40:
            kept[0] = buffer[ISO7816.OFFSET_P1];
            return;
        case 0x42:
            buffer[0] = kept[0];
            apdu.setOutgoingAndSend((short)0, (short)1);
            return;
        case 0x50:
            // No transaction is begun here, so this commit throws. The end-to-end test expects
            // 6F00.
            JCSystem.commitTransaction();
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}

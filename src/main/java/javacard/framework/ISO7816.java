/*
 * Names the APDU buffer offsets of the command header and data, the SELECT instruction, and the
 * status words the dispatcher and applets send back.
 */
package javacard.framework;

/**
 * ISO 7816 offsets into the APDU buffer, instructions and status words.
 */
public interface ISO7816 {

    byte OFFSET_CLA = 0;
    byte OFFSET_INS = 1;
    byte OFFSET_P1 = 2;
    byte OFFSET_P2 = 3;
    /**
     * Lc; APDU reads it as the incoming length and also as the expected response length, 0 meaning
     * 256.
     */
    byte OFFSET_LC = 4;
    byte OFFSET_CDATA = 5;

    byte INS_SELECT = (byte)0xA4;

    short SW_NO_ERROR = (short)0x9000;
    short SW_LOGICAL_CHANNEL_NOT_SUPPORTED = 0x6881;
    short SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    short SW_APPLET_SELECT_FAILED = 0x6999;
    short SW_FUNC_NOT_SUPPORTED = 0x6A81;
    short SW_INCORRECT_P1P2 = 0x6A86;
    short SW_INS_NOT_SUPPORTED = 0x6D00;
    short SW_UNKNOWN = 0x6F00;
}

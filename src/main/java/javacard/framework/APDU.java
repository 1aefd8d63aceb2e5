package javacard.framework;

import com.sun.javacard.impl.NativeMethods;

/**
 * One command from the terminal, carried over T=0: the header and incoming data in the buffer,
 * and the transfer of the response data.
 */
public final class APDU {

    // Procedure byte types of NativeMethods.t0SndData
    private static final byte ACK_NONE = 0;
    private static final byte ACK_INS = 1;

    private final byte[] buffer;

    /** P3 as a response length: 0 stands for 256. */
    private final short le;

    private short incomingLeft;
    private boolean incoming = false;
    private short firstReceived;

    private short outgoingLength;
    private short outgoingSent = 0;
    /** The response goes straight after the command (true) or through GET RESPONSE (false). */
    private boolean direct;
    /** Bytes the current GET RESPONSE still asks for. */
    private short window = 0;

    APDU(byte[] buffer) {
        this.buffer = buffer;
        // Lc, read unsigned: a byte 0x80 is 128, not -128.
        incomingLeft = (short)(buffer[ISO7816.OFFSET_LC] & 0xFF);
        // In T=0, P3 is Lc or Le; 0 means 256 only as a response length, e.g. P3 00 gives le 256
        // but incomingLeft 0.
        le = incomingLeft == 0 ? 256 : incomingLeft;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Receives the incoming data into the buffer from OFFSET_CDATA; data that was received for
     * this command already is not asked for again.
     * @return the number of bytes received
     */
    public short setIncomingAndReceive() throws APDUException {
        // Only the first call receives; later calls return the first count, so data is never asked
        // for twice.
        if (!incoming) {
            incoming = true;
            firstReceived = receiveBytes(ISO7816.OFFSET_CDATA);
        }
        return firstReceived;
    }

    /**
     * Receives more of the incoming data into the buffer at bOff.
     * @return the number of bytes received, 0 when all has come
     */
    public short receiveBytes(short bOff) throws APDUException {
        // Nothing is left, so the terminal is not asked again.
        if (incomingLeft == 0) {
            return 0;
        }
        short received = NativeMethods.t0RcvData(bOff);
        if (received < 0) {
            APDUException.throwIt(APDUException.IO_ERROR);
        }
        incomingLeft -= received;
        return received;
    }

    /** @return the response length the terminal expects: P3, 0 meaning 256 */
    public short setOutgoing() {
        return le;
    }

    public void setOutgoingLength(short len) {
        outgoingLength = len;
        // Direct only with no data received and a length equal to P3, e.g. P3 10 with 16 bytes
        // out.
        direct = !incoming && len == le;
    }

    /**
     * Sends len bytes of the buffer from bOff. When no data came in and the response length is
     * P3, the data follows the INS procedure byte; otherwise the terminal is told 61xx and the
     * data goes out as its GET RESPONSE commands ask for it.
     */
    public void sendBytes(short bOff, short len) throws APDUException {
        if (direct) {
            // Only the first send carries the INS procedure byte; later ones continue the same
            // data.
            send(bOff, len, outgoingSent == 0 ? ACK_INS : ACK_NONE);
            return;
        }
        while (len > 0) {
            byte procByteType = ACK_NONE;
            if (window == 0) {
                short left = (short)(outgoingLength - outgoingSent);
                // 61xx tells how many bytes remain; above 255 it says 00, e.g. 300 left gives
                // 6100.
                NativeMethods.t0SetStatus((short)(0x6100 | (left > 0xFF ? 0 : left)));
                window = NativeMethods.t0SndGetResponse(NativeMethods.getCurrentlySelectedChannel());
                if (window < 0) {
                    // Reset before throwing, so a later send asks for a new GET RESPONSE.
                    window = 0;
                    APDUException.throwIt(APDUException.NO_T0_GETRESPONSE);
                }
                // A GET RESPONSE with Le 0 asks for 256 bytes.
                if (window == 0) {
                    window = 256;
                }
                // The data of a new GET RESPONSE follows the INS procedure byte.
                procByteType = ACK_INS;
            }
            // Never more than the current GET RESPONSE asked for: 300 bytes against 256 go as 256,
            // then 44 after a new 61xx.
            short chunk = len < window ? len : window;
            send(bOff, chunk, procByteType);
            window -= chunk;
            bOff += chunk;
            len -= chunk;
        }
    }

    public void setOutgoingAndSend(short bOff, short len) throws APDUException {
        // Its return value is not needed here.
        setOutgoing();
        setOutgoingLength(len);
        sendBytes(bOff, len);
    }

    /** Asks the terminal for more time: the T=0 NULL procedure byte. */
    public static void waitExtension() throws APDUException {
        if (NativeMethods.t0Wait() != 0) {
            APDUException.throwIt(APDUException.IO_ERROR);
        }
    }

    private void send(short bOff, short len, byte procByteType) {
        if (NativeMethods.t0SndData(buffer, bOff, len, procByteType) != 0) {
            APDUException.throwIt(APDUException.IO_ERROR);
        }
        // Counted only after the transfer succeeded.
        outgoingSent += len;
    }
}

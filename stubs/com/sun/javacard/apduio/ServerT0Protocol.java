// Stand-in for the terminal I/O library, which is outside code: only what the simulator calls.
package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The card side of ISO 7816-3 T=0 over a byte stream, with no other framing: the card sends its
 * ATR, then reads 5-byte command headers and answers with procedure bytes, data and status words.
 * Output is flushed before each read. The transfer methods return 0 on success and 1 on an I/O
 * error; the end of the input stream tells each listener powerDown.
 */
public class ServerT0Protocol {

    private final InputStream in;
    private final OutputStream out;
    private final List<CadServerListener> listeners = new ArrayList<>();

    public ServerT0Protocol(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void addCadServerListener(CadServerListener listener) {
        listeners.add(listener);
    }

    public void sendATR(byte[] atr) throws IOException {
        out.write(atr);
        out.flush();
    }

    /** Reads a command header into buf[0..4]. */
    public int t0RcvCommand(byte[] buf) {
        return receive(buf, 0, 5);
    }

    /** Sends the status word sw, then reads the next command header into buf[0..4]. */
    public int t0SndStatusRcvCommand(byte[] buf, short sw) {
        try {
            out.write(sw >> 8);
            out.write(sw);
        } catch (IOException e) {
            return 1;
        }
        return t0RcvCommand(buf);
    }

    /** Sends the procedure byte proc, then reads len bytes into buf at off. */
    public int t0RcvData(byte[] buf, short off, short len, byte proc) {
        try {
            out.write(proc);
        } catch (IOException e) {
            return 1;
        }
        return receive(buf, off, len);
    }

    /** Sends len bytes of buf from off. */
    public int t0SndData(byte[] buf, short off, short len) {
        try {
            out.write(buf, off, len);
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    /** Sends the procedure byte proc, then len bytes of buf from off. */
    public int t0SndData(byte[] buf, short off, short len, byte proc) {
        try {
            out.write(proc);
        } catch (IOException e) {
            return 1;
        }
        return t0SndData(buf, off, len);
    }

    private int receive(byte[] buf, int off, int len) {
        try {
            out.flush();
            for (int got = 0; got < len; ) {
                int n = in.read(buf, off + got, len - got);
                if (n < 0) {
                    for (CadServerListener listener : listeners) {
                        listener.powerDown(new CadEvent(this));
                    }
                    return 1;
                }
                got += n;
            }
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }
}

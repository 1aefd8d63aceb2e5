// Stand-in for the terminal I/O library, which is outside code: only what the simulator calls.
package com.sun.javacard.apduio;

import java.util.EventObject;

/**
 * An event of the card terminal connection, sent to each CadServerListener.
 */
public class CadEvent extends EventObject {

    public CadEvent(Object source) {
        super(source);
    }
}

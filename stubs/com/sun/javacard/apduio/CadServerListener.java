// Stand-in for the terminal I/O library, which is outside code: only what the simulator calls.
package com.sun.javacard.apduio;

/**
 * Told when the card terminal powers the card up or down.
 */
public interface CadServerListener {

    void powerUp(CadEvent evt);

    void powerDown(CadEvent evt);
}

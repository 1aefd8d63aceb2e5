package com.sun.javacard.jcwde;

import com.sun.javacard.apduio.CadEvent;
import com.sun.javacard.apduio.CadServerListener;
import com.sun.javacard.apduio.ServerT0Protocol;
import com.sun.javacard.impl.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** 
 * This class provides an extension of various CadClientInterface method for use in JCWDE
 * 
 */

public class SimAPDU implements CadServerListener, Constants {
    // Constants
    private static final short BUFFER_OVERFLOW   = -16383;
    private static final short READ_ERROR        = -16381;
    private static final short WRITE_ERROR       = -16380;
    private static final short INVALID_GET_RESPONSE = -16378;
    private static final byte  ACK_NONE          = 0;
    private static final byte  ACK_INS           = 1; 
    private static final byte  ACK_NOT_INS       = 2;
    private static final byte  GET_RESPONSE_CLA  = 0;
    private static final byte  GET_RESPONSE_INS  = (byte)0xC0;
    private static final byte  GET_RESPONSE_P1   = 0;
    private static final byte  GET_RESPONSE_P2   = 0;

    private static boolean invalidGetResponse = false;

    public static int port = 0; 
    public static ServerSocket srvSock = null;
    
    protected static ServerT0Protocol _protocol = null;
    protected static SimAPDU _simApdu = null;
    
    /**
     * 133 bytes covers a 5-byte header plus 128 data bytes.
     */
    private static byte[] apduBuffer = new byte[133];
    private static short apduStatus  = 0;
    private static byte[] command    = new byte[5];

    /** get ATR and the protocol obj from CadClientInterface change ATR byte array here */
    static ServerT0Protocol protocol() {
    	if (_protocol == null) {
    	    try {
		    // Default value, T=0, fi/di=1, N=0, null protocol
    	    byte[] atr = {0x3B, (byte)0xF0, 0x11, 0x00,(byte) 0xFF, 0x00};
            // The socket is accepted lazily on the first protocol use, and that call blocks until
            // a client connects; srvSock must already be set up by t0InitAPDUBuffer.
            Socket sock = srvSock.accept();
            // Don't wait to send the answer
            sock.setTcpNoDelay(true);
            BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
            BufferedOutputStream bos = new BufferedOutputStream(sock.getOutputStream());

            _protocol = new ServerT0Protocol(bin, bos);
            _simApdu = new SimAPDU();
            _protocol.addCadServerListener(_simApdu);
            // The ATR is sent once, right after the connection is made and before any command is
            // read.
            _protocol.sendATR(atr);
    	    } catch (Exception e) {
        		System.err.println(e);
                throw new SimulationException();
    	    }
    	}
	return _protocol;
    }

    // "Null" implementation of CadServerListener methods
    public void powerUp(CadEvent evt) {}
    public void powerDown(CadEvent evt) {
	System.out.println
	    (Globals._messages.getString("PowerDown"));
	// A power-down from the client ends the whole simulator process.
	System.exit(0);
    }

    public static short t0RcvCommand() {
	if (protocol().t0RcvCommand(apduBuffer) != 0) {
	    return READ_ERROR;
        }
	// Keeps a copy of the 5-byte header, because later calls reuse apduBuffer and need the
	// original INS and length.
	System.arraycopy(apduBuffer, 0, command, 0, 5);
	return 0;
    }

    public static short t0SndStatusRcvCommand() {
	// Replays a command already read by t0SndGetResponse that was not a valid GET RESPONSE,
	// instead of reading a new one.
	if (invalidGetResponse) {
	    invalidGetResponse = false;
	    // The apduBuffer and command have not been modified since
	    // the invalid GETRESPONSE was received, so just return it 
	    // to the caller.
            System.arraycopy(command, 0, apduBuffer, 0, 5);
        } else {
	    if (protocol().t0SndStatusRcvCommand(apduBuffer, apduStatus) != 0) {
		return READ_ERROR;
	    }
            System.arraycopy(apduBuffer, 0, command, 0, 5);
	}
	return 0;
    }

    public static short t0RcvData(short offset) {
	int status = 0;
	// The length byte is unsigned; if it exceeds the space left in the
	// buffer, only receive as much as fits
	short receiveLen = (short)(command[4] & 0x00FF);
	short receiveSpace = (short)(apduBuffer.length - offset);

	// When the data would overrun the buffer, it is read one byte at a time with the complemented
	// INS as the procedure byte, stopping once the buffer is full.
	if (receiveLen > receiveSpace) { 
	    receiveLen = receiveSpace;

	    while (receiveSpace-- != 0 && status == 0) {
		//If Le is more than the available space in apduBuffer , then receive one byte at a time
		//till the buffer is full
		
		status = protocol().t0RcvData(apduBuffer, offset, (short)1,(byte)~command[1]);
		
		offset++;
	    }
	}else {
	// Go receive data from protocol() protocol in interval [offset..offset + receiveLen]
            status = protocol().t0RcvData(apduBuffer, offset, receiveLen, command[1]);
	}

	// We need to keep track of the actual number of bytes of incoming data received so far
	//     command[N]  -= Len is short ...so cast it to byte
	command[4]  -= (byte)receiveLen;
	if (status == 0){ 
	    return receiveLen;
        } else {
	    return READ_ERROR;
        }
    }

    public static short t0SndData(byte[] data, short offset, short length, 
				  byte procByteType) {
        switch (procByteType) {
	case ACK_NONE: 
	    if (protocol().t0SndData(data, offset, length) != 0) {
		return WRITE_ERROR;
            }
	    break;
	case ACK_INS:
            // ACK_INS acknowledges with INS; ACK_NOT_INS uses its complement; any other type is
            // treated as a write error.
            if (protocol().t0SndData(data, offset, length, command[1]) != 0) {
		return WRITE_ERROR;
            }
	    break;
	case ACK_NOT_INS:
	    if (protocol().t0SndData(data, offset, length, 
				     (byte) ~command[1]) != 0) {
		return WRITE_ERROR;
            }
	    break;
	default:
	    return WRITE_ERROR;
        } //end switch 
	return 0;
    }

    public static short t0SndGetResponse(byte channelId) {
	// First, wait for the next command. The caller expects this
	// function to return the Le value of the command.
	// If it isn't a GET RESPONSE command, return the single 
	// status word that it expects instead.
	if (protocol().t0SndStatusRcvCommand(command, apduStatus) != 0) {
	    return READ_ERROR;
	}

	// Check for a valid GET RESPONSE, including a good channel.
	if (((byte)(command[0] & ~3) != GET_RESPONSE_CLA) ||
	    command[1] != GET_RESPONSE_INS ||
	    command[2] != GET_RESPONSE_P1 ||
	    command[3] != GET_RESPONSE_P2) {
	    // Do not give an error code, but put the invalid
	    // GET RESPONSE back on the wire so that classes like
	    // Wallet can deal with it.
	    invalidGetResponse = true;
	    return INVALID_GET_RESPONSE;
	} else if ((command[0] & 3) != channelId) {
	    invalidGetResponse = true;
	    return INVALID_GET_RESPONSE;
	}

	// Return L value from the GETRESPONSE as the short return
	// value.
	return (short)(command[4] & 0x00FF);
    }

    public static short t0Wait() {
	// 0x60 is the T=0 NULL procedure byte
	if (protocol().t0SndData(apduBuffer, (short)0, (short)0, (byte)0x60) != 0) 
	    return WRITE_ERROR;
	else
	    return 0;
    }

    public static byte[] t0InitAPDUBuffer() {
	try {
		// Now I can wait for the connection
		srvSock = new ServerSocket(port);
	} catch (Exception iE) {
	    System.err.println(iE);
	    System.err.println
		(Globals._messages.getString("BadSocket") + port);	
	    throw new SimulationException();
	}

	return apduBuffer;
    }
    
    public static short t0SetStatus(short sw1Sw2) {
	// Stored only; it goes out with the next t0SndStatusRcvCommand or t0SndGetResponse.
	apduStatus = sw1Sw2;
	return 0;
    }

}

/*
 * Runs Main in a child JVM on the sample config and talks to it as a T=0 terminal over TCP. It
 * checks the ATR and then sends APDUs one by one, comparing each answer as hex. The APDUs cover
 * case 2 and case 4 commands, GET RESPONSE, applet status words, channel open and close, and
 * transient arrays across channels. At the end it closes the socket and expects the child to exit
 * with 0 and to print the PowerDown message.
 */
package com.sun.javacard.jcwde;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// Main on the sample config in a child JVM, driven by a T=0 terminal over TCP.
class SimulatorEndToEndTest {

    private static final String AID = "a00000006203010c0101";
    private static final String MULTI_AID = "a00000006203010c0201";

    /**
     * Set once the socket connects; command reads and writes through them.
     */
    private DataInputStream in;
    private OutputStream out;

    /** What the card sent back for a command: the data bytes, then SW1 SW2 at the end. */
    private String command(String header, String data) throws IOException {
        byte[] h = HexFormat.of().parseHex(header);
        out.write(h);
        StringBuilder answer = new StringBuilder();
        while (true) {
            // 0x60 is the T=0 NULL procedure byte, which asks the terminal to keep waiting.
            int procedure = in.readUnsignedByte();
            if (procedure == 0x60) {
                continue;
            }
            // A byte other than INS is SW1, so SW2 is read and the collected data is returned with
            // the status. For example, data 0001020304 and then 90 00 gives "00010203049000".
            if (procedure != (h[1] & 0xFF)) {
                return answer + String.format("%02x%02x", procedure, in.readUnsignedByte());
            }
            // An ACK with no data left to send means the card now sends P3 bytes. After the data
            // has been written it is cleared, so a later ACK reads the response.
            if (data.isEmpty()) {
                // P3 of 0 means 256 bytes in T=0. P3 of 05 reads 5 bytes.
                byte[] response = new byte[h[4] == 0 ? 256 : h[4] & 0xFF];
                in.readFully(response);
                answer.append(HexFormat.of().formatHex(response));
            } else {
                out.write(HexFormat.of().parseHex(data));
                data = "";
            }
        }
    }

    @Test
    void terminalSessionWithTheSampleApplet() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS. The socket is closed again so the child can
        // bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String cfg = new File(getClass().getResource("/sample.cfg").toURI()).getPath();
        // Starts the same java binary with the test classpath, so Main and the sample applets can
        // be loaded. Stderr is merged into stdout so the check at the end sees all output.
        Process simulator = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            Main.class.getName(), "-p", String.valueOf(port), cfg).redirectErrorStream(true).start();
        try {
            Socket socket = null;
            // Retries every 100 ms, about 10 s in all. The test fails early if the child has
            // exited.
            for (int tries = 0; socket == null; tries++) {
                try {
                    socket = new Socket("127.0.0.1", port);
                } catch (IOException notYet) {
                    assertTrue(tries < 100 && simulator.isAlive(), "the simulator did not listen");
                    Thread.sleep(100);
                }
            }
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            byte[] atr = new byte[6];
            in.readFully(atr);
            assertEquals("3bf01100ff00", HexFormat.of().formatHex(atr));

            // SELECT by AID on channel 0: P1 04, P3 0a for the 10-byte AID.
            assertEquals("9000", command("00a404000a", AID));
            // case 2, P3 = length: INS, data, 9000
            assertEquals("00010203049000", command("0010000005", ""));
            // case 4: 61xx, then GET RESPONSE; one that asks for less gets 61 with the rest
            assertEquals("6103", command("0020000003", "616263"));
            // Asking for 2 of the 3 waiting bytes returns 6162 and 61 01, meaning one byte
            // remains. The next GET RESPONSE returns 63.
            assertEquals("61626101", command("00c0000002", ""));
            assertEquals("639000", command("00c0000001", ""));
            // another command instead of GET RESPONSE is answered in its place
            assertEquals("6103", command("0020000003", "616263"));
            assertEquals("0001029000", command("0010000003", ""));
            // INS 30 throws P1 P2 as the status word, here 6982.
            assertEquals("6982", command("0030698200", ""));
            // Keeps 07 in the applet's CLEAR_ON_DESELECT array. Reading it back gives 07.
            assertEquals("9000", command("0040070000", ""));
            assertEquals("079000", command("0042000001", ""));
            // Selecting the applet again on channel 0 clears the deselect array, so the read that
            // follows gives 00.
            assertEquals("9000", command("00a404000a", AID));
            assertEquals("009000", command("0042000001", ""));
            // INS 50 commits with no transaction open, and the card answers 6F00.
            assertEquals("6f00", command("0050000000", ""));
            // MANAGE CHANNEL open, P3 1, returns the new channel number 01.
            assertEquals("019000", command("0070000001", ""));
            assertEquals("6999", command("01a4040005", "a000000000"));
            // SampleApplet is not MultiSelectable and is still selected on channel 0, so selecting
            // it on channel 1 is refused with 6985.
            assertEquals("6985", command("01a404000a", AID));
            // MANAGE CHANNEL close (P1 80) of channel 1. The command on channel 1 that follows
            // then gets 6881.
            assertEquals("9000", command("0070800100", ""));
            assertEquals("6881", command("0110000001", ""));

            // a multiselectable applet on channels 1 and 2 keeps its transient value until the
            // last channel that holds it is closed
            assertEquals("019000", command("0070000001", ""));
            assertEquals("9000", command("01a404000a", MULTI_AID));
            assertEquals("029000", command("0070000001", ""));
            assertEquals("9000", command("02a404000a", MULTI_AID));
            // On channel 2, kept is still 00 and the second byte is 01, because the select saw the
            // applet already active on channel 1.
            assertEquals("00019000", command("0242000002", ""));
            assertEquals("9000", command("0140090000", ""));
            assertEquals("9000", command("0070800200", ""));
            // After channel 2 closes, channel 1 still reads 09. The 01 is left over from the last
            // select, made on channel 2.
            assertEquals("09019000", command("0142000002", ""));
            assertEquals("9000", command("0070800100", ""));
            assertEquals("019000", command("0070000001", ""));
            assertEquals("9000", command("01a404000a", MULTI_AID));
            // Closing channel 1 deselected the applet on its last channel, so kept is cleared. The
            // fresh select saw the applet as not active.
            assertEquals("00009000", command("0142000002", ""));

            // The end of the stream makes the child report powerDown and exit, which waitFor then
            // sees.
            socket.close();
            assertTrue(simulator.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, simulator.exitValue());
            String output = new String(simulator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(output.contains(Globals._messages.getString("PowerDown")), output);
        } finally {
            // Runs even when an assertion fails, so no simulator process is left running.
            simulator.destroyForcibly();
        }
    }
}

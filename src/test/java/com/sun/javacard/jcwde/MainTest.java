/*
 * Tests Main's command line and configuration reading. runMain starts Main in a child JVM with
 * this test's class path, so that the exit code and both output streams can be checked. config
 * writes the given lines to a file in the JUnit temporary directory, and message reads the
 * expected texts from the simulator's own bundle. The last test calls MaskedApplets.readConfigFile
 * in this JVM and checks the package tables it fills.
 */
package com.sun.javacard.jcwde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.impl.PackageMgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    /** Exit code, standard output and standard error of Main run with args in a child JVM. */
    static String[] runMain(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        // The java launcher of the running JVM, so the child runs on the same runtime.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Both streams are read to their end before waitFor returns the exit code.
        return new String[] {String.valueOf(process.waitFor()), out, err};
    }

    private static String message(String key) {
        // Trimmed so that contains still matches when the bundle text carries leading or trailing
        // whitespace.
        return Globals._messages.getString(key).trim();
    }

    private String config(String... lines) throws IOException {
        Path file = Files.createTempFile(dir, "applets", ".cfg");
        Files.write(file, java.util.Arrays.asList(lines));
        return file.toString();
    }

    @Test
    void helpAndVersionPrintOnStdoutAndExit0() throws Exception {
        String[] help = runMain("-help");
        assertEquals("0", help[0]);
        // Help goes to standard output and the exit code is 0.
        assertTrue(help[1].contains(message("main.usage")));

        String[] version = runMain("-version");
        assertEquals("0", version[0]);
        // The version banner begins with the product name from ToolsVersion.
        assertTrue(version[1].startsWith("Embedded hardware robotics"), version[1]);
    }

    @Test
    void badCommandLinesPrintUsageOnStderrAndExit1() throws Exception {
        String cfg = config("sample.SampleApplet 0xa0:0x0:0x0:0x0:0x62");
        // No arguments, an unknown option, -p with a value and a file, and -p alone must each exit
        // with 1 and print the usage on standard error.
        String[][] commandLines = {{}, {"-x", cfg}, {"-p", "x", cfg}, {"-p"}};
        for (String[] args : commandLines) {
            String[] result = runMain(args);
            assertEquals("1", result[0], String.join(" ", args));
            assertTrue(result[2].contains(message("main.usage")), String.join(" ", args));
        }
    }

    @Test
    void configErrorsPrintTheirMessageAndExit1() throws Exception {
        // Each case pairs a configuration with text expected on standard error: a class without an
        // AID, a 4-byte AID, a 17-byte AID, a file holding only a comment and a blank line, an
        // unknown class, and a missing file.
        String[][] cases = {
            {config("sample.SampleApplet"), message("BadCFG")},
            {config("sample.SampleApplet 0xa0:0x0:0x0:0x0"), message("ShortAID")},
            {config("sample.SampleApplet 1:2:3:4:5:6:7:8:9:10:11:12:13:14:15:16:17"), message("BadAID")},
            {config("// only a comment", ""), message("CFGError")},
            {config("sample.NoSuchApplet 0xa0:0x0:0x0:0x0:0x62"), "ClassNotFoundException"},
            {dir.resolve("missing.cfg").toString(), "FileNotFoundException"},
        };
        for (String[] c : cases) {
            String[] result = runMain("-nobanner", c[0]);
            assertEquals("1", result[0], c[1]);
            assertTrue(result[2].contains(c[1]), c[1] + " in " + result[2]);
        }
    }

    /** A class with the install method of an applet, in this test's package. */
    public static class OtherApplet {
        /**
         * It does not extend Applet, yet the configuration reader accepts it.
         */
        public static void install(byte[] bArray, short bOffset, byte bLength) {
        }
    }

    @Test
    void goodConfigFillsThePackageTables() throws Exception {
        // Comment and blank lines are skipped; AID bytes may be written with 0x or as decimals,
        // and 0A comes out as 10.
        MaskedApplets.readConfigFile(config(
            "// two applets of package sample, one of this package",
            "sample.SampleApplet 0xa0:0x0:0x0:0x0:0x62:0x1",
            "",
            "com.sun.javacard.jcwde.MainTest$OtherApplet 160:0:0:0:98:0A",
            "sample.SampleApplet 0xa0:0x0:0x0:0x0:0x62:0x3"));

        // Applets are grouped by package in order of first appearance: both sample applets go to
        // package 0, this test's class to package 1, and slot 2 stays empty.
        assertEquals(2, PackageMgr.f_pkgTable[0].appletCount);
        assertEquals(1, PackageMgr.f_pkgTable[1].appletCount);
        assertNull(PackageMgr.f_pkgTable[2]);
        // Here each package's context number equals its index in the table.
        assertEquals(0, PackageMgr.packageContextTable[0]);
        assertEquals(1, PackageMgr.packageContextTable[1]);
        byte[] aid = {(byte)0xa0, 0, 0, 0, 98, 10};
        assertTrue(PackageMgr.f_pkgTable[1].appletAIDs[0].equals(aid, (short)0, (byte)6));
        assertEquals(1, PackageMgr.f_pkgTable[1].installAddresses[0]);
    }
}

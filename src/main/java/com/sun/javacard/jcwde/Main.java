package com.sun.javacard.jcwde;

import com.sun.javacard.ToolsVersion;

import java.text.MessageFormat;

import javacard.framework.JCWDEDispatcher;

/** 
 * main: This class contains the main() method and provides the basic
 * functionality of JCWDE.
 *
 */

public class Main implements Runnable{

    /** Port number for the simulated APDU i/o session. */
    int port;
    
    /** Name of the configuration file. */
    String configFile;

   
    /** Boolean indicating no banner should be displayed. */
    static boolean nobanner;

    /** Boolean indicating diagnostic messages */
    static boolean verbose;

    /** Constructor */
    public Main(int port, String configFile) {
        this.port = port;
        this.configFile = configFile;
	// The banner prints before the config file is read, so it appears even when configuration
	// fails.
	banner();
	// Wait for a connection on this port, but don't do anything
	// about it yet.
	SimAPDU.port = port;
	System.out.println(MessageFormat.format
			   (Globals._messages.getString("main.listening"), 
			    new Object[] {port}));
	// Go read in the configuration file and process it.  This will
	// create smartcard entries for the class list but not yet
	// instantiate the classes themselves.
        MaskedApplets.readConfigFile(configFile);
    }
    
    /** Run the entire application */
    public void run() {
        try {
	    // System state is set up before the channel manager and dispatcher, which rely on it.
	    SimSystem.init();
	    // There must ALWAYS be 4 logical channels in JCWDE.
	    SimChannelManager.init((byte)4);
	    
	    // Blocks for the whole simulation; the termination message below only prints once the
	    // dispatcher returns normally.
	    JCWDEDispatcher.main();
        } catch (SimulationException e) {
            System.err.println(Globals._messages.getString("Exception"));
            // Rethrown so main reports it and exits with status 1.
            throw e;
        }
        System.err.println
            (Globals._messages.getString
             ("DispatcherTerminated"));
    }

    /** Main function that constructs and runs a JCWDE class */
    public static void main(String[] argv) {
        Main jcwde = null;
	String configFileParam = null;
        // Default port used when no -p option is given; SimAPDU later opens its server socket on
        // this port.
        int port = 9025;
        
	for (int i = 0; i < argv.length; i++) {
            // is it the port number
            if (argv[i].equals("-p")) {
                try {
                    // The pre-increment consumes the next argument as the port value.
                    port = Integer.parseInt(argv[++i]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    usage(true);
                    System.exit(1);
                }
	    }  else if (argv[i].equals("-help")) {
                usage(false);
                System.exit(0);
            } else if (argv[i].equals("-nobanner")) {
                nobanner = true;
            } else if (argv[i].equals("-version")) {
                banner();
                System.exit(0);
                // Undocumented verbose option for debugging
            } else if (argv[i].equals("-verbose")) {
                verbose = true;
            } else if (i + 1 == argv.length) { 
                // last parameter is the configuration file name
		configFileParam = argv[i];
           
            } else {
                usage(true);
                System.exit(1);
            }
        }

	// Missing required argument is always an error
	if (configFileParam == null) {
	    usage(true);
	    System.exit(1);
	}
	// Create a new object to run the simulation
        try {
	    jcwde = new Main(port, configFileParam);
        } catch (Exception e) {
	    System.err.println(e);
            System.exit(1);
        }
	// Run the simulation
        try {
            jcwde.run();
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /** Print the JCWDE banner message */
    private static void banner() {
        // Options are parsed before the constructor runs, so -nobanner suppresses the
        // constructor's banner; "-version" only honours it if -nobanner came earlier on the line.
        if (nobanner) {
            return;
        }
        System.out.println(ToolsVersion.getProductName() + " " +
                           ToolsVersion.getToolName
                           (9) + ", " +
                           ToolsVersion.getVersionString() +
                           " " +
                           ToolsVersion.getVersion
                           (9));
        System.out.println(ToolsVersion.getCopyrightBanner());
    }

    /** Print this tool's usage statement */
    private static void usage(boolean isError) {
	if (isError) {
	    System.err.println(Globals._messages.getString("main.usage"));
	} else {
	    System.out.println(Globals._messages.getString("main.usage"));
	}
    }
}

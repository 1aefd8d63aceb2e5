package com.sun.javacard.jcwde;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.PackageMgr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javacard.framework.AID;

/** 
 * Class description: This class has static fields and methods which allows
 * the applet Class to be used within the JCWDE Environment.
 */
public class MaskedApplets{

    private static final int MAX_APPS = 16;
    private static final int MAX_AID_LENGTH = 16; 
    private static final int MAX_PARM_LENGTH = 32;

    //indices of the fields defined in the applet mask 
	private static final byte INSTALL_METHOD_ADDRESS =1;
	private static final byte PACKAGE_ID = 2;
	
    //used while reading the config file
	private static int appIndex = 0;    
	private static int pkgIndex = 0;    

    //variable to store all the Taps
	private static String  romAppPkgName[] = new String[MAX_APPS];
	private static String romAppClass[] = new String[MAX_APPS];    
	private static Method romAppInstallMethod[] = new Method[MAX_APPS];    
	private static byte romAppAID[][] = new byte[MAX_APPS][] ;
    
    //highest usable applet index
    private static int maxAppNum = MAX_APPS-1;
    
    //Used to temporarily store package table entries
    static Vector pkgTableVector;      
        
    /** 
     * This method reads in the configuration file, parses each line,
     * and adds applets to the applet table
     * @param configFile Name of the configuration file
     */

    public static void readConfigFile(String configFile) {
	// Initialize package table structures
	pkgTableVector = new Vector();
	// Both tables are rebuilt on every call, but appIndex, pkgIndex and the rom arrays are not
	// reset, so a second call keeps appending to them.
	PackageMgr.packageContextTable = new byte[MAX_APPS];
	PackageMgr.f_pkgTable =
	  new PackageEntry[33];
	// Open the configuration file; it is closed when the try block ends
	try (BufferedReader in = new BufferedReader(new FileReader(configFile))) {
	    String s;
	    // Read in each line of the file
	    while ((s = in.readLine())!= null) {
		// Strip leading and trailing whitespace
		String aString = s.trim();
		// Strip Tab characters
		aString = aString.replace('\t', ' ');
		// Skip comment lines and blank lines
		if (aString.startsWith("//") || aString.length() == 0) {
		    continue;
		}
		// Parse into a class name and aid, make a few limited checks
		int spIndex = aString.indexOf(" ");
		int lastSpIndex = aString.lastIndexOf(" ");
		if (spIndex == -1 || 
		    aString.substring(spIndex,lastSpIndex).trim().length() != 0) {
		    System.err.println
			(Globals._messages.getString("BadCFG") + aString);
		    throw new SimulationException();
		}
		String classStr = aString.substring(0,spIndex);
		String aidStr   = aString.substring(lastSpIndex).trim();
		if (aidStr.indexOf(" ") != -1) {
		    System.err.println
			(Globals._messages.getString("BadCFG") + aString);
		    throw new SimulationException();
		}
		// Make an entry for the class to be added to the
		// package table
		addAppletToPackageTable(classStr, aidStr);
		 
		// Add a simple entry in the array of name/aid entries
		int appletIndex = addApplet(classStr);
		// Fill in the AID at the same index into the AID table
		setAppletAID(appletIndex, aidStr);
	    }
    
	    // After the configuration file is complete, go through the
	    // package table vector and make package table entries
	    for (int i = 0; i < pkgTableVector.size(); i++) {
		TempPkgTableEntry entry = (TempPkgTableEntry)pkgTableVector.elementAt(i);
		entry.addToPackageTable((byte)i);
	    }
	    
	} catch (IOException e) {
	    System.err.println(e);
	    throw new SimulationException();
	}

	// A file holding only comments or blank lines is rejected as well.
	if (getNumberOfROMApplets() == 0) {
	    System.err.println
		(Globals._messages.getString("CFGError") + configFile);
	    throw new SimulationException();
	}
    }

    /**
     * Make a package table entry in the temporary package table vector
     * for a given applet.
     */
    static void addAppletToPackageTable(String pkgName, String aidStr) {
	// First, check to see if the package is already in use
	boolean pkgFound = false;

	// Trim the package string to be just the package name
	pkgName = pkgName.substring(0,pkgName.lastIndexOf('.'));
	
	for (int i = 0; i < pkgTableVector.size(); i++) {
	    TempPkgTableEntry entry = (TempPkgTableEntry)pkgTableVector.elementAt(i);
	    if (entry.pkgName.equals(pkgName)) {
		pkgFound = true;
		entry.addApplet(aidStr);
	    }
	}
	// Add a new package if it wasn't found
	if (!pkgFound) {
	    TempPkgTableEntry entry =  new TempPkgTableEntry(pkgName, aidStr);
	    pkgTableVector.addElement(entry);
	}
    }



    /**
     * Adds the applet class to the applet table and records its package.
     * @return the index of the new applet in the applet table
     */
     
    public static int addApplet(String name) {
    	// Capacity is MAX_APPS (16) applets; the 17th line fails.
    	if(appIndex >= MAX_APPS) {
    	    System.err.println
		(Globals._messages.getString("MaxApp"));
        	throw new RuntimeException();
        }
	romAppClass[appIndex] = name;
	String pkgName =
	  name.substring(0, name.lastIndexOf('.'));

	int pkgIdx =pkgInTable(pkgName);
	// Records each package name only once; the package-name array shares the MAX_APPS bound.
	if (pkgIdx == -1) {
	    romAppPkgName[pkgIndex] = pkgName;
	    pkgIndex++;
	}
	return appIndex++;
    }
    
    
    private static int pkgInTable(String pkgName) {
    	for (int i =0; i< pkgIndex; i++) {
	    if (pkgName.equals(romAppPkgName[i])) {
    	    	return i;
        	}
    	}
    	return -1;
    }
    
    public static int getNumberOfROMApplets(){
    	return appIndex;
    }
    
    /**
     * Convert the input AID string to a byte array.
     * Legal input is colon-delimited: i.e., 01:02:03:04:0A.
     */ 
    private static byte[] convertStringToBytes(String aidString, int maxLength) {
	byte[] bArray = new byte[maxLength];
	int digitNumber = 0;

	// Get rid of any leading or trailing spaces.
	aidString = aidString.trim();
	int beginOffset = 0;
	int endOffset = 0;
	Integer num = null;
	// A two-digit field with a leading zero, such as "0A", is hex; every other colon-separated
	// field goes through Integer.decode, so "0x0A", "10" and "012" (octal) are all accepted;
	// values above 255 are truncated to their low byte.
	while (beginOffset < aidString.length()) {
	    // Search for a trailing colon
	    endOffset = aidString.indexOf(":", beginOffset);
	    if (endOffset == -1) {
		// Just read to the end
		num = decodeField(aidString.substring(beginOffset));
	    } else {
		num = decodeField(aidString.substring(beginOffset, endOffset));
	    }
	    // Checked after decoding but before storing, so at most maxLength bytes are accepted; a
	    // 17th field fails.
	    if (digitNumber >= maxLength) {
		System.err.println
		    (Globals._messages.getString("BadAID") + aidString);
		throw new SimulationException();
	    }
	    bArray[digitNumber++] = num.byteValue();
	    if (endOffset == -1) {
		// Exit the loop immediately since there are no more digits
		break;
	    }
	    beginOffset = endOffset + 1;
	}

	// Copy the result into a fixed-size array
	byte[] returnArray = new byte[digitNumber];
        System.arraycopy(bArray, 0, returnArray, 0, returnArray.length);
	return returnArray;
    }

    private static Integer decodeField(String field) {
	if (field.length() == 2 && field.charAt(0) == '0') {
	    return Integer.valueOf(field, 16);
	}
	return Integer.decode(field);
    }

   // set an entry into the AID Array
    public static void setAppletAID(int appIndex, String aidString) {
    	// a byte array representing the AID, constructed from the string 
	romAppAID[appIndex] = getAppletAID(aidString);
    }

    // Method to return a byte array representing an AID
    private static byte[] getAppletAID(String aidString) {
	byte[] aidArray;

	// Trim the aidString in case there any leading or trailing spaces
	aidString = aidString.trim();
	
	// A quoted AID uses the platform-default encoding of the characters between the quotes.
	if (aidString.startsWith("\"") && aidString.endsWith("\"")) {
	    aidString = aidString.substring(1, aidString.length()-1);
	    // Copy the bytes directly from the String
	    aidArray = aidString.getBytes();
	} else {
	    // The string is in colon-delimited form (i.e., 01:02:03:04:05)
	    aidArray = convertStringToBytes(aidString, MAX_AID_LENGTH);
	}

	// AIDs shorter than 5 bytes are rejected; the colon form is also capped at 16 bytes.
	if (aidArray == null || aidArray.length < 5) {
	    System.err.println
		(Globals._messages.getString("ShortAID") + aidString);
	    throw new RuntimeException();
	}
	
	return aidArray;
    }
	
	//returns the install method index for the applet with the specified aid.
	public static short getAppInstallMethod(byte[] bArray, short offset, byte length) {
		byte index = -1;
		
		// A byte counter is enough because romAppAID holds at most MAX_APPS (16) entries.
		for (byte i=0 ; i < romAppAID.length; i++)
		{
			// If the byte AID array was not created, do nothing
			byte[] aidArray = romAppAID[i];
			if (aidArray == null) {
			    continue;
			}
			if(aidArray.length == length)
			{
				index = i;
				// Compares byte by byte; a mismatch resets index to -1 and the search moves on to
				// the next applet.
				for(byte j=0; j < length; j++)
				{
					if(aidArray[j] != bArray[offset+j])
					{
						index = -1;
						break;
					}
				}
				if (index != -1) {
				    return getInstallInstance(index) ;
				}
			}
		}
		// Returned when no applet has an AID of exactly this length and content.
		return -1;
	}
	
	// look up the install method of the applet class, index is the applet table entry
	public static short getInstallInstance(byte index)
	{
		Method appInstall = null;
		try {
		    Class myAppletClass = Class.forName(romAppClass[index]);
			Class[] installParmsClass = new Class[3];
			// "[B" is the Class for byte[], so the lookup finds a static install(byte[], short,
			// byte).
			installParmsClass[0]= Class.forName("[B");
			installParmsClass[1] = Short.TYPE;
			installParmsClass[2] = Byte.TYPE;

			appInstall = myAppletClass.getMethod("install", 
							     installParmsClass);
		    } catch (RuntimeException re) {
			throw re;
		    } catch (Exception e) {
			// For all other exceptions, print an error.
			System.err.println(e);
			throw new SimulationException();
		    }
		if (appInstall == null) {
		    return -1 ;
		}
	
		// Cached here because install() invokes romAppInstallMethod by index; a slot that was
		// never resolved here would be null there.
		romAppInstallMethod[index] = appInstall;
		return (short) index;
	}
	
    // call install on the applet
    public static void install(byte index, byte[] bArray, short bOffset, byte bLength) 
    {
    	Object[] installParms = new Object[3];
    	installParms[0] = bArray;
    	installParms[1] = bOffset;
    	installParms[2] = bLength;

	try {
	    // The flag is set only for the duration of the reflective call, and finally clears it even
	    // on failure.
	    AppletMgr.installTransactionFlag = true;
	    romAppInstallMethod[index].invoke(null, installParms);
	} catch (InvocationTargetException ex) {
	    System.err.println
		(Globals._messages.getString("SickChd") + 
		 romAppInstallMethod[index]);
	    throw new SimulationException();
	} catch (RuntimeException re) {
	    throw re;
	} catch (Exception e) {
	    System.err.println(e);
	    throw new SimulationException();
	} finally {
	    AppletMgr.installTransactionFlag = false;
	}
    }

    // Temp package table implementation
    static class TempPkgTableEntry {
	String pkgName;
	Vector appletAIDs;
	int appletCount;
	
	TempPkgTableEntry(String pkg, String app) {
	    pkgName = pkg;
	    appletAIDs = new Vector();
	    appletAIDs.addElement(app);
	    appletCount = 1;
	}
	
	void addApplet(String app) {
	    appletAIDs.addElement(app);
	    appletCount++;
	}

	// Make a package table entry from a vector entry.
	// Get the information from the vector, then identify the parts
	// of the vector as a true package table.
	void addToPackageTable(byte pkgId) {
	    // All of the entries are initialized with no library
	    // pointer and zeroed fields.

	    PackageMgr.f_pkgTable[pkgId] =
	      new PackageEntry(null, (byte)0, (byte)0, (byte)0);

	    // The applet array is sized from appletCount, which has to match the number of AIDs in the
	    // vector.
	    PackageMgr.f_pkgTable[pkgId].initializeAppletArray((byte)appletCount);

	    for (int i = 0; i < appletCount; i++) {
		String aidStr = (String)appletAIDs.elementAt(i);
		byte[] aid = MaskedApplets.getAppletAID(aidStr);
		short installMethodAddress = 
		    MaskedApplets.getAppInstallMethod(aid,(short)0, (byte)aid.length);
		AID aidObject =
		    new AID(aid, (short)0, (byte)aid.length);
		PackageMgr.f_pkgTable[pkgId].addAppletInfo
		    (aidObject, installMethodAddress);
	    }
	    // Now, initialize the package context table
	    PackageMgr.packageContextTable[pkgId] = pkgId;
	}
    }
}

package com.sun.javacard.impl;

/**
 * The table of the card's packages, filled from the configuration file.
 */
public class PackageMgr {

    /** Context number of each package, by package identifier. */
    public static byte[] packageContextTable;

    /** The packages, by package identifier. */
    public static PackageEntry[] f_pkgTable;
}

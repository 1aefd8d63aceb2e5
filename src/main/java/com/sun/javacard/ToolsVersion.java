package com.sun.javacard;

/**
 * Names and versions of this product's tools, for their banners.
 */
public class ToolsVersion {

    public static String getProductName() {
        return "Embedded hardware robotics";
    }

    /** The product has one tool, the card simulator (tool 9). */
    public static String getToolName(int tool) {
        // Every tool number gets this name, since the product has only the one tool.
        return "Card Simulator";
    }

    public static String getVersionString() {
        return "version";
    }

    public static String getVersion(int tool) {
        // The same version is returned for every tool number.
        return "1.0";
    }

    public static String getCopyrightBanner() {
        return "Copyright (c) 2026 the Embedded hardware robotics developers.";
    }
}

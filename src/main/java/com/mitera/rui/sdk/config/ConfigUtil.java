/*
 * Builds the SDK's identification strings from the version in PomVersionData and the host OS: a
 * long readable form, a short request form, and a product-ID hash that keeps only the digits and
 * maps each one to a letter. Everything is static and derived from constants or SystemUtils flags,
 * so repeated calls return the same value.
 */
package com.mitera.rui.sdk.config;

import org.apache.commons.lang3.SystemUtils;

public final class ConfigUtil {
    public static final int SHIM_TYPE_C      = 0;
    public static final int SHIM_TYPE_OBJC   = 1;
    public static final int SHIM_TYPE_DOTNET = 2;
    public static final int SHIM_TYPE_CPP    = 4;
    public static final int SHIM_TYPE_JAVA   = 5;

    /**
     * Read once at class load; with the current PomVersionData constants it is "5.2.0.18478".
     */
    private static final String SDK_VERSION = PomVersionData.getFullVersionString();
    private static final String PRODUCT_ID_HASH_MAP = "xtamzreiby";

    private ConfigUtil() {
    }

    public static String formatSDKVersionAPI() {
        StringBuilder rc = new StringBuilder(128);
        rc.append("Mitera Usage Intelligence SDK version ").append(SDK_VERSION).append(" for ");
        // The checks run Mac, Linux, Windows, then fall back to the raw OS name, so the first
        // matching flag wins; on Linux the result ends in "for Linux/Java".
        if (SystemUtils.IS_OS_MAC) {
            rc.append("MAC/");
        }
        else if (SystemUtils.IS_OS_LINUX) {
            rc.append("Linux/");
        }
        else if (SystemUtils.IS_OS_WINDOWS) {
            rc.append("Windows/");
        }
        else {
            rc.append(SystemUtils.OS_NAME).append('/');
        }
        rc.append("Java");
        return rc.toString();
    }

    public static String formatSDKVersionRequest() {
        // Short form: version, a single OS letter and "ja"
        StringBuilder rc = new StringBuilder(128);
        // Example on Windows: "5.2.0.18478" plus ".w" plus "ja" gives "5.2.0.18478.wja"; an
        // unlisted OS gets 'x'.
        rc.append(SDK_VERSION).append('.');
        if (SystemUtils.IS_OS_MAC) {
            rc.append('m');
        }
        else if (SystemUtils.IS_OS_LINUX) {
            rc.append('l');
        }
        else if (SystemUtils.IS_OS_WINDOWS) {
            rc.append('w');
        }
        else {
            rc.append('x');
        }
        rc.append("ja");
        return rc.toString();
    }

    // Using a digits-to-letters hash map; non-digit characters are dropped
    public static String productIDHash(String productID) {
        if (null == productID || productID.isEmpty()) {
            return "";
        }
        StringBuilder rc = new StringBuilder(32);
        for(int i = 0; i < productID.length(); ++i) {
            if (productID.charAt(i) >= '0' && productID.charAt(i) <= '9') {
                // The map has ten characters, so each ASCII digit d indexes 0 to 9; for "A-12"
                // only '1' and '2' survive, giving the map's characters at indices 1 and 2, and
                // input with no digits yields "".
                rc.append(PRODUCT_ID_HASH_MAP.charAt(productID.charAt(i) - '0'));
            }
        }
        return rc.toString();
    }
}

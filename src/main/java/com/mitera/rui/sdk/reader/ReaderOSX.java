/*
 * Implements the macOS-specific Reader methods by running ioreg -l and diskutil info / and
 * scanning their text output line by line. The IOPlatformSerialNumber value serves as both the
 * BIOS ID and the serial number. The IOPlatformUUID value is cached in osID after the first call.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ReaderOSX extends ReaderBase implements Reader {
	private static final Logger logger = DebugLog.getLogger(ReaderOSX.class,Level.ALL);
	private String osID = "";
	
	public ReaderOSX() {
	}

    /**
     * Returns the value after the first '=' on the first trimmed line that the regex fully
     * matches, with double quotes removed. The scan stops at the first empty line, so matches
     * after it are not seen. No match gives an empty string, and an IOException gives ERROR_VALUE.
     */
    private String getIoregValue(final String matchString) {
        String value = "";

        // Get a copy of the runtime from this java.
        Runtime myRT = Runtime.getRuntime();
        Process p = null;

        try {
            p = myRT.exec("ioreg -l");
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s1;
			while (null != (s1 = br.readLine()) && !s1.isEmpty()) {
                s1 = s1.trim();
                // String.matches must cover the whole line, which is why callers wrap their key in
                // .*.
                if (!s1.matches(matchString)) {
                    continue;
                }
                int equalsLocation = s1.indexOf('=');
                if (equalsLocation > 0) {
                    String tempVal = s1.substring(equalsLocation + 1).trim();
                    value = tempVal.replaceAll("\"", "");
                    break;
                }
            }
            br.close();
            is.close();
        } catch (IOException e) {
            logger.error("Failed to find {} in ioreg -1", matchString);
            logger.error("Exception thrown {}", e);
            value = ReaderUtil.ERROR_VALUE;
        } finally {
            if (p != null) {
                p.destroy(); // also closes its streams
            }
        }
        return value;
    }


    @Override
    public String readBIOSID() {
        // Look for something like "IOPlatformSerialNumber" = "<serial>"
        return (getIoregValue(".*IOPlatformSerialNumber.*"));
    }

    /**
     * Takes the text after the first colon of the Volume UUID line from diskutil info /,
     * lower-cased. No such line gives an empty string, and an IOException gives ERROR_VALUE.
     */
    @Override
    public String readHardDiskID() {
        String hardDiskID = "";

        // Get a copy of the runtime from this java.
        Runtime myRT = Runtime.getRuntime();
        Process p = null;

        try {
            p = myRT.exec("diskutil info /");
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s1;
			while ((s1 = br.readLine()) != null) {
                s1 = s1.trim();
                if (!s1.matches("^Volume UUID.*")) {
                    continue;
                }
                int colonLocation = s1.indexOf(':');
                if (colonLocation > 0) {
                    hardDiskID = s1.substring(colonLocation + 1).trim().toLowerCase();
                    break;
                }
            }
            br.close();
            is.close();
        } catch (IOException e) {
            logger.error("Failed to get HardDisk ID {}", e);
            hardDiskID = ReaderUtil.ERROR_VALUE;
        } finally {
            if (p != null) {
                p.destroy(); // also closes its streams
            }
        }
		return hardDiskID;
	}

    /**
     * Any non-empty result is cached, ERROR_VALUE included, so only an empty result makes ioreg
     * run again.
     */
    @Override
    public String readOSIDCAI() {
        if (!osID.isEmpty()) {
            return osID;
        }
        // Look for something like "IOPlatformUUID" = "<uuid>"
        osID = getIoregValue(".*IOPlatformUUID.*");
        return osID;
    }

	@Override
	public String readOSIDTB() {
		return readOSIDCAI();
	}

	@Override
	public String readSerialNumber() {
		return readBIOSID();
	}
}

/*
 * Implements the Windows-specific Reader methods by running wmic queries and taking the first data
 * line after the header. The csproduct UUID is cached in osID, and the serial number is reported
 * as not collected.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ReaderWindows extends ReaderBase implements Reader {
    private static final Logger logger = DebugLog.getLogger(ReaderWindows.class,Level.ALL);
	private String osID = "";

	public ReaderWindows() {
	}

    /**
     * Returns the first line that neither starts with the header text nor is blank. The line is
     * returned untrimmed, so callers trim it. End of output gives an empty string, and an
     * IOException gives ERROR_VALUE.
     */
    private String getSpecificWmicValue(final String execCommand, final String skipString) {
        String value = "";

        // Get a copy of the runtime from this java.
        final Runtime myRT = Runtime.getRuntime();
        Process p = null;

        try {
            p = myRT.exec(execCommand);
            final InputStream is = p.getInputStream();
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
			while (value.isEmpty()) {
				final String s = br.readLine();
				if (s == null) {
					break;
				}
				if (!s.startsWith(skipString) && !s.trim().isEmpty()) {
					// Found a valid line (not starting with the skip string), exit loop
					value = s;
				}
			}
			br.close();
			is.close();
		} catch (final IOException e) {
            logger.error("Failed getting value for {}", execCommand);
            logger.error("Exception: {}", e);
            value = ReaderUtil.ERROR_VALUE;
        } finally {
            // Destroys the process and closes its three streams even after a failure, ignoring any
            // close errors.
            if (p != null) {
                p.destroy();
                try {
                    p.getInputStream().close();
                    p.getErrorStream().close();
                    p.getOutputStream().close();
                } catch (final IOException e) {
                    // nothing more to release
                }
            }
        }

        return value;
    }

	private static final String SERIAL_NUMBER = "SerialNumber";

	@Override
    public String readBIOSID() {
        return (getSpecificWmicValue("wmic bios get serialnumber", SERIAL_NUMBER).trim());
    }

	@Override
    public String readHardDiskID() {
        String hdId = getSpecificWmicValue("wmic diskdrive get serialnumber", SERIAL_NUMBER).trim();
        // Only an empty first answer triggers the query limited to the first physical drive.
        // ERROR_VALUE is non-empty, so it is returned as it is.
        if (hdId.isEmpty()) {
			hdId = getSpecificWmicValue("wmic diskdrive where deviceid='\\\\\\\\.\\\\PHYSICALDRIVE0' get serialnumber", SERIAL_NUMBER).trim();
		}
		return (hdId);
	}

	@Override
    public String readOSIDCAI() {
        // Any non-empty answer, ERROR_VALUE included, is cached for later calls.
        if (!osID.isEmpty()) {
            return osID;
        }
        osID = getSpecificWmicValue("wmic csproduct get uuid", "UUID").trim();
        return osID;
    }

	@Override
    public String readOSIDTB() {
        return readOSIDCAI();
    }
    
	@Override
    public String readSerialNumber() {
        return ReaderUtil.NOT_COLLECTED_VALUE;
    }
}

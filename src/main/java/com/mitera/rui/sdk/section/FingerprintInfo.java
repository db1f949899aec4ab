/*
 * Derives two machine identifiers and caches them along with the time they were computed. The
 * first is a base64 SHA-256 of the chosen MAC address followed by the upper-cased config file
 * path. The second is a lowercase hex SHA-256 of BIOS, disk and OS IDs read through the Reader.
 * setUserData and computeFingerprints recompute both values, and getFormattedPayload recomputes
 * them once the configured reread interval has passed before emitting them as tagged values. The
 * public methods are synchronized, and the private compute helpers rely on that lock being held.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.reader.Reader;
import com.mitera.rui.sdk.reader.ReaderUtil;
import com.mitera.rui.sdk.util.CryptoUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FatalException;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.RecordUtil;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

// This class computes the V5 fingerprint and the machine ID (CAI).
//
public class FingerprintInfo {

    private static final Logger logger = DebugLog.getLogger(FingerprintInfo.class, Level.INFO);

    /**
     * Each entry is a prefix matched with startsWith, so short entries reject every address that
     * begins with them, not only exact matches.
     */
    final static String[] invalidMACAddresses = { "10:11:11:11:11:11",
                                                  "88:88:88:88:88:88",
                                                  "88:88:88:88:97:88",
                                                  "00:00:02:00:00:00",
                                                  "44:45:53:54:42:00",
                                                  "00:03:0d:00:00:01",
                                                  "80:00:60:0F:E8:00",
                                                  "08:00:58:00:00:01",
                                                  "00:F1:D0:00:F1:D0",
                                                  "00:19:86:00:2B:48",
                                                  "58:2C:80:13:92:63",
                                                  "00:AD:E1:AC:1C:1A",
                                                  "44:45:53:54:77:77",
                                                  "00:FF:2A:3A:4B:5B",
                                                  "00:15:83:15:A3:10",
                                                  "00:A0:C6:00:00:00",
                                                  "00:A0:C6:00:00:01",
                                                  "00:53:45:00:00:00",
                                                  "00:05:9A:3C:7A:00",
                                                  "00:A0:D5:FF:FF:85",
                                                  "88:88:88:88:87:88",
                                                  "10:00:00",
                                                  "00:00:00:00:00",
                                                  "00:FF",
                                                  "00:A0:C6"
    };

    /**
     * Also prefixes; an address beginning with any of these is treated as virtual and is passed
     * over when a primary address is chosen.
     */
    final static String[] virtualMACAddresses = { "00:50:56",
                                                  "00:0C:29",
                                                  "00:1C:14",
                                                  "00:05:69",
                                                  "B0:C4:20",
                                                  "00:0F:4B",
                                                  "00:03:FF",
                                                  "08:00:27",
                                                  "00:16:3E",
                                                  "00:1C:42"
    };

    private final ConfigSettings configSettings;
          private final Reader reader;
          /**
           * Time of the last computation; getFormattedPayload compares it with the current time to
           * decide whether to recompute.
           */
          private TimeSpecVO timestamp;
          private String clientSuppliedConfigFilePath;
          private boolean usePlatformSyntaxForEnvVars;
          private String fingerprintV5;
          private String machineIDCAI;

    public FingerprintInfo(final ConfigSettings configSettings) throws FatalException {
        this.configSettings = configSettings;
        timestamp = new TimeSpecVO();
        clientSuppliedConfigFilePath = "";
        fingerprintV5 = "";
        machineIDCAI = "";
        reader = ReaderUtil.getReader();
    }

    /**
     * Stores the new path settings and recomputes at once, so the cached values never describe an
     * older path.
     */
    public synchronized void setUserData(final String clientSuppliedConfigFilePath, final boolean usePlatformSyntaxForEnvVars) {
        this.clientSuppliedConfigFilePath = clientSuppliedConfigFilePath;
        this.usePlatformSyntaxForEnvVars = usePlatformSyntaxForEnvVars;
        computeFingerprints();
    }

    /**
     * Both values are recomputed before the timestamp is taken, so the reread interval counts from
     * the end of the computation.
     */
    public synchronized void computeFingerprints() {
        computeFingerprintV5();
        computeMachineIDCAI();
        timestamp = TimeUtil.now();
    }

    /**
     * Recomputes when the whole seconds elapsed reach the configured interval. For example, with
     * an interval of 3600 and a last computation 4000 seconds ago, both values are refreshed
     * before they are formatted.
     */
    public synchronized String getFormattedPayload() {
        final TimeSpecVO diff = TimeUtil.sub(TimeUtil.now(), timestamp);
        if (diff.sec >= configSettings.getFingerprintRereadSec()) {
            computeFingerprints();
        }

        StringBuilder payload = new StringBuilder(256);
        payload.append(SectionUtil.formatTaggedValue(SectionUtil.FINGERPRINT_INFO_TAG_fingerprintV5, fingerprintV5))
               .append(SectionUtil.formatTaggedValue(SectionUtil.FINGERPRINT_INFO_TAG_machineIDCAI, machineIDCAI));
        return payload.toString();
    }

    // This method is only called from within a synchronized method, so no need for synchronization here.
    //
    private String computeFingerprintV5() {
        // Environment variables are expanded and the directory path is normalized, then
        // upper-cased, so the same path written in different letter case gives the same
        // fingerprint.
        final String configFilePath = FileUtil.normalizeDirPath(FileUtil.expandEnvVars(clientSuppliedConfigFilePath, usePlatformSyntaxForEnvVars));
        final String fingerprintConfigFilePath = StringUtil.toUpper(configFilePath);

        final String fingerprintMACAddress = computePrimaryMACAddressV5(reader.readMACAddresses());

        fingerprintV5 = computeFingerprintV5Do(fingerprintConfigFilePath, fingerprintMACAddress);
        return fingerprintV5;
    }

    // This method is only called from within a synchronized method, so no need for synchronization here.
    //
    private String computeMachineIDCAI() {
        machineIDCAI = computeMachineIDCAIDo(reader.readBIOSID(), reader.readHardDiskID(), reader.readOSIDCAI());
        return machineIDCAI;
    }

    /**
     * The MAC address comes first in the hashed text, followed by the path. An empty MAC address
     * leaves only the path in the hash.
     */
    static String computeFingerprintV5Do(final String configFilePath, final String primaryMacAddress) {
        final String data = primaryMacAddress + configFilePath;
        return CryptoUtil.hashSHA256Base64Encode(data);
    }

    static String computeMachineIDCAIDo(final String biosID, final String hardDiskID, final String osIDCAI) {
        final StringBuilder temp = new StringBuilder(256);
        // The BIOS ID is used only on systems other than Linux; on every platform an ID is
        // included only if ReaderUtil.validValue accepts it.
        if ((!SystemUtils.IS_OS_LINUX) && ReaderUtil.validValue(biosID)) {
            temp.append(biosID);
        }
        if (ReaderUtil.validValue(hardDiskID)) {
            temp.append(hardDiskID);
        }
        // On Linux the result contains either the disk ID or the OS ID, never both. On other
        // platforms each valid ID is appended.
        if (SystemUtils.IS_OS_LINUX) {
            if (!ReaderUtil.validValue(hardDiskID)) {    // osIDCAI only used when hardDiskID is not valid on Linux.
                if (ReaderUtil.validValue(osIDCAI))
                    temp.append(osIDCAI);
            }
        } else {
            if (ReaderUtil.validValue(osIDCAI)) {
                temp.append(osIDCAI);
            }
        }

        logger.info("Combined = '{}'.", temp);

        // Return empty string on empty fingerprint.
        //
        if (temp.length() == 0)
            return "";

        byte[] data;
        // The encoding changes the hashed bytes, so the same IDs hash differently on Windows
        // (UTF-16LE) than on other systems (UTF-32LE).
        if (SystemUtils.IS_OS_WINDOWS) {
            data = temp.toString().getBytes(StandardCharsets.UTF_16LE);
        } else {
            try {
                data = temp.toString().getBytes("UTF-32LE");
            } catch (final UnsupportedEncodingException ex) {
                logger.error("UnsupportedEncodingException raised for UTF-32LE: ", ex);
                // If UTF-32LE is unavailable, a fixed text encoded as UTF-16LE is hashed in place
                // of the IDs.
                data = "unsupported encoding".getBytes(StandardCharsets.UTF_16LE);
            }
        }

        final String rc = CryptoUtil.hashSHA256HexEncode(data, data.length);

        return StringUtil.toLower(rc);
    }

    /**
     * Sorts the addresses and returns the first one that is not local, not virtual and not in the
     * invalid list. If none passes, it falls back to the first sorted address. Null or empty input
     * gives an empty string.
     */
    static String computePrimaryMACAddressV5(final List<String> macAddresses) {
        if ((macAddresses == null) || macAddresses.isEmpty())
            return "";
        logger.info("Computing primary MAC address for size = {}.", macAddresses.size());

        final ArrayList<String> sorted = (ArrayList<String>)RecordUtil.sort(macAddresses);
        for (int i = 0; i < sorted.size(); ++i) {
            if (!isMACAddressLocal(sorted.get(i)) &&
                !isMACAddressVirtual(sorted.get(i)) &&
                !isMACAddressInvalid(sorted.get(i))) {
                logger.info("Computing primary MAC address returning '{}'.", sorted.get(i));
                return sorted.get(i);
            }
        }
        logger.info("Computing primary MAC address returning default '{}'.", sorted.get(0));
        return sorted.get(0);
    }

    /**
     * Looks only at the second character. For example, "02:..." counts as local and "00:..." does
     * not. Null and one-character strings count as not local.
     */
    static boolean isMACAddressLocal(final String macAddress) {
        logger.info("isMACAddressLocal with '{}'.", macAddress);
        if ((macAddress != null) && (macAddress.length() > 1)) {
            final char c = macAddress.charAt(1);
            return (c != '0') &&
                   (c != '4') &&
                   (c != '8') &&
                   (c != 'C') &&
                   (c != 'c');
        } else
            return false;
    }

    /**
     * Null or empty counts as invalid, so such an entry is never chosen by the filter.
     */
    static boolean isMACAddressInvalid(final String macAddress) {
        logger.info("isMACAddressInvalid with '{}'.", macAddress);
        if ((macAddress == null) || macAddress.isEmpty())
            return true;

        for (int i = 0; i < invalidMACAddresses.length; ++i) {
            logger.info("isMACAddressInvalid comparing '{}' to '{}'.", macAddress, invalidMACAddresses[i]);
            if (StringUtil.startsWith(macAddress, invalidMACAddresses[i]))
                return true;
        }
        return false;
    }

    /**
     * Unlike the invalid check, null or empty counts as not virtual.
     */
    static boolean isMACAddressVirtual(final String macAddress) {
        logger.info("isMACAddressVirtual with '{}'.", macAddress);
        if ((macAddress == null) || macAddress.isEmpty())
            return false;

        for (int i = 0; i < virtualMACAddresses.length; ++i) {
            logger.info("isMACAddressVirtual comparing '{}' to '{}'.", macAddress, virtualMACAddresses[i]);
            if (StringUtil.startsWith(macAddress, virtualMACAddresses[i]))
                return true;
        }
        return false;
    }

    //======================================================================================================
    // Test support methods.
    //
    void testSupport(final TimeSpecVO timestamp, final String fingerprintV5, final String machineIDCAI) {
        this.timestamp = timestamp;
        this.fingerprintV5 = fingerprintV5;
        this.machineIDCAI = machineIDCAI;
    }
    // End Test support methods.
    //======================================================================================================

}

/*
 * Implements the Linux-specific Reader methods from device links under /dev/disk, the D-Bus
 * machine-id file, lsb_release output, /etc/os-release and distro release files. readOSName and
 * readOSRelease each try their sources in order, stop at the first non-empty answer and otherwise
 * fall back to the ReaderBase system properties. readOSRelease itself calls readOSName as one of
 * its sources. The machine ID is cached in osID after the first successful read, and the BIOS ID
 * and serial number are reported as not collected.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ReaderLinux extends ReaderBase implements Reader {
    private static final Logger logger = DebugLog.getLogger(ReaderLinux.class,Level.ALL);
    /**
     * Cache for readOSIDCAI. It stays empty until a machine-id read succeeds, so a failed read is
     * retried on the next call.
     */
    private String osID = "";
    
	public ReaderLinux() {
	}

	@Override
    public String readBIOSID() {
		return ReaderUtil.NOT_COLLECTED_VALUE;
	}

	/**
	 * Returns the UUID name of the first /dev/disk/by-uuid link whose target is an sda device. It
	 * returns an empty string when nothing matches, the directory is missing or access fails. The
	 * listing order comes from File.listFiles, which guarantees none.
	 */
	private String hardDiskIDFromSdaLink() {
		String hardDiskID = "";
		try {
			File uuids = new File("/dev/disk/by-uuid");
			if (uuids.exists()) {
				File[] listOfFiles = uuids.listFiles();
				if (null != listOfFiles) {
					for (final File target : listOfFiles) {
						Path p = Paths.get(target.getAbsolutePath());
                        // Some entries under /dev/disk/by-uuid aren't symbolic links; ignore those.
                        // The first link pointing to an 'sda*' device is taken as the disk ID.
						if (Files.isSymbolicLink(p)) {
							Path p2 = Files.readSymbolicLink(p.toAbsolutePath());
							// Only the last path segment is compared: a link target of ../../sda1
							// gives sda1, which matches, and the link's own name, the UUID, is
							// returned.
							int slashLocation = p2.toString().lastIndexOf('/');
							String compDev = p2.toString().substring(slashLocation + 1);
							if (compDev.matches("sda.*")) {
								hardDiskID = target.getName();
								break;
							}
						}
					}
				}
			}
		} catch (final SecurityException | IOException e) {
			logger.info("searching for sda* didn't work for HardDiskID. Exception: {}", e);
		}
		return hardDiskID;
	}

	/**
	 * Resolves /dev/root and returns the UUID link that points to the same device name, compared
	 * ignoring case, or an empty string.
	 */
	private String hardDiskIDFromRootDevice() {
		String hardDiskID = "";
		try {
			File uuids = new File("/dev/disk/by-uuid");
			if (uuids.exists()) {
				Path rootDevice = Paths.get("/dev/root");
				// If /dev/root is missing or is not a link, this throws an IOException, which ends
				// the search with an empty result.
				Path rootDeviceTarget = Files.readSymbolicLink(rootDevice);
				File[] listOfFiles = uuids.listFiles();
				if (null != listOfFiles) {
					int slashLocation = rootDeviceTarget.toString().lastIndexOf('/');
					String devName = rootDeviceTarget.toString().substring(slashLocation + 1);
					for (final File target : listOfFiles) {
						Path p = Paths.get(target.getAbsolutePath());
                        // Some entries under /dev/disk/by-uuid aren't symbolic links; ignore those.
						if (Files.isSymbolicLink(p)) {
							Path p2 = Files.readSymbolicLink(p.toAbsolutePath());
							slashLocation = p2.toString().lastIndexOf('/');
							String compDev = p2.toString().substring(slashLocation + 1);
							if (devName.equalsIgnoreCase(compDev)) {
								hardDiskID = target.getName();
								break;
							}
						}
					}
				}
			}
		} catch (final SecurityException | IOException e) {
			logger.info("searching via /dev/root didn't work for HardDiskID. Exception: {}", e);
		}
		return hardDiskID;
	}

	/**
	 * The /dev/root match runs only when the sda scan returns empty. If both fail, the result is
	 * an empty string.
	 */
	@Override
    public String readHardDiskID() {
		String hardDiskID = "";

		hardDiskID = hardDiskIDFromSdaLink();
		if (hardDiskID.isEmpty()) {
			hardDiskID = hardDiskIDFromRootDevice();
		}
		return hardDiskID;
	}

    /**
     * Returns the trimmed first line of the machine-id file, read through a cat process, and
     * caches it. A missing file, an empty line or an IOException returns an empty string without
     * caching.
     */
    @Override
    public String readOSIDCAI() {
        if (!osID.isEmpty()) {
            return (osID);
        }

        // Get a copy of the runtime from this java.
        Runtime myRT = Runtime.getRuntime();
        Process p = null;

        try {
            File midFile = new File("/var/lib/dbus/machine-id");

            if (midFile.exists()) {
                p = myRT.exec("cat /var/lib/dbus/machine-id");
                InputStream is = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String s1 = br.readLine();
                if ((s1 != null) && (!s1.isEmpty())) {
                    osID = s1.trim();
                }
                br.close();
                is.close();
            }
        } catch (IOException e) {
            logger.info("Failed to capture Linux UUID");
            logger.info("Exception: {}", e);
        } finally {
            if (p != null) {
                p.destroy(); // also closes its streams
            }
        }
        return (osID);
    }

	@Override
	public String readOSIDTB() {
		return readOSIDCAI();
	}

	@Override
	public String readOSRelease() {
        // If LSB (i.e. lsb_release binary) readable, use it.
        // Else look for a version pattern in the OS name.
        // Else use /etc/os-release file
        // Else use java.lang.System property

		String os_release = readLSBOutput("Release:");
		if (os_release.isEmpty()) {
			// Try searching for a os version, loop over words, looking for pattern
			final String osName = readOSName();
			// Words are split on runs of whitespace. For an OS name of Ubuntu 18.04.6 LTS, the
			// first matching word is 18.04.6. A word such as 22.04 fails isVersionPattern because
			// it has only one period.
			final String[] osParts = osName.split("\\s+");
			for (String osPart : osParts) {
				if (this.isVersionPattern(osPart)) {
					os_release = osPart;
					break;
				}
			}
			if (os_release.isEmpty()) {
				os_release = readEtcOsRelease("VERSION_ID=");
			}
		}
		return os_release.isEmpty() ? super.readOSRelease() : os_release;
	}
	
	@Override
	public String readOSName() {
        // If LSB (i.e. lsb_release binary) readable, use it.
        // Else if new /etc/os-release file is there, use it
        // Else if we have /etc/[distro]-release file, use it.
        // Else use java.lang.System property

		String os_name = readLSBOutput("Description:");
		if (os_name.isEmpty()) {
			os_name = readEtcOsRelease("PRETTY_NAME=");
			if (os_name.isEmpty()) {
				// A null file name means no known distro release file was found.
				String filename = getReleaseFileName("/etc");
				if (null != filename && !filename.isEmpty()) {
					// Reading /etc/<distro>-release.
					os_name = FileUtil.readFile("/etc/" + filename);
				}
			}
		}
		return os_name.isEmpty() ? super.readOSName() : os_name;
	}

	@Override
	public String readSerialNumber() {
		return ReaderUtil.NOT_COLLECTED_VALUE;
	}

    // ********************************
    //
    // Collection Helper Methods
    // -------------------------
    //
    // ********************************

    private static String readLSBOutput(final String key) {
        // Get a copy of the runtime from this java.
        final Runtime myRT = Runtime.getRuntime();
        Process p = null;

        try {
            // Runs lsb_release -a with an argument array. If the binary is absent, exec throws an
            // IOException and the method returns an empty string.
            p = myRT.exec(new String[] {"lsb_release", "-a"});
            InputStream is = p.getInputStream();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				String s1;
				while ((s1 = br.readLine()) != null) {
					if (s1.contains(key)) {
						// The result is the first line containing the key, with as many leading
						// characters cut off as the key has, so Release:\t22.04 gives 22.04.
						return s1.substring(key.length()).trim();
					}
				}
            }
        } catch (IOException e) {
            logger.info("Failed to read Linux LSB Output");
            logger.info("Exception: {}", e);
        } finally {
            if (p != null) {
                p.destroy(); // also closes its streams
            }
        }
        return "";
    }

    /**
     * Returns the value from the first /etc/os-release line that contains the key, with the key's
     * length cut from the front and every double quote removed. PRETTY_NAME="Example Linux 1.2"
     * gives Example Linux 1.2. A missing file or a read error gives an empty string, and nothing
     * is logged.
     */
    private static String readEtcOsRelease(final String key) {
		String value = "";
        try (FileReader fr = new FileReader("/etc/os-release")) {
			try (BufferedReader br = new BufferedReader(fr)) {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.contains(key)) {
						value = line.substring(key.length()).trim();
						if (value.indexOf('\"') != -1) {
							// Found " characters, remove them.
							value = value.replaceAll("\"", "");
						}
						break;
					}
				}
			}
        } catch (IOException e) {
        }

        return value;
    }

    // Returns the name of the first known /etc/<distro>-release entry, or null.
    private static String getReleaseFileName(final String path) {
		String filename = null;
		if (!FileUtil.dirExists(path)) {
            return (filename);
        }
        for (final String dname : FileUtil.filesInDir(path)) {
            // The text before -release is compared with a fixed list of distro names. So
            // redhat-release matches via redhat, while os-release is skipped because os is not
            // listed.
            final int dash = dname.indexOf("-release");
            if (dash == -1) {
                continue;
            }
            final String temp = dname.substring(0, dash);
            if (StringUtil.same(temp, "centos") || StringUtil.same(temp, "fedora") || StringUtil.same(temp, "gentoo") 
                    || StringUtil.same(temp, "mandrake") || StringUtil.same(temp, "nld") || StringUtil.same(temp, "redhat") 
                    || StringUtil.same(temp, "SuSe") || StringUtil.same(temp, "novell") || StringUtil.same(temp, "lsb")) {
                filename = dname;
                break;
            }
        }
		return filename;
	}

	// Looking for a pattern of digits, a period, digits and a second period.
	boolean isVersionPattern(final String s) {
		// Needs digits, a period, digits and a second period at the start of the string, and
		// anything may follow. So 3.10.0-1160 qualifies, while 5.15 and v1.2.3 do not.
		int loc = s.indexOf('.');
		if (loc != -1) {
			// found first period.
			String major = s.substring(0, loc);
			String rest = s.substring(loc + 1);
			if (isOnlyDigits(major)) {
				loc = rest.indexOf('.');
				if (loc != -1) {
					String minor = rest.substring(0, loc);
					if (isOnlyDigits(minor)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Requires at least one digit, so an empty major or minor part fails.
	 */
	boolean isOnlyDigits(final String s) {
		return s.matches("\\d+");
	}
}

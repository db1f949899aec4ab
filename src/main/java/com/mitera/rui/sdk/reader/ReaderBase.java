/*
 * Supplies the platform-independent Reader methods: Java and OS facts from system properties, the
 * core count, total RAM from the management bean, the time zone offset, filtered MAC addresses and
 * screen sizes. ReaderLinux, ReaderOSX and ReaderWindows extend it. ReaderLinux overrides
 * readOSRelease and readOSName and falls back to these versions. Values are read afresh on each
 * call, except the locale, which is captured once per instance.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;
import com.sun.management.OperatingSystemMXBean;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ReaderBase {
	private static final Logger logger = DebugLog.getLogger(ReaderBase.class,Level.ALL);
	
	private static final String JAVA_VERSION = "java.version";
	private static final String JAVA_VM_VERSION = "java.vm.version";
	private static final String JAVA_VM_NAME = "java.vm.name";
	private static final String JAVA_VENDOR = "java.vendor";
	private static final String JAVA_RUNTIME_VERSION = "java.runtime.version";
	private static final String JAVA_AWT_GRAPHICSENV = "java.awt.graphicsenv";
	private static final String SUN_ARCH_DATA_MODEL = "sun.arch.data.model";
	private static final String USER_LANGUAGE = "user.language";
	private static final String OS_VERSION = "os.version";
	private static final String OS_NAME = "os.name";

	private final Runtime myRT = Runtime.getRuntime();
	private final Locale myLocale = Locale.getDefault();

	/* General info */
	public ReaderBase() {
	}

	public String readJVMVersion() {
		return System.getProperty(JAVA_VM_VERSION).trim();
	}
	
	public String readJVersion() {
		return System.getProperty(JAVA_VERSION).trim();
	}
	
	public String readJVMName() {
		return System.getProperty(JAVA_VM_NAME).trim();
	}
	
	public String readJVendor() {
		return System.getProperty(JAVA_VENDOR).trim();
	}
	
	public String readJRuntimeVersion() {
		return System.getProperty(JAVA_RUNTIME_VERSION).trim();
	}
	
	public String readJAWTGraphicsEnv() {
		return System.getProperty(JAVA_AWT_GRAPHICSENV, "").trim();
	}
	
	public String readNumCores() {
		return Integer.toString(myRT.availableProcessors());
	}
	
	public String readOSWordLength() {
			return System.getProperty(SUN_ARCH_DATA_MODEL);
	}	

	public String readUserLanguage() {
		return System.getProperty(USER_LANGUAGE).toUpperCase();
	}

	/**
	 * For example, a default locale of en_US gives the tag en-US and the result EN-US.
	 */
	public String readUserLocale() {
		return myLocale.toLanguageTag().toUpperCase();
	}

	public String readOSRelease() {
			return System.getProperty(OS_VERSION);
	}

	public String readOSName() {
		return System.getProperty(OS_NAME);
	}

	/**
	 * Formats the current offset of the default zone, daylight saving included, as hours then
	 * minutes with two digits each and no plus sign. An IllegalArgumentException or
	 * ArithmeticException yields an empty string.
	 */
	public String readTZUTCOffset() {
		try {
			final TimeZone tz = TimeZone.getDefault();
			final int millisOffset = tz.getOffset(System.currentTimeMillis());

			// Integer division truncates toward zero, so the minute remainder keeps the sign of
			// the offset and Math.abs strips it. For UTC-05:30 the offset is -19800000 ms, the
			// hours are -5 and the minutes are abs(-1800000 / 60000) = 30, giving -0530. UTC+05:45
			// gives 0545.
			Integer offsetHours = millisOffset / (60 * 60 * 1000);
			final int offsetMinutes = Math.abs((millisOffset - (offsetHours * 60 * 60 * 1000)) / (60 * 1000));
			final DecimalFormat df = new DecimalFormat("00");
			return df.format(offsetHours) + df.format(offsetMinutes);
		} catch (final IllegalArgumentException | ArithmeticException e) {
			return ("");
		}
	}

	/**
	 * Total physical memory in whole megabytes, rounded down, so 17179869184 bytes becomes 16384.
	 * The cast relies on the JVM's bean implementing com.sun.management.OperatingSystemMXBean.
	 */
	public String readRAM() {
		final long memoryInBytes = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		final long memoryInMegabytes = memoryInBytes / (1024 * 1024);
		return (Long.toString(memoryInMegabytes));
	}

	// Compare mac to known local mac (i.e. VMWare, RDP, Android, etc).
	// Return true if matched, false otherwise.
	private static final String[] ignoreNameList = { "bluetooth", "virtual", "pseudo", "teredo", "isatap" };
	private static final String[] vmPrefixes = {
			"005056", // VMWare
			"000c29", // VMWare
			"000569", // VMWare
			"001c14", // VMWare
			"b0c420",
			"deadca",
			"000f4b",
			"0003ff",
			"080027",
			"00163e", // Xen Virtualbox, Xensource, Oracle VM
			"001c42", // Parallels
			"00155d", // Hyper-V
	};
	private static final List<String> vmMacs = Arrays.asList(vmPrefixes);
	
	/**
	 * Reads the second hex digit, which is the low nibble of the first octet. Only 0, 4, 8 and c
	 * have both the multicast bit and the locally administered bit clear, so true means the
	 * address is multicast, locally administered or too short, and the caller drops it. For
	 * 02ab... the digit 2 gives true.
	 */
	private static boolean matchesLocal(final String mac) {
		final String lmac = mac.toLowerCase();
		if (mac.length()<MAX_MAC_SIZE) {
			return true; // Not valid mac, return as invalid.
		}
		final String localDigit = lmac.substring(1, 2);
		return !localDigit.matches("0|4|8|c");
	}

	/**
	 * Compares the first six hex digits, the vendor prefix, against vmMacs. As in matchesLocal, a
	 * string shorter than twelve characters counts as a match, so the caller drops it.
	 */
	private static boolean matchesVmm(final String mac) {
		final String lmac = mac.toLowerCase();
		if (mac.length()<MAX_MAC_SIZE) {
			return true; // Not valid mac, return as invalid.
		}
		final String macPrefix6 = lmac.substring(0, 6);
		return vmMacs.contains(macPrefix6);
	}

	private static final int MAX_MAC_SIZE = 12;

	/**
	 * Walks each address of each interface. It keeps the hardware addresses of interfaces that are
	 * up, not loopback and not named like a virtual, tunnel or bluetooth adapter, and that pass
	 * both prefix checks. It returns them lower-case, without duplicates and sorted. A
	 * SocketException, including one from isUp or getHardwareAddress, leaves the list empty.
	 */
	public List<String> readMACAddresses() {
		ArrayList<String> macs = new ArrayList<>(6);
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface iface = en.nextElement();
				List<InterfaceAddress> addrs = iface.getInterfaceAddresses();
				for (InterfaceAddress addr : addrs) {
					// Search for bluetooth and 'VMWare', 'VMWare Virtual', or 'VMWare Pseuo*', etc., *nix and BSD 'virtual...'
					boolean ignoreFound = false;
					InetAddress ip = addr.getAddress();
					NetworkInterface network = NetworkInterface.getByInetAddress(ip);
					if (null == network) {
						continue;
					}
					if (null != network.getDisplayName()) {
						final String netName = network.getDisplayName().toLowerCase();
						for (int i = 0; i < ignoreNameList.length; i++) {
							if (netName.contains(ignoreNameList[i])) {
								ignoreFound = true;
								break; // Found, abort search and continue to next address.
							}
						}
					}
					if (!ignoreFound && network.isUp() &&
							!network.isLoopback()) {
						byte[] mac = network.getHardwareAddress();
						if (mac == null) {
							continue;
						}
						final StringBuilder sb = new StringBuilder();
						for (final byte b : mac) {
							// Each byte becomes two hex digits because Formatter adds 256 to a
							// negative byte, so -1 prints as ff and six bytes give twelve
							// characters.
							sb.append(String.format("%02x", b));
						}
						// An interface with several addresses is visited once per address, so the
						// contains check keeps its MAC from being added twice.
						if (!this.matchesLocal(sb.toString()) &&
								!this.matchesVmm(sb.toString()) &&
								!macs.contains(sb.toString().toLowerCase())) {
							macs.add(sb.toString().toLowerCase());
						}
					}
				}
			}
			// Sort collection before returned
			Collections.sort(macs);
		} catch (final SocketException e) {
			logger.error("SocketException during MAC Address iteration. {}", e);
			macs.clear();
		}

		return macs;
	}

	// Let's consider the possibility of having multiple monitors
	public List<DisplayResolutionTO> readDisplayResolutions() {
		final List<DisplayResolutionTO> displays = new ArrayList<DisplayResolutionTO>();

		// In headless mode getScreenDevices throws HeadlessException, so the empty list is
		// returned before it is called.
		if (GraphicsEnvironment.isHeadless()) {
			logger.info("Headless display system detected.");
			return displays;
		}
		final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final GraphicsDevice[] graphicDevices = ge.getScreenDevices();

		for (final GraphicsDevice gd : graphicDevices) {
			// Uses each device's current display mode, so the size is the active resolution,
			// listed in the order the environment reports the devices.
			final DisplayResolutionTO dr = new DisplayResolutionTO(Integer.toString(gd.getDisplayMode().getWidth()), Integer.toString(gd.getDisplayMode().getHeight()));
			displays.add(dr);
		}

		return displays;
	}
}

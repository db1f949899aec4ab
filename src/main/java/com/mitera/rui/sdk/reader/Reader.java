/*
 * Declares the host facts the SDK collects, each returned as a string or a list.
 * ReaderUtil.getReader supplies a ReaderOSX, ReaderLinux or ReaderWindows, and each of them
 * inherits the shared readers from ReaderBase.
 */
package com.mitera.rui.sdk.reader;

import java.util.List;

public interface Reader {

	/* General info */
	public String readJVMVersion();
	public String readJVersion();
	public String readJVMName();
	public String readJVendor();
	public String readJRuntimeVersion();
	public String readJAWTGraphicsEnv();
	public String readNumCores();
	public String readBIOSID();
	public String readHardDiskID();
	public String readOSWordLength();
	public String readUserLanguage();
	public String readUserLocale();
	public String readSerialNumber();

	/**
	 * Both OS ID methods return the same cached value in each shown implementation.
	 */
	public String readOSIDCAI();
	public String readOSIDTB();
	public String readOSRelease() ;
	public String readOSName() ;
	public String readTZUTCOffset() ;
	public String readRAM() ;
	public List<String> readMACAddresses();
	public List<DisplayResolutionTO> readDisplayResolutions();
}

/*
 * Holds the SDK's tunable runtime settings (intervals in seconds, on/off flags, retry counts,
 * string-size limits and network timeouts), each starting at a built-in default. readFile builds a
 * settings file name from a directory, the value ConfigUtil.productIDHash returns for the product
 * ID, and the app name, then hands the full path to readFileDo. readFileDo splits the file into
 * lines and looks up each TAG_ prefix with loadTempTag. Only after all lookups does it write the
 * fields through convertTempTag, which keeps the current value for any tag that is missing.
 * Boolean settings travel as 1 or 0 integers and become true for any nonzero result, and callers
 * read everything back through plain getters.
 */
package com.mitera.rui.sdk.config;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.FlaggedString;
import com.mitera.rui.sdk.util.RecordUtil;
import com.mitera.rui.sdk.util.StringUtil;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Each field begins at its DEFAULT_ constant and is reassigned only inside readFileDo; the class
 * has no setters, so the settings file is the only way to change a value after construction.
 */
public class ConfigSettings {
	
	// ---------------------------------------- Settings file constants ----------------------------------------
	
	private static final String NAME_ROOT_V5 = "ruitestV5_";
	/**
	 * The full name is NAME_ROOT_V5, then the product ID hash, then '_' and the app name, then
	 * NAME_EXT, all assembled in readFile.
	 */
	private static final String NAME_EXT = ".settings";
	
	/**
	 * A line matches a tag when it begins with the tag text, and the trailing colon keeps similar
	 * tags apart: USEPROXYFALLBACK:1 does not start with USEPROXY: because its ninth character is
	 * F rather than a colon.
	 */
	private static final String TAG_FINGERPRINTREREADSEC = "FINGERPRINTREREADSEC:";
	private static final String TAG_SYSINFOREREADSEC = "SYSINFOREREADSEC:";
	private static final String TAG_LOGWRITERDWELLSEC = "LOGWRITERDWELLSEC:";
	private static final String TAG_SYNCSTALLEDACTIVEFILETHRESHOLDSEC = "SYNCSTALLEDACTIVEFILETHRESHOLDSEC:";
	private static final String TAG_AUTOSYNCCHECKDWELLSEC = "AUTOSYNCCHECKDWELLSEC:";
	private static final String TAG_AUTOSYNCATSTARTUPRETRYATTEMPTMODULO = "AUTOSYNCATSTARTUPRETRYATTEMPTMODULO:";
	private static final String TAG_AUTOSYNCATSTARTUPRETRYATTEMPTMAX = "AUTOSYNCATSTARTUPRETRYATTEMPTMAX:";
	/**
	 * Flag tags such as this one go through the same integer conversion as the numeric tags, so
	 * their value in the file is read as a number.
	 */
	private static final String TAG_MANUALSYNCISASYNCFLAG = "MANUALSYNCISASYNC:";
	private static final String TAG_PINGDWELLSEC = "PINGDWELLSEC:";
	private static final String TAG_NEWREGRETRYSEC = "NEWREGRETRYSEC:";
	private static final String TAG_NEWREGRETRYATTEMPTMAX = "NEWREGRETRYATTEMPTMAX:";
	private static final String TAG_USEZIPFLAG = "USEZIP:";
	private static final String TAG_USEHTTPSENCRYPTIONFLAG = "USEHTTPSENCRYPTION:";
	private static final String TAG_USEAESENCRYPTIONFLAG = "USEAESENCRYPTION:";
	private static final String TAG_USEPROXYFLAG = "USEPROXY:";
	private static final String TAG_USECONFIGSIGNATUREFLAG = "USECONFIGSIGNATURE:";
	private static final String TAG_USEMESSAGESIGNATUREFLAG = "USEMESSAGESIGNATURE:";
	private static final String TAG_CUSTOMPROPERTYLIMIT = "CUSTOMPROPERTYLIMIT:";
	/**
	 * The file text of each THRESHOLDC constant drops the trailing C of the constant name, so a
	 * line reads CUSTOMPROPERTYTHRESHOLD:300, not CUSTOMPROPERTYTHRESHOLDC:300.
	 */
	private static final String TAG_CUSTOMPROPERTYTHRESHOLDC = "CUSTOMPROPERTYTHRESHOLD:";
	private static final String TAG_PRODUCTPROPERTYTHRESHOLDC = "PRODUCTPROPERTYTHRESHOLD:";
	private static final String TAG_EVENTCATEGORYTHRESHOLDC = "EVENTCATEGORYTHRESHOLD:";
	private static final String TAG_EVENTNAMETHRESHOLDC = "EVENTNAMETHRESHOLD:";
	private static final String TAG_EXCEPTIONCLASSNAMETHRESHOLDC = "EXCEPTIONCLASSNAMETHRESHOLD:";
	private static final String TAG_EXCEPTIONMETHODNAMETHRESHOLDC = "EXCEPTIONMETHODNAMETHRESHOLD:";
	private static final String TAG_SAFETYCUSTOMNAMETHRESHOLDC = "SAFETYCUSTOMNAMETHRESHOLD:";
	private static final String TAG_SAFETYCUSTOMVALUETHRESHOLDC = "SAFETYCUSTOMVALUETHRESHOLD:";
	private static final String TAG_SAFETYEXCEPTIONDATATHRESHOLDC = "SAFETYEXCEPTIONDATATHRESHOLD:";
	private static final String TAG_USEPROXYFALLBACKFLAG = "USEPROXYFALLBACK:";
	private static final String TAG_USEPROTOCOLFALLBACKFLAG = "USEPROTOCOLFALLBACK:";
	private static final String TAG_CONNECTRETRIESMAX = "CONNECTRETRIESMAX:";
	private static final String TAG_RESOLVETIMEOUTSEC = "RESOLVETIMEOUTSEC:";
	private static final String TAG_CONNECTTIMEOUTSEC = "CONNECTTIMEOUTSEC:";
	private static final String TAG_REQ1RECEIVETIMEOUTSEC = "REQ1RECEIVETIMEOUTSEC:";
	private static final String TAG_REQ2RECEIVETIMEOUTSEC = "REQ2RECEIVETIMEOUTSEC:";
	
	// ---------------------------------------- Default settings constants ----------------------------------------
	
	private static final int DEFAULT_FINGERPRINTREREADSEC = 24 * 60 * 60; // 1 day
	/**
	 * Durations are whole seconds: 24 * 60 * 60 is 86400 and 15 * 60 is 900.
	 */
	private static final int DEFAULT_SYSINFOREREADSEC = 24 * 60 * 60; // 1 day
	private static final int DEFAULT_LOGWRITERDWELLSEC = 10; // 10 secs
	private static final int DEFAULT_SYNCSTALLEDACTIVEFILETHRESHOLDSEC = 15 * 60; // 15 mins
	private static final int DEFAULT_AUTOSYNCCHECKDWELLSEC = 60; // 1 min
	private static final int DEFAULT_AUTOSYNCATSTARTUPRETRYATTEMPTMODULO = 2;
	private static final int DEFAULT_AUTOSYNCATSTARTUPRETRYATTEMPTMAX = 3;
	/**
	 * Every boolean default in this block is true, so a flag can only be turned off by a settings
	 * file line.
	 */
	private static final boolean DEFAULT_MANUALSYNCISASYNCFLAG = true;
	private static final int DEFAULT_PINGDWELLSEC = 24 * 60 * 60; // 1 day
	private static final int DEFAULT_NEWREGRETRYSEC = 2 * 60; // 2 mins
	/**
	 * Attempt counts are plain numbers, not seconds; the retry interval above, 2 * 60, is 120
	 * seconds.
	 */
	private static final int DEFAULT_NEWREGRETRYATTEMPTMAX = 3;
	private static final boolean DEFAULT_USEZIPFLAG = true;
	private static final boolean DEFAULT_USEHTTPSENCRYPTIONFLAG = true;
	private static final boolean DEFAULT_USEAESENCRYPTIONFLAG = true;
	private static final boolean DEFAULT_USEPROXYFLAG = true;
	private static final boolean DEFAULT_USECONFIGSIGNATUREFLAG = true;
	private static final boolean DEFAULT_USEMESSAGESIGNATUREFLAG = true;
	/**
	 * CUSTOMPROPERTYLIMIT is a count, while the THRESHOLDC defaults that follow are lengths in
	 * characters.
	 */
	private static final int DEFAULT_CUSTOMPROPERTYLIMIT = 20;
	private static final int DEFAULT_CUSTOMPROPERTYTHRESHOLDC = 256;
	private static final int DEFAULT_PRODUCTPROPERTYTHRESHOLDC = 128;
	private static final int DEFAULT_EVENTCATEGORYTHRESHOLDC = 128;
	private static final int DEFAULT_EVENTNAMETHRESHOLDC = 128;
	private static final int DEFAULT_EXCEPTIONCLASSNAMETHRESHOLDC = 128;
	private static final int DEFAULT_EXCEPTIONMETHODNAMETHRESHOLDC = 128;
	/**
	 * These three are counted in characters like the others: 8 * 1024 is 8192, and 256 * 1024 is
	 * 262144.
	 */
	private static final int DEFAULT_SAFETYCUSTOMNAMETHRESHOLDC = 8 * 1024; // 8KB
	private static final int DEFAULT_SAFETYCUSTOMVALUETHRESHOLDC = 256 * 1024; // 256KB
	private static final int DEFAULT_SAFETYEXCEPTIONDATATHRESHOLDC = 256 * 1024; // 256KB
	private static final boolean DEFAULT_USEPROXYFALLBACKFLAG = true;
	private static final boolean DEFAULT_USEPROTOCOLFALLBACKFLAG = true;
	private static final int DEFAULT_CONNECTRETRIESMAX = 1;
	/**
	 * Timeout defaults are in seconds; the two receive timeouts default to twice the resolve and
	 * connect ones.
	 */
	private static final int DEFAULT_RESOLVETIMEOUTSEC = 5;
	private static final int DEFAULT_CONNECTTIMEOUTSEC = 5;
	private static final int DEFAULT_REQ1RECEIVETIMEOUTSEC = 10;
	private static final int DEFAULT_REQ2RECEIVETIMEOUTSEC = 10;
	
	/**
	 * Static, so every instance shares it; loadTempTag uses it to log each tag it finds together
	 * with the raw value text.
	 */
	private static final Logger logger = DebugLog.getLogger(ConfigSettings.class, Level.INFO); /* Override Log4j default here */
	
	// ---------------------------------------- Data ----------------------------------------
	
	// Fingerprint reread interval.
	private int fingerprintRereadSec = DEFAULT_FINGERPRINTREREADSEC;

	// SysInfo reread interval.
	private int sysInfoRereadSec = DEFAULT_SYSINFOREREADSEC;

	// Reduce log writes and file renames across processes.
	private int logWriterDwellSec = DEFAULT_LOGWRITERDWELLSEC;
	
	// How long the active file needs to be stalled, with other sync conditions, before sync between processes can occur.
	private int syncStalledActiveFileThresholdSec = DEFAULT_SYNCSTALLEDACTIVEFILETHRESHOLDSEC;
	
	// AutoSync dwell between checks.
	private int autoSyncCheckDwellSec = DEFAULT_AUTOSYNCCHECKDWELLSEC;

	// AutoSync at startup retry attempt modulo and maximum.
	private int autoSyncAtStartupRetryAttemptModulo = DEFAULT_AUTOSYNCATSTARTUPRETRYATTEMPTMODULO;
	private int autoSyncAtStartupRetryAttemptMax = DEFAULT_AUTOSYNCATSTARTUPRETRYATTEMPTMAX;

	// Manual sync is async.
	private boolean manualSyncIsAsyncFlag = DEFAULT_MANUALSYNCISASYNCFLAG;
	
	// Ping dwell interval.
	private int pingDwellSec = DEFAULT_PINGDWELLSEC;
	
	// Interval between new registration retries.
	private int newRegRetrySec = DEFAULT_NEWREGRETRYSEC;
	
	// Maximum number of new registration retry attempts.
	private int newRegRetryAttemptMax = DEFAULT_NEWREGRETRYATTEMPTMAX;
	
	// Zip on/off.
	private boolean useZipFlag = DEFAULT_USEZIPFLAG;

	// HTTPS on/off.
	private boolean useHTTPSEncryptionFlag = DEFAULT_USEHTTPSENCRYPTIONFLAG;

	// AES on/off.
	private boolean useAESEncryptionFlag = DEFAULT_USEAESENCRYPTIONFLAG;

	// Proxy on/off.
	private boolean useProxyFlag = DEFAULT_USEPROXYFLAG;

	// Configuration signing on/off...
	private boolean useConfigSignatureFlag = DEFAULT_USECONFIGSIGNATUREFLAG;

	// Message signing on/off...
	private boolean useMessageSignatureFlag = DEFAULT_USEMESSAGESIGNATUREFLAG;
	
	// Specify custom property limit...
	private int customPropertyLimit = DEFAULT_CUSTOMPROPERTYLIMIT;
		
	// Safety limits (or thresholds) for sizes of strings. These represent characters, not bytes.
	private int customPropertyThresholdC = DEFAULT_CUSTOMPROPERTYTHRESHOLDC; // 256 chars
	private int productPropertyThresholdC = DEFAULT_PRODUCTPROPERTYTHRESHOLDC; // 128 chars
	private int eventCategoryThresholdC = DEFAULT_EVENTCATEGORYTHRESHOLDC; // 128 chars
	private int eventNameThresholdC = DEFAULT_EVENTNAMETHRESHOLDC; // 128 chars
	private int exceptionClassNameThresholdC = DEFAULT_EXCEPTIONCLASSNAMETHRESHOLDC; // 128 chars
	private int exceptionMethodNameThresholdC = DEFAULT_EXCEPTIONMETHODNAMETHRESHOLDC; // 128 chars
	private int safetyCustomNameThresholdC = DEFAULT_SAFETYCUSTOMNAMETHRESHOLDC; // 8 * 1024 chars
	private int safetyCustomValueThresholdC = DEFAULT_SAFETYCUSTOMVALUETHRESHOLDC; // 256 * 1024 chars
	private int safetyExceptionDataThresholdC = DEFAULT_SAFETYEXCEPTIONDATATHRESHOLDC; // 256 * 1024 chars
		
	// Try the proxy in the config if the initial is bad.
	private boolean useProxyFallbackFlag = DEFAULT_USEPROXYFALLBACKFLAG;
		
	// Try flipping to http (or https) if [In]Secure is indicated.
	private boolean useProtocolFallbackFlag = DEFAULT_USEPROTOCOLFALLBACKFLAG;
	
	// Switch over retries max
	private int connectRetriesMax = DEFAULT_CONNECTRETRIESMAX;
	
	// Network timeouts for all connects
	private	int resolveTimeoutSec = DEFAULT_RESOLVETIMEOUTSEC;
	private int connectTimeoutSec = DEFAULT_CONNECTTIMEOUTSEC;
	private int req1ReceiveTimeoutSec = DEFAULT_REQ1RECEIVETIMEOUTSEC;
	private int req2ReceiveTimeoutSec = DEFAULT_REQ2RECEIVETIMEOUTSEC;

	// ---------------------------------------- Read the config path -------------------------------------------------------------------
	
	public boolean readFile(String effectiveConfigSettingsPath, String productID, String appName) {
		logger.info("ConfigSettings reading file.");
		// Example: directory /cfg, app name demo and hash h give /cfg, then PATH_SEP_STRING, then
		// ruitestV5_h_demo.settings. The 128 is only the builder's starting capacity, and the
		// builder grows for longer paths.
		StringBuilder file = new StringBuilder(128);
		file
			.append(effectiveConfigSettingsPath).append(FileUtil.PATH_SEP_STRING)
			.append(NAME_ROOT_V5)
			.append(ConfigUtil.productIDHash(productID))
			.append('_').append(appName)
			.append(NAME_EXT);
		
		// The result of readFileDo is passed straight through: false means no lines were read and
		// every field kept its value.
		return readFileDo(file.toString());
	}

	// ---------------------------------------- Getters ----------------------------------------

	public int getFingerprintRereadSec() {
		return fingerprintRereadSec;
	}
	
	public int getSysInfoRereadSec() {
		return sysInfoRereadSec;
	}
	
	public int getLogWriterDwellSec() {
		return logWriterDwellSec;
	}
	
	public int getSyncStalledActiveFileThresholdSec() {
		return syncStalledActiveFileThresholdSec;
	}
	
	public int getAutoSyncCheckDwellSec() {
		return autoSyncCheckDwellSec;
	}
	
	public int getAutoSyncAtStartupRetryAttemptModulo() {
		return autoSyncAtStartupRetryAttemptModulo;
	}
	
	public int getAutoSyncAtStartupRetryAttemptMax() {
		return autoSyncAtStartupRetryAttemptMax;
	}

	/**
	 * Boolean getters return values that readFileDo stored as convertTempTag(...) != 0.
	 */
	public boolean getManualSyncIsAsyncFlag() {
		return manualSyncIsAsyncFlag;
	}
	
	public int getPingDwellSec() {
		return pingDwellSec;
	}
	
	public int getNewRegRetrySec() {
		return newRegRetrySec;
	}
	
	public int getNewRegRetryAttemptMax() {
		return newRegRetryAttemptMax;
	}

	public boolean getUseZipFlag() {
		return useZipFlag;
	}
	
	public boolean getUseHTTPSEncryptionFlag() {
		return useHTTPSEncryptionFlag;
	}
	
	public boolean getUseAESEncryptionFlag() {
		return useAESEncryptionFlag;
	}

	public boolean getUseProxyFlag() {
		return useProxyFlag;
	}

	public boolean getUseConfigSignatureFlag() {
		return useConfigSignatureFlag;
	}
	
	public boolean getUseMessageSignatureFlag() {
		return useMessageSignatureFlag;
	}
	
	public int getCustomPropertyLimit() {
		return customPropertyLimit;
	}
	
	public int getCustomPropertyThresholdC() {
		return customPropertyThresholdC;
	}
	
	public int getProductPropertyThresholdC() {
		return productPropertyThresholdC;
	}
	
	public int getEventCategoryThresholdC() {
		return eventCategoryThresholdC;
	}

	public int getEventNameThresholdC() {
		return eventNameThresholdC;
	}
	
	public int getExceptionClassNameThresholdC() {
		return exceptionClassNameThresholdC;
	}

	public int getExceptionMethodNameThresholdC() {
		return exceptionMethodNameThresholdC;
	}

	public int getSafetyCustomNameThresholdC() {
		return safetyCustomNameThresholdC;
	}
	
	public int getSafetyCustomValueThresholdC() {
		return safetyCustomValueThresholdC;
	}
	
	public int getSafetyExceptionDataThresholdC() {
		return safetyExceptionDataThresholdC;
	}

	public boolean getUseProxyFallbackFlag() {
		return useProxyFallbackFlag;
	}

	public boolean getUseProtocolFallbackFlag() {
		return useProtocolFallbackFlag;
	}

	public int getConnectRetriesMax() {
		return connectRetriesMax;
	}
	
	public int getResolveTimeoutSec() {
		return resolveTimeoutSec;
	}
	
	public int getConnectTimeoutSec() {
		return connectTimeoutSec;
	}

	public int getReq1ReceiveTimeoutSec() {
		return req1ReceiveTimeoutSec;
	}
	
	public int getReq2ReceiveTimeoutSec() {
		return req2ReceiveTimeoutSec;
	}
	
	// ---------------------------------------- Read the settings file ----------------------------------------
	
	boolean readFileDo(String file) {
		// Package-private; readFile is the public entry point and supplies the full path built
		// from its arguments.
		logger.info("Reading settings file '{}'.", file);
		
		// Extract all the tags into local vars.
		List<String> data = RecordUtil.splitAndTrim(FileUtil.readFile(file), "\n");
		// An empty line list is logged as a missing file and returns before any field is touched,
		// so fields keep their defaults or the values from an earlier read.
		if(data.isEmpty()) {
			logger.info("Settings file not found.");
			return false;
		}
		// A tag with no matching line yields a FlaggedString that was never set, which
		// convertTempTag later treats as keep the current value.
		FlaggedString x_fingerprintRereadSec = loadTempTag(data, TAG_FINGERPRINTREREADSEC);
		FlaggedString x_sysInfoRereadSec = loadTempTag(data, TAG_SYSINFOREREADSEC);
		FlaggedString x_logWriterDwellSec = loadTempTag(data, TAG_LOGWRITERDWELLSEC);
		FlaggedString x_syncStalledActiveFileThresholdSec = loadTempTag(data, TAG_SYNCSTALLEDACTIVEFILETHRESHOLDSEC);
		FlaggedString x_autoSyncCheckDwellSec = loadTempTag(data, TAG_AUTOSYNCCHECKDWELLSEC);
		FlaggedString x_autoSyncAtStartupRetryAttemptModulo = loadTempTag(data, TAG_AUTOSYNCATSTARTUPRETRYATTEMPTMODULO);
		FlaggedString x_autoSyncAtStartupRetryAttemptMax = loadTempTag(data, TAG_AUTOSYNCATSTARTUPRETRYATTEMPTMAX);
		FlaggedString x_manualSyncIsAsyncFlag = loadTempTag(data, TAG_MANUALSYNCISASYNCFLAG);
		FlaggedString x_pingDwellSec = loadTempTag(data, TAG_PINGDWELLSEC);
		FlaggedString x_newRegRetrySec = loadTempTag(data, TAG_NEWREGRETRYSEC);
		FlaggedString x_newRegRetryAttemptMax = loadTempTag(data, TAG_NEWREGRETRYATTEMPTMAX);
		FlaggedString x_useZipFlag = loadTempTag(data, TAG_USEZIPFLAG);
		FlaggedString x_useHTTPSEncryptionFlag = loadTempTag(data, TAG_USEHTTPSENCRYPTIONFLAG);
		FlaggedString x_useAESEncryptionFlag = loadTempTag(data, TAG_USEAESENCRYPTIONFLAG);
		FlaggedString x_useProxyFlag = loadTempTag(data, TAG_USEPROXYFLAG);
		FlaggedString x_useConfigSignatureFlag = loadTempTag(data, TAG_USECONFIGSIGNATUREFLAG);
		FlaggedString x_useMessageSignatureFlag = loadTempTag(data, TAG_USEMESSAGESIGNATUREFLAG);
		FlaggedString x_customPropertyLimit = loadTempTag(data, TAG_CUSTOMPROPERTYLIMIT);
		FlaggedString x_customPropertyThresholdC = loadTempTag(data, TAG_CUSTOMPROPERTYTHRESHOLDC);
		FlaggedString x_productPropertyThresholdC = loadTempTag(data, TAG_PRODUCTPROPERTYTHRESHOLDC);
		FlaggedString x_eventCategoryThresholdC = loadTempTag(data, TAG_EVENTCATEGORYTHRESHOLDC);
		FlaggedString x_eventNameThresholdC = loadTempTag(data, TAG_EVENTNAMETHRESHOLDC);
		FlaggedString x_exceptionClassNameThresholdC = loadTempTag(data, TAG_EXCEPTIONCLASSNAMETHRESHOLDC);
		FlaggedString x_exceptionMethodNameThresholdC = loadTempTag(data, TAG_EXCEPTIONMETHODNAMETHRESHOLDC);
		FlaggedString x_safetyCustomNameThresholdC = loadTempTag(data, TAG_SAFETYCUSTOMNAMETHRESHOLDC);
		FlaggedString x_safetyCustomValueThresholdC = loadTempTag(data, TAG_SAFETYCUSTOMVALUETHRESHOLDC);
		FlaggedString x_safetyExceptionDataThresholdC = loadTempTag(data, TAG_SAFETYEXCEPTIONDATATHRESHOLDC);
		FlaggedString x_useProxyFallbackFlag = loadTempTag(data, TAG_USEPROXYFALLBACKFLAG);
		FlaggedString x_useProtocolFallbackFlag = loadTempTag(data, TAG_USEPROTOCOLFALLBACKFLAG);
		FlaggedString x_connectRetriesMax = loadTempTag(data, TAG_CONNECTRETRIESMAX);
		FlaggedString x_resolveTimeoutSec = loadTempTag(data, TAG_RESOLVETIMEOUTSEC);
		FlaggedString x_connectTimeoutSec = loadTempTag(data, TAG_CONNECTTIMEOUTSEC);
		FlaggedString x_req1ReceiveTimeoutSec = loadTempTag(data, TAG_REQ1RECEIVETIMEOUTSEC);
		FlaggedString x_req2ReceiveTimeoutSec = loadTempTag(data, TAG_REQ2RECEIVETIMEOUTSEC);
		 
		// Update properties with the values
		fingerprintRereadSec = convertTempTag(x_fingerprintRereadSec, fingerprintRereadSec);
		// Each field passes its own current value as the fallback, so a tag absent from this file
		// leaves that field unchanged. A second read therefore layers over the first instead of
		// resetting to defaults.
		sysInfoRereadSec = convertTempTag(x_sysInfoRereadSec, sysInfoRereadSec);
		logWriterDwellSec = convertTempTag(x_logWriterDwellSec, logWriterDwellSec);
		syncStalledActiveFileThresholdSec = convertTempTag(x_syncStalledActiveFileThresholdSec, syncStalledActiveFileThresholdSec);
		autoSyncCheckDwellSec = convertTempTag(x_autoSyncCheckDwellSec, autoSyncCheckDwellSec);
		autoSyncAtStartupRetryAttemptModulo = convertTempTag(x_autoSyncAtStartupRetryAttemptModulo, autoSyncAtStartupRetryAttemptModulo);
		autoSyncAtStartupRetryAttemptMax = convertTempTag(x_autoSyncAtStartupRetryAttemptMax, autoSyncAtStartupRetryAttemptMax);
		// Flag example: with the flag true the fallback is 1. A line MANUALSYNCISASYNC:0 that
		// converts to 0 makes the comparison false, while any nonzero result, such as 2, makes it
		// true.
		manualSyncIsAsyncFlag = convertTempTag(x_manualSyncIsAsyncFlag, manualSyncIsAsyncFlag) != 0;
		pingDwellSec = convertTempTag(x_pingDwellSec, pingDwellSec);
		newRegRetrySec = convertTempTag(x_newRegRetrySec, newRegRetrySec);
		newRegRetryAttemptMax = convertTempTag(x_newRegRetryAttemptMax, newRegRetryAttemptMax);
		useZipFlag = convertTempTag(x_useZipFlag, useZipFlag) != 0;
		useHTTPSEncryptionFlag = convertTempTag(x_useHTTPSEncryptionFlag, useHTTPSEncryptionFlag) != 0;
		useAESEncryptionFlag = convertTempTag(x_useAESEncryptionFlag, useAESEncryptionFlag) != 0;
		useProxyFlag = convertTempTag(x_useProxyFlag, useProxyFlag) != 0;
		useConfigSignatureFlag = convertTempTag(x_useConfigSignatureFlag, useConfigSignatureFlag) != 0;
		useMessageSignatureFlag = convertTempTag(x_useMessageSignatureFlag, useMessageSignatureFlag) != 0;
		customPropertyLimit = convertTempTag(x_customPropertyLimit, customPropertyLimit);
		customPropertyThresholdC = convertTempTag(x_customPropertyThresholdC, customPropertyThresholdC);
		productPropertyThresholdC = convertTempTag(x_productPropertyThresholdC, productPropertyThresholdC);
		eventCategoryThresholdC = convertTempTag(x_eventCategoryThresholdC, eventCategoryThresholdC);
		eventNameThresholdC = convertTempTag(x_eventNameThresholdC, eventNameThresholdC);
		exceptionClassNameThresholdC = convertTempTag(x_exceptionClassNameThresholdC, exceptionClassNameThresholdC);
		exceptionMethodNameThresholdC = convertTempTag(x_exceptionMethodNameThresholdC, exceptionMethodNameThresholdC);
		safetyCustomNameThresholdC = convertTempTag(x_safetyCustomNameThresholdC, safetyCustomNameThresholdC);
		safetyCustomValueThresholdC = convertTempTag(x_safetyCustomValueThresholdC, safetyCustomValueThresholdC);
		safetyExceptionDataThresholdC = convertTempTag(x_safetyExceptionDataThresholdC, safetyExceptionDataThresholdC);
		useProxyFallbackFlag = convertTempTag(x_useProxyFallbackFlag, useProxyFallbackFlag) != 0;
		useProtocolFallbackFlag = convertTempTag(x_useProtocolFallbackFlag, useProtocolFallbackFlag) != 0;
		connectRetriesMax = convertTempTag(x_connectRetriesMax, connectRetriesMax);
		resolveTimeoutSec = convertTempTag(x_resolveTimeoutSec, resolveTimeoutSec);
		connectTimeoutSec = convertTempTag(x_connectTimeoutSec, connectTimeoutSec);
		req1ReceiveTimeoutSec = convertTempTag(x_req1ReceiveTimeoutSec, req1ReceiveTimeoutSec);
		req2ReceiveTimeoutSec = convertTempTag(x_req2ReceiveTimeoutSec, req2ReceiveTimeoutSec);
		// Reaching here returns true even if no tag matched any line, since only an empty line
		// list counts as failure.
		logger.info("Settings file processed.");
		return true;
	}

	// ---------------------------------------- Helpers ----------------------------------------
	
	private static FlaggedString loadTempTag(List<String> data, String tag) {
		// A fresh FlaggedString is made per call, and it only counts as set when rc.set runs
		// below.
		FlaggedString rc = new FlaggedString();
		int index = RecordUtil.containsPrefix(data, tag);
		// A return of -1 from containsPrefix means no line begins with the tag, and rc is returned
		// unset.
		if(index != -1) {
			// Keeps everything after the tag: PINGDWELLSEC: is 13 characters, so the line
			// PINGDWELLSEC:3600 yields the value text 3600.
			String value = data.get(index).substring(tag.length());
			rc.set(value);
			logger.info("Setting {} = {}.", tag, value);
		}
		return rc;
	}
	
	private static int convertTempTag(FlaggedString data, int initValue) {
		// Seeding the MutableInt with initValue means the current value is what comes back when
		// the tag was not found.
		MutableInt rc = new MutableInt(initValue);
		// Only a tag that was found is converted; rc is passed to StringUtil.fromString with the
		// text, and whatever rc holds afterwards is returned.
		if(data.hasBeenSet())
			StringUtil.fromString(data.get(), rc);
		return rc.intValue();
	}

	private static int convertTempTag(FlaggedString data, boolean initValue) {
		// Same steps as the int overload, but the flag enters as 1 or 0. The caller turns the int
		// back into a boolean with != 0, so the int returned here is not limited to 0 or 1.
		MutableInt rc = new MutableInt(initValue ? 1 : 0);
		if(data.hasBeenSet())
			StringUtil.fromString(data.get(), rc);
		return rc.intValue();
	}
}

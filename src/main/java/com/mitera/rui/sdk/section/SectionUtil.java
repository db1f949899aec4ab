/*
 * Builds the line-oriented text payload. Section headers are "****" followed by a name, and tagged
 * values are "TAG:" followed by a value; both end in a newline. The formatTaggedValue overloads
 * share formatTag, which adds the ':' delimiter only when it is missing. The FlaggedString
 * overloads return an empty string for a value that was never set, so callers can append the
 * result without checking. Custom tags are "C" plus a two-digit index, and list values are joined
 * with "&&" after each element is passed to StringUtil.quote. Every member is static, and the
 * private constructor prevents instances.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.util.FlaggedString;
import com.mitera.rui.sdk.util.StringUtil;

import java.util.List;

public final class SectionUtil
{
	//
	// Public Constants - section headers
	//
	public static final String HEADER_PREFIX = "****";
	/**
	 * Section names written after HEADER_PREFIX by formatSectionHeader, so HEADER_system produces
	 * the header line "****SYSINFO".
	 */
	public static final String HEADER_requestinfo = "REQUESTINFO";
	public static final String HEADER_requestdata = "REQUESTDATA";
	public static final String HEADER_product = "PRODINFO";
	public static final String HEADER_system = "SYSINFO";
	public static final String HEADER_fingerprint = "FINGERPRINTS";
	public static final String HEADER_license = "LICENSING";
	public static final String HEADER_custom = "CUSTOM";
	public static final String HEADER_instructions = "INSTRUCTIONS";
	public static final String HEADER_config = "CONFIG";
	public static final String HEADER_reachout = "REACHOUT";
	
	//
	// Public Constants - formatting elements and values
	//
	public static final String TAG_DELIMITER = ":";
	/**
	 * Char form of TAG_DELIMITER, used by formatTag to test the last character of a tag without
	 * building a substring.
	 */
	public static final char TAG_DELIMITER_CHAR = ':';
	/**
	 * Separator between list elements, used by formatValue(List) and by SystemInfo when it joins
	 * display resolution tuples.
	 */
	public static final String LIST_DELIMITER = "&&";
	public static final String LIST_QUOTABLE = "&";	// for escaping only of components of wrapper list, NOT values contained within tuples
	
	//
	// Public Constants - payload tagged values
	//
	
	/**
	 * Prefix of custom data tags, followed by a two-digit tag index.
	 */
	public static final String APP_CUSTOM_INFO_TAG_PREFIX = "C";
	
	//request info
	public static final String REQUEST_INFO_TAG_requestType = "TYPE";
	/**
	 * Request tags are passed to formatTaggedValue, which adds the ':' so a line reads, for
	 * example, "PRODUCTID:" followed by the value and a newline.
	 */
	public static final String REQUEST_INFO_TAG_productID = "PRODUCTID";
	public static final String REQUEST_INFO_TAG_clientID = "CLIENTID";
	public static final String REQUEST_INFO_TAG_configVersion = "CONFIGVERSION";
	public static final String REQUEST_INFO_TAG_timestamp = "TIMESTAMP";
	public static final String REQUEST_INFO_TAG_sdkVersion = "SDKVERSION";
	public static final String REQUEST_INFO_TAG_appName = "APPNAME";

	//product info
	public static final String APP_PRODUCT_INFO_TAG_version = "PRODVERSION";
	public static final String APP_PRODUCT_INFO_TAG_buildNum = "PRODBUILDNUM";
	public static final String APP_PRODUCT_INFO_TAG_edition = "PRODEDITION";
	public static final String APP_PRODUCT_INFO_TAG_language = "PRODLANGUAGE";
	
	//fingerprint info
	public static final String FINGERPRINT_INFO_TAG_fingerprintV5 = "V5FINGERPRINT";
	public static final String FINGERPRINT_INFO_TAG_machineIDCAI = "MACHINEID";
	
	//license info
	public static final String LICENSING_INFO_TAG_lastSetLicense = "LASTSETLICENSE";
	public static final String LICENSING_INFO_TAG_keyType = "KEYTYPE";
	public static final String LICENSING_INFO_TAG_keyExpired = "KEYEXPIRED";
	public static final String LICENSING_INFO_TAG_keyActivated = "KEYACTIVATED";
	public static final String LICENSING_INFO_TAG_keyBlacklisted = "KEYBLACKLISTED";
	public static final String LICENSING_INFO_TAG_keyWhitelisted = "KEYWHITELISTED";

	//system info
	public static final String SYSTEM_INFO_TAG_lastUpdate = "LASTUPDATE";
	public static final String SYSTEM_INFO_TAG_coreCount = "CORECOUNT";
	public static final String SYSTEM_INFO_TAG_cpu = "CPU";
	public static final String SYSTEM_INFO_TAG_osWordLength = "OSWORDLENGTH";
	public static final String SYSTEM_INFO_TAG_osLCID = "OSLCID";
	public static final String SYSTEM_INFO_TAG_osLanguage = "OSLANGUAGE";
	public static final String SYSTEM_INFO_TAG_osLocale = "OSLOCALE";
	public static final String SYSTEM_INFO_TAG_userLCID = "USERLCID";
	public static final String SYSTEM_INFO_TAG_userLanguage = "USERLANGUAGE";
	public static final String SYSTEM_INFO_TAG_userLocale = "USERLOCALE";
	public static final String SYSTEM_INFO_TAG_osID = "OSID";
	public static final String SYSTEM_INFO_TAG_osMajorVersion = "OSMAJORVERSION";
	public static final String SYSTEM_INFO_TAG_osMinorVersion = "OSMINORVERSION";
	public static final String SYSTEM_INFO_TAG_osRelease = "OSRELEASE";
	public static final String SYSTEM_INFO_TAG_osServicePackMajor = "OSSERVICEPACKMAJOR";
	public static final String SYSTEM_INFO_TAG_osServicePackMinor = "OSSERVICEPACKMINOR";
	public static final String SYSTEM_INFO_TAG_osBuildVersion = "OSBUILDVER";
	public static final String SYSTEM_INFO_TAG_osName = "OSNAME";
	public static final String SYSTEM_INFO_TAG_osProductType = "OSPRODTYPE";
	public static final String SYSTEM_INFO_TAG_osSuiteMask = "OSSUITEMASK";
	public static final String SYSTEM_INFO_TAG_osProductInfo = "OSPRODINFO";
	public static final String SYSTEM_INFO_TAG_os2003R2 = "OSSERVER2";
	public static final String SYSTEM_INFO_TAG_osProductVersion = "OSPRODVER";
	public static final String SYSTEM_INFO_TAG_osProductName = "OSPRODNAME";
	public static final String SYSTEM_INFO_TAG_tzUTCOffset = "TZOFFSET";
	public static final String SYSTEM_INFO_TAG_ram = "RAM";
	public static final String SYSTEM_INFO_TAG_hardwareModel = "DEVICEMODEL";
	public static final String SYSTEM_INFO_TAG_lidPresent = "LIDPRESENT";
	public static final String SYSTEM_INFO_TAG_batteryPresent = "HASBATTERY";
	public static final String SYSTEM_INFO_TAG_dotNetVersions = "DOTNETVERSIONS";
	public static final String SYSTEM_INFO_TAG_displayResolutions = "SCREENRESOLUTIONS";
	public static final String SYSTEM_INFO_TAG_gpus = "GPUS";
	
	//check / query info
	public static final String CHECK_MESSAGE_TAG_msgType = "MSGTYPE";
	public static final String QUERY_LICENSE_TAG_licenseKey = "LICENSEKEY";
	
	//instruction info
	public static final String INSTRUCTIONS_TAG_sendReachout = "SENDREACHOUT";
	public static final String INSTRUCTIONS_TAG_optingOut = "OPTOUT";

	
//____________________________________________________________________________
//____PRIVATE__CONSTRUCTOR___________________________________________________
	
	private SectionUtil() {};
	
//____________________________________________________________________________
//____PUBLIC__METHODS________________________________________________________

	//
	// Payload format methods
	//
	
	/**
	 * Produces a section header using the provided section name, in the following format:
	 * <p>
	 * <code>****SECTION_NAME</code>.
	 */
	public static String formatSectionHeader(String header)
	{
		// Unlike tagged values, no ':' is added, so header "SYSINFO" yields "****SYSINFO\n".
		StringBuilder rc = new StringBuilder(32);
		rc.append(SectionUtil.HEADER_PREFIX).append(header).append("\n");
		return rc.toString();
	}
	
	/**
	 * Writes the tag with its delimiter from formatTag, then the value as given, then a newline:
	 * ("RAM", "8192") gives "RAM:8192\n". A null value is appended by StringBuilder as the text
	 * "null".
	 */
	public static String formatTaggedValue(String tag, String value)
	{
		StringBuilder rc = new StringBuilder(128);
		rc.append(formatTag(tag)).append(value).append("\n");
		return rc.toString();
	}
	
	/**
	 * Same line layout as the String overload, with the number converted to text through
	 * StringUtil.toString.
	 */
	public static String formatTaggedValue(String tag, int value)
	{
		StringBuilder rc = new StringBuilder(128);
		rc.append(formatTag(tag)).append(StringUtil.toString(value)).append("\n");
		return rc.toString();
	}
	
	/**
	 * Returns the empty string when the FlaggedString was never set, so appending the result adds
	 * nothing. Otherwise it delegates to the String overload with the stored value. A null
	 * FlaggedString throws NullPointerException at hasBeenSet.
	 */
	public static String formatTaggedValue(String tag, FlaggedString value)
	{
		String rc = "";
		if(value.hasBeenSet())
		{
			rc = formatTaggedValue(tag, value.get());
		}
		return rc;
	}
	
	/**
	 * Builds a custom tag from APP_CUSTOM_INFO_TAG_PREFIX and the index split into tens and units:
	 * index 7 gives "C07", and index 42 gives "C42". An index above 99 gives more than two digits,
	 * because 123 / 10 is 12, so the tag becomes "C123".
	 */
	public static String formatTaggedValue(short tagIndex, FlaggedString value)
	{
		String rc = "";
		if(value.hasBeenSet())
		{
			StringBuilder tag = new StringBuilder(32);
			tag.append(APP_CUSTOM_INFO_TAG_PREFIX).append(StringUtil.toString(tagIndex / 10)).append(StringUtil.toString(tagIndex % 10));
			rc = formatTaggedValue(tag.toString(), value.get());
		}
		return rc;
	}
	
	/**
	 * Appends ':' only when the tag does not already end with it, so "RAM" and "RAM:" both become
	 * "RAM:". An empty tag throws StringIndexOutOfBoundsException, because charAt is called with
	 * index -1.
	 */
	public static String formatTag(String tag)
	{
		String rc;
		if(tag.charAt(tag.length() - 1) == TAG_DELIMITER_CHAR)
		{
			rc = tag;
		}
		else
		{
			rc = tag + TAG_DELIMITER;
		}
		return rc;
	}
	
	/**
	 * Combines two values into a single tuple through StringUtil.formatTuple. SystemInfo uses it
	 * to pair a display's width and height.
	 */
	public static String formatValue(String v1, String v2)
	{
		return StringUtil.formatTuple(v1, v2);
	}
	
	/**
	 * Joins the elements with LIST_DELIMITER after passing each one through StringUtil.quote with
	 * LIST_QUOTABLE. An empty list gives the empty string, and a single element gives just that
	 * element, with no delimiter.
	 */
	public static String formatValue(List<String> value)
	{
		StringBuilder rc = new StringBuilder(128);
		for(int i = 0; i < value.size(); i++)
		{
			// The delimiter goes before every element except the first, so the result never starts
			// or ends with "&&".
			if(i > 0) rc.append(LIST_DELIMITER);
			rc.append(StringUtil.quote(value.get(i), LIST_QUOTABLE));
		}
		return rc.toString();
	}
	
}

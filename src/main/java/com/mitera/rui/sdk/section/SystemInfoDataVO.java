/*
 * Carries one read of system details from SystemInfo.getReaderData to formatReaderData in public
 * fields. Every string field starts as the empty string and the display list starts as an empty
 * list, so a field the reader did not fill is never null.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.reader.DisplayResolutionTO;

import java.util.ArrayList;
import java.util.List;

public class SystemInfoDataVO
{
	public String timestamp = "";
	public String jvmVersion = "";
	public String jVersion =  "";
	public String jvmName =  "";
	public String jVendor =  "";
	public String jRuntimeVersion =  "";
	public String jAwtGraphicsEnvironment =  "";
	public String numCores =  "";
	
	
	
	public String osWordLength;
	
	public String userLanguage = "";
	public String userLocale = "";
	
	public String osRelease = "";
	public String osName = "";
	
	public String tzUTCOffset;
	public String ram;
	public List<DisplayResolutionTO> displayResolutions;
	
	
	
	public SystemInfoDataVO()
	{
		osWordLength = "";
		tzUTCOffset = "";
		ram = "";
		
		displayResolutions = new ArrayList<DisplayResolutionTO>(4);
	}
}

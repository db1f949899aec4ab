/*
 * Collects JVM, OS, locale, timezone, memory and display details from a platform Reader and caches
 * them as tagged text lines. read() clears the cached text, stamps the current time, fills a
 * SystemInfoDataVO through getReaderData, then appends one line per accepted value through
 * formatReaderData. getFormattedPayload reuses the cached text until the configured reread
 * interval has passed since that stamp, and then calls read() again. The builder and timestamp are
 * shared mutable state, so the public methods synchronize on the instance.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.reader.DisplayResolutionTO;
import com.mitera.rui.sdk.reader.Reader;
import com.mitera.rui.sdk.reader.ReaderUtil;
import com.mitera.rui.sdk.util.FatalException;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.List;

public class SystemInfo
{		
	private final ConfigSettings configSettings;
	private final Reader reader;
	
	/**
	 * Time of the last read(). getFormattedPayload measures elapsed seconds from it, and
	 * getReaderData copies its seconds into the LASTUPDATE value.
	 */
	private TimeSpecVO timestamp;
	private final StringBuilder payload; // Builder is fine - synchronized
	
	
	public SystemInfo(ConfigSettings configSettings) throws FatalException
	{
		this.configSettings = configSettings;
		// The Reader is obtained once here and reused by every later read.
		this.reader = ReaderUtil.getReader();
		this.timestamp = new TimeSpecVO();
		
		this.payload = new StringBuilder(1024);
	}
	
	
	public synchronized String read()
	{
		// Cleared first because formatReaderData only appends, so without this each read would add
		// a second copy of every line.
		if(payload.length() != 0)
		{
			payload.delete(0, payload.length());
		}
			
		// Set before gathering data, because getReaderData copies this timestamp into the payload.
		timestamp = TimeUtil.now();
		SystemInfoDataVO data = getReaderData();
		formatReaderData(data);
		return payload.toString();
	}
	
	
	public synchronized TimeSpecVO getTimestamp()
	{
		return new TimeSpecVO(timestamp);
	}
	
	
	/**
	 * Compares only the seconds field of the elapsed time with getSysInfoRereadSec. With a setting
	 * of 60, a last read 75 s ago triggers a new read, while one 30 s ago returns the cached text
	 * unchanged.
	 */
	public synchronized String getFormattedPayload()
	{
		TimeSpecVO now = TimeUtil.now();
		TimeSpecVO readInterval = TimeUtil.sub(now, timestamp);
		int configIntervalSec = configSettings.getSysInfoRereadSec();
		
		if(readInterval.sec >= configIntervalSec)
		{
			return read();
		}
		else
		{
			return payload.toString();
		}
	}
	
	/**
	 * Package-private. Copies the timestamp seconds and each Reader result into a new
	 * SystemInfoDataVO, so it depends on timestamp being set first, as read() does.
	 */
	SystemInfoDataVO getReaderData()
	{
		SystemInfoDataVO rc = new SystemInfoDataVO();
		rc.timestamp = StringUtil.toString(timestamp.sec);
		
		rc.jvmVersion = reader.readJVMVersion();
		rc.jVersion = reader.readJVersion();
		rc.jvmName = reader.readJVMName();
		rc.jVendor = reader.readJVendor();
		rc.jRuntimeVersion = reader.readJRuntimeVersion();
		rc.jAwtGraphicsEnvironment = reader.readJAWTGraphicsEnv();

		rc.numCores = reader.readNumCores();

		rc.osWordLength = reader.readOSWordLength();

		rc.userLanguage = reader.readUserLanguage();
		rc.userLocale = reader.readUserLocale();
		rc.osRelease = reader.readOSRelease();
		rc.osName = reader.readOSName();
		
		rc.tzUTCOffset = reader.readTZUTCOffset();
		rc.ram = reader.readRAM();
		
		rc.displayResolutions = reader.readDisplayResolutions();
		
		return rc;
	}
	
	/**
	 * Formats the input <code>{@link SystemInfoDataVO} data</code> into the
	 * object's <code>payload</code>.
	 * @return The resulting payload, as a <code>String</code>.
	 */
	String formatReaderData(SystemInfoDataVO data)
	{
		// Each format call writes a line only when ReaderUtil.validValue accepts the value, so a
		// rejected value leaves out its whole tag rather than writing "TAG:" with nothing after
		// it.
		format(SectionUtil.SYSTEM_INFO_TAG_lastUpdate, data.timestamp);
		format("JVMVERSION", data.jvmVersion);
		format("JAVAVERSION", data.jVersion);
		format("JVMNAME", data.jvmName);
		format("JAVAVENDOR", data.jVendor);
		format("JAVARUNTIME", data.jRuntimeVersion);
		format("JAVAGRAPHICS", data.jAwtGraphicsEnvironment);
		
		format(SectionUtil.SYSTEM_INFO_TAG_coreCount, data.numCores);
		
		format(SectionUtil.SYSTEM_INFO_TAG_osWordLength, data.osWordLength);
		
		format(SectionUtil.SYSTEM_INFO_TAG_userLanguage, data.userLanguage);
		format(SectionUtil.SYSTEM_INFO_TAG_userLocale, data.userLocale);
		
		format(SectionUtil.SYSTEM_INFO_TAG_osName, data.osName);

		format(SectionUtil.SYSTEM_INFO_TAG_osRelease, data.osRelease);
		
		format(SectionUtil.SYSTEM_INFO_TAG_tzUTCOffset, data.tzUTCOffset);
		
		format(SectionUtil.SYSTEM_INFO_TAG_ram, data.ram);
		
		// The display list comes last and is written as a single line holding every resolution.
		formatDisplays(SectionUtil.SYSTEM_INFO_TAG_displayResolutions, data.displayResolutions);

		return payload.toString();
	}
	
	
	//
	// Helper methods
	//
	
	private void format(String tag, String value)
	{
		if(ReaderUtil.validValue(value))
		{
			payload.append(SectionUtil.formatTaggedValue(tag, value));
		}
	}
	
	private void formatDisplays(String tag, List<DisplayResolutionTO> displayResolutions)
	{
		// An empty list writes no line at all. A null list would throw NullPointerException here.
		if(displayResolutions.isEmpty())
		{
			return;
		}
		
		StringBuilder temp = new StringBuilder(128);
		// Each resolution becomes one width/height tuple, and the tuples are joined by
		// LIST_DELIMITER. Unlike formatValue(List), the tuples are not passed through
		// StringUtil.quote.
		for(int i = 0; i < displayResolutions.size(); i++)
		{
			if(i != 0)
			{
				temp.append(SectionUtil.LIST_DELIMITER);
			}
			temp.append(SectionUtil.formatValue(displayResolutions.get(i).width, displayResolutions.get(i).height));
		}
		
		payload.append(SectionUtil.formatTaggedValue(tag, temp.toString()));
	}
	
}

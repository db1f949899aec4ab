package com.mitera.rui.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Data zipping/compression utility methods.
 */
public final class ZipUtil
{
	private static final Logger logger = DebugLog.getLogger(ZipUtil.class, Level.INFO);
	private ZipUtil()
	{
		// Private default-constructor to preclude utility class instantiation
	}

	/**
	 * Compresses, or gzip-zips, the contents of a file.
	 * 
	 * @param filePath is the path of the file to be zipped.
	 * 
	 * @return the compressed data, or an empty byte array in case of an input parameter error or if an I/O exception was thrown.
	 */
	public static byte[] zipFile(final String filePath)
	{
		if (filePath == null || filePath.isEmpty()) {
			return new byte[0];
		}
		
		try {
			// The size only presizes the output buffer; a size of zero returns an empty array
			// without opening the file.
			int len = (int) FileUtil.fileSize(filePath);
			
			if (len == 0) {
				return new byte[0];
			}
			
			FileInputStream in = new FileInputStream(filePath);
			// zipStream owns the stream from here and closes it both on success and on
			// IOException.
			return zipStream(in, len);
		} catch (FileNotFoundException ex) {
			logger.error("Unexpected exception in zipFile: ", ex);
			return new byte[0];
		}
	}
	
	/**
	 * Compresses, or gzip-zips, string data.
	 * 
	 * @param data is the string data to zip.
	 * 
	 * @return the compressed data, or an empty byte array in case of an input parameter error or if an I/O exception was thrown.
	 */
	public static byte[] zipData(final String data)
	{
		if (data == null || data.isEmpty()) {
			return new byte[0];
		}
		
		// This is the character count, not the UTF-8 byte count; it is used only as the output
		// buffer's initial size.
		int len = data.length();
		ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
		return zipStream(in, len);
	}
	
	/**
	 * Compresses, or gzip-zips, input stream data.
	 * 
	 * @param in is the input stream to zip.
	 * @param len is the length of the data in the input stream.
	 * 
	 * @return the compressed data, or an empty byte array in case of an input parameter error or if an I/O exception was thrown.
	 */
	private static byte[] zipStream(final InputStream in, final int len)
	{
		int length = len;
		try {
			byte[] buf = new byte[1024];
			ByteArrayOutputStream rc = new ByteArrayOutputStream(length);
			GZIPOutputStream gzip = new GZIPOutputStream(rc);
			
			// Compress/zip the file
			while ((length = in.read(buf)) > 0) {
				gzip.write(buf, 0, length);
			}
			
			// Close the input stream
			in.close();
			
			// Finish zipping and close the gzip stream
			gzip.finish();
			gzip.close();
			
			// Read only after finish and close have written the gzip trailer; bytes taken earlier
			// would be an incomplete gzip stream.
			return rc.toByteArray();
		} catch (IOException ex) {
			logger.error("Unexpected exception in zipStream: ", ex);
			// Close the input stream on this path too
			try {
				in.close();
			} catch (IOException closeEx) {
				logger.error("Unexpected exception closing the input in zipStream: ", closeEx);
			}
		}
		// Reached only after an IOException; callers cannot tell this result from empty input.
		return new byte[0];
	}
}

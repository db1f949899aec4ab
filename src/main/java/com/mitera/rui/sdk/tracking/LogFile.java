package com.mitera.rui.sdk.tracking;

import com.mitera.rui.sdk.config.ConfigAppTO;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.tracking.event.EventInfo;
import com.mitera.rui.sdk.tracking.event.EventNewFile;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Public methods synchronize on this instance. The private helpers run under that lock and call
 * each other without locking again.
 */
public class LogFile 
{
	public static final String NAME_ROOT_V5 = "ruilogV5_";
	public static final String NAME_ACTIVE_EXT = ".logtmp";
	public static final String NAME_COMPLETED_EXT = ".log";
	
	private static final Logger logger = DebugLog.getLogger(LogFile.class, Level.INFO);
	
	private final ConfigManager configManager;
	
	// Log files are named ruilogV5_<clientID>_<productIDHash>_<appName>_<base32timestamp>.[logtmp | log], where
	// the timestamp is the base32 microsecond time at which the current file was started, and the
	// active/completed state is reflected in the extension.  Files live in the effective config file path.
	private String timestamp;
	
	// This data item is used to decide if the first line should be a new-file indicator, or a normal event.
	private boolean haveWritten;
	
	
	// The LogFile object will handle the strategy of writing events to a file.  The first time an event is
	// written, it will prepend first a newfile event.  When the file needs to be closed, the caller should
	// call the finishFile() method.
	public LogFile(ConfigManager inConfig) {
		this.configManager = inConfig;
		this.timestamp = StringUtil.toBase32(TimeUtil.fullAsMicro(TimeUtil.now()));
		this.haveWritten = false;
	}
	
	// This operation will write the supplied events to the active file.
	//
	// If the total size of the existing log files has reached the configured threshold, no events are written;
	// the active file is only touched and true is returned.  Otherwise the events are appended to the active
	// file and the result of the write is returned.  If the write fails, the file is finished.
	public synchronized boolean writeEvents(List<EventInfo> events) {
		logger.info("LogFile writing events; num events = {}.", events.size());
		boolean rc = false;
		
		// The total covers every completed and active file with this client and product prefix,
		// not just the current file.
		if (this.computeLogFileSizeKB() >= this.configManager.getFile().getFileSizeThresholdKB()) {
			// No events should be written to this file; it's already too big.
			logger.info("LogFile writing events ignored - file size exceeded.");
			// rc is true on this path, so finishFile() is not called and the current timestamp and
			// file name stay.
			FileUtil.touch(this.configManager.fullPathName(this.getActiveFilename()));
			rc = true;
		} else { 
			rc = this.writeEventsDo(events);
			// Set even when the write failed, so the finishFile() call below attempts the rename
			// instead of only refreshing the timestamp.
			this.haveWritten = true;
		}
		
		// finishFile() takes a new timestamp, so the next write goes to a new file that starts
		// again with a new-file line.
		if (rc == false) {
			// The write failed, so the current file is finished.
			this.finishFile();
		}
		return rc;
	}
	
	public synchronized void touchFile() {
		FileUtil.touch(this.configManager.fullPathName(this.getActiveFilename()));
	}
	
	// This operation will finish the current file by renaming it from the active to the completed extension,
	// and start a new timestamp for the next file.  If nothing has been written yet, only the timestamp is
	// refreshed.  It returns the rename status.
	public synchronized boolean finishFile() {
		logger.info("LogFile finishFile.");
		// Nothing was written under this timestamp, so no rename is attempted.
		if (this.haveWritten == false) {
			logger.info("LogFile finishFile - haven't written, nothing to do, update timestamp.");
			this.timestamp = StringUtil.toBase32(TimeUtil.fullAsMicro(TimeUtil.now()));
			return true;
		}
		
		logger.info("LogFile finishFile - renaming file.");
		boolean rc = FileUtil.renameFile(this.configManager.getApp().effectiveConfigFilePath, this.getActiveFilename(), this.getCompletedFilename());
		
		logger.info("LogFile finishFile - rename status: {}.", StringUtil.toString(rc));
		// The timestamp and flag are reset even when the rename failed. The old file then keeps
		// its active extension and is only ever listed as an active file.
		this.timestamp = StringUtil.toBase32(TimeUtil.fullAsMicro(TimeUtil.now()));
		this.haveWritten = false;
		return rc;
	}
	
	// This operation will compute the list of completed log file names.  If the active files are also
	// requested, they are appended at the end of the list; with onlyStalledActive set, only the active files
	// not updated for longer than the stalled threshold are included.
	public synchronized List<String> computeFileList(boolean includeActive, boolean onlyStalledActive) {
		// Completed files come first and active files after them. Within each group the order is
		// whatever filesInDir returns.
		List<String> rc = this.findCompletedLogFiles();
		if (includeActive == false) {
			return rc;
		}
		
		// This includes the active files if they are older than a given threshold.
		int stallThreshold = this.configManager.getSettings().getSyncStalledActiveFileThresholdSec();
		List<String> temp;
		ConfigAppTO configApp = this.configManager.getApp();
		
		temp = this.findActiveLogFiles();
		for (int i = 0; i < temp.size(); ++i) {
			String file = configApp.fullPathName(temp.get(i));
			// The comparison is strict. With a threshold of 300, a file idle for 301 seconds is
			// included and one idle for 300 is not. This object's own active file can qualify too.
			if ((onlyStalledActive == false) || (FileUtil.secondsSinceLastUpdate(file) > stallThreshold)) {
				rc.add(temp.get(i));
			}
		}
		return rc;
	}
	
	
	// Helpers - computeLogFileSizeKB() and internal utilities expect the class to be locked already.
	
	// This helper just sums the sizes of the existing log files to arrive at a total file size, in kb.
	private int computeLogFileSizeKB() {
		int rc = 0;
		String dir = this.configManager.getApp().effectiveConfigFilePath + FileUtil.PATH_SEP_STRING;
		// computeFileList() is synchronized, but Java monitors are reentrant, so calling it while
		// writeEvents() holds the lock does not block.
		List<String> files = computeFileList(true, false);
		for (int i = 0; i < files.size(); ++i) {
			rc += FileUtil.fileSize(dir + files.get(i));
		}
		// Integer division truncates. For example, 1500 + 1500 bytes gives 3000 / 1024 = 2 KB.
		return rc / 1024;
	}
	
	// This is the "business-end" of the writeEvents() method.  No sanity checks are done by this operation.
	// It returns true if the write operation succeeded; it returns false otherwise.
	private boolean writeEventsDo(List<EventInfo> events) {
		StringBuilder data = new StringBuilder(1024);
		final String nl = "\n";
		
		// The new-file line is written only on the first write after construction or after
		// finishFile().
		if (this.haveWritten == false) {
			EventNewFile firstline = new EventNewFile(StringUtil.generateUUID(), this.configManager.getApp().appSessionID, this.configManager.getApp().appName);
			data.append(firstline.formatLogEntry(this.configManager.getFile())).append(nl);
		}
		
		for (int i = 0; i < events.size(); ++i) {
			logger.info("LogFile processing event {}.", i);
			// Some events will generate nothing to write.
			String item = events.get(i).formatLogEntry(this.configManager.getFile());
			// Empty entries are skipped so the file never gets blank lines.
			if (item.isEmpty() == false) {
				logger.info("LogFile event {} processed '{}'.", i, item);
				data.append(item).append(nl);
			} else {
				logger.info("LogFile event {} processed EMPTY.", i);
			}
		}
		
		String file = this.configManager.fullPathName(this.getActiveFilename());
		boolean rc = true;
		// Only reachable once the file has started and every event formatted empty. The file is
		// touched instead and the result counts as success.
		if (data.length() == 0) {
			FileUtil.touch(file);
			logger.info("LogFile no write data; touched file.");
		} else {
			rc = FileUtil.writeFile(file, data.toString(), true);
			logger.info("LogFile write events; status = {}.", StringUtil.toString(rc, "success", "failure"));
		}
		return rc;
	}
	
	private List<String> findCompletedLogFiles() {
		return this.findMatchingFiles(NAME_COMPLETED_EXT);
	}
	
	private List<String> findActiveLogFiles() {
		return this.findMatchingFiles(NAME_ACTIVE_EXT);
	}
	
	private String getFilenamePrefix() {
		StringBuilder rc = new StringBuilder(128);
		// appName is not part of the prefix, so the file searches and the size total take in files
		// from every app name under this client and product.
		rc.append(NAME_ROOT_V5).append(this.configManager.getFile().getClientID()).append('_').append(this.configManager.getApp().productIDHash).append('_');
		return rc.toString();
	}
	
	private String getActiveFilename() {
		StringBuilder rc = new StringBuilder(128);
		rc.append(this.getFilenamePrefix()).append(this.configManager.getApp().appName).append('_').append(this.timestamp).append(NAME_ACTIVE_EXT);
		return rc.toString();
	}
	
	private String getCompletedFilename() {
		StringBuilder rc = new StringBuilder(128);
		rc.append(this.getFilenamePrefix()).append(this.configManager.getApp().appName).append('_').append(this.timestamp).append(NAME_COMPLETED_EXT);
		return rc.toString();
	}
	
	private List<String> findMatchingFiles(String ext) {
		List<String> allFiles = FileUtil.filesInDir(this.configManager.getApp().effectiveConfigFilePath);
		String prefix = this.getFilenamePrefix();
		
		List<String> rc = new ArrayList<String>(allFiles.size());
		for (int i = 0; i < allFiles.size(); ++i) {
			// The extension must be found exactly at the end. For ".log" in "..._T.logtmp",
			// indexOf finds it 7 characters from the end instead of 4, so active files never count
			// as completed. indexOf returns the first hit after the prefix, so that first hit must
			// be the one at the end.
			if ((allFiles.get(i).indexOf(prefix) == 0) && 
				(allFiles.get(i).indexOf(ext, prefix.length()) == (allFiles.get(i).length() - ext.length())))
				{
				rc.add(allFiles.get(i));
			}
		}
		return rc;
	}
}

package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.ZipUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Message that uploads the contents of staged files to the server.
 */
public class SyncUpload extends MessageBase {
	// private recordkeeping
	private static final Logger logger = DebugLog.getLogger(SyncUpload.class, Level.INFO);
	/**
	 * managers supplies both the ConfigManager passed to the base class and the config path used
	 * to find the files.
	 */
	private final SDKManagers managers; // SDK manager objects
	/**
	 * File names are relative to the app's effectiveConfigFilePath.
	 */
	private final List<String> files; // names of staged files to include in this upload

	/**
	 * Construct a SyncUpload instance.
	 * 
	 * @param managers SDK manager objects
	 * @param url posting URL
	 * @param files names of staged files to include in this upload
	 */
	public SyncUpload(final SDKManagers managers, final String url,
					  final List<String> files) {
		super(managers.getConfigManager(), url, MessageUtil.REQUEST_TYPE_SYNC_UPLOAD);
		this.managers = managers;
		this.files = files;
	}

	/**
	 * Populate payload according to message type.
	 */
	@Override
	protected boolean buildRequest() {
		logger.info("SyncUpload buildRequest have {} files.", files.size());
		final ConfigManager configManager = managers.getConfigManager();
		final String path = configManager.getApp().effectiveConfigFilePath;
		int fileSize = 0;
		for (int i = 0; i < files.size(); i++) {
			// Size estimate: each file plus delimiter length + 2 (the delimiter's newline and the
			// file's newline). Files of 100 and 50 bytes give 100+15+50+15 = 180. It only sets the
			// buffer capacity.
			fileSize += FileUtil.fileSize(path + FileUtil.PATH_SEP_STRING + files.get(i)) + (MessageUtil.SYNC_UPLOAD_FILE_DELIMITER_LEN + 2);
		}
		logger.info("SyncUpload buildRequest have {} bytes.", fileSize);
		final String nl = "\n";
		// Clear any earlier payload so a rebuilt request does not append to old content.
		if (payload.length() != 0) { payload.delete(0, payload.length()); }
		payload.ensureCapacity(fileSize);
		for (int i = 0; i < files.size(); i++) {
			final String fileData = FileUtil.readFile(path + FileUtil.PATH_SEP_STRING + files.get(i));
			// Empty files are skipped entirely. A delimiter goes only between non-empty files,
			// never first: files "A", "" and "C" give "A\n++0--===--0++\nC\n".
			if (!fileData.isEmpty()) {
				if (payload.length() != 0) {
					// separate files with protocol special characters
					payload.append(MessageUtil.SYNC_UPLOAD_FILE_DELIMITER).append(nl);
				}
				payload.append(fileData).append(nl);
			}
		}
		// With no file content, no request is built and the upload does not happen.
		if (payload.length() == 0) {
			logger.error("All files read were zero bytes...no upload will be made.");
			return false;
		}
		logger.info("SyncUpload buildRequest done.");
		return true;
	}

	/**
	 * Convert payload for transmission (possibly Zip compress).
	 */
	@Override
	protected boolean convertRequestToBytes() {
		boolean rc = true;
		// The settings' zip flag selects the encoding. An empty array from zipData is treated as
		// failure. The text payload is cleared after conversion either way.
		if (configManager.getSettings().getUseZipFlag()) {
			logger.info("Using zip.");
			payloadBytes = ZipUtil.zipData(payload.toString());
			if (payload.length() != 0) { payload.delete(0, payload.length()); }
			if (payloadBytes.length == 0) {
				logger.error("Error during zipData...no upload will be made.");
				rc = false;
			}
		} else {
			logger.info("Not using zip.");
			payloadBytes =
					payload.toString().getBytes(StandardCharsets.UTF_8);
			if (payload.length() != 0) { payload.delete(0, payload.length()); }
		}

		if (payload.length() != 0) { payload.delete(0, payload.length()); }
		return rc;
	}

	/**
	 * Process a message response from the server (assumes String response).
	 *
	 * @throws ConcurrencyException
	 */
	@Override
	protected boolean processResponseDo() throws ConcurrencyException {
		logger.info("SyncUpload processResponseDo.");

		final MutableObject<String> value = new MutableObject<>("");
		// Success needs a STATUS line whose value is exactly "OK". A missing tag is a failure too,
		// and config in the response is then not applied.
		if (!MessageUtil.findTaggedLine(responseLines, MessageUtil.TAG_status, value) ||
				!StringUtil.same(value.toString(), MessageUtil.SYNC_UPLOAD_SUCCESS)) {
			logger.info("SyncUpload response failure.");
			return false;
		}
		processResponseConfig();
		return true;
	}
}

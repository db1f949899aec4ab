package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.StringUtil;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Posts the standard request info, without clientID or configVersion, to check the product ID and
 * server URL.
 */
public class TestConnection extends MessageBase {
	// internal return state
	private boolean validProductID;
	private boolean urlMatch;

	// private recordkeeping
	private static final Logger logger =
			DebugLog.getLogger(TestConnection.class, Level.INFO);

	/**
	 * Construct a TestConnection instance.
	 * 
	 * @param configManager configuration manager providing the server URL
	 */
	public TestConnection(final ConfigManager configManager) {
		// The test always targets the effective URL plus the "/req1" path.
		super(configManager, configManager.getEffectiveURL() + MessageUtil.ADDITIONAL_URL_PATH,
				MessageUtil.REQUEST_TYPE_TEST_CONNECTION);
		// Both flags stay false unless a recognised status is parsed.
		validProductID = false;
		urlMatch = false;
	}

	/* public data methods */
	public boolean isValidProductID() { return validProductID; }
	public boolean isURLMatch() { return urlMatch; }

	/**
	 * Populate payload according to message type.
	 */
	@Override
	protected boolean buildRequest() {
		// Clear any earlier payload. false below omits clientID and configVersion from the
		// request.
		if (payload.length() != 0) { payload.delete(0, payload.length()); }

		/* Build request formatted data payload in payload string */
		payload.append(
				MessageUtil.formatRequestStandardPayload(configManager, requestType,
						false));
		return true;
	}

	/**
	 * Process a message response from the server (assumes String response).
	 *
	 * @throws ConcurrencyException
	 */
	@Override
	protected boolean processResponseDo() throws ConcurrencyException {
		logger.info("TestConnection processResponseDo.");

		// determine fields of interest from response
		// parse responseLines
		// (validProductID and urlMatch)
		final MutableObject<String> value = new MutableObject<>("");

		// A response with no STATUS line is a failure and leaves both flags as they were.
		if (!MessageUtil.findTaggedLine(responseLines, MessageUtil.TAG_status, value)) {
			logger.info("TestConnection response failure - no status tag.");
			return false;
		}
		final String valueData = value.toString();
		// OK sets both flags true, INVALIDPROD sets both false, and URLMISMATCH means a valid
		// product at the wrong URL. Any other value fails without touching the flags.
		if (StringUtil.same(valueData, MessageUtil.TEST_CONNECTION_SUCCESS)) {
			validProductID = true;
			urlMatch = true;
		} else if (StringUtil.same(valueData, MessageUtil.TEST_CONNECTION_INVALID_ID)) {
			validProductID = false;
			urlMatch = false;
		} else if (StringUtil.same(valueData, MessageUtil.TEST_CONNECTION_URL_MISMATCH)) {
			validProductID = true;
			urlMatch = false;
		} else {
			logger.info(
					"TestConnection response failure - unknown status value = '{}'.",
					valueData);
			return false;
		}

		// Response config is applied only after a recognised status.
		processResponseConfig();
		return true;
	}
}

/*
 * Asks the server whether messages of a given type are waiting, and records the answer. The base
 * class sends what buildRequest writes, then calls processResponseDo with the parsed reply lines.
 * The getters then report the count, the type and the text, and a count of -1 means no count has
 * been read yet.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.RUIMessageType;
import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.section.SectionUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.StringUtil;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class CheckMessage extends MessageBase {

	private static final Logger logger = DebugLog.getLogger(CheckMessage.class, Level.INFO);

	private final RUIMessageType checkType;
	/**
	 * Stays -1 until a count tag is parsed, and is reset to 0 when a later required tag is
	 * missing.
	 */
	private int responseMessageCount;
	private RUIMessageType responseMessageType;
	private String responseMessage;

	public CheckMessage(SDKManagers managers, RUIMessageType checkType) {
		super(managers.getConfigManager(), managers.getConfigManager().getEffectiveURL() + MessageUtil.ADDITIONAL_URL_PATH, MessageUtil.REQUEST_TYPE_CHECK_MESSAGE);
		this.checkType = checkType;
		this.responseMessageCount = -1;
		// Starts as the requested type, and goes back to it whenever the reply has no usable
		// count, type or message.
		this.responseMessageType = checkType;
		this.responseMessage = "";
	}

	public int getMessageCount() {
		return this.responseMessageCount;
	}

	public RUIMessageType getMessageType() {
		return this.responseMessageType;
	}

	public String getMessage() {
		return this.responseMessage;
	}

	@Override
	protected boolean buildRequest() {
		if (this.payload.length() != 0) this.payload.delete(0, this.payload.length());
		this.payload.append(MessageUtil.formatRequestStandardPayload(this.configManager, this.requestType, true));
		// The request carries only the numeric id of the requested type, placed in the requestdata
		// section after the standard fields.
		String msgType = StringUtil.toString(this.checkType.getId());
		this.payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_requestdata));
		this.payload.append(SectionUtil.formatTaggedValue(SectionUtil.CHECK_MESSAGE_TAG_msgType, msgType));
		return true;
	}

	@Override
	protected boolean processResponseDo() throws ConcurrencyException {
    logger.info("Check processResponseDo.");
		if (this.responseLines.isEmpty()) return false;
		MutableObject<String> value = new MutableObject<>("");
		MutableInt count = new MutableInt(0);
		// A missing or non-numeric count fails the reply and leaves the count at -1.
		if (!(MessageUtil.findTaggedLine(this.responseLines, MessageUtil.TAG_count, value) && StringUtil.fromString(value.toString(), count))) {
			this.responseMessageType = this.checkType;
			return false;
		}
		this.responseMessageCount = count.intValue();
		// With zero waiting messages no type or message tag is needed; only the config section is
		// applied.
		if (this.responseMessageCount == 0) {
			processResponseConfig();
			this.responseMessageType = this.checkType;
			return true;
		}
		MutableInt type = new MutableInt(0);
		// A positive count without a numeric type tag counts as a failure, and the count drops to
		// 0.
		if (!(MessageUtil.findTaggedLine(this.responseLines, MessageUtil.TAG_type, value) && StringUtil.fromString(value.toString(), type))) {
			this.responseMessageType = this.checkType;
			this.responseMessageCount = 0;
			return false;
		}
		this.responseMessageType = computeMessageType(type.intValue());

		// The message text is required too; on failure the type computed above is undone, but
		// earlier message text is kept.
		if (!MessageUtil.findTaggedLine(this.responseLines, MessageUtil.TAG_message, value)) {
			this.responseMessageType = this.checkType;
			this.responseMessageCount = 0;
			return false;
		}
		this.responseMessage = value.toString();
		processResponseConfig();
		return true;
	}

	/**
	 * Maps the server's type code: 1 gives TEXT, 2 gives URL, and any other number, such as 0 or
	 * 3, gives ANY.
	 */
	private RUIMessageType computeMessageType(int value) {
		RUIMessageType rc = RUIMessageType.ANY;
		switch (value) {
			case 1:
				rc = RUIMessageType.TEXT;
				break;
			case 2:
				rc = RUIMessageType.URL;
				break;
			default:
				break;
		}
		return rc;
	}

}

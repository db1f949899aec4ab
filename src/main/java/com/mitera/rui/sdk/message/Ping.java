/*
 * Sends a ping to the effective URL plus the request path. It carries the standard header, with
 * client ID and config version, followed by the fingerprint payload. The reply counts as success
 * only when its STATUS value matches OK, and only then are the reply's config items processed.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.StringUtil;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

//handle a ping message.
public class Ping extends MessageBase {

    private static final Logger logger = DebugLog.getLogger(Ping.class, Level.INFO);

    private final SDKManagers managers;

    public Ping(SDKManagers managers) {
        super(managers.getConfigManager(),
                managers.getConfigManager().getEffectiveURL() + MessageUtil.ADDITIONAL_URL_PATH,
                MessageUtil.REQUEST_TYPE_PING);
        this.managers = managers;
    }

    @Override
    protected boolean buildRequest() {
        //build the payload.
        if(payload.length() != 0) {
            // Clearing first means that calling buildRequest again starts from an empty payload
            // instead of appending to the last one.
            payload.delete(0, payload.length());
        }
        payload.append(MessageUtil.formatRequestStandardPayload(configManager, requestType, true));
        payload.append(managers.getSectionManager().getFingerprint().getFormattedPayload());
        return true;
    }

    @Override
    protected boolean processResponseDo() throws ConcurrencyException {
        logger.info("Ping processResponseDo.");
        //parse the "status:" line.
        MutableObject<String> status = new MutableObject<>("");
        // For a line "STATUS:OK", findTaggedLine strips the tag and yields "OK". A reply with no
        // STATUS line, or with any other value, returns false before the config is touched.
        if(!MessageUtil.findTaggedLine(responseLines, MessageUtil.TAG_status, status) || !StringUtil.same(status.toString(), MessageUtil.PING_SUCCESS)) {
            logger.info("Ping response failure.");
            return false;
        }
        processResponseConfig();
        return true;
    }
}

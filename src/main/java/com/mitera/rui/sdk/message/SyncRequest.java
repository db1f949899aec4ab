/*
 * Sends a sync request made of the standard header and the section manager's payload, then acts on
 * the server's reply. Any config items and reachout section in the reply are handled first,
 * whatever the outcome. The INSTRUCTION value then decides the rest. NOLOG does nothing more, and
 * PURGELOG computes the log file list for the caller to read through getFileList. UPLOAD closes
 * the current log file, computes the list and sends it at once through a SyncUpload to the URL
 * given in the reply.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.core.LogWriter;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

//handle a sync request message.
public class SyncRequest extends MessageBase {

    private static final Logger logger = DebugLog.getLogger(SyncRequest.class, Level.INFO);

    private final SDKManagers managers;
    private final LogWriter logWriter;
    private final boolean reachout;
    private final boolean optOut;

    public SyncRequest(SDKManagers managers, LogWriter logWriter, boolean reachout, boolean optOut) {
        super(managers.getConfigManager(),
                managers.getConfigManager().getEffectiveURL() + MessageUtil.ADDITIONAL_URL_PATH,
                MessageUtil.REQUEST_TYPE_SYNC_REQUEST);
        this.managers = managers;
        // Starts empty, so getFileList returns an empty list for a NOLOG reply or for a reply
        // rejected before any file list is computed.
        files = new ArrayList<>();
        this.logWriter = logWriter;
        this.reachout = reachout;
        this.optOut = optOut;
    }

    private List<String> files;
    public List<String> getFileList() {
        return files;
    }

    @Override
    protected boolean buildRequest() {
        //build the payload.
        if(payload.length() != 0) {
            payload.delete(0, payload.length());
        }
        payload.append(MessageUtil.formatRequestStandardPayload(configManager, requestType, true));
        payload.append(managers.getSectionManager().getFormattedPayload(reachout, optOut));
        return true;
    }

    @Override
    protected boolean processResponseDo() throws ConcurrencyException {
        logger.info("SyncRequest processResponseDo.");
        // Config and reachout are processed before the instruction is checked, so they take effect
        // even when the reply is then rejected. The reachout result is ignored.
        processResponseConfig();

        MessageUtil.processReachOutSection(responseLines, managers.getReachOutManager());

        MutableObject<String> value = new MutableObject<>("");
        if(!MessageUtil.findTaggedLine(responseLines, MessageUtil.TAG_instruction, value)) {
            logger.error("SyncRequest response failure - no instruction tag.");
            return false;
        }
        String instruction = value.toString();

        if(StringUtil.same(instruction, MessageUtil.SYNC_INSTRUCTION_NOLOG)) {
            logger.info("Instruction NOLOG found.");
            return true;
        }
        if(StringUtil.same(instruction, MessageUtil.SYNC_INSTRUCTION_PURGELOG)) {
            logger.info("Instruction PURGELOG found.");
            files = logWriter.computeFileList(true, true);
            return true;
        }
        // Any INSTRUCTION value other than NOLOG, PURGELOG or UPLOAD fails the request.
        if(!StringUtil.same(instruction, MessageUtil.SYNC_INSTRUCTION_UPLOAD)) {
            logger.info("SyncRequest response failure - unknown instruction value = '{}'.", instruction);
            return false;
        }
        logger.info("Instruction UPLOAD found.");

        //if we are upload we need to parse url first.
        if(!MessageUtil.findTaggedLine(responseLines, MessageUtil.TAG_url, value)) {
            logger.error("SyncRequest response failure - no URL tag.");
            return false;
        }
        // The value holder is reused for the URL. The search above succeeded and overwrote it, so
        // it no longer holds the instruction.
        String url = value.toString();
        logger.info("Found URL = '{}'.", url);

        try {
            //close out current file and determine list of file names for upload.
            logWriter.finishFile();
            files = logWriter.computeFileList(true, true);

            //make the upload message.
            logger.info("Making upload request to upload URL = '{}'; numfiles = {}.", url, files.size());
            // The upload goes to the URL taken from this reply, not to the effective URL. This
            // request's result is whatever the upload's makeRequest returns.
            SyncUpload upload = new SyncUpload(managers, url, files);
            return upload.makeRequest();
        } catch (RUIException ex) {
            logger.error("SyncRequest caught exception in finishFile processResponseDo: ", ex);
            // A RUIException from any step in this block is wrapped, with the original as cause,
            // into the ConcurrencyException this method declares.
            throw new ConcurrencyException(ex.getMessage(), ex);
        }
    }
}

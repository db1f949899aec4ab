/*
 * Builds and handles the registration request. It is sent to the app's client-supplied call-home
 * URL plus the request path, not to the effective URL that the other messages here use. The
 * request carries the standard header followed by the section manager's payload, shaped by the
 * reachout and opt-out flags. The reply must yield a client ID. Config updates are then applied to
 * the config file and saved, and any reachout section is passed on.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.util.DebugLog;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

//handle a newRegistration message.
public class NewRegistration extends MessageBase {

    private static final Logger logger = DebugLog.getLogger(NewRegistration.class, Level.INFO);

    private final SDKManagers managers;
    private final boolean reachout;
    private final boolean optOut;

    public NewRegistration(SDKManagers managers, boolean reachout, boolean optOut) {
        super(managers.getConfigManager(),
                managers.getConfigManager().getApp().clientSuppliedCallHomeURL + MessageUtil.ADDITIONAL_URL_PATH,
                MessageUtil.REQUEST_TYPE_NEW_REG);
        this.managers = managers;
        this.reachout = reachout;
        this.optOut = optOut;
    }

    @Override
    protected boolean buildRequest() {
        //build the payload.
        if(payload.length() != 0) {
            payload.delete(0, payload.length());
        }
        // Passing false leaves out the client ID and config version tags, which Ping, QueryLicense
        // and SyncRequest all include.
        payload.append(MessageUtil.formatRequestStandardPayload(configManager, requestType, false));
        payload.append(managers.getSectionManager().getFormattedPayload(reachout, optOut));
        return true;
    }

    @Override
    protected boolean processResponseDo() throws ConcurrencyException {
        logger.info("NewReg processResponseDo.");
        //extract clientID.
        if(!MessageUtil.processClientIDLine(responseLines, managers.getConfigManager().getFile())) {
            logger.error("NewReg no client id found.");
            return false;
        }
        logger.info("NewReg client id = '{}'.", managers.getConfigManager().getFile().getClientID());

        //extract the configuration updates.
        MessageUtil.processConfigSection(responseLines, managers.getConfigManager().getFile());

        //take config updates and pass them to ConfigFile for saving to file.
        managers.getConfigManager().getFile().processFileSave();

        //extract the reachout information and send it to the reachout manager.
        MessageUtil.processReachOutSection(responseLines, managers.getReachOutManager());

        return true;
    }
}

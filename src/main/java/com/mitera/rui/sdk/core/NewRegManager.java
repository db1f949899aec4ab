/*
 * Registers a new client in the background. A RUIThread built with the configured retry interval
 * and attempt maximum calls run(), which tries a NewRegistration only while attempts remain, no
 * client ID is stored and the permanent-disable flag is clear. doNewReg counts the attempt, sends
 * the request and reports to the completion handler held in SDKManagers, either on success or once
 * the count reaches the maximum. stop() and join() only act on the thread; neither waits on the
 * other.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.concurrency.RUIRunnable;
import com.mitera.rui.sdk.concurrency.RUIThread;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.message.NewRegistration;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.TimeSpecVO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class NewRegManager implements RUIRunnable {
    private static final Logger logger = DebugLog.getLogger(NewRegManager.class, Level.ALL);

    private final SDKManagers managers;
    private final ConfigSettings configSettings;
    private final RUIThread newRegThread;
    /**
     * Counts doNewReg calls; set to the maximum on success so later run() calls skip the request.
     */
    private int attempt;
    private final boolean optOut;

    public NewRegManager(SDKManagers managers, ConfigSettings configSettings, boolean optOut) throws ConcurrencyException {
        this.managers = managers;
        this.configSettings = configSettings;
        newRegThread = new RUIThread(this, "NewReg", new TimeSpecVO(configSettings.getNewRegRetrySec(), 0), configSettings.getNewRegRetryAttemptMax());
        attempt = 0;
        this.optOut = optOut;
        newRegThread.start();
    }

    @Override
    protected void finalize() throws Throwable {
        logger.info("NewRegManager finalize.");
        try {
            if (newRegThread != null) {
                newRegThread.stop();
                newRegThread.join();
            }
            logger.info("NewRegManager finalize completed.");
        } catch(Exception ex) {
            logger.error("Exception swallowed in finalize: ", ex);
        } finally {
            super.finalize();
        }
    }

    public void stop() throws ConcurrencyException {
        if (newRegThread != null) {
            newRegThread.stop();
        }
    }

    public void join() throws ConcurrencyException {
        if (newRegThread != null) {
            newRegThread.join();
        }
    }

    @Override
    public void run() throws RUIException {
        logger.info("NewReg running attempt = {}.", attempt);
        // An empty client ID is what marks the client as not yet registered; once one is stored,
        // run() does nothing.
        if (attempt < configSettings.getNewRegRetryAttemptMax() &&
            managers.getConfigManager().getFile().getClientID().isEmpty()) {
            // When the permanent-disable flag is set the attempt is skipped without being counted.
            if (!managers.getConfigManager().getFile().getPermanentDisableFlag()) {
                doNewReg();
            }
        }
    }

    public boolean doNewReg() {
        boolean rc = false;
        try {
            // Counted before the request, so a request that throws still uses up an attempt.
            attempt++;
            // Reach out is requested only when the app config enables reachOutOnAutoSync and
            // ReachOutManager.allowReachOut() holds: empty queue, handler set and no stop pending.
            boolean reachOut = (managers.getConfigManager().getApp().reachOutOnAutoSync && managers.getReachOutManager().allowReachOut());
            // Opting out also disables Reach Out; the optOut flag is passed on to the Registration constructor
            reachOut = reachOut && !optOut;
            NewRegistration message = new NewRegistration(managers, reachOut, optOut);
            rc = message.makeRequest();
            if (rc) {
                // Pinning attempt at the maximum stops further run() attempts, and since rc is
                // true the block below does not also report RETRIES_EXHAUSTED.
                attempt = configSettings.getNewRegRetryAttemptMax();
                managers.getNewRegCompletionHandler().newRegCompleted(NewRegCompletionStatus.SUCCESS);
            }
        } catch(Exception ex) {
            logger.error("Exception swallowed in doNewReg/1: ", ex);
        }
        try {
            // Example with a maximum of 3: the third failed call makes attempt 3, so
            // RETRIES_EXHAUSTED is reported and true returned even though the request failed.
            if (!rc && attempt >= configSettings.getNewRegRetryAttemptMax()) {
                rc = true; // flag that we've transitioned to a completed situation
                managers.getNewRegCompletionHandler().newRegCompleted(NewRegCompletionStatus.RETRIES_EXHAUSTED);
            }
        } catch(Exception ex) {
            logger.error("Exception swallowed in doNewReg/2: ", ex);
        }
        // True means registration is finished, by success or exhaustion; false means another
        // attempt may follow.
        return rc;
    }
}

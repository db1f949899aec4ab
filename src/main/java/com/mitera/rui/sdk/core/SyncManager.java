/*
 * Runs periodic and on-demand syncing with a server on a background RUIThread. Each call to run
 * checks the config file and then chooses one path: abort on permanent disable, ping and clean up
 * during backoff, skip when an automatic run has not reached its time threshold, or call runSync.
 * manualSync shares the flags guarded by stateLock with run: it sets isManualSync, wakes the
 * thread, and can block on stateCV until run clears the flags and signals. runSync retries the
 * startup sync through startupAttempt, and doSync sends a SyncRequest, moves lastSync forward and
 * deletes the files the request reports.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.concurrency.RUIRunnable;
import com.mitera.rui.sdk.concurrency.RUIThread;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.message.Ping;
import com.mitera.rui.sdk.message.SyncRequest;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class SyncManager implements RUIRunnable {
    private static final Logger logger = DebugLog.getLogger(SyncManager.class, Level.ALL);

    // ------------------ Members

    private final Lock stateLock = new ReentrantLock();
    /**
     * Waiters must hold stateLock; run signals this condition at each of its exits so that blocked
     * manualSync callers can recheck the flags.
     */
    private final Condition stateCV = stateLock.newCondition();

    // ------------------ Managers
    private final SDKManagers managers;
    private final LogWriter logWriter;

    // ------------------ State
    private boolean allowedToRun;
    /**
     * True only between run's first and second locked sections, which covers any ping or sync that
     * the run performs.
     */
    private boolean syncRunning;

    /**
     * Volatile because runPing and runSync write it without holding stateLock, while
     * timeOfLastSync reads it under the lock.
     */
    private volatile TimeSpecVO lastSync;
    private final SyncMode mode;
    /**
     * Set by manualSync only when no sync is running, and cleared by run when it finishes, so it
     * marks one pending or active manual request.
     */
    private boolean isManualSync;
    /**
     * Only consulted while isManualSync is true; automatic runs use the app's reachOutOnAutoSync
     * instead.
     */
    private boolean manualSyncReachOut;
    /**
     * Counts runSync calls made before startupSyncComplete becomes true; it is never reset.
     */
    private int startupAttempt;
    private boolean startupSyncComplete;

    // ---------------- Thread(s)

    private final RUIThread autoSyncThread;

    // ------------------ Construction/Reset

    public SyncManager(SDKManagers managers, LogWriter logWriter, TimeSpecVO lastSync, SyncMode mode) throws ConcurrencyException {
        this.managers = managers;
        this.logWriter = logWriter;

        this.allowedToRun = true;
        this.syncRunning = false;

        this.lastSync = lastSync;
        this.mode = mode;
        this.isManualSync = false;
        this.manualSyncReachOut = false;
        this.startupAttempt = 0;
        this.startupSyncComplete = false;

        // The thread's dwell comes from the auto sync check dwell seconds in settings, and run is
        // the runnable it is given.
        this.autoSyncThread = new RUIThread(this, "SyncManager", new TimeSpecVO(managers.getConfigManager().getSettings().getAutoSyncCheckDwellSec(), 0));
        logger.info("SyncManager instantiated with lastSync time of {}, now is {}.", lastSync.sec, TimeUtil.now().sec);

        // Started only after every field is assigned, because run reads those fields.
        this.autoSyncThread.start();
    }


    /**
     * Stops and joins the thread, then logs and swallows any exception so that super.finalize
     * still runs.
     */
    protected void finalize() throws Throwable {
        logger.info("SyncManager finalize.");
        try {
            if (autoSyncThread != null) {
                autoSyncThread.stop();
                autoSyncThread.join();
            }
            logger.info("SyncManager finalize completed.");
        }
        catch (Exception ex) {
            logger.error("Exception swallowed in finalize: ", ex);
        }
        finally {
            super.finalize();
        }
    }


    /**
     * This does not clear allowedToRun; only manualSync called with isStop set does that.
     */
    public void stop() throws ConcurrencyException { if (autoSyncThread != null) { autoSyncThread.stop(); } }
    public void join() throws ConcurrencyException { if (autoSyncThread != null) { autoSyncThread.join(); } }

    // ------------------ Threads

    public void run() throws RUIException {

        logger.info("SyncManager run - started.");
        ConfigFile configFile = managers.getConfigManager().getFile();

        boolean autoSyncThresholdMet = false;
        stateLocker();
        try {
            // syncRunning is never set here, and the flags are cleared and a signal is sent so
            // that a manualSync waiter does not block forever.
            if (configFile.getPermanentDisableFlag()) {
                logger.info("Sync run - aborted permanent disable.");
                syncRunning = false;
                isManualSync = false;
                manualSyncReachOut = false;
                logger.info("SyncManager run - notifying.");
                stateCV.signalAll();  // Only for manualSync wait notify listeners.
                return;
            }
            // Example: a threshold of 30 minutes is 1800 seconds, so a lastSync 2000 seconds old
            // meets it and one 1000 seconds old does not.
            autoSyncThresholdMet = TimeUtil.sub(TimeUtil.now(), lastSync).sec >= configFile.getAutoSyncTimeThresholdMin() * 60;
            syncRunning = true;
        }
        catch (IllegalMonitorStateException ex) {
            logger.error("IllegalMonitorState exception in SyncManager.run/signal1: ", ex);
            throw new ConcurrencyException("IllegalMonitorState exception in SyncManager.run/signal1: " + ex.getMessage(), ex);
        }
        finally {
            stateUnlocker("run()/1");
        }

        // Backoff takes priority even over a manual request, so only a ping and log cleanup happen
        // in that case.
        if (configFile.isDuringBackoff()) {
            logger.info("SyncManager run - sync not run during backoff.");
            runPing();
        }

        else if (!isManualSync && !autoSyncThresholdMet) {
            logger.info("SyncManager run - aborted auto sync threshold not reached.");
        }

        else {
            // Reach out needs a handler that is set and ready, and then either the caller's manual
            // flag or the app's auto sync setting.
            boolean reachOut = managers.getReachOutManager().isHandlerSet() && managers.getReachOutManager().isHandlerReadyForNext();
            if (isManualSync) {
                reachOut = reachOut && manualSyncReachOut;
            }
            else {
                reachOut = reachOut && managers.getConfigManager().getApp().reachOutOnAutoSync;
            }

            logger.info("SyncManager run - running with ReachOut = {}.", StringUtil.toString(reachOut));
            runSync(reachOut);
        }

        stateLocker();
        try {
            syncRunning = false;
            isManualSync = false;
            manualSyncReachOut = false;
            logger.info("SyncManager run - completed notifying.");
            // A manualSync waiter in its untimed loop wakes here and finds both isManualSync and
            // syncRunning false.
            stateCV.signalAll(); // At the end, for manual sync it will be notified.
        }
        catch (IllegalMonitorStateException ex) {
            logger.error("IllegalMonitorState exception in SyncManager.run/signal2: ", ex);
            throw new ConcurrencyException("IllegalMonitorState exception in SyncManager.run/signal2: " + ex.getMessage(), ex);
        }
        finally {
            stateUnlocker("run()/2");
        }
    }

    // ------------------ Query

    public boolean isSyncRunning() throws ConcurrencyException { stateLocker(); try { return syncRunning; } finally { stateUnlocker("isSyncRunning()"); } }
    public TimeSpecVO timeOfLastSync() throws ConcurrencyException { stateLocker(); try { return lastSync; } finally { stateUnlocker("timeOfLastSync()"); } }

    // ------------------ Manipulate

    public boolean manualSync(boolean manualSyncReachOut) throws ConcurrencyException {
        // A zero relative time means an untimed wait whenever this call waits at all.
        return manualSync(manualSyncReachOut, new TimeSpecVO(0,0), false);
    }

    public boolean manualSync(boolean manualSyncReachOut, final TimeSpecVO rel) throws ConcurrencyException {
        return manualSync(manualSyncReachOut, rel, false);
    }


    // Return value:
    // false if running is no longer allowed or the wait for completion timed out, true otherwise.
    // A zero relative time waits indefinitely for the sync to complete.
    public boolean manualSync(boolean manualSyncReachOut, final TimeSpecVO rel, boolean isStop) throws ConcurrencyException {
        stateLocker();
        try {
            if (!allowedToRun) return false;

            // Stopping always waits; otherwise it waits only when the settings say manual sync is
            // not asynchronous.
            final boolean waitForCompletion = isStop || !managers.getConfigManager().getSettings().getManualSyncIsAsyncFlag();

            // When a sync is already running, no new request is queued, and a waiting caller just
            // waits for the current run to end.
            if (!syncRunning) {
                isManualSync = true;
                this.manualSyncReachOut = manualSyncReachOut;
                autoSyncThread.wake();
            }

            if (!waitForCompletion) {
                // There may still be a sync running - that we just started - but will be completing in the background.
                return true;
            }

            boolean rc = false;
            if (rel.sec == 0 && rel.usec == 0) {
                // The loop handles spurious wakeups and keeps waiting until run has cleared both
                // flags.
                while (isManualSync || syncRunning) {
                    stateCV.await();
                }
                rc = true;
            }
            else {
                // A single timed wait without a loop returns false on timeout and true on any
                // signal, including one from an earlier run ending.
                rc = stateCV.await(TimeUtil.fullAsMicro(rel), TimeUnit.MICROSECONDS);
            }

            if (isStop) {
                // Once we are final stopped - don't allow further actions to run or change state.
                allowedToRun = false;
            }

            return rc;
        }
        catch (InterruptedException ex) {
            logger.error("Interrupted exception in SyncManager.manualSync: ", ex);
            throw new ConcurrencyException("Interrupted exception in SyncManager.manualSync: " + ex.getMessage(), ex);
        }
        finally {
            stateUnlocker("manualSync()");
        }
    }

    // ------------------ Internals

    private void runPing() throws RUIException {
        // With no communications or opting out, no ping is sent and no logs are cleaned; only
        // lastSync is moved to now.
        if (mode == SyncMode.NO_COMMUNICATIONS || mode == SyncMode.OPTING_OUT) {
            logger.info("RunPing - ignored due to opt out.");
            lastSync = TimeUtil.now();
            return;
        }

        logger.info("RunPing - starting.");

        // Close the current log file and delete the files reported by the log writer.
        logWriter.finishFile();
        List<String> files = logWriter.computeFileList(true, true);
        logger.info("RunPing - detected {} files to delete.", files.size());
        deleteFiles(files);

        // Example: with a ping dwell of 3600, a lastSync 3000 seconds old sends no ping and one
        // 4000 seconds old does. lastSync moves to now whatever makeRequest returns.
        if (TimeUtil.sub(TimeUtil.now(), lastSync).sec > managers.getConfigManager().getSettings().getPingDwellSec()) {
            logger.info("RunPing - sending ping message to server.");
            Ping ping = new Ping(managers);
            ping.makeRequest();
            lastSync = TimeUtil.now();
        }

        logger.info("RunPing - exiting.");
    }


    // - Opt out / no communications: no sync, only the sync time is updated.
    // - Normal:
    //   - Until a startup sync succeeds, sync on every Nth attempt up to the configured maximum of attempts.
    //   - Otherwise just do a 'normal' sync.
    private void runSync(boolean reachOut) throws RUIException {

        logger.info("RunSync - starting.");

        // Before startup completes, only NO_COMMUNICATIONS is skipped, so OPTING_OUT still reaches
        // doSync and sends its opt-out request.
        if (!startupSyncComplete && mode == SyncMode.NO_COMMUNICATIONS) {
            logger.info("RunSync (pre startup complete) - ignored due to opt out.");
            lastSync = TimeUtil.now();
            return;
        }

        if (startupSyncComplete && (mode == SyncMode.NO_COMMUNICATIONS || mode == SyncMode.OPTING_OUT)) {
            logger.info("RunSync (post startup complete) - ignored due to opt out.");
            lastSync = TimeUtil.now();
            return;
        }

        // After startup, doSync's result is ignored; a failure leaves lastSync unchanged, so the
        // threshold stays met on the next run.
        if (startupSyncComplete) {
            doSync(reachOut);
            return;
        }

        // Post-increment means the check uses the old count. Example: with modulo 3, calls at
        // counts 0, 3 and 6 sync and the rest skip. A modulo of zero throws ArithmeticException.
        if (startupAttempt++ % managers.getConfigManager().getSettings().getAutoSyncAtStartupRetryAttemptModulo() == 0) {
            if (doSync(reachOut)) {
                startupSyncComplete = true;
            }
        }

        // All that is left - is if the doSync failed - and if that is the case -
        // once we reach the attempt limit - then we just give up.
        if (startupAttempt >= managers.getConfigManager().getSettings().getAutoSyncAtStartupRetryAttemptMax()) {
            startupSyncComplete = true;
        }

        logger.info("RunSync - exiting.");
    }


    // true if the sync succeeded.
    private boolean doSync(boolean reachOut) throws ConcurrencyException {
        if (mode == SyncMode.NO_COMMUNICATIONS) return false;
        final boolean optOut = mode == SyncMode.OPTING_OUT;

        // Reach out is always turned off when opting out, and the opt-out flag goes to the
        // request.
        SyncRequest sync = new SyncRequest(managers, logWriter, reachOut && !optOut, optOut);
        boolean rc = sync.makeRequest();
        logger.info("Sync complete - rc = {}.", StringUtil.toString(rc));
        if (!rc) {
            // Report failure so retries continue.
            return false;
        }

        // Runs under stateLock so that the lastSync update and the cleanup do not interleave with
        // manualSync or the query methods.
        stateLocker();
        try {
            // Always update timeLastSync so that normal sync based on interval kicks in.
            lastSync = TimeUtil.now();
            logger.info("Sync getting file list.");

            List<String> files = sync.getFileList();
            // The transient feature seen list is cleared only when the server returns files to
            // delete.
            if (!files.isEmpty()) {
                managers.getConfigManager().getFile().clearTransientFeatureSeenlist();
                deleteFiles(files);
            }
            return true;
        }
        finally {
            stateUnlocker("doSync()");
        }
    }


    /**
     * Each name is resolved to a full path through the app, and a failed delete is only logged, so
     * the loop continues with the next file.
     */
    private void deleteFiles(List<String> files)
    {
        logger.info("Deleting files = {}.", files.size());
        for (int ii = 0; ii < files.size(); ++ii) {
            final String file = managers.getConfigManager().getApp().fullPathName(files.get(ii));
            final boolean del = FileUtil.deleteFile(file);
        	logger.info("Deleting file '{}', rc = {}.", file, StringUtil.toString(del));
        }
    }

    // ------------------ Lock Helpers

    private void stateLocker() { stateLock.lock(); }

    /**
     * Unlocking without holding the lock raises IllegalMonitorStateException, which is logged and
     * rethrown as ConcurrencyException with the caller's tag.
     */
    private void stateUnlocker(final String tag) throws ConcurrencyException {
        try { stateLock.unlock(); }
        catch (IllegalMonitorStateException ex) {
            final String msg = "SyncManager." + tag + " IllegalMonitorState exception " + ex.getMessage();
            logger.error(msg, ex);
            throw new ConcurrencyException(msg, ex);
        }
    }
}

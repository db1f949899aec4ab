/*
 * Detects jumps in the wall clock by comparing the times of successive runs of a background thread
 * whose dwell is CHECK_DURATION_SECONDS. Each run measures the seconds since checkTime and, if the
 * gap falls outside the check interval plus or minus the tolerance, enqueues an EventTimeWarp
 * carrying that gap and the app session id. checkTime is the only state run carries between calls:
 * zero means no baseline yet, and every path moves it to the current time.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.concurrency.RUIRunnable;
import com.mitera.rui.sdk.concurrency.RUIThread;
import com.mitera.rui.sdk.tracking.event.EventTimeWarp;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class TimeWarpDetector implements RUIRunnable {
    private static final Logger logger = DebugLog.getLogger(TimeWarpDetector.class, Level.ALL);

    /**
     * This is also the thread's dwell, so it is the gap expected between two runs.
     */
    public final static int CHECK_DURATION_SECONDS = 60;
    public final static int TOLERANCE_SECONDS = 2;   // Allowed drift beyond the check interval before a time warp is reported.

    // ------------------ Members

    private final SDKManagers managers;

    // ---------------- Thread(s)

    private final RUIThread timeWarpThread;

    // ------------------ State

    private TimeSpecVO checkTime;

    // ------------------ Construction/Reset

    public TimeWarpDetector(SDKManagers managers) throws ConcurrencyException {
        this.managers = managers;
        this.timeWarpThread = new RUIThread(this, "TimeWarpDetector", new TimeSpecVO(CHECK_DURATION_SECONDS, 0));
        // A zero sec value means no baseline yet, and run uses it to detect the first check.
        this.checkTime = new TimeSpecVO(0, 0);
        this.timeWarpThread.start();
    }


    protected void finalize() throws Throwable {
        logger.info("TimeWarpDetector finalize.");
        try {
            if (timeWarpThread != null) {
                timeWarpThread.stop();
                timeWarpThread.join();
            }
            logger.info("TimeWarpDetector finalize completed.");
        }
        catch (Exception ex) {
            logger.error("Exception swallowed in finalize: ", ex);
        }
        finally {
            super.finalize();
        }
    }


    public void stop() throws ConcurrencyException { if (timeWarpThread != null) { timeWarpThread.stop(); }  }
    public void join() throws ConcurrencyException { if (timeWarpThread != null) { timeWarpThread.join(); } }

    // ------------------ Threads

    @Override
    public void run() throws RUIException {
        // The baseline is reset while disabled or in backoff, so the time spent skipped is not
        // reported as a warp on the next active check.
        if (managers.getConfigManager().getFile().getPermanentDisableFlag()) { this.checkTime = TimeUtil.now(); return; }
        if (managers.getConfigManager().getFile().isDuringBackoff()) { this.checkTime = TimeUtil.now(); return; }

        // The first run only records a baseline, because there is no earlier time to compare
        // against.
        if (this.checkTime.sec == 0) {
            this.checkTime = TimeUtil.now();
            return;
        }

        TimeSpecVO now = TimeUtil.now();
        long diff = now.sec - checkTime.sec;

        // With the 60 second interval and 2 second tolerance, gaps from 58 to 62 pass. Example: 65
        // reports 65, 58 passes, and -3 (the clock set back) reports -3.
        if (diff > CHECK_DURATION_SECONDS+TOLERANCE_SECONDS || diff < CHECK_DURATION_SECONDS-TOLERANCE_SECONDS) {
            managers.getEventManager().enqueue(new EventTimeWarp(diff, managers.getConfigManager().getApp().appSessionID));
        }

        // The baseline always moves forward, so each check measures only the latest interval.
        this.checkTime = now;
    }

}

/*
 * Moves queued events from the event manager into a log file on a background RUIThread built with
 * the configured log-writer dwell time. Each run drains every event queued at that moment into one
 * writeEvents call, or only touches the file when none are queued. finishFile and stop flush once
 * more on the caller's thread before closing the current file. run, finishFile and stop share the
 * instance monitor, so a manual flush never overlaps one made by the thread.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.concurrency.RUIRunnable;
import com.mitera.rui.sdk.concurrency.RUIThread;
import com.mitera.rui.sdk.tracking.LogFile;
import com.mitera.rui.sdk.tracking.event.EventInfo;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.TimeSpecVO;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class LogWriter implements RUIRunnable {
    private static final Logger logger = DebugLog.getLogger(LogWriter.class, Level.ALL);

    private SDKManagers managers;
    private LogFile logFile;
    private RUIThread logWriterThread;

    public LogWriter(SDKManagers managers, LogFile logFile) throws ConcurrencyException {
        this.managers = managers;
        this.logFile = logFile;

        // Both fields are assigned before start() so the thread sees them on its first run.
        logWriterThread = new RUIThread(this, "LogWriter", new TimeSpecVO(managers.getConfigManager().getSettings().getLogWriterDwellSec(), 0));
        logWriterThread.start();
    }

    @Override
    protected void finalize() throws Throwable {
        logger.info("LogWriter finalize.");
        try {
            if (logWriterThread != null) {
                logWriterThread.stop();
                logWriterThread.join();
            }
            logger.info("LogWriter finalize completed.");
        } catch(Exception ex) {
            logger.error("Exception swallowed in finalize: ", ex);
        } finally {
            super.finalize();
        }
    }

    public List<String> computeFileList(boolean includeActive, boolean onlyStalledActive) {
        return logFile.computeFileList(includeActive, onlyStalledActive);
    }

    /**
     * run() comes first so events queued up to this call land in the file being finished rather
     * than in the next one.
     */
    public synchronized void finishFile() throws RUIException {
        logger.info("LogWriter finishFile.");
        run();
        logFile.finishFile();
    }

    /**
     * Stops the thread, then does a final flush and finish; it does not wait for the thread to
     * end, so call join() afterwards for that.
     */
    public synchronized void stop() throws RUIException {
        if (logWriterThread != null) {
            logWriterThread.stop();
            finishFile();
        }
    }

    public void join() throws ConcurrencyException {
        if (logWriterThread != null) {
            logWriterThread.join();
        }
    }

    @Override
    public synchronized void run() throws RUIException {
        logger.info("LogWriter run started.");

        List<EventInfo> events = new ArrayList<>(32);
        EventInfo event = null;

        // The loop ends only when dequeue returns null, so events added while draining are picked
        // up in the same run.
        while (null != (event = managers.getEventManager().dequeue()))
            events.add(event);

        if (!events.isEmpty()) {
            logFile.writeEvents(events);
        }
        else {
            // An empty drain still touches the file instead of leaving it alone.
            logFile.touchFile();
        }

        logger.info("LogWriter run finished; wrote {} events.", events.size());
    } // run()
}

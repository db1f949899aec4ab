/*
 * Queues reach-out display requests and hands them one at a time, in arrival order, to an
 * application-supplied RUIReachOutHandler on a dispatch RUIThread built with
 * CHECK_DURATION_SECONDS; reachOut() wakes it early. All queue and handler access goes through
 * stateLock, but handle() runs outside the lock so callers can keep queueing while it runs. An
 * entry stays at the head until its handler call finishes, which keeps allowReachOut() false
 * meanwhile. start() must be called for dispatch to begin; stop() stops the thread and closes the
 * handler once any handle() call in progress has returned.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.RUIReachOutHandler;
import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.concurrency.RUIRunnable;
import com.mitera.rui.sdk.concurrency.RUIThread;
import com.mitera.rui.sdk.networking.StopMonitor;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.ArrayDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ReachOutManager implements RUIRunnable {
    public static final int CHECK_DURATION_SECONDS = 60;
    /**
     * Sleep between polls of readyForNext() in callHandler and of launchReturned in callCloser.
     */
    public static final int READY_FOR_NEXT_DWELL_SECONDS = 1;
    private static final Logger logger = DebugLog.getLogger(ReachOutManager.class, Level.ALL);

    /**
     * Guards handler and queue. A ReentrantLock must be unlocked by the thread that locked it,
     * otherwise unlock throws IllegalMonitorStateException, which stateUnlocker wraps.
     */
    private Lock stateLock = new ReentrantLock();

    private StopMonitor stopMonitor;
    private RUIReachOutHandler handler;
    private RUIThread reachOutDispatchThread;
    private ArrayDeque<ReachOutTO> queue;
    /**
     * False only from the moment run() takes an entry for a handler until handle() returns or is
     * skipped. It is volatile because callCloser polls it while the dispatch thread sets it
     * outside the lock. It starts true so stop() with nothing dispatched closes at once.
     */
    private volatile boolean launchReturned;

    public ReachOutManager(StopMonitor stopMonitor) {
        // With no handler, run() still pops each entry without showing it, so requests queued
        // before setHandler are discarded.
        this(stopMonitor, null);
    }

    public ReachOutManager(StopMonitor stopMonitor, RUIReachOutHandler handler) {
        this.stopMonitor = stopMonitor;
        this.handler = handler;
        // The thread is only created here; nothing is dispatched until start() is called.
        this.reachOutDispatchThread = new RUIThread(this, "ReachOutManager", new TimeSpecVO(CHECK_DURATION_SECONDS, 0));
        this.queue = new ArrayDeque<ReachOutTO>();
        this.launchReturned = true;
    }

    @Override
    protected void finalize() throws Throwable {
        logger.info("ReachOutManager finalize.");
        try {
            reachOutDispatchThread.stop();
            reachOutDispatchThread.join();
            logger.info("ReachOutManager finalize completed.");
        } catch(Exception ex) {
            logger.error("Exception swallowed in finalize: ", ex);
        } finally {
            super.finalize();
        }
    }

    public void setHandler(RUIReachOutHandler handler) throws ConcurrencyException {
        stateLocker();
        try {
            this.handler = handler;
        } finally {
            stateUnlocker("setHandler()");
        }
    }

    public boolean isHandlerSet() throws ConcurrencyException {
        stateLocker();
        try {
            return handler != null;
        } finally {
            stateUnlocker("isHandlerSet()");
        }
    }

    public boolean isQueueEmpty() throws ConcurrencyException {
        stateLocker();
        try {
            return queue.isEmpty();
        } finally {
            stateUnlocker("isQueueEmpty()");
        }
    }

    public boolean isHandlerReadyForNext() throws ConcurrencyException {
        stateLocker();
        try {
            if (handler == null) {
                return false;
            }
            // readyForNext() is called while holding stateLock, so a slow handler here blocks
            // every other locked method.
            return handler.readyForNext();
        } finally {
            stateUnlocker("isHandlerReadyForNext()");
        }
    }

    public boolean allowReachOut() throws ConcurrencyException {
        stateLocker();
        try {
            // An entry still being handled keeps the queue non-empty, so a new reach out is
            // refused until run() pops it.
            return queue.isEmpty() && (handler != null) && !stopMonitor.shouldStop(false);
        } finally {
            stateUnlocker("allowReachOut()");
        }
    }

    public void reachOut(String width, String height, int position, String message) throws ConcurrencyException {
        stateLocker();
        try {
            logger.info("Received ReachOut...putting in queue.");
            // Appended at the tail while run() takes from the head; if wake fails the exception is
            // ignored and the entry waits for the next scheduled check.
            queue.addLast(new ReachOutTO(width, height, position, message));
            // Wake the thread early so the first event doesn't wait
            try { reachOutDispatchThread.wake(); } catch(Exception ex) { }
        } finally {
            stateUnlocker("reachOut()");
        }
    }

    public void start() throws ConcurrencyException {
        // No wake and no locking here
        if (reachOutDispatchThread != null) {
            reachOutDispatchThread.start();
        }
    }

    public void stop() throws ConcurrencyException {
        stateLocker();
        try {
            // callCloser may sleep while stateLock is held, so reachOut(), setHandler() and the
            // second half of run() block until the running handle() returns and close() completes.
            if (reachOutDispatchThread != null) {
                reachOutDispatchThread.stop();
                if (handler != null) {
                    callCloser(handler);
                }
            }
        } finally {
            stateUnlocker("stop()");
        }
    }

    /**
     * Not locked, so it can wait for the thread without holding stateLock.
     */
    public void join() throws ConcurrencyException {
        if (reachOutDispatchThread != null) {
            reachOutDispatchThread.join();
        }
    }

    @Override
    public void run() throws RUIException {
        logger.info("Checking ReachOut queue.");
        RUIReachOutHandler handlerToUse = null;
        stateLocker();
        ReachOutTO reachOut;
        try {
            if (queue.isEmpty()) {
                return;
            }
            // Peeked, not removed, so isQueueEmpty() and allowReachOut() keep seeing it while it
            // is handled.
            reachOut = queue.getFirst();

            handlerToUse = handler;
            if (handlerToUse != null) {
                // Set before the lock is released, so a stop() arriving during the handler call
                // waits in callCloser for it.
                launchReturned = false;
            }
        } finally {
            stateUnlocker("run()/1");
        }

        // Call out to the handler, if one is available, with the queued reachout info
        if (handlerToUse != null) {
            // Runs without the lock; callHandler logs its own exceptions, so the entry is popped
            // below even if the handler fails.
            callHandler(handlerToUse, reachOut.width, reachOut.height, reachOut.position, reachOut.message);
        }

        stateLocker();
        try {
            // The check matters because pop() throws NoSuchElementException on an empty deque.
            if (!queue.isEmpty()) {
                queue.pop();
            }
        } finally {
            stateUnlocker("run()/2");
        }
    }

    // ________________________________________________________________________
    // Private Methods

    private void callHandler(RUIReachOutHandler handlerToUse, String width, String height, int position, String message) {
        logger.info("ReachOut callHandler.");
        try {
            // When a stop is pending the entry is dropped without calling handle(); launchReturned
            // is reset so callCloser does not wait forever.
            if (stopMonitor.shouldStop(false)) {  // internal stop
                logger.info("Returning from callHandler - no call made due to stop.");
                launchReturned = true;
                return;
            }
            try {
                handlerToUse.handle(width, height, position, message);
            } finally {
                // In finally, so a handle() that throws still lets callCloser proceed.
                launchReturned = true;
            }
            // Blocks the dispatch thread, polling once per dwell second, until the handler can
            // take another entry; the entry stays queued until then.
            while(!handlerToUse.readyForNext()) {
                // Wait until the handler can take the next one
                logger.info("Waiting for handler to be readyForNext.");
                TimeUtil.sleep(new TimeSpecVO(READY_FOR_NEXT_DWELL_SECONDS, 0));
            }
        } catch(Exception ex) {
            logger.error("Unexpected exception in callHandler: ", ex);
        }
        logger.info("Returning from callHandler.");
    }

    private void callCloser(RUIReachOutHandler handlerToUse) {
        // Wait for any running handle() call to return, then close the handler
        logger.info("ReachOut callCloser.");
        try {
            // Polls each dwell second until no handle() call is pending, so close() never runs
            // during a launch.
            while(!launchReturned) {
                logger.info("Waiting for launchReturned.");
                TimeUtil.sleep(new TimeSpecVO(READY_FOR_NEXT_DWELL_SECONDS, 0));
            }
            handlerToUse.close();
        } catch(Exception ex) {
            logger.error("Unexpected exception in callCloser: ", ex);
        }
        logger.info("Returning from callCloser.");
    }

    // ________________________________________________________________________
    // State Locking Methods
    private void stateLocker() {
        // lock() waits without being interruptible, so the unlock in a finally block must always
        // follow.
        stateLock.lock();
    }

    private void stateUnlocker(String tag) throws ConcurrencyException {
        try {
            // The tag names the calling method in the logged and thrown message.
            stateLock.unlock();
        } catch(IllegalMonitorStateException ex) {
            // Wrap and rethrow as a checked exception
            String msg = "ReachOutManager." + tag + " IllegalMonitorState exception " + ex.getMessage();
            logger.error(msg, ex);
            throw new ConcurrencyException(msg, ex);
        }
    }

}

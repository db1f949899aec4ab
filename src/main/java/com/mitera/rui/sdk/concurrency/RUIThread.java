package com.mitera.rui.sdk.concurrency;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/////////////////////////////////////////////////////////////////////////
/**
 * <p>
 * <b>RUIThread</b> is a Java-compatible thread helper.
 * <p>
 * The primary features of this class are:
 * <ol>
 * <li>Single-shot threads that run to completion.</li>
 * <li>Recurrent threads that can execute {@code RUIRunnable.run()}</li> multiple times, and possess capabilities to:
 * <ul>
 * <li>Sleep/dwell between executions.</li>
 * <li>Put thread in pause state via {@code pause()}.</li>
 * <li>Put thread in running state via {@code wake()}.</li>
 * <li>Indicate thread is about to stop via {@code stop()} with matching {@code join()} to confirmation stop.</li>
 * <li>Get thread state and transistions to diagnose status and progress.</li>
 * </ul>
 * <li>Encapsulate Java's concurrency exceptions and present a clean and well-understood state machine for users to
 * follow.</li>
 * <li>Various thread management methods (start/run/join etc.) as fire-and-forget so that errors can be communicated
 * on a basic level (true/false).
 * 
 */
public class RUIThread implements Runnable {

	////////////////////////////////////////////////////////////////////////
	//
	// Static feilds.
	//
	////////////////////////////////////////////////////////////////////////

	// Logger.
	private static final Logger logger = DebugLog.getLogger(RUIThread.class, Level.ALL);

	////////////////////////////////////////////////////////////////////////
	//
	// Fields.
	//
	////////////////////////////////////////////////////////////////////////
	
	// Thread state.
	private ThreadState state;
	
	// Transition between thread states.
	// Used between threads, so must be read/written within state protected regions.
	private ThreadTransition transition;
	
	// The user (or inheriting subclass) code to run within this thread.
	private RUIRunnable task;

	// Name of thread.
	private String name;

	// If has been join()ed. As a caveat, users should be mindful that 
	//   stop() is essentially the same as join() in the sense that a thread
	//   that is being stopped can also not be restarted.
	private boolean hasBeenJoined;

	// If recurring thread, otherwise one-shot only.
	private boolean recurring;


	// Dwell time.
	private TimeSpecVO dwell;

	// OS thread object.
	private Thread osThread;

	// State lock - any outside-facing methods that perform actions and/or change
	//   state must exist in here since they involve both transition and state!
	private Lock stateLock;

	// State condition variable.
	private Condition stateCV;

	// Max executions. If this value is zero, then it implies that this thread
	//   will run indefinitely, until stop() is called.
	private int maxRuns;

	// Number of executions.
	private int numRuns;

	// Thread type name for logging error messages, etc.
	private static final String THREAD = "Thread";
	
	////////////////////////////////////////////////////////////////////////
	//
	// Constructors.
	//
	////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////
	/**
	 * <p>Non-recurring thread constructor. 
	 *
	 * @param name argument for {@code name}.
	 *
	 */
	public RUIThread(
		RUIRunnable task, String name) {
			// One-shot: dwell and maxRuns are stored but never consulted, since runLoop returns
			// after the single run.
			init(task, name, false, new TimeSpecVO(0,0), 0);
	}


	////////////////////////////////////////////////////////////////////////
	/**
	 * <p>Unlimited recurring thread constructor. 
	 *
	 * @param dwell argument for {@code dwell}.
	 * @param name  argument for {@code name}.
	 *
	 */
	public RUIThread(
		RUIRunnable task, String name, TimeSpecVO dwell) {
			// maxRuns 0 means no limit; the thread runs until stop() or join().
			this(task, name, dwell, 0);
	}


	////////////////////////////////////////////////////////////////////////
	/**
	 * <p>Recurring thread constructor. 
	 *
	 * @param dwell   argument for {@code dwell}.
	 * @param name    argument for {@code name}.
	 * @param maxRuns argument for {@code maxRuns}.
	 *
	 */
     public RUIThread(
          RUIRunnable task, String name, TimeSpecVO dwell, int maxRuns) {
                  // maxRuns counts every run including the first, e.g. 3 gives exactly three task
                  // runs; a negative value stops after the first run.
                  init(task, name, true, dwell, maxRuns);
     }



	////////////////////////////////////////////////////////////////////////
	//
	// Overrides.
	//
	////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////
	/**
     * 
     * @see java.lang.Object#finalize().
     *
     */
	@Override
	protected void finalize() throws Throwable {
		// Runs on the finalizer thread; for a started thread join() blocks it until the worker
		// ends, stopping a recurring thread first.
		try {
			// Nothing to join for never started or invalid threads;
			//   everything else is joined.
			if (state == ThreadState.IN_NEVER_STARTED || state == ThreadState.INVALID) {
				logger.info("Thread '{}' finalizer completed - nothing to do.", name);
			}
			else {
				join();
			}
		}
	    finally {
	        super.finalize();
	    }
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Public methods.
	//
	////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////
	/**
	 * Get the current thread state.
	 *
	 * @return the current thread state.
	 *
	 */
	public synchronized ThreadState getState() throws ConcurrencyException {
		// Callers are serialized by the object monitor as well; the worker thread only ever takes
		// stateLock, so that lock is what guards state against it.
		stateLocker();
		try {
			return state;
		}
		finally {
			stateUnlocker("getState()");
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Get the current thread transition.
	 *
	 * @return the current thread transition.
	 *
	 */
	public synchronized ThreadTransition getTransition() throws ConcurrencyException {
		stateLocker();
		try {
			return transition;
		}
		finally {
			stateUnlocker("getTransition()");
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Get the thread name.
	 *
	 * @return the thread name.
	 *
	 */
	public String getName() {
		return name;
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Determine if thread is recurring.
	 *
	 * @return the recurring state.
	 *
	 */
	public boolean isRecurring() {
		return recurring;
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Determine if thread is alive: it's started but has not finished (normal or error).
	 * <p>This check is mainly useful for recurring threads, which can be started and then 
	 * expected be alive indefinitely. For one-shot threads like Java Executors, once the 
	 * thread's {@code run()} finishes, it will report back as not alive.
	 *
	 * @return the alive flag.
	 *
	 */
	public boolean isAlive() throws ConcurrencyException {
		// A thread still in transition STARTING already counts as alive, because start() sets
		// IN_RUN before the worker runs.
		stateLocker();
		try {
			return alive();
		}
		finally {
			stateUnlocker("isAlive()");
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Start the thread.
	 * <p>Only a never started thread can be started; otherwise the thread
	 *   becomes invalid and an exception is thrown.
	 *    
	 * @throws ConcurrencyException if there's a concurrency-related (i.e. not user logic related) exception.
	 * 
	 */
	public synchronized void start() throws ConcurrencyException {
		stateLocker();
		try {
			// state becomes IN_RUN before osThread.start(), so wake, pause and stop see a live
			// thread at once; the worker blocks in runLoop until this method releases stateLock.
			if (state == ThreadState.IN_NEVER_STARTED && transition == ThreadTransition.NONE) {
				// Initial startup - no transitions at this point in time.
				state = ThreadState.IN_RUN;
				transition = ThreadTransition.STARTING;
				osThread.start();
			}
			else {
				// Only new threads are startable, since it's reflected in transition
				//   in other states.
				// Flag and throw error, including for invalid thread states.
				state = ThreadState.INVALID;
				// A second start() invalidates the thread; afterwards stop() and join() return
				// false.
				String msg = StringUtil.standardMessage(THREAD, name,
						 "BUG - called start() on non-startable state.");
				logger.error(msg);
				throw new ConcurrencyException(msg);
			}
		}
		finally {
			stateUnlocker("start()");
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Wake up a sleeping recurring thread.
	 * <p>Calling wake has several possible outcomes, depending on thread's current
	 *   state. Note that wake/pause do not have ordering guarantees because they're
	 *   out of the user's control (whatever gets the lock first).
	 * <li>If thread is starting or already waking, nothing happens.</li>
	 * <li>If thread is stopping or not alive, nothing happens and false is returned.</li>
	 * <li>If thread is running, any pending pause is cancelled.</li>
	 * <li>If thread is dwelling (i.e. sleeping) or paused, thread wakes immediately and begins execution.</li> 
	 *    
	 * @return a success/error flag indicating the result of operation.
	 * 
	 * @throws ConcurrencyException if there's a concurrency-related (i.e. not user logic related) exception.
	 * 
	 */
	public synchronized boolean wake() throws ConcurrencyException {
		stateLocker();
		try {
			// Checks run in this order on purpose: STOPPING is tested before the IN_RUN branch, so
			// a wake never cancels a pending stop.
			if (!recurring) {
				// Only recurring threads can be waken.
				// Flag and throw error, including for invalid thread states.
				state = ThreadState.INVALID;
				String msg = StringUtil.standardMessage(THREAD, name,
						 "BUG - called wake() on non-recurring thread.");
				logger.error(msg);
				throw new ConcurrencyException(msg);
			}
			else if (!alive() && transition != ThreadTransition.STARTING) {
				// Can't wake thread that's not alive!
				return false;
			}
			else if (transition == ThreadTransition.STOPPING) {
				// Can't wake thread that's dying!
				return false;
			}
			else if (transition == ThreadTransition.STARTING || transition == ThreadTransition.WAKING) {
				// Don't need to do anything.
				return true;
			}
			else if (state == ThreadState.IN_RUN) {
				// Thread is awake and well - BUT we get to cancel transition
				//   to pause early!
				transition = ThreadTransition.NONE;
				// A PAUSING set before this call is gone, so after the current run the thread
				// dwells as usual instead of pausing.
				return true;
			}
			else {
				// Current state implies we're in dwell or pause - just wake up.
				transition = ThreadTransition.WAKING;
				// The worker is the only thread awaiting stateCV, so signal() is enough to end its
				// dwell or pause wait.
				stateCV.signal();
				return true;
			}
		}
		finally {
			stateUnlocker("wake()");
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Pause a running recurring thread.
	 * <p>Calling pause has several possible outcomes, depending on thread's current
	 *   state. Note that wake/pause do not have ordering guarantees because they're
	 *   out of the user's control (whatever gets the lock first).
	 * <li>If already in transition to pause, nothing happens.</li>
	 * <li>If thread is paused, nothing happens.</li>
	 * <li>If thread is starting up, nothing happens.</li>
	 * <li>If thread is alive (i.e. running or dwelling/sleeping), thread transitions to 
	 *     pause state when its current run is complete and/or dwell is finished.</li> 
	 * <p>In the normal case, most invocation of pause() will result in a successful return of test.
	 * <p>In the overload cases, pause() was called at the wrong time due either to eventual finish 
	 *  or just starting up. In this case it is interpreted as a no-op.
	 *    
	 * @return a success/error flag indicating the result of operation.
	 * 
	 * @throws ConcurrencyException if there's a concurrency-related (i.e. not user logic related) exception.
	 * 
	 */
	public synchronized boolean pause() throws ConcurrencyException {
		stateLocker();
		try {
			// pause() never signals: a dwelling thread finishes its full dwell before the queued
			// PAUSING is consumed.
			if (!recurring) {
				// Only recurring threads can be paused.
				// Flag and throw error, including for invalid thread states.
				state = ThreadState.INVALID;
				String msg = StringUtil.standardMessage(THREAD, name,
						 "BUG - called pause() on non-recurring thread.");
				logger.error(msg);
				throw new ConcurrencyException(msg);
			}
			else if (!alive() && transition != ThreadTransition.STARTING) {
				// Can't pause thread that's not alive!
				return false;
			}
			else if (transition == ThreadTransition.STOPPING) {
				// Can't pause thread that's dying!
				return false;
			}
			else if (transition == ThreadTransition.STARTING) {
				// Thread hasn't started yet - ignore pause.
				return false;
			}
			else if (state == ThreadState.IN_PAUSE) {
				// Already paused - drop any pending transition.
				transition = ThreadTransition.NONE;
				// Also cancels a WAKING the worker has not yet seen; its await loop finds NONE
				// again and keeps waiting.
				return true;
			}
			else if (transition == ThreadTransition.PAUSING) {
				// Nothing to do.
				return true;
			}
			else {
				// Current state implies we're in run or dwell, so have pause "stand by as usual".
				transition = ThreadTransition.PAUSING;
				return true;
			}
		}
		finally {
			stateUnlocker("pause()");
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Stop a recurring thread.
	 * <p>Calling stop has several possible outcomes, depending on thread's current
	 *   state.
	 * <li>If thread was never started or is invalid, nothing happens and false is returned.</li>
	 * <li>If thread is not alive, nothing happens and false is returned.</li>
	 * <li>If thread is already stopping, nothing happens.</li>
	 * <li>Otherwise the thread is flagged to stop and a dwelling or paused thread is signalled.</li>
	 *    
	 * @return a success/error flag indicating the result of operation.
	 * 
	 * @throws ConcurrencyException if there's a concurrency-related (i.e. not user logic related) exception.
	 * 
	 */
	public synchronized boolean stop() throws ConcurrencyException {
		stateLocker();
		try {
			// Stopping while transition is STARTING replaces STARTING, and runLoop then finishes
			// without running the task.
			if (!recurring) {
				// Only recurring threads can be stopped.
				// Flag and throw error, including for invalid thread states.
				state = ThreadState.INVALID;
				String msg = StringUtil.standardMessage(THREAD, name,
						 "BUG - called stop() on non-recurring thread.");
				logger.error(msg);
				throw new ConcurrencyException(msg);
			}
			else if (state == ThreadState.IN_NEVER_STARTED || state == ThreadState.INVALID) {
				// Can't stop dead thread.
				return false;
			}
			else if (!alive() && transition != ThreadTransition.STARTING) {
				// Can't stop thread that's already stop!
				return false;
			}
			else if (transition == ThreadTransition.STOPPING) {
				// Nothing to do.
				return true;
			}
			else {
				// Let run complete normally, then transition to stop.
				transition = ThreadTransition.STOPPING;
				// Ends a dwell or pause wait early; a thread in the middle of a run finishes that
				// run first.
				stateCV.signal();
				return true;
			}
		}
		finally {
			stateUnlocker("stop()");
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Join the thread.
	 * <p>User should call this method when they are done with the thread
	 * (regardless of execution state) - even when its execution is done.
	 * <p>This method will effectively stop any active thread calling join().
	 * <p>Unlike the previous methods, join() will only return when the wrapped
	 *   thread it is joining completes (barring extenuating circumstance).
	 * <p>Guarantee: after join() returns a {@code true}, thread will not 
	 *    be executing again.
	 *    
	 * @return a success/error flag indicating the result of operation.
	 * 
	 * @throws ConcurrencyException if there's a concurrency-related (i.e. not user logic related) exception.
	 * 
	 */
	public boolean join() throws ConcurrencyException {
		// Not synchronized, so a caller blocked in osThread.join() holds no monitor and other
		// public calls still proceed.
		logger.trace("Thread '{}' join entry.", name);
		
		if (recurring) {
			logger.trace("Thread '{}' join calling stop().", name);
			// A recurring thread with maxRuns 0 never ends on its own; a false from stop() is
			// ignored and the state checks below decide.
			stop();
		}
		
		logger.trace("Thread '{}' validation.", name);
		stateLocker();
		try {
			if (state == ThreadState.IN_NEVER_STARTED) {
				// No OS thread was started, so there is nothing to wait for.
				hasBeenJoined = true;
				return true;
			}
			else if (state == ThreadState.INVALID) {
				// Can't join an invalid thread!
				return false;
			}
			else if (hasBeenJoined) {
				// Already joined - ignore.
				return true;
			}
			else {
				// Fall through for proper joining - still need to do these
				//   above this catch all phrase!
				hasBeenJoined = true;
			}
		}
		finally {
			stateUnlocker("join()");
		}

		// hasBeenJoined was set under the lock before this wait, so a second join() returns true
		// at once instead of waiting here too.
		logger.trace("Thread '{}' OS join.", name);
		try {
			osThread.join();
			logger.trace("Thread '{}' join exit.", name);
			return true;
		}
		catch (InterruptedException ex) {
			// Restores the interrupt flag cleared by the throw so the caller can still see it; the
			// thread is then INVALID and later joins return false.
			Thread.currentThread().interrupt();
			stateLocker();
			try {
				state = ThreadState.INVALID;
			}
			finally {
				stateUnlocker("join()");
			}
			String msg = StringUtil.standardMessage(THREAD, name,
					" join() OS join exception", ex.getMessage());
			logger.error(msg);
			logger.error("Unexpected exception: ", ex);
			throw new ConcurrencyException(msg, ex);
		}
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Sleep the current (calling) thread according to relative time spec.
	 *
	 * @param rel
	 *        the relative time to sleep.
	 *
	 */
	public static void sleep(TimeSpecVO rel) {
		TimeUtil.sleep(rel);
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Private methods.
	//
	////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////
	/**
	 * Initialize this helper thread.
	 * <p>To use this thread:
	 * <li>A non-recurring thread will execute up to its {@code RUIRunnable.run()} 
	 *     exactly once, and then will be effectively dead.</li>
	 * <li>A recurring thread can execute its {@code RUIRunnable.run()} multiple times.</li> 
	 * <ol>
	 * <li>If {@code maxRuns=0} then the thread will run indefinitely, until it is stop()'d.</li>
	 * <li>If {@code maxRuns>0} then the thread will run up to that number of execution, then
	 *     will automatically stop itself.</li>
	 * </ol>
	 * 
	 *
	 * @param dwell  argument for {@code dwell}.
	 * @param name   argument for {@code name}.
	 * @param maxRuns argument for recurring threads for {@code maxRuns}.
	 *
	 */
	private void init(RUIRunnable task, String name, boolean recurring,
			 TimeSpecVO dwell, int maxRuns) {
		this.state = ThreadState.IN_NEVER_STARTED;
		this.transition = ThreadTransition.NONE;
		this.task = task;
		this.name = name;
		this.hasBeenJoined = false;

		this.recurring = recurring;

		this.dwell = new TimeSpecVO(dwell);

		// The OS thread runs this object's run(), not the task directly, and gets no name from
		// this class.
		this.osThread = new Thread(this);

		// One lock and condition per instance; only the worker ever waits on the condition.
		stateLock = new ReentrantLock();
		stateCV  = stateLock.newCondition();

		this.maxRuns = maxRuns;
		this.numRuns = 0;
	}


	
	
	////////////////////////////////////////////////////////////////////////
	/**
	 * Wraps the user/instance defined run() thread-of-execution with
	 * an enclosure providing exception capturing.
	 *
	 */
	@Override
	public void run() {
		// The inner catch records IN_FINISHED_ERROR for a task or loop exception, including one
		// from finishedNormal(); the outer catch only covers a failure inside finishedError()
		// itself. Errors that are not Exceptions pass through both.
		logger.info("startRoutine - thread name = '{}'.", name);
		try {
			try {
				// Wrap around loop to avoid multiple checks in the loop.
				runLoop();
				finishedNormal();
			}
			catch (Exception ex) {
				logger.error("Thread '" + name +"' run caught exception: ", ex);
				finishedError();
			}
		}
		catch (Exception ex) {
			logger.error("Thread '" + name +"' run outer caught exception: ", ex);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////
	/**
	 * Run the user/instance defined thread-of-execution.  Recurring threads will
	 * throw exceptions back to run() for handling.
	 *
	 */
	private void runLoop() throws RUIException {

		stateLocker();
		try {
		// INVALID here can come from a call made before the worker got the lock, such as a second
		// start().
		if (state == ThreadState.INVALID) {
			// Just return - don't do anything with invalid thread!
			return;
		}
		else if (transition == ThreadTransition.STOPPING) {
			// Thread was set to stop.
			state = ThreadState.IN_FINISHED_NORMAL;
			transition = ThreadTransition.NONE;
			return;
		}
		else {
			// Enter run state - technically startup to run transition!
			state = ThreadState.IN_RUN;
			// Consume transition (if starting to run) - if transition to pause
			//   or stop is queued up, it'll be honored end of run!
			transition = ThreadTransition.NONE;
		}
		} finally {
			stateUnlocker("runLoop()");
		}

		//////// Run task at least one time. //////////

		task.run();

		// The task ran outside stateLock, so public calls do not wait for a run to finish;
		// one-shot threads do not count runs.
		if (!recurring) {
			return;
		}
		else {
			// The first run counts toward maxRuns.
			numRuns++;
		}

		// Each pass dwells or pauses inside shouldRunAgain, then runs once; e.g. maxRuns 3 gives
		// true twice, then false at numRuns 3.
		while (shouldRunAgain()) {
			task.run();
			numRuns++;
		}

		return;
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Internal dwell mechanism.
	 * <p>Implements dwell processing
	 *    
	 * @return whether the task should run again.
	 * 
	 * @throws ConcurrencyException if there's a concurrency-related (i.e. not user logic related) exception.
	 * 
	 */
	private boolean shouldRunAgain() throws ConcurrencyException {
		logger.trace("Thread '{}' shouldRunAgain entry.", name);

		ThreadTransition tt;

		while (true) {
			logger.trace("Thread '{}' shouldRunAgain loop begin.", name);

			//////// Protected code block. //////////
			stateLocker();
			try {
				logger.trace("Thread '{}' shouldRunAgain have lock.", name);

				if (!alive()) {
					// Thread has finished (normal/abnormal) from lock giveup
					//   elsewhere or max runs exceeded.
					return false;
				}
				else if (maxRuns != 0 && numRuns >= maxRuns) {
					// Thread max runs exceeded - let thread finish.
					state = ThreadState.IN_FINISHED_NORMAL;
					// Reaching maxRuns wins over any pending transition, which is dropped here,
					// including a PAUSING.
					transition = ThreadTransition.NONE;
					return false;
				}

				// Consume transition in this cycle and dwell/pause.
				tt = transition;
				// Consuming first means a transition set during the wait below is left for the
				// checks after the switch.
				transition = ThreadTransition.NONE;
				
				switch(tt) {
					case NONE:
						// Continue running thread.
						state = ThreadState.IN_DWELL;
						// Converts the dwell to nanoseconds, e.g. 250,000 µs becomes 250,000,000
						// ns; a zero dwell skips the wait and runs back to back.
						long nanos = TimeUnit.MICROSECONDS.toNanos(TimeUtil.fullAsMicro(dwell));
						// awaitNanos releases stateLock while waiting and returns the time left;
						// the loop absorbs spurious wakeups and ends on timeout or any new
						// transition.
						while (transition == ThreadTransition.NONE && nanos > 0) {
							nanos = stateCV.awaitNanos(nanos);
						}
						break;

					case STARTING:
						// STARTING is not accepted as a transition input.
						state = ThreadState.INVALID;
						String msg = StringUtil.standardMessage(THREAD, name,
								 "BUG - Unexpected transition of starting.");
						logger.error(msg);
						throw new ConcurrencyException(msg);

					case PAUSING:
						// Wait indefinitely.
						state = ThreadState.IN_PAUSE;
						// Only a new transition, WAKING or STOPPING, ends the pause; there is no
						// timeout.
						while (transition == ThreadTransition.NONE) {
							stateCV.await();
						}
						break;

					case STOPPING:
						// While stopping, ignore any pause transitions and
						//   just stop thread.
						logger.trace("Thread '{}' stopping.", name);
						// transition was already cleared above, so the thread finishes with NONE.
						state = ThreadState.IN_FINISHED_NORMAL;
						return false;

					case WAKING:
						// WAKING is not accepted as a transition input.
						state = ThreadState.INVALID;
						msg = StringUtil.standardMessage(THREAD, name,
								 "BUG - Unexpected transition of waking.");
						logger.error(msg);
						throw new ConcurrencyException(msg);
						
					default:
						// Nothing else is accepted as transition input.
						state = ThreadState.INVALID;
						msg = StringUtil.standardMessage(THREAD, name,
								 "BUG - Unexpected transition of UNKNOWN.");
						logger.error(msg);
						throw new ConcurrencyException(msg);
				}

				// Need to manage state transitions.
				if (state == ThreadState.INVALID) {
					return false;
				}
				else if (transition == ThreadTransition.WAKING) {
					// Woke after pausing, across possibly all threads!
					//   So continue with execution regardless of other.
					transition = ThreadTransition.NONE;
					state = ThreadState.IN_RUN;
					// WAKING is consumed here, so it never reaches the switch, where it would be
					// an error.
					return true;
				}
				else if (transition != ThreadTransition.NONE) {
					// Another transition arrived while waiting (e.g. stopping
					//   or pausing) - loop again to handle it.
				}
				else {
					// Everything else - transitions have been reasonably handled!
					state = ThreadState.IN_RUN;
					// Reached after a dwell times out with no new transition.
					return true;
				}
			}
			catch (InterruptedException ex) {
				// Shouldn't happen - unexpected exception.
				state = ThreadState.INVALID;
				// The ConcurrencyException reaches run(), where finishedError() leaves INVALID in
				// place.
				String msg = StringUtil.standardMessage(THREAD, name,
						" shouldRunAgain() thread interrupted", ex.getMessage());
				logger.error(msg);
				logger.error("Unexpected exception: ", ex);
				throw new ConcurrencyException(msg, ex);
			}
			finally {
				stateUnlocker("shouldRunAgain()");
			}
			//////// Protected code block. //////////
		}
	}

	
	////////////////////////////////////////////////////////////////////////
	/**
	 * Sets state to finished normal, iff not INVALID or another finished. <p>
	 * <i>This should only be called by a single proc, otherwise need 
	 * inside of a validatable lock.</i>
	 * 
	 */
	private void finishedNormal() throws ConcurrencyException {
		stateLocker();
		try {
			// Keeps an IN_FINISHED_NORMAL or INVALID already set by the loop; for a one-shot
			// thread this moves IN_RUN to IN_FINISHED_NORMAL.
			if (finishable()) {
				state = ThreadState.IN_FINISHED_NORMAL;
			}
		}
		finally {
			stateUnlocker("finishedNormal()");
		}
	}

    
	////////////////////////////////////////////////////////////////////////
	/**
	 * Sets state to finished error, iff not INVALID or another finished. <p>
	 * <i>This should only be called by a single proc, otherwise need 
	 * inside of a validatable lock.</i>
	 * 
	 */
	private void finishedError() throws ConcurrencyException {
		stateLocker();
		try {
			if (finishable()) {
				state = ThreadState.IN_FINISHED_ERROR;
			}
		}
		finally {
			stateUnlocker("finishedError()");
		}
	}

    
	////////////////////////////////////////////////////////////////////////
	/**
	 * Helper to determine if thread is alive (running, dwelling or paused).
	 * <b>state should be locked when calling method!</b>
	 * <p><i>This is only useful within other methods.
	 *   So it is in the state locking section!</i>
	 * 
	 * @return alive flag.
	 * 
	 */
	private boolean alive() {
		// IN_NEVER_STARTED, both finished states and INVALID are not alive.
		return (state == ThreadState.IN_RUN ||
		        state == ThreadState.IN_DWELL ||
		        state == ThreadState.IN_PAUSE);
	}

	
	////////////////////////////////////////////////////////////////////////
	/**
	 * Helper to determine if thread has been marked for finishable processing.
	 * <b>state should be locked when calling method!</b>
	 * <p><i>This is only useful within other methods.
	 *   So it is in the state locking section!</i>
	 * 
	 * @return finishable flag.
	 * 
	 */
	private boolean finishable() {
		return !(state == ThreadState.INVALID ||
		         state == ThreadState.IN_FINISHED_NORMAL ||
		         state == ThreadState.IN_FINISHED_ERROR);
	}

	
	////////////////////////////////////////////////////////////////////////
	/**
	 * State locker/unlocker wrappers.
	 * <p>It wraps *all* the public state locks.
	 * <p><i>When a error is caught, this takes precedence over caller errors
	 *   as it indicates a possible bug since things are not as expected!</i>
	 */
	private void stateLocker() {
		// lock() waits without timeout and does not respond to interrupts.
		stateLock.lock();
	}

	// Related unlocker; an unlock failure invalidates the thread.
	private void stateUnlocker(String tag) throws ConcurrencyException {
		try {
			// unlock() throws IllegalMonitorStateException when the current thread does not hold
			// the lock; since callers unlock in finally, the ConcurrencyException raised here
			// replaces any exception from their try block.
			stateLock.unlock();
		}
		catch (IllegalMonitorStateException ex) {
			state = ThreadState.INVALID;
			String msg = StringUtil.standardMessage(THREAD, name,
					tag + " concurrency issue", ex.getMessage());
			logger.error(msg, ex);
			throw new ConcurrencyException(msg, ex);
		}
	}

	////////////////////////////////////////////////////////////////////////
}

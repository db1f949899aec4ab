package com.mitera.rui.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Epoch-based time handling utility methods. Epoch-based time is defined as time since 12:00 AM on January 1st, 1970, UTC.
 */
public final class TimeUtil
{
	/**
	 * Definitions for time unit values to simplify aggregating different types.
	 */
	public static final int	MINUTE_TO_SECOND = 60;							//  60 seconds in 1 minute
	public static final int	HOUR_TO_SECOND   = MINUTE_TO_SECOND * 60;		//  60 minutes in 1 hour
	public static final int	DAY_TO_SECOND    = HOUR_TO_SECOND   * 24;		//  24 hours in 1 day
	public static final int	SECOND_TO_MILLI  = 1000;						//  1,000 milliseconds in 1 second
	public static final int MICRO_TO_MILLI   = 1000;						//  1,000 microseconds in 1 millisecond
	public static final int	NANO_TO_MILLI    = MICRO_TO_MILLI  * 1000;		//  1,000,000 nanoseconds in 1 millisecond
	public static final int SECOND_TO_MICRO  = SECOND_TO_MILLI * 1000;		//  1,000,000 microseconds in 1 second
	public static final int MILLI_TO_MICRO   = MICRO_TO_MILLI;				//  1,000 microseconds in 1 millisecond
	public static final int NANO_TO_MICRO	 = 1000;						//  1,000 nanoseconds in 1 microsecond
	/**
	 * Computed in int before widening; one billion still fits below the int maximum.
	 */
	public static final long SECOND_TO_NANO  = NANO_TO_MICRO * 1000000;		//  1,000,000,000 nanoseconds in 1 second
	public static final long MILLI_TO_NANO   = NANO_TO_MICRO * 1000;		//  1,000,000 nanoseconds in 1 millisecond
	public static final long MICRO_TO_NANO   = NANO_TO_MICRO * 1;			//  1,000 nanoseconds in 1 microsecond
	
	private TimeUtil()
	{
		// Private default-constructor to preclude utility class instantiation
	}
	
	/**
	 * Determines the time elapsed since January 1, 1970 12:00 AM UTC, in terms of seconds and microseconds, maintained in a TimeSpecVO-type.
	 * 
	 * @return the TimeSpecVO containing seconds and microseconds elapsed since January 1, 1970 12:00 AM UTC.
	 */
	public static TimeSpecVO now()
	{
		long rc = System.currentTimeMillis();
		// Splits milliseconds into whole seconds and a microsecond remainder: 5123 ms gives 5
		// seconds and 123000 microseconds.
		return new TimeSpecVO((int) (rc / SECOND_TO_MILLI), (int) (MICRO_TO_MILLI * (rc % SECOND_TO_MILLI)));  
	}
	
	/**
	 * Determines the time elapsed since January 1, 1970 12:00 AM UTC, in terms of seconds and microseconds, maintained in a TimeSpecVO-type.
	 * 
	 * @param rel a time value to be added to the current time.
	 * 
	 * @return the TimeSpecVO containing seconds and microseconds elapsed since January 1, 1970 12:00 AM UTC.
	 */
	public static TimeSpecVO now(final TimeSpecVO rel)
	{
		if (rel == null) {
			return now();
		}
		
		return add(now(), rel);
	}
	
	/**
	 * Formats the current time in UTC as a String (i.e. yyyy-MM-ddTHH:mm:ss).
	 * 
	 * @return the String containing the formatted current UTC time.
	 */
	public static String nowAsUTCString() {
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe and must not
		// be shared.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// GMT has zero offset, so this prints UTC; the output carries no zone suffix.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
	
	/**
	 * Adds two time values together into a third value that represents the correct time when both time values are aggregated together. For 
	 * example:
	 * 
	 * 	t1 = 1 second, 700000 microseconds
	 * 	t2 = 1 second, 900000 microseconds
	 * 	t3 = t1 + t2 = 3 seconds, 600000 microseconds
	 * 
	 * Note how t3 has more seconds than either of the original values. This is because the time was normalized, meaning that the microseconds 
	 * value was kept below 1 second by incrementing the seconds value.
	 *  	 
	 * @param t1 is the first time value to add.
	 * @param t2 is the second time value to add.
	 * 
	 * @return an empty time value if either of the two time parameters are null; otherwise, the correct time value reflecting the addition of
	 * t1 and t2.
	 */
	public static TimeSpecVO add(final TimeSpecVO t1, final TimeSpecVO t2)
	{
		// Return an empty time value if either of the two time parameters are null
		if (t1 == null || t2 == null) {
			return new TimeSpecVO(0, 0);
		}
		
		// Inputs need not be normalized, because normalize carries any number of whole seconds out
		// of the summed microseconds.
		return (normalize(new TimeSpecVO(t1.sec + t2.sec, t1.usec + t2.usec)));
	}
	
	/**
	 * Subtracts two time values so the proper duration can be found. For example:
	 * 
	 * 	t1 = 2 seconds, 100000 microseconds
	 * 	t2 = 1 second, 300000 microseconds
	 * 	t3 = t1 - t2 = 0 seconds, 800000 microseconds
	 * 
	 * @param t1 is the time value to subtract from.
	 * @param t2 is the time value to subtract.
	 * 
	 * @return the time difference between t1 and t2, or an empty time value if either of the two t-parameters are null.
	 */
	public static TimeSpecVO sub(final TimeSpecVO t1, final TimeSpecVO t2)
	{
		// Return an empty time value if either of the two time parameters are null
		if (t1 == null || t2 == null) {
			return new TimeSpecVO(0, 0);
		}
		
		// normalize returns a fresh object, so the borrow and subtraction below never change the
		// caller's t1.
		TimeSpecVO rc = normalize(t1),
				   t2N = normalize(t2);
		
		// Example: 2 s 100000 us minus 1 s 300000 us borrows to 1 s 1100000 us, leaving 0 s 800000
		// us. If t2 is later than t1, sec comes out negative.
		if (t2N.usec > rc.usec) {
			// Borrow one second from the seconds value
			rc.usec += SECOND_TO_MICRO;
			--rc.sec;
		}
		
		rc.sec -= t2N.sec;
		rc.usec -= t2N.usec;
		
		return rc;
	}
	
	/**
	 * Normalizes a TimeSpecVO so that the microseconds value is kept under 1 second, by incrementing the seconds
	 * value. For example:
	 * 
	 * 	Before: 1 second, 2000000 microseconds
	 * 	After:  3 seconds, 0 microseconds
	 * 
	 * @param t is the time value to normalize.
	 * 
	 * @return a normalized time value, or an empty time value if the parameter is null.
	 */
	public static TimeSpecVO normalize(final TimeSpecVO t)
	{
		// Return an empty time value if the time parameter is null
		if (t == null) {
			return new TimeSpecVO(0, 0);
		}
		
		TimeSpecVO rc = new TimeSpecVO(t.sec, t.usec);
		
		// Only overflow upward is carried; a negative usec is left as is.
		if (rc.usec >= SECOND_TO_MICRO) {
			// Add any full second(s)
			rc.sec += (rc.usec / SECOND_TO_MICRO);
			rc.usec %= SECOND_TO_MICRO;
		}
		
		return rc;
	}
	
	/**
	 * Converts the microseconds portion of a time value into nanoseconds.
	 * 
	 * @param t is the time value to convert
	 * 
	 * @return the microseconds portion of the time value in nanosecond precision, '0' if the parameter was null
	 */
	public static long usecAsNano(final TimeSpecVO t) {
		// Return 0 if the time parameter was null
		if (t == null) {
			return 0;
		}
		
		return t.usec * MICRO_TO_NANO;
	}
	
	public static long fullAsNano(final TimeSpecVO t) {
		// Return '0' if the time parameter was null
		if(t == null) {
			return 0;
		} else {
			// SECOND_TO_NANO is long, so the product is computed in long and does not wrap.
			return (t.sec * SECOND_TO_NANO) + (t.usec * MICRO_TO_NANO);
		}
	}
	
	public static long fullAsMicro(final TimeSpecVO t) {
		// Return '0' if the time parameter was null
		if(t == null) {
			return 0;
		} else {
			// The long cast comes before the multiply, because 3000 seconds times 1000000 would
			// exceed the int range.
			return ((long) t.sec * SECOND_TO_MICRO) + t.usec;
		}
	}

	/**
	 * Calling Thread sleeps for a specified period of time.
	 * 
	 * @param rel is the length of time to sleep.
	 */
	public static void sleep(final TimeSpecVO rel)
	{
		if(rel == null) {
			return;
		}
		
		// Microseconds below a whole millisecond are dropped, so 1 s 2500 us sleeps 1002 ms. A
		// negative total makes Thread.sleep throw IllegalArgumentException, which is not caught.
		long millis = ((long) rel.sec * SECOND_TO_MILLI + rel.usec / MILLI_TO_MICRO);
		
		try {
			// An interrupt ends the sleep early and is swallowed, and the thread's interrupt
			// status is left cleared.
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Do nothing
		}
	}
}

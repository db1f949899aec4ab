package com.mitera.rui.sdk.util;

/**
 * Simple container to facilitate second/microsecond handling of time data.
 */
public class TimeSpecVO 
{
	/**
	 * Default/copy constructor
	 * 
	 * @param s is the source value.
	 */
	public TimeSpecVO()
	{
		this.init(0, 0);
	}
	public TimeSpecVO(final int sec, final int usec)
	{
		this.init(sec, usec);
	}
	public TimeSpecVO(final TimeSpecVO s)
	{
		this.copy(s);
	}
	
	/**
	 * Initializes this object to the values of the source object.
	 * 
	 * @param s is the source object.
	 */
	public final void copy(final TimeSpecVO s)
	{
		// A null source yields zero seconds and zero microseconds, the same as the default
		// constructor.
		if (s == null) {
			init(0, 0);
		} else {
			// Values are copied as given; nothing here keeps usec below one second,
			// TimeUtil.normalize does that.
			this.sec = s.sec;
			this.usec = s.usec;
		}
	}
	
	/**
	 * Initializes this object to supplied values.
	 * 
	 * @param sec is the seconds value to set.
	 * @param usec is the microseconds remainder value to set.
	 */
	private void init(final int sec, final int usec)
	{
		this.sec = sec;
		this.usec = usec;
	}
	
	/**
	 * Seconds value.
	 */
	public int sec;
	
	/**
	 * Microseconds value that represents everything less than one second.
	 */
	public int usec;
}

package com.mitera.rui.sdk.util;

/**
 * The 32-bit salt value.
 */
public class SaltVO 
{
	/**
	 * Four bytes hold the 32 bits of salt.
	 */
	public static final int SIZE = 4;

	/**
	 * Default/copy constructor.
	 */
	public SaltVO()
	{
		this.init();
	}
	public SaltVO(final SaltVO s)
	{
		this.copy(s);
	}
	
	/**
	 * Initializes this object to the values of the source object.
	 * 
	 * @param s is the source object.
	 */
	public final void copy(final SaltVO s)
	{
		// A null source leaves a zero-filled array; a source whose data is null throws here.
		if (s == null) {
			init();
		} else {
			// Copy data into this object
			this.data = s.data.clone();
		}
	}
	
	/**
	 * Initializes this object to default values.
	 */
	private void init()
	{
		this.data = new byte[SIZE];
	}
	
	/**
	 * The salt data.
	 */
	public byte[] data;
}

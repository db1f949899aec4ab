/*
 * Holds a graphics vendor and device string pair, fixed at construction.
 */
package com.mitera.rui.sdk.reader;

public class GPUInfoTO {
	public final String vendor;
	public final String device;
	
	public GPUInfoTO(final String vendor, final String device) {
		super();
		this.vendor = vendor;
		this.device = device;
	}
}

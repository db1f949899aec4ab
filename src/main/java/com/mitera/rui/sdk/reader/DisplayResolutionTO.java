/*
 * Holds one screen's width and height as decimal strings and compares by value, so two instances
 * with equal width and height strings are equal and hash alike.
 */
package com.mitera.rui.sdk.reader;

import java.util.Objects;

public class DisplayResolutionTO {
	public final String width;
	public final String height;

	public DisplayResolutionTO(String width, String height) {
		super();
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof DisplayResolutionTO) {
			final DisplayResolutionTO cto = (DisplayResolutionTO) o;
			if (cto.width.equals(this.width)
				&& cto.height.equals(this.height)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.width, this.height);
	}
}

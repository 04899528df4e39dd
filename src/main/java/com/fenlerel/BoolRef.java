/*
 * A mutable boolean holder; the caller reads value back after the call returns.
 */
package com.fenlerel;

/**
 * A flag passed by reference: callees store their result in value.
 */
public class BoolRef {
	public boolean value;

	public BoolRef(boolean value) {
		this.value = value;
	}
}

/*
 * A mutable long holder; the no-argument constructor leaves value at zero.
 */
package com.fenlerel;

/**
 * A number passed by reference: callees store their result in value.
 */
public class IntRef {
	public long value;

	public IntRef() {
	}

	public IntRef(long value) {
		this.value = value;
	}
}

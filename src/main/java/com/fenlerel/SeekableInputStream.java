/*
 * Adds absolute positioning to InputStream, so a reader can jump to an offset and read on from
 * there.
 */
package com.fenlerel;

import java.io.InputStream;

/**
 * An input stream that knows its position and can be moved to an absolute one.
 */
public abstract class SeekableInputStream extends InputStream {
	public abstract int getCurrentOffset();

	/**
	 * Moves to offset from the beginning and returns the new position.
	 */
	public abstract int seekBeg(int offset);
}

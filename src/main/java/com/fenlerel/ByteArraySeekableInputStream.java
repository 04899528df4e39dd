/*
 * Serves bytes from a slice of an array without copying, keeping a read position relative to the
 * slice start that seek, skip, mark and reset keep within 0 to the slice length.
 */
package com.fenlerel;

public class ByteArraySeekableInputStream extends SeekableInputStream {
	private byte[] buf;
	private int bufLength;
	private int bufOffset;
	
	private int currentIndex = 0;
	private int markedIndex = 0;

	public ByteArraySeekableInputStream(byte[] bytes) {
		if (bytes == null) throw new IllegalArgumentException();
		
		buf = bytes;
		bufLength = bytes.length;
		bufOffset = 0; 
	}
	
	public ByteArraySeekableInputStream(byte[] bytes, int offset, int length) {
		// The long cast keeps offset plus length from wrapping past Integer.MAX_VALUE and slipping
		// through the bounds check.
		if (bytes == null || offset < 0 || length < 0 || offset + (long) length > bytes.length) throw new IllegalArgumentException();

		buf = bytes;
		bufLength = length;
		bufOffset = offset; 
	}

	@Override
	public int available() {
		return bufLength - currentIndex;
	}

	@Override
	public void close() {
		buf = null;
	}

	@Override
	public int getCurrentOffset() {
		return currentIndex;
	}

	@Override
	public void mark(int readAheadLimit) {
		markedIndex = currentIndex;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() {
		if (currentIndex == bufLength) return -1;
		int b = buf[bufOffset + currentIndex++];
		// Masking turns the signed byte into 0 to 255, so only the end check can yield -1.
		return (b & 0xff);
	}

	@Override
	public synchronized void reset() {
		currentIndex = markedIndex;
	}

	@Override
	public int seekBeg(int offset) {
		// Out-of-range targets are clamped, e.g. seekBeg(50) on a 10-byte slice sets and returns
		// 10.
		if (offset > bufLength) currentIndex = bufLength;
		else if (offset < 0) currentIndex = 0;
		else currentIndex = offset;
		return currentIndex;
	}

	@Override
	public long skip(long n) {
		int newIndex;
		if (n > Integer.MAX_VALUE) newIndex = bufLength;
		else if (n < Integer.MIN_VALUE) newIndex = 0;
		else {
			newIndex = currentIndex + (int) n;
			// A negative sum with positive n means the int addition overflowed, so the end is
			// used. Clamping elsewhere: from 8 in a 10-byte slice, skip(5) moves to 10 and returns
			// 2, and from 2, skip(-3) moves to 0 and returns -2.
			if (newIndex < 0) {
				if (n > 0) newIndex = bufLength;
				else newIndex = 0;
			} else {
				if (newIndex > bufLength) newIndex = bufLength;
			}
		}
		long inc = newIndex - currentIndex;

		currentIndex = newIndex;
		return inc;
	}

}

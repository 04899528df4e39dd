/*
 * Reads fixed-size unsigned numbers byte by byte from any InputStream, and turns a stream that
 * ends too soon into its own end-of-stream exception.
 */
package com.fenlerel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads unsigned numbers from a stream. Byte order 1 is big-endian (the order of all numbers on
 * disk), any other value little-endian.
 */
public class NumbReader {
	/**
	 * Extends EOFException, so callers that catch EOFException or IOException also catch it.
	 */
	public static class NumbReaderStreamEndException extends EOFException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Both bytes are read before the check, so a stream with one byte left loses that byte and
	 * still fails. For bytes 0x12 then 0x34, order 1 gives 0x1234 (4660) and any other order gives
	 * 0x3412 (13330), so the result is always 0 to 65535.
	 */
	public static long read2Unsigned(InputStream is, byte byteOrder) throws IOException {
		int b0 = is.read();
		int b1 = is.read();
		if (b0 < 0 || b1 < 0)
			throw new NumbReaderStreamEndException();
		return byteOrder == 1 ? (b0 << 8) | b1 : (b1 << 8) | b0;
	}
}

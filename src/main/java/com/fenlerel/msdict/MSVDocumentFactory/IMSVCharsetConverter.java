/*
 * A decoding hook that keeps document building independent of the dictionary's charset; only the
 * len bytes from pos are decoded.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

/**
 * Turns the bytes of a dictionary, in its charset, into text.
 */
public interface IMSVCharsetConverter {
	String convert(byte[] data, int pos, int len);
}

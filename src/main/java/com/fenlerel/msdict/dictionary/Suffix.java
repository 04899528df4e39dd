/*
 * A plain data holder; the record reader sets both public fields directly.
 */
package com.fenlerel.msdict.dictionary;

/**
 * A phrase ending that is cut off and compared as the character ch.
 */
public class Suffix {
	public byte[] str;
	public byte ch;
}

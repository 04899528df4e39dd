/*
 * A plain data holder; _Replacement holds raw bytes, not characters.
 */
package com.fenlerel.msdict.dictionary;

/**
 * A character compared as the bytes of its replacement; an empty one drops it.
 */
public class TReplacement {
	public char _Character;
	public byte[] _Replacement;
}

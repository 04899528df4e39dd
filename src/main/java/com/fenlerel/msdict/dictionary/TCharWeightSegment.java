/*
 * For example, a first code of 0x41 with a count of 26 covers 'A' to 'Z' and takes 26 consecutive
 * weight slots in each phase.
 */
package com.fenlerel.msdict.dictionary;

/**
 * A run of character codes that the weight tables cover.
 */
public class TCharWeightSegment {
	public int _FirstCharCode;
	public int _CharCount;
}

/*
 * Lets the comparison code take its tables from any source. The Vectors are raw, so callers cast
 * each element to the type noted on its getter.
 */
package com.fenlerel.msdict.dictionary;

import java.util.Vector;

/**
 * The tables of a string comparison rule, as StringUtil.strcmp reads them. Flags: 1 skip text in
 * brackets, 2 two letter check, 4 keep the closing letter, 8 suffix table, 0x10 member number in
 * front, 0x20 characters encoded.
 */
public interface StrcmpRecordInterface {
	/**
	 * A bit set in which flags combine; for example, 0x21 means skip text in brackets, with
	 * characters encoded.
	 */
	int getFlags();

	/** One TReplacement[] per phase. */
	Vector getReplacePhases();

	/** One short[] of weights per phase, covering the segments back to back. */
	Vector getWeightPhases();

	TCharWeightSegment[] getCharWeightSegments();

	Suffix[] getSuffixEvaluateTable();

	/**
	 * The number of phases a non-strict comparison runs; getStrictPhases gives the count for
	 * strict ones.
	 */
	int getNonStrictPhases();

	int getStrictPhases();
}

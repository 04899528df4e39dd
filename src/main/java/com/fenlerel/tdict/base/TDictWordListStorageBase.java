/*
 * Offers a lookup by binary search, a count, and reads of (word, state) pairs by position.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.server.FindWordResult;

import java.io.IOException;

/**
 * A stored audio word list, sorted by its comparator.
 */
public interface TDictWordListStorageBase {
	boolean isEmpty();

	/**
	 * The comparator must order words the way the stored list is sorted, or the binary search
	 * misses words.
	 */
	FindWordResult findWord(String word, StrComparatorV2 comparator);

	long getWordsCount();

	/**
	 * Fills words with count words from start; past the end of the list the last word repeats.
	 */
	void getWords(long start, int count, TDictCachedWord[] words) throws IOException;
}

/*
 * A contract for article unpackers: start is called once per article, then get is called in a
 * loop, and implementations keep their position between get calls. Failures in either step are
 * reported as DictionaryCorruptedException.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

/**
 * Unpacks one article of an article record. start() gets the record's shared table and the
 * article's place; get() then fills blocks until it returns fewer bytes than asked.
 */
public abstract class AbstractDecompressor {
	public abstract void start(byte[] table, int tableOff, int tableLen, byte algorithm, byte[] data, int dataOff)
			throws DictionaryCorruptedException;

	public abstract int get(byte[] out) throws DictionaryCorruptedException;
}

/*
 * Gives random access to numbered records, whether they come from disk or from a server. Callers
 * check IsCached, call Cache for a missing record, and use Read once it is present. The record
 * count and lengths come from the same source, and close releases it.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

/**
 * The records of a dictionary, from a local file or fetched on demand. Record 0 is the header.
 */
public interface IDictionaryDb {
	/**
	 * Starts bringing the record in; a database that fetches it reports when it is done.
	 */
	void Cache(int recordNum) throws DictionaryCorruptedException, DictionaryChangedException, IOException;

	boolean IsCached(int recordNum);

	/**
	 * True while a Cache request is still in progress.
	 */
	boolean IsCaching();

	boolean IsWholeDbCached();

	/**
	 * Reads from offset in the record into buf, at most to the record's end; returns the count.
	 */
	int Read(int recordNum, int offset, byte[] buf) throws DictionaryCorruptedException, IOException;

	int RecordCount() throws DictionaryCorruptedException, IOException;

	int RecordLength(int recordNumber) throws DictionaryCorruptedException, IOException;

	void close() throws IOException;
}

/*
 * In CacheFactoryAndroid, set overwrites a file and reset deletes it, after which get returns
 * null.
 */
package com.fenlerel.tdict.base;

import java.io.IOException;

/**
 * Keeps the comparator table that sorts an audio word list.
 */
public interface TDictCmpDataStorageBase {
	/** The stored table, or null. */
	byte[] get() throws IOException;

	void set(byte[] data) throws IOException;

	void reset();
}

/*
 * Stores, per server URI, what the audio server sends: the word list, either from the server's
 * stream or as an empty marker, and the comparator table that orders it. The open methods return
 * what was stored earlier.
 */
package com.fenlerel.tdict.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the audio word lists of the audio servers, by server URI.
 */
public interface TDictCacheFactory {
	/** The list stored earlier, or null. */
	TDictWordListStorageBase openExistingWordListStorage(String uri) throws IOException;

	TDictCmpDataStorageBase openExistingStrCmpDataStorage(String uri) throws IOException, TDictException;

	/** Stores the list that the server sent. */
	TDictWordListStorageBase createWordListStorage(String uri, InputStream list) throws IOException, TDictException;

	/** Stores that the server has no words. */
	void createEmptyCache(String uri) throws IOException;
}

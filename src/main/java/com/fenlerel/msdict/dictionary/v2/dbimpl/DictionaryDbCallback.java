/*
 * The completion hook for asynchronous caching. In WirelessDictionaryDB it runs on the worker
 * thread that did the load, after IsCaching has become false.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;

/**
 * Told when a database has finished bringing a record in; error is null on success.
 */
public interface DictionaryDbCallback
{
	void cachingCompleted(IDictionaryDb db, Throwable error);
}

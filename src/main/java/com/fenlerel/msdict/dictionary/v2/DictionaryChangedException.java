/*
 * Checked, so the caller must decide how to handle a stale cache. WirelessDictionaryDB raises it
 * after emptying the cache.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/**
 * The dictionary on the server is not the one in the cache.
 */
public class DictionaryChangedException extends DictionaryException {
	private static final long serialVersionUID = 1L;
}

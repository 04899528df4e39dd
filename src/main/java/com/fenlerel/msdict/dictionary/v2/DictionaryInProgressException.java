/*
 * Not a failure: it means the caller should retry once the fetch completes.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/**
 * The data asked for is still being fetched; the database reports when it arrives.
 */
public class DictionaryInProgressException extends DictionaryException {
	private static final long serialVersionUID = 1L;
}

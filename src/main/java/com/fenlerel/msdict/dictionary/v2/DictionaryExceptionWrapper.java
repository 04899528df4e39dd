/*
 * Wraps the checked exception in an unchecked one, and rethrow unwraps it where it can be declared
 * again.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/**
 * Carries a DictionaryException through code that cannot throw checked exceptions.
 */
public class DictionaryExceptionWrapper extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DictionaryExceptionWrapper(DictionaryException cause) {
		super(cause);
	}

	/**
	 * The constructor takes only a DictionaryException, so the cast does not fail, and the
	 * original exception escapes with its own stack trace.
	 */
	public void rethrow() throws DictionaryException {
		throw (DictionaryException) getCause();
	}
}

/*
 * Signals dictionary data that fails validation; as a DictionaryException, it can be caught
 * together with the others.
 */
package com.fenlerel.msdict.dictionary;

public class DictionaryCorruptedException extends DictionaryException {
	private static final long serialVersionUID = 1L;
}

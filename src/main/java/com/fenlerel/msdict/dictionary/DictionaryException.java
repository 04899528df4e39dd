/*
 * The checked root of the dictionary errors, so every failure must be declared or handled.
 */
package com.fenlerel.msdict.dictionary;

public class DictionaryException extends Exception {
	private static final long serialVersionUID = 1L;
}

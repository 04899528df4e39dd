/*
 * getWords writes both fields of each object it is given; _state is 2 or 3.
 */
package com.fenlerel.tdict.base;

/**
 * A word of the audio word list and its state: 2 one sound, 3 several.
 */
public class TDictCachedWord {
	public String _word;
	public int _state;
}

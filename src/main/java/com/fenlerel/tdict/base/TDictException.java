/*
 * Carries a numeric code, which callers read through getCode, and an optional message: the
 * server's text or the text of the error that caused it.
 */
package com.fenlerel.tdict.base;

/**
 * A pronunciation failure. Codes: 2 no audio for the dictionary, 4 no answer from the audio
 * server, 5 an answer of an unexpected kind, 6 the server's own message, 7 a connection error,
 * 8 the sound cannot be played.
 */
public class TDictException extends Exception {
	private static final long serialVersionUID = 1L;

	int _code;

	public TDictException(int code) {
		_code = code;
	}

	public TDictException(int code, String message) {
		super(message);
		_code = code;
	}

	public int getCode() {
		return _code;
	}
}

/*
 * Unchecked, so it can leave parsing code that declares no exceptions. The message is "MSV error "
 * followed by the code, so code 3 gives "MSV error 3".
 */
package com.fenlerel.asnView;

/**
 * A document or stylesheet that cannot be read; the code tells the loader's reason.
 */
public class MSVErrorException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MSVErrorException(int code) {
		super("MSV error " + code);
	}
}

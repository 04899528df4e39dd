/*
 * Used in one order: openConnection with a full query, then getContentType and getInputStream, and
 * closeConnection last, even after a failure.
 */
package com.fenlerel.tdict.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request to the audio server.
 */
public interface TDictServerConnection {
	void openConnection(String query) throws IOException;

	String getContentType();

	InputStream getInputStream() throws IOException;

	void closeConnection();
}

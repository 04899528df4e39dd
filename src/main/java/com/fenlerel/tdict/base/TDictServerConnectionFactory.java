/*
 * Gives a new connection for each request; fetch closes each one after use.
 */
package com.fenlerel.tdict.base;

public interface TDictServerConnectionFactory {
	TDictServerConnection createConnection();
}

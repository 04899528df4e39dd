/*
 * Makes one HttpURLConnection per request from the full query URL. The factory has no state;
 * GetFactory hands out one shared instance until ReleaseFactory clears it. Each connection holds
 * its HttpURLConnection from openConnection until closeConnection disconnects it.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.tdict.base.TDictServerConnection;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connections to the audio server over HttpURLConnection; one shared factory.
 */
public class ServerConnectionFactoryAndroid implements TDictServerConnectionFactory {
	static ServerConnectionFactoryAndroid _factory;

	public static synchronized ServerConnectionFactoryAndroid GetFactory() {
		if (_factory == null)
			_factory = new ServerConnectionFactoryAndroid();
		return _factory;
	}

	public static synchronized void ReleaseFactory() {
		_factory = null;
	}

	public TDictServerConnection createConnection() {
		return new TDictServerConnection() {
			HttpURLConnection _connection;

			public void openConnection(String query) throws IOException {
				_connection = (HttpURLConnection) new URL(query).openConnection();
				// connect sends the request; getContentType and getInputStream read the answer
				// afterwards.
				_connection.connect();
			}

			public String getContentType() {
				return _connection.getContentType();
			}

			public InputStream getInputStream() throws IOException {
				// For an HTTP status of 400 or above the error body is returned instead, so
				// processError can still read a text/plain message. getErrorStream gives null when
				// there is no body.
				return _connection.getResponseCode() >= 400 ? _connection.getErrorStream() : _connection.getInputStream();
			}

			public void closeConnection() {
				// _connection is null before openConnection or when the URL failed to open, so
				// closing in a finally block does not throw.
				if (_connection != null)
					_connection.disconnect();
			}
		};
	}
}

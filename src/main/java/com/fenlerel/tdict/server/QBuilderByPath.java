/*
 * base returns the server URI unchanged; each request is that URI with one parameter appended.
 */
package com.fenlerel.tdict.server;

/**
 * Requests for an audio server whose URI names the word list itself.
 */
public class QBuilderByPath extends QueryBuilder {
	String _uri;

	public QBuilderByPath(String uri) {
		_uri = uri;
	}

	protected String base() {
		return _uri;
	}
}

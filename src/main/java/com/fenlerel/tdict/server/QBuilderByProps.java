/*
 * Puts the dictionary's properties into the base query once, at construction.
 */
package com.fenlerel.tdict.server;

/**
 * Requests for an audio server that finds the word list by the dictionary's properties.
 */
public class QBuilderByProps extends QueryBuilder {
	String _base;

	public QBuilderByProps(String uri, String language, short category, short format, short direction,
			short periodType, int periodTime) {
		// Adds '?' or '&' depending on whether uri already has a '?': "s/a" with language "en"
		// starts "s/a?lang=en&cat=".
		_base = uri + (uri.indexOf('?') < 0 ? "?" : "&") + "lang=" + language + "&cat=" + category + "&fmt=" + format
				+ "&dir=" + direction + "&ptype=" + periodType + "&ptime=" + periodTime;
	}

	protected String base() {
		return _base;
	}
}

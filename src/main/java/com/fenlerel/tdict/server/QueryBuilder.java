/*
 * Every request appends '&' and one parameter to base(), which each subclass supplies.
 */
package com.fenlerel.tdict.server;

/**
 * The requests to an audio server: the comparator table, the word list and a word's sound, each
 * a parameter added to the server's URI.
 */
public abstract class QueryBuilder {
	protected abstract String base();

	public String buildQueryForStrCmp() {
		return base() + "&strcmp";
	}

	public String buildQueryForList() {
		return base() + "&list";
	}

	public String buildQueryForWord(String word) {
		try {
			// The word is URL-encoded as UTF-8, so "café au lait" is sent as caf%C3%A9+au+lait.
			return base() + "&word=" + java.net.URLEncoder.encode(word, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached.
			throw new IllegalStateException(e);
		}
	}
}

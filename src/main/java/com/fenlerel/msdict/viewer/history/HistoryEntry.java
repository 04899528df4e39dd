/*
 * Holds an opened article's URI and display text. The static eq compares by URI alone, counts two
 * null URIs as equal, and ignores the display text.
 */
package com.fenlerel.msdict.viewer.history;

import android.net.Uri;

/**
 * An article that was opened: its URI and the text shown for it.
 */
public class HistoryEntry {
	Uri _uri;
	String _displayText;

	public HistoryEntry(Uri uri, String displayText) {
		_uri = uri;
		_displayText = displayText;
	}

	public Uri getUri() {
		return _uri;
	}

	public String getDisplayText() {
		return _displayText;
	}

	/**
	 * Entries with the same URI are equal.
	 */
	public static boolean eq(HistoryEntry e1, HistoryEntry e2) {
		return e1.getUri() == null ? e2.getUri() == null : e1.getUri().equals(e2.getUri());
	}
}

/*
 * Answers the system search box's suggestion query by running the engine's phrase search and
 * listing up to ten phrases from the position it reports. While findPhrase runs, a temporary
 * callback installed with MSDictApp.setCurrentCallback captures only scrollList; the previous
 * callback is restored in finally even if the search throws. Each row carries the phrase index as
 * its id, the phrase as its text, and, as intent data, the dictionary id, a '?' and a QueryBuilder
 * query for that index.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import java.io.InputStream;

/**
 * Suggests to the system search box the phrases of the open dictionary from the one nearest the
 * typed text; each opens its article.
 */
public class SearchSugguestionsProvider extends ContentProvider {
	static final int SUGGESTIONS = 10;
	static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		MSDictEngine engine = MSDictApp.getEngine();
		// The text comes from the first selection argument when there is one, otherwise from the
		// last path segment of the URI.
		String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
		// An empty cursor comes back when no dictionary is open, when there is no text, or when
		// the last segment is only the suggestion path, which means nothing was typed.
		if (!engine.hasOpenDictionary() || text == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(text))
			return cursor;
		// A one-element array, so the anonymous callback can write the position it is given; -1
		// means none was reported.
		final int[] nearest = { -1 };
		MSDictApp.Callback previous = MSDictApp.setCurrentCallback(new MSDictApp.Callback() {
			public void scrollList(int position) {
				nearest[0] = position;
			}

			public void canResubmitOperation() {
			}

			public void handleError(Throwable e) {
			}

			public void dictionaryChanged() {
			}

			public void documentNotFound(String url) {
			}

			public void imageLoaded(String imageName, InputStream in) {
			}

			public void listUpdated() {
			}

			public void loadDocument(String word, MSVDocumentNode docRoot, String articleUrl) {
			}

			public void networkOperationStarted() {
			}

			public void networkOperationFinnished() {
			}

			public void operationCompleted() {
			}

			public void setSearchText(String text) {
			}
		});
		try {
			engine.findPhrase(text);
		} finally {
			MSDictApp.setCurrentCallback(previous);
		}
		// With no reported position the loop never runs. Example: position 40 among 45 phrases
		// lists indices 40 to 44, and a null phrase ends the list early.
		for (int i = Math.max(0, nearest[0]); nearest[0] >= 0 && i < engine.phraseCount() && i < nearest[0] + SUGGESTIONS; i++) {
			String phrase = engine.getPhraseText(i);
			if (phrase == null)
				break;
			QueryBuilder builder = new QueryBuilder();
			builder.setIndex(i);
			cursor.addRow(new Object[] { i, phrase, engine.getDictionaryId() + "?" + builder.toString() });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

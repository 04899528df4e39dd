/*
 * Exercises the word list screen under Robolectric: the filter modes and the category spinner, the
 * menu that switches direction or swaps the dictionary, the ad web view and the more-dictionaries
 * link, and search suggestions that lead into an article. Each test opens a list through wordList
 * and then polls with waitFor, because filtering, loading and title changes finish asynchronously.
 * The helper filtered runs one filter pass and returns the row count that the assertions compare.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlerel.msdict.dictionary.v2.FilterUtils;
import com.fenlerel.msdict.embedded.wireless.oxford.azenglishusage.SSProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest extends AppTestSupport {

	/**
	 * Picks a filter mode from the options menu, types the text and returns the adapter's row
	 * count once filtering ends. The end is detected when the indicator's drawable stops being an
	 * AnimationDrawable. Asserting the animation first proves that a new run started, so a count
	 * left over from the previous pass is not read as the new result. The indicator must still be
	 * visible afterwards.
	 */
	static int filtered(ListActivity list, int filter, String text) throws InterruptedException {
		ListView rows = list.findViewById(R.id.list);
		shadowOf(list).clickMenuItem(filter);
		((EditText) list.findViewById(R.id.edit)).setText(text);
		ImageView indicator = list.findViewById(R.id.FilterIndicator);
		assertTrue("the indicator animates while filtering", indicator.getDrawable() instanceof AnimationDrawable);
		waitFor(() -> !(indicator.getDrawable() instanceof AnimationDrawable));
		assertEquals(View.VISIBLE, indicator.getVisibility());
		return rows.getAdapter().getCount();
	}

	@Test
	public void filtersAndCategories() throws Exception {
		ListActivity list = wordList(EN_DE);
		ListView rows = list.findViewById(R.id.list);
		// on a fresh start: phrases whose records are still on the server, the last one matching
		assertEquals(1, filtered(list, R.id.filter_fuzzy, "watr"));
		assertEquals("water", rowText(rows, 0));
		// The wildcard pass yields three rows, and the assertion on index 2 checks that book is
		// the last of them.
		assertEquals(3, filtered(list, R.id.filter_wildcard, "b*k"));
		assertEquals("book", rowText(rows, 2));
		assertEquals(2, filtered(list, R.id.filter_keyword, "ban"));
		// The upper-case, accented query still finds the lower-case row, so keyword matching here
		// ignores case.
		assertEquals(1, filtered(list, R.id.filter_keyword, "CAFÉ"));
		assertEquals("café", rowText(rows, 0));
		// a word that starts where a partial match broke off
		assertTrue(FilterUtils.correspondToWordFilter("to top", "top"));
		// This dictionary has no categories, so the spinner is removed from the layout rather than
		// left empty.
		assertEquals(View.GONE, list.findViewById(R.id.category).getVisibility());

		ListActivity med = wordList(MED);
		Spinner categories = med.findViewById(R.id.category);
		assertEquals(View.VISIBLE, categories.getVisibility());
		// Only entries from index 1 up to the last are checked as category names; index 0 is left
		// unasserted.
		assertEquals("Anatomy", categories.getAdapter().getItem(1));
		assertEquals("Symptoms", categories.getAdapter().getItem(categories.getAdapter().getCount() - 1));
		categories.setSelection(3);
		ListView medRows = med.findViewById(R.id.list);
		// The wait checks both the count and the second row, because the adapter can briefly hold
		// the unfiltered list with a different size.
		waitFor(() -> medRows.getAdapter().getCount() == 2 && rowText(medRows, 1).equals("oedema"));
		assertEquals("fever", rowText(medRows, 0));
		assertEquals("oedema", rowText(medRows, 1));

		// once the screen is turned, a category still filters the list
		ListActivity turned = Robolectric.buildActivity(ListActivity.class, med.getIntent()).setup().recreate().get();
		ListView turnedRows = turned.findViewById(R.id.list);
		((Spinner) turned.findViewById(R.id.category)).setSelection(1);
		// Index 1 is Anatomy, which narrows the rebuilt list to four rows that begin with artery.
		waitFor(() -> turnedRows.getAdapter().getCount() == 4 && rowText(turnedRows, 0).equals("artery"));
	}

	@Test
	public void changeDictionaryAndSwitchDirection() throws Exception {
		ListActivity list = wordList(EN_DE);
		android.view.Menu menu = shadowOf(list).getOptionsMenu();
		// Item visibility is set in onPrepareOptionsMenu, so the method is called by hand before
		// every visibility check on the shadow menu.
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.change_dictionary).isVisible());
		assertTrue(menu.findItem(R.id.switch_direction).isVisible());

		shadowOf(list).clickMenuItem(R.id.switch_direction);
		waitFor(() -> "German-English".contentEquals(list.getTitle()));
		ListView rows = list.findViewById(R.id.list);
		// After the switch, the list reloads in the other direction, and its first row becomes the
		// German word.
		waitFor(() -> rowText(rows, 0).equals("Apfel"));

		shadowOf(list).clickMenuItem(R.id.change_dictionary);
		Intent request = shadowOf(list).getNextStartedActivity();
		ChangeDictionaryActivity change = Robolectric.buildActivity(ChangeDictionaryActivity.class, request).setup().get();
		ListView dictionaries = (ListView) shadowOf(change).getContentView();
		assertEquals(3, dictionaries.getAdapter().getCount());
		dictionaries.performItemClick(null, 2, 2);
		assertTrue(change.isFinishing());
		// The chooser's result code and intent are passed back by hand through receiveResult,
		// which lets the list react as if the chooser had returned.
		shadowOf(list).receiveResult(request, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		waitFor(() -> "Medical Terms".contentEquals(list.getTitle()));

		list.onPrepareOptionsMenu(menu);
		// The medical dictionary has no counterpart in the other direction, so the switch item is
		// hidden once the menu is prepared again.
		assertFalse("no related dictionary", menu.findItem(R.id.switch_direction).isVisible());
	}

	@Test
	public void adsAndMoreDictionaries() throws Exception {
		ListActivity list = wordList(EN_DE);
		WebView ad = list.findViewById(R.id.webview);
		assertEquals("http://localhost:8280/ad", shadowOf(ad).getLastLoadedUrl());
		// Calling onPageFinished directly stands for the load completing, and the view only turns
		// VISIBLE after it.
		shadowOf(ad).getWebViewClient().onPageFinished(ad, "http://localhost:8280/ad");
		assertEquals(View.VISIBLE, ad.getVisibility());
		// A link tapped inside the ad is intercepted (returns true) and opened as a new activity,
		// with a Platform=Android parameter appended after the link's own query.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://example.com/dictionaries?from=ad"));
		assertTrue(shadowOf(list).getNextStartedActivity().getData().toString()
				.startsWith("https://example.com/dictionaries?from=ad&Platform=Android"));

		android.view.Menu menu = shadowOf(list).getOptionsMenu();
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.more_dictionaries).isVisible());
		shadowOf(list).clickMenuItem(R.id.more_dictionaries);
		assertEquals(Uri.parse(BuildConfiguration.MORE_PRODUCTS_URLS[0]), shadowOf(list).getNextStartedActivity().getData());
		String[] urls = BuildConfiguration.MORE_PRODUCTS_URLS;
		// The field is static and shared by every test in the JVM, so the finally block restores
		// the saved array even when the assertion fails.
		BuildConfiguration.MORE_PRODUCTS_URLS = null;
		try {
			list.onPrepareOptionsMenu(menu);
			assertFalse(menu.findItem(R.id.more_dictionaries).isVisible());
		} finally {
			BuildConfiguration.MORE_PRODUCTS_URLS = urls;
		}
	}

	@Test
	public void searchSuggestionsOpenTheirArticles() throws Exception {
		ListActivity words = wordList(EN_DE);
		ListView rows = words.findViewById(R.id.list);
		((EditText) words.findViewById(R.id.edit)).setText("pea");
		// The selection moves past row 0 once the typed prefix has been matched in the list.
		waitFor(() -> rows.getSelectedItemPosition() > 0);
		// the system search box asks the provider for the searchable activity that takes SEARCH
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(words.getPackageName());
		// Resolving ACTION_SEARCH within the app's own package proves that ListActivity is the
		// activity declared to take searches.
		assertEquals(ListActivity.class.getName(), words.getPackageManager().resolveActivity(search, 0).activityInfo.name);
		// setupContentProvider creates the provider and registers it under this authority, so the
		// content URI below reaches it.
		SSProvider provider = Robolectric.setupContentProvider(SSProvider.class, "com.fenlerel.msdict.viewer.suggestions");
		Cursor suggestions = provider.query(
				Uri.parse("content://com.fenlerel.msdict.viewer.suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, " ?", new String[] { "pea" }, null);
		assertTrue(suggestions.moveToFirst());
		assertEquals("pear", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// SUGGEST_COLUMN_INTENT_DATA holds the data that the search box would put on the intent it
		// starts, and it is reused below as the list's start data.
		String data = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

		// the search box opens the suggestion in the word list, which hands it to an article
		Activity list = start(ListActivity.class, data);
		ArticleActivity pear = follow(list, ArticleActivity.class);
		waitFor(() -> "pear - English-German".contentEquals(pear.getTitle()));
	}
}

/*
 * Drives the viewer's menus on the en-de and med sample dictionaries: the history screen, the
 * settings (text size, clearing history and cache), the licence prompt, the about dialogs and the
 * user guide. Each test starts from the state AppTestSupport resets. Dialog work posted to the
 * main looper only runs when the looper is idled, so each button click is followed by an idle
 * before its result is checked.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryMenusTest extends AppTestSupport {

	@Test
	public void historyListsOpensRemovesAndClears() throws Exception {
		article(EN_DE + "?txt=apple");
		article(EN_DE + "?txt=pear");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView rows = history.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		// History lists the most recent article first.
		assertEquals("pear", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());

		// Picking a row finishes the screen with that row's query as the result, and moves the
		// entry to the front of the history.
		rows.performItemClick(null, 1, 1);
		assertTrue(history.isFinishing());
		assertEquals(EN_DE + "?txt=apple", shadowOf(history).getResultIntent().getData().toString());
		assertEquals("apple", MSDictApp.readHistory().displayTextAt(0));

		history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// The context menu needs menu info naming the row; position 0 now holds "apple".
		RoboMenuItem remove = new RoboMenuItem(HistoryActivity.ID_REMOVE_ITEM) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
		history.onContextItemSelected(remove);
		assertEquals(1, MSDictApp.readHistory().size());
		assertEquals("pear", MSDictApp.readHistory().displayTextAt(0));
		shadowOf(history).clickMenuItem(R.id.clear_history);
		assertEquals(0, MSDictApp.readHistory().size());
		// An empty history shows the list's empty view.
		assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void settingsTextSizeClearCacheAndHistory() throws Exception {
		ListActivity list = wordList(EN_DE);
		article(EN_DE + "?txt=apple");
		// Viewing an article fills the dictionary's folder in the engine's cache.
		File cache = new File(MSDictApp.getEngine().getCacheFolder(), EN_DE);
		assertTrue(cache.list().length > 0);

		org.robolectric.android.controller.ActivityController<SettingsActivity> screen = Robolectric
				.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = screen.get();
		ListPreference textSize = (ListPreference) settings.findPreference("TextSize");
		assertEquals("Normal", textSize.getSummary());
		// The summary shows the label for the chosen value, not the value itself.
		settings.onPreferenceChange(textSize, "large");
		assertEquals("Large", textSize.getSummary());

		settings.onPreferenceTreeClick(null, settings.findPreference("clear_history"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, MSDictApp.readHistory().size());

		settings.onPreferenceTreeClick(null, settings.findPreference("clear_cache"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Clearing the cache deletes the dictionary's folder and closes the open dictionary.
		assertFalse(cache.exists());
		assertFalse(MSDictApp.getEngine().hasOpenDictionary());

		// leaving the settings brings back the word list, which fetches the dictionary again
		settings.finish();
		// Pausing after finish is what starts the word list again.
		screen.pause();
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), restart.getComponent().getClassName());
		ListActivity again = Robolectric.buildActivity(ListActivity.class, restart).setup().get();
		ListView rows = again.findViewById(R.id.list);
		// The list's first row can only appear after the dictionary is fetched again, which also
		// refills the cache.
		waitFor(() -> rows.getAdapter().getCount() > 0 && rowText(rows, 0).equals("apple"));
		assertTrue(cache.list().length > 0);
	}

	static String dialogText(Dialog dialog) {
		// Finds the ArticleView in the dialog's view tree and returns its text.
		ArticleView about = (ArticleView) Start.find(dialog.getWindow().getDecorView(), ArticleView.class);
		return about.getText();
	}

	@Test
	public void aboutUserGuideAndLicence() throws Exception {
		wordList(EN_DE);
		// The licence is switched back on after the dictionary is cached, so the next start can
		// open the dictionary from the cache while the prompt is up.
		MSDictApp.getEngine().closeDictionary();
		PreferenceManager.getDefaultSharedPreferences(MSDictApp.getApp()).edit().putBoolean("show_license_agreement", true).commit();
		// the dictionary opens at once from the cache, and nothing is put over the unanswered licence
		ListActivity list = start(ListActivity.class, EN_DE);
		waitFor(() -> NetworkJobsTest.showing("LICENCE AGREEMENT"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(NetworkJobsTest.message(licence).contains("LICENCE AGREEMENT"));
		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The accept button's work runs only when the looper is idled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("show_license_agreement", true));

		shadowOf(list).clickMenuItem(R.id.about_viewer);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		shadowOf(list).clickMenuItem(R.id.about_this_dictionary);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog dictionary = ShadowDialog.getLatestDialog();
		String text = dialogText(dictionary);
		assertTrue(text, text.contains("English – German") && text.contains("Trial version: 7 days left.")
				&& text.contains("© 2026 Sample Press"));
		ArticleView view = (ArticleView) Start.find(dictionary.getWindow().getDecorView(), ArticleView.class);
		// The dialog's view is laid out at 400×400 by hand so it can be drawn to a bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		Bitmap drawn = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		assertEquals("the publisher's logo", 0xFF1F4E79, drawn.getPixel(200, 20));

		shadowOf(list).clickMenuItem(R.id.userguide);
		UserGuideActivity guide = follow(list, UserGuideActivity.class);
		// The guide screen loads its HTML page from the app's assets.
		assertEquals("file:///android_asset/userguide/userguide.html",
				shadowOf((android.webkit.WebView) shadowOf(guide).getContentView()).getLastLoadedUrl());
	}
}

/*
 * Base class for the Robolectric screen tests. Before each class it starts one StandInServer
 * serving target/test-served, and stops it afterwards. Before each test it marks storage as
 * mounted, turns the licence prompt off and resets the static state that would otherwise carry
 * over from earlier tests. The helpers start an activity with a data URI, follow the intent an
 * activity started, and wait until a background load shows its result.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the stand-in servers, the licence accepted, and ways to start,
 * follow and wait for the viewer's activities.
 */
public abstract class AppTestSupport {
	public static final String EN_DE = "localhost.8280.dict.en-de", DE_EN = "localhost.8280.dict.de-en",
			MED = "localhost.8280.dict.med";
	/**
	 * Static, so one server on a fixed port serves every test in the class; the wireless tests
	 * read from it too.
	 */
	public static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(new File("target/test-served"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void acceptLicence() {
		// The viewer's storage and cache paths expect mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("show_license_agreement", false).commit();
		// These statics and the history outlive a single activity, so each test resets them.
		ListActivity._spinnerPosition = 0;
		ListActivity._editText = null;
		ArticleController.clearHistory();
	}

	/** Lets the main thread run until done holds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round runs due main-looper work for 10 ms of looper time, then sleeps 10 ms of real
		// time so background threads can post results. After 500 rounds, the assertion fails if
		// done is still false.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue("done in time", done.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> type, String data) {
		// A null data string starts the activity without a URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data),
				RuntimeEnvironment.getApplication(), type);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that from started, which must be of the given type. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Only the most recent unconsumed start is returned, so every follow consumes one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("an activity was started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static String rowText(ListView list, int position) {
		// The row view is built straight from the adapter, so this works without laying out the
		// list.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
	}

	/** The word list of the dictionary, once its rows are there. */
	static ListActivity wordList(String dictionary) throws InterruptedException {
		ListActivity list = start(ListActivity.class, dictionary);
		ListView rows = list.findViewById(R.id.list);
		// A row may exist before its text has loaded, so both conditions are needed.
		waitFor(() -> rows.getAdapter().getCount() > 0 && rowText(rows, 0).length() > 0);
		return list;
	}

	/** The article of the query, once its title is there. */
	static ArticleActivity article(String url) throws InterruptedException {
		ArticleActivity article = start(ArticleActivity.class, url);
		waitFor(() -> !article.isWaitingResult());
		return article;
	}
}

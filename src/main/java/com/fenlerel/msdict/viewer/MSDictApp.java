/*
 * Creates the single MSDictEngine at application start, with the app itself as the engine's
 * callback, and keeps both in static fields. Each engine report goes to target(): the callback set
 * by setCurrentCallback if there is one, otherwise the current activity when it implements
 * Callback, otherwise nowhere. setCurrentCallback returns the previous callback, so a caller can
 * take the reports for a while and then put it back. The class also turns TDictException codes
 * into messages, picks the engine's cache folder, and stores the history in the default shared
 * preferences.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.tdict.base.TDictException;

import java.io.File;
import java.io.InputStream;

/**
 * The application: it creates the one engine and hands the engine's reports to the current
 * callback, or, when none is set, to the current activity.
 */
public class MSDictApp extends Application implements MSDEngineCallback {

	/**
	 * What an activity, or a part of one, takes from the engine while it is the current callback.
	 */
	public interface Callback extends MSDEngineCallback {
		void canResubmitOperation();

		void handleError(Throwable e);
	}

	/**
	 * Set in onCreate; getMediaDir, getTDictExceptionText and preferences all use it, so they need
	 * the application to have been created.
	 */
	static MSDictApp _app;
	static MSDictEngine _engine;
	/**
	 * Takes priority over _currentActivity in target().
	 */
	static Callback _currentCallback;
	static Activity _currentActivity;
	/**
	 * The last text passed through setSearchText; ArticleActivity reads it when a document is not
	 * found.
	 */
	static String _searchText;

	@Override
	public void onCreate() {
		super.onCreate();
		_app = this;
		_engine = new MSDictEngine(this, this);
	}

	public static MSDictApp getApp() {
		return _app;
	}

	public static MSDictEngine getEngine() {
		return _engine;
	}

	/**
	 * Returns the callback it replaces.
	 */
	public static Callback setCurrentCallback(Callback callback) {
		Callback old = _currentCallback;
		_currentCallback = callback;
		return old;
	}

	public static void setCurrentActivity(Activity activity) {
		_currentActivity = activity;
	}

	static Callback target() {
		if (_currentCallback != null)
			return _currentCallback;
		// An activity that does not implement Callback gets no reports, and every forwarding
		// method then does nothing.
		return _currentActivity instanceof Callback ? (Callback) _currentActivity : null;
	}

	public static String getSearchText() {
		return _searchText;
	}

	/**
	 * The app's folder on the external storage, or null while that is not mounted.
	 */
	public static File getMediaDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return _app.getExternalFilesDir(null);
	}

	/**
	 * Keeps the cache in the media folder on the card while there is one, otherwise in the phone.
	 */
	public static void setCacheFolder() {
		if (getMediaDir() != null)
			_engine.setCacheFolder(getMediaDir().getPath());
		else
			_engine.setCacheFolder(MSDictEngine.CACHE_LOCATION_PHONE);
	}

	public static void handleError(Throwable error) {
		// With no target the error is only printed to the stack trace, never shown.
		Callback target = target();
		if (target != null)
			target.handleError(error);
		else
			error.printStackTrace();
	}

	public static String getTDictExceptionText(TDictException e) {
		int id;
		// Known codes pick a specific message and every other code picks the generic one. Example:
		// code 7 with the message "timeout" gives the connection-error text, a space and
		// "timeout".
		switch (e.getCode()) {
		case 2:
			id = R.string.tdict_no_audio;
			break;
		case 4:
			id = R.string.tdict_no_answer;
			break;
		case 6:
			id = R.string.tdict_server_message;
			break;
		case 7:
			id = R.string.tdict_connection_error;
			break;
		case 8:
			id = R.string.tdict_cannot_play;
			break;
		default:
			id = R.string.tdict_unexpected_answer;
			break;
		}
		String text = _app.getString(id);
		return e.getMessage() == null ? text : text + " " + e.getMessage();
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(_app);
	}

	public static AndroidHistory readHistory() {
		// A null from readFromPrefs is taken as no saved history, so callers always get a usable
		// object.
		AndroidHistory history = AndroidHistory.readFromPrefs(preferences(), "history");
		return history != null ? history : new AndroidHistory();
	}

	public static void writeHistory(AndroidHistory history) {
		SharedPreferences.Editor editor = preferences().edit();
		history.writeToPrefs(editor, "history");
		// commit writes synchronously, so the calling thread waits until the preferences are
		// saved.
		editor.commit();
	}

	// ////////////// MSDEngineCallback: passed on to the current callback ///////////////

	public void dictionaryChanged() {
		Callback target = target();
		if (target != null)
			target.dictionaryChanged();
	}

	public void documentNotFound(String url) {
		Callback target = target();
		if (target != null)
			target.documentNotFound(url);
	}

	public void imageLoaded(String imageName, InputStream in) {
		Callback target = target();
		if (target != null)
			target.imageLoaded(imageName, in);
	}

	public void listUpdated() {
		Callback target = target();
		if (target != null)
			target.listUpdated();
	}

	public void loadDocument(String word, MSVDocumentNode docRoot, String articleUrl) {
		Callback target = target();
		if (target != null)
			target.loadDocument(word, docRoot, articleUrl);
	}

	public void networkOperationStarted() {
		Callback target = target();
		if (target != null)
			target.networkOperationStarted();
	}

	public void networkOperationFinnished() {
		Callback target = target();
		if (target != null)
			target.networkOperationFinnished();
	}

	public void operationCompleted() {
		Callback target = target();
		if (target != null)
			target.operationCompleted();
	}

	public void scrollList(int position) {
		Callback target = target();
		if (target != null)
			target.scrollList(position);
	}

	/**
	 * Kept as the search text, and passed on.
	 */
	public void setSearchText(String text) {
		// The text is stored before forwarding, so getSearchText holds it even when no target
		// takes it.
		_searchText = text;
		Callback target = target();
		if (target != null)
			target.setSearchText(text);
	}
}

/*
 * Serves as the common base for screens that show dictionary content. It keeps the open
 * dictionary's identity, licensing state and about document in static fields, so every instance
 * sees the same values. dictionaryChanged refreshes those fields through updateDictionaryInfo and
 * then runs the license agreement or registration prompt. processURL makes this activity the
 * engine's current callback while a query runs, and operationCompleted hands control back to the
 * displaced callback. Downloads are driven through the engine's download UI, which onResume
 * registers and onPause removes, and errors from any path go through handleError to an
 * ErrorExecutor posted on the UI thread.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.registration.KeyDialog;
import com.fenlerel.tdict.base.TDictException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The base class for all activities which are able to display some dictionary
 * content.
 */
public abstract class DictionaryActivity extends Activity implements
		MSDictApp.Callback, MSDictEngine.DownloadUI {
	// dialogs owned by DictionaryActivity
	final protected static int REGISTRATION_DIALOG = 1;
	final protected static int ABOUT_VIEWER_DIALOG = 3;
	final protected static int ABOUT_DICT_DIALOG = 4;
	final protected static int KEY_INPUT_DIALOG = 5;
	/**
	 * The two download dialogs use IDs in a separate range. DOWNLOAD_PROGRESS_DIALOG is the only
	 * dialog whose instance is also held in a field, _progress, so progress updates can reach it.
	 */
	final protected static int DOWNLOAD_WHOLE_DICT_DIALOG = 101;
	final protected static int DOWNLOAD_PROGRESS_DIALOG = 102;

	// activity IDs for started activities
	public static final int REQUEST_SELECT_DICTIONARY = 1;
	public static final int REQUEST_SELECT_HISTORY_ITEM = 2;
	public static final int REQUEST_BUY_NOW = 3;

	/**
	 * These static fields describe the currently open dictionary and are shared by every
	 * DictionaryActivity instance, so a refresh done by one activity is seen by all others.
	 */
	private static String _dictionaryId = null;
	private static boolean _hasSpecialTopics = false;
	private static boolean _isRegistered = false;
	/**
	 * Assigned only when the dictionary is not registered; for a registered one it keeps whatever
	 * value it had before.
	 */
	private static int _trialDays;
	/**
	 * Null when no dictionary is open; the registration dialog then cannot be built and
	 * checkTrialExpiration does nothing.
	 */
	private static MSVDocumentNode _about = null;
	private static int _bundleId;
	private static int _productId;
	private static int _siteId;
	private static String _name = null;
	private static boolean _specialized = true;
	/**
	 * Set to true from the moment the agreement dialog is shown until Accept is pressed; Decline
	 * and cancel end the process instead.
	 */
	private static boolean _licenseAgreementDialogShown = false;
	private static String _relatedDictionaryId = null;
	/**
	 * Text node inside the about document that holds the registration status line; loadDictAbout
	 * assigns it and keyEntered rewrites its text after a successful registration.
	 */
	MSVDocumentNode _regInfoNode = null;

	/**
	 * Null when no dictionary is open or it has no categories; otherwise the first entry is the
	 * "all categories" label, followed by the engine's categories in index order.
	 */
	List<String> _listCategories = null;
	/**
	 * Set when the Buy button opens the browser, so that onResume reopens the registration dialog
	 * when the user returns.
	 */
	boolean _buying = false;

	/**
	 * True from processURL until operationCompleted.
	 */
	boolean _waitingResult = false;
	/**
	 * Set by onPause when a progress dialog was on screen, and consumed by the next onResume.
	 */
	boolean _restartDownload = false;
	/**
	 * Suppresses the whole-dictionary download prompt in askForDownload while the license
	 * agreement or registration dialog is pending; the Continue trial button clears it.
	 */
	boolean _delayDownload = false;

	/**
	 * Callback that was current before processURL replaced it with this activity;
	 * operationCompleted, or onPause, calls its canResubmitOperation.
	 */
	static MSDictApp.Callback _oldCallback = null;

	// ////////////// DictionaryActivity ///////////////////////////
	void downloadDictionary() {
		// Starts downloading the whole open dictionary and opens the progress dialog; an
		// IOException from the engine is routed to handleError.
		try {
			MSDictEngine dictEngine = MSDictApp.getEngine();

			// If the cache is in the phone, the cache folder is reset once and the location checked
			// again. When it still is, the user gets a retry prompt instead of a download.
			if (dictEngine.cacheLocation() == MSDictEngine.CACHE_LOCATION_PHONE) {
				dictEngine.setCacheFolder(null);
				MSDictApp.setCacheFolder();
			}

			if (dictEngine.cacheLocation() == MSDictEngine.CACHE_LOCATION_PHONE)
				showInvalidStateNotification(true);
			else {
				MSDictApp.getEngine().downloadDictionary(getDictionaryId());
				// The engine reports progress through setProgress on the download UI registered in
				// onResume, and onPrepareDialog stores this dialog in _progress.
				showDialog(DOWNLOAD_PROGRESS_DIALOG);
			}
		} catch (IOException e) {
			handleError(e);
		}
	}

	/**
	 * Returns false when no dictionary is open; otherwise the engine decides.
	 */
	boolean canDownloadDictionary() {
		if (_dictionaryId == null)
			return false;
		else
			return MSDictApp.getEngine().canDownloadDictionary(_dictionaryId);
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	void cacheFolderSelected() {
	}

	protected void showError(final String error,
			DialogInterface.OnDismissListener listener) {
		// Posted with runOnUiThread, so showError may be called from any thread.
		runOnUiThread(new ErrorExecutor(error, listener));
	}

	protected void showError(int textId,
			DialogInterface.OnDismissListener listener) {
		runOnUiThread(new ErrorExecutor(textId, listener));
	}

	/**
	 * Builds and shows an alert when run. A string message takes precedence over the resource id,
	 * and setTitle and setRetryListener only take effect if they are called before the executor
	 * runs.
	 */
	protected class ErrorExecutor implements Runnable {
		int _errorMessageId;
		String _errorMessage;
		String _title = null;
		DialogInterface.OnDismissListener _listener;
		DialogInterface.OnClickListener _retryListener = null;

		public ErrorExecutor(int textId, DialogInterface.OnDismissListener l) {
			_errorMessageId = textId;
			_listener = l;
		}

		public ErrorExecutor(String text, DialogInterface.OnDismissListener l) {
			_errorMessage = text;
			_listener = l;
		}

		public void setRetryListener(DialogInterface.OnClickListener listener) {
			_retryListener = listener;
		}

		public void setTitle(String title) {
			_title = title;
		}

		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DictionaryActivity.this);
			if (_errorMessage == null)
				builder.setMessage(_errorMessageId);
			else
				builder.setMessage(_errorMessage);
			if (_title != null)
				builder.setTitle(_title);
			else
				builder.setTitle(R.string.error_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// With a retry listener the dialog offers Retry and Cancel; without one it offers only
			// OK.
			if (_retryListener != null) {
				builder.setPositiveButton(R.string.btn_retry, _retryListener);
				builder.setNegativeButton(android.R.string.cancel, null);
			} else
				builder.setPositiveButton(android.R.string.ok, null);

			// If showing the dialog throws, the dismiss listener is still called, with a null
			// dialog, so follow-up actions such as navigating back still happen.
			try {
				AlertDialog dialog = builder.show();
				dialog.setOnDismissListener(_listener);
			} catch (Exception e) {
				if (_listener != null)
					_listener.onDismiss(null);
			}
		}

	}

	@Override
	public void handleError(Throwable e) {
		// DictionaryChangedException is handled first: after its dialog is dismissed, the user is
		// taken to the list screen, or to the table of contents when the dictionary has one.
		if (DictionaryChangedException.class.isInstance(e)) {
			DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Intent intent;
					if (!supportsTOC())
						intent = new Intent(DictionaryActivity.this,
								ListActivity.class);
					else
						intent = new Intent(DictionaryActivity.this,
								TOCListActivity.class);
					// CLEAR_TOP brings an existing list activity to the front and finishes the
					// activities above it instead of stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					DictionaryActivity.this.startActivity(intent);
				}
			};
			ErrorExecutor executor = new ErrorExecutor(
					R.string.msg_dictionary_changed, listener);
			executor.setTitle(getString(R.string.title_dictionary_changed));
			runOnUiThread(executor);
		} else if (TDictException.class.isInstance(e)) {
			// A TDictException is shown with the text MSDictApp derives from it.
			showError(MSDictApp.getTDictExceptionText((TDictException)e), null);			
		} else if (IOException.class.isInstance(e)
				&& showInvalidStateNotification(false)) {
		} else {
			// This covers every other error, plus any IOException that
			// showInvalidStateNotification(false) did not explain as a network or storage problem;
			// the message is used, or toString when the message is null.
			String text = e.getMessage();
			if (text == null)
				text = e.toString();
			showError(text, null);
		}
	}

	// ////////////// Activity ///////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static dictionary information is refreshed on every creation, so the title matches
		// the dictionary the engine currently has open.
		updateDictionaryInfo();
		updateTitle();
		// Enables the title-bar spinner that networkOperationStarted and networkOperationFinnished
		// toggle; Android requires window features to be requested before content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	/**
	 * Returns true when this activity can display an article itself; special topics are then run
	 * in place through processURL instead of starting ArticleActivity.
	 */
	abstract boolean isReusableArticleActivity();

	boolean isDictionarySpecialized() {
		return _specialized;
	}

	@Override
	protected void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		// Swapping in null reveals the current callback. If it was another object, it is put back.
		// If it was this activity, the callback stays null and the callback displaced by
		// processURL is told it may resubmit.
		MSDictApp.Callback oldCallback = MSDictApp.setCurrentCallback(null);
		if (!equals(oldCallback))
			MSDictApp.setCurrentCallback(oldCallback);
		else {
			if (_oldCallback != null) {
				_oldCallback.canResubmitOperation();
			}
		}
		// The engine stops reporting to this activity while it is paused.
		MSDictApp.getEngine().removeDownloadUI(this);
		_restartDownload = false;

		// A visible progress dialog is removed, so it is rebuilt by onCreateDialog later, and the
		// flag records that the download UI must be restored on resume.
		if (_progress != null) {
			_restartDownload = true;
			_progress = null;
			removeDialog(DOWNLOAD_PROGRESS_DIALOG);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes this activity the current one and the engine's download UI again.
		MSDictApp.setCurrentActivity(this);
		MSDictApp.getEngine().setDownloadUI(this);

		// Returning from the browser after Buy reopens the registration dialog, so a purchased key
		// can be entered.
		if (_buying) {
			_buying = false;
			showDialog(REGISTRATION_DIALOG);
		}

		// Drops any progress dialog the framework would restore. If one was visible at pause: when
		// the engine has stopped downloading, the retry prompt is offered; when it is still
		// downloading, downloadDictionary shows a fresh progress dialog.
		removeDialog(DOWNLOAD_PROGRESS_DIALOG);
		if (_restartDownload) {
			_restartDownload = false;
			if (!MSDictApp.getEngine().isDownloading(getDictionaryId())) {
				if (canDownloadDictionary())
					showInvalidStateNotification(true);
			} else {
				if (canDownloadDictionary())
					downloadDictionary();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removing these dialogs makes the next showDialog rebuild them through onCreateDialog
		// with the current about document and trial state.
		removeDialog(ABOUT_DICT_DIALOG);
		removeDialog(REGISTRATION_DIALOG);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The TOC item is visible only with a table of contents. Special topics show only when
		// there is no table of contents and the dictionary has such topics. About needs an open
		// dictionary, Register also needs it to be unregistered, and More dictionaries needs
		// configured URLs.
		if (menu.findItem(R.id.toc) != null) {
			MenuItem item = menu.findItem(R.id.toc);
			item.setVisible(supportsTOC());
		}
		if (menu.findItem(R.id.special_topics) != null) {
			MenuItem item = menu.findItem(R.id.special_topics);
			item.setVisible(!supportsTOC() && _hasSpecialTopics);
		}
		menu.findItem(R.id.about_this_dictionary).setVisible(
				_dictionaryId != null);
		if (menu.findItem(R.id.register_menu) != null)
			menu.findItem(R.id.register_menu).setVisible(
					_dictionaryId != null && !_isRegistered);
		if (menu.findItem(R.id.more_dictionaries) != null) {
			menu.findItem(R.id.more_dictionaries).setVisible(
					BuildConfiguration.MORE_PRODUCTS_URLS != null);
		}

		// The user guide item stays visible only if the userguide asset folder contains
		// userguide.html; a listing failure is reported and hides the item.
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("userguide");
		} catch (IOException e) {
			handleError(e);
		}
		boolean userguide = false;
		if (files != null)
			for (int i = 0; i < files.length; i++)
				if (files[i].compareTo("userguide.html") == 0)
					userguide = true;

		if (!userguide)
			menu.findItem(R.id.userguide).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown IDs are passed to the superclass.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case android.R.id.home:
			// Without a table of contents, Home opens the word list filtered by the current search
			// text.
			if (!supportsTOC()) {
				activateList(MSDictApp.getSearchText());
				break;
			}
			// with a table of contents, home opens it
		case R.id.toc: {
			// Opens the table of contents at the last opened query with ForceTopLevel set,
			// clearing activities above an existing instance.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					TOCListActivity.GetLastOpenedQuery(),
					this.getApplicationContext(), TOCListActivity.class);
			intent.putExtra("ForceTopLevel", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		case R.id.special_topics:
			// The special-topics query is the dictionary id followed by "?" and the builder's
			// encoding of these index, article type and operation values.
			QueryBuilder builder = new QueryBuilder();
			builder.setIndex(0);
			builder.setArticleType((byte) 1);
			builder.setOperation((byte) 0);

			if (isReusableArticleActivity())
				processURL(_dictionaryId + "?" + builder.toString());
			else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(_dictionaryId + "?" + builder.toString()), this
						.getApplicationContext(), ArticleActivity.class));
			}
			break;
		case R.id.download_whole_dict:
			// A download needs either the app's media directory or mounted external storage;
			// otherwise an alert explains that a card is required.
			if (MSDictApp.getMediaDir() == null
					&& !Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.title_sdcard_not_available);
				dialog.setMessage(R.string.msg_sd_card_required_to_download);
				dialog.setPositiveButton(android.R.string.ok, null);
				dialog.show();
			} else
				downloadDictionary();
			break;
		case R.id.more_dictionaries:
			startMarketSearch();
			break;
		case R.id.register_menu:
			showDialog(KEY_INPUT_DIALOG);
			break;
		case R.id.userguide:
			startActivity(new Intent(this, UserGuideActivity.class));
			break;
		case R.id.about_this_dictionary:
			showDialog(ABOUT_DICT_DIALOG);
			break;
		case R.id.about_viewer:
			showDialog(ABOUT_VIEWER_DIALOG);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	void activateList(String article) {
		// When article is null, the intent carries only the dictionary id, or no data at all when
		// no dictionary is open; otherwise a text query for the article is appended after "?".
		Intent intent = new Intent(this, ListActivity.class);
		String data = getDictionaryId();
		if (article != null) {
			QueryBuilder builder = new QueryBuilder();
			builder.setText(article);
			builder
					.setOperation((byte) 0);
			builder.setArticleType((byte) 0);
			data = data + "?" + builder.toString();
		}

		if (data != null)
			intent.setData(Uri.parse(data));
		intent.putExtra("called_from_outer_space", false);
		// CLEAR_TOP is added only without a table of contents; with one, the list is stacked above
		// the existing activities.
		if (!supportsTOC())
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// //////////////////// Download Support /////////////////////

	public boolean askForDownload() {
		// Called by the engine through DownloadUI. It returns true only when the download prompt
		// was actually shown, which requires that downloads are not being delayed and that storage
		// is available.
		if (!_delayDownload) {
			if (MSDictApp.getMediaDir() != null
					|| Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
				showDialog(DOWNLOAD_WHOLE_DICT_DIALOG);
				return true;
			}
		}
		return false;
	}

	public void checkTrialExpiration() {
		// After the trial is over, the registration dialog is shown again, removed first so it is
		// rebuilt; this does nothing when no dictionary is open.
		if (!_isRegistered && _trialDays <= 0 && _about != null) {
			removeDialog(REGISTRATION_DIALOG);
			showDialog(REGISTRATION_DIALOG);
		}
	}

	ProgressDialog _progress = null;

	public void setProgress(int done, int total) {
		// Scales done/total onto the dialog's maximum of 100 using integer math with the
		// multiplication first; for example, 30 of 120 gives 100*30/120 = 25.
		if (_progress != null)
			_progress.setProgress(_progress.getMax() * done / total);
	}

	public void networkOperationStarted() {
		setProgressBarIndeterminateVisibility(true);
	}

	public void networkOperationFinnished() {
		setProgressBarIndeterminateVisibility(false);
	}

	public void downloadStopped() {
		// Dismisses the progress dialog only if it is still shown, since Pause and Hide already
		// clear _progress. If the dictionary can still be downloaded, the user then gets a
		// network, storage or retry prompt.
		if (_progress != null) {
			_progress = null;
			dismissDialog(DOWNLOAD_PROGRESS_DIALOG);
		}

		if (canDownloadDictionary())
			showInvalidStateNotification(true);
	}

	// /////////////////////// Dialogs and Menu Related ////////////// //
	protected void startMarketSearch() {
		// the first URL that can be started wins
		for (int i = 0; i < BuildConfiguration.MORE_PRODUCTS_URLS.length; i++)
			try {
				Intent marketIntent;
				// Each configured URL is tried in turn. Strings starting with "intent:" in any
				// case are parsed as intents and the rest are opened as VIEW URIs. A failure moves
				// on to the next URL, and if every URL fails nothing happens.
				if (BuildConfiguration.MORE_PRODUCTS_URLS[i].toLowerCase()
						.startsWith("intent:")) {
					marketIntent = Intent
							.getIntent(BuildConfiguration.MORE_PRODUCTS_URLS[i]);
				} else {
					marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent
							.setData(Uri
									.parse(BuildConfiguration.MORE_PRODUCTS_URLS[i]));
				}
				startActivity(marketIntent);
				return;
			} catch (Exception e) {
				continue;
			}
	}

	static int getTextColor(Context context) {
		// Reads the theme's secondary text color, falling back to the given default when the theme
		// does not set it; the TypedArray is recycled after use.
		int[] textColorAttr = new int[] { android.R.attr.textColorSecondary };
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				textColorAttr);
		int textColor = typedArray.getColor(typedArray.getIndex(0),
				0xff0000);
		typedArray.recycle();
		return textColor;
	}

	protected String getBuyOnlineLink() {
		// The dictionary's own bundle and site IDs are used unless the engine has bundle
		// information, which overrides both.
		int pid = _bundleId;
		int sid = _siteId;

		MSDictEngine.BundleInfo info = MSDictApp.getEngine().getBundleInfo();
		if (info != null) {
			pid = info.getProductId();
			sid = info.getSiteId();
		}

		// The positional specifiers %6$s and %7$s select the sixth and seventh arguments, the
		// device name and the manufacturer.
		return String
				.format("http://shop.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s",
						pid, (byte) 7, sid, "Android",
						LicenseManager.getDeviceId(this), getDeviceName(),
						getDeviceManufacturer());
	}

	/**
	 * Receives the result of the key dialog; when the flag is set, cancelling it returns the user
	 * to the registration prompt.
	 */
	class KeyListener implements KeyDialog.OnKeyDialogFinished {
		boolean _showRegistrationPrompt;

		KeyListener(boolean showRegistrationPrompt) {
			_showRegistrationPrompt = showRegistrationPrompt;
		}

		public void dialogCanceled(KeyDialog dialog) {
			dialog.dismiss();
			if (_showRegistrationPrompt)
				showDialog(REGISTRATION_DIALOG);
		}

		/**
		 * The key is first registered for the current dictionary. If that does not register it,
		 * but the key is valid for the engine's bundle, every dictionary the engine lists is
		 * registered. On success the license is stored, the status text is updated and both
		 * dialogs are removed for rebuilding; on failure a toast appears and the key dialog stays
		 * open.
		 */
		public void keyEntered(KeyDialog dialog, String key) {
			LicenseManager licenseManager = new LicenseManager(
					DictionaryActivity.this);
			licenseManager.load();
			licenseManager.register(_bundleId, _productId, _siteId, key);
			_isRegistered = licenseManager.isRegistered(_productId, _siteId);
			if (!_isRegistered) {
				MSDictEngine.BundleInfo bundleInfo = MSDictApp.getEngine().getBundleInfo();
				if (bundleInfo != null
						&& licenseManager.checkKey(bundleInfo.getProductId(),
								bundleInfo.getSiteId(), key)) {
					DictDescriptor[] dicts = MSDictApp.getEngine()
							.getDictionaries();
					for (int i = 0; i < dicts.length; i++)
						licenseManager.register(dicts[i].getProductId(), dicts[i]
								.getSiteId());
					_isRegistered = true;
				}
			}
			if (!_isRegistered)
				Toast.makeText(DictionaryActivity.this, R.string.invalid_key,
						Toast.LENGTH_SHORT).show();
			else {
				licenseManager.store();
				dialog.dismiss();
				_regInfoNode
						.SetText(getString(R.string.about_registered_product));
				removeDialog(ABOUT_DICT_DIALOG);
				removeDialog(REGISTRATION_DIALOG);
			}
		}
	};

	/**
	 * Used once the trial has run out: cancelling the registration dialog finishes the activity.
	 */
	class FinishDialogListener implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			DictionaryActivity.this.finish();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The key fields are cleared each time the dialog is shown. The progress dialog is
		// captured again on every show, because onCreateDialog sets _progress only on the first
		// creation and the Pause and Hide buttons null it.
		if (id == KEY_INPUT_DIALOG)
			((KeyDialog) dialog).clearFields();
		else if (DOWNLOAD_PROGRESS_DIALOG == id)
			_progress = (ProgressDialog) dialog;
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		DialogInterface.OnClickListener downloadDictionaryListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadDictionary();
			}
		};

		Dialog dialog;
		switch (id) {
		case REGISTRATION_DIALOG: {
			// Without an about document this returns null. During the trial, Continue trial closes
			// the dialog and re-enables the download prompt; after it, there is no negative button
			// and cancelling finishes the activity.
			if (_about == null)
				dialog = null;
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(createAboutDictView(_about));

				if (_trialDays > 0)
					builder.setNegativeButton(R.string.continue_trial,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									_delayDownload = false;
								}
							});
				else
					builder
							.setOnCancelListener(new FinishDialogListener());

				if ("http://shop.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s" != null)
					builder.setNeutralButton(R.string.btn_buy,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Opens the purchase page in a browser and sets _buying, so
									// onResume reopens this dialog.
									Uri uri = Uri.parse(getBuyOnlineLink());
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
									_buying = true;
								}
							});

				builder.setPositiveButton(R.string.register,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showDialog(KEY_INPUT_DIALOG);
							}
						});

				dialog = builder.create();

				if (_about != null) {
					// Uses the theme's secondary text color for the dialog context, overriding the
					// color loadDictAbout set; since _about is static, the about dialog shares
					// this change.
					_about.GetStyle().textColor = getTextColor(dialog.getContext());
				}

			}
			break;
		}

		case ABOUT_VIEWER_DIALOG: {
			// Stays empty if the package lookup fails.
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.about, null);
			TextView textView = (TextView) view.findViewById(R.id.version);
			textView.setText(getString(R.string.about_version) + " "
					+ versionName);
			// Hides the more-products lines when no store URLs are configured.
			if (BuildConfiguration.MORE_PRODUCTS_URLS == null) {
				((TextView) view.findViewById(R.id.for_more_products))
						.setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.fenlerel_site))
						.setVisibility(View.GONE);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.close, null);
			builder.setView(view);
			dialog = builder.create();
			break;
		}

		case ABOUT_DICT_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(createAboutDictView(_about));
			builder.setPositiveButton(R.string.close, null);
			dialog = builder.create();

			if (_about != null) {
				_about.GetStyle().textColor = getTextColor(dialog.getContext());
			}
			
			break;
		}

		case KEY_INPUT_DIALOG:
			// The dialog is built with the device id, and KeyListener(true) returns the user to
			// the registration dialog on cancel.
			dialog = new KeyDialog(this, LicenseManager
					.getDeviceId(DictionaryActivity.this), new KeyListener(true));
			break;

		case DOWNLOAD_WHOLE_DICT_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(R.string.download_whole_dict);
			builder.setPositiveButton(R.string.download_dict,
					downloadDictionaryListener);
			builder.setNegativeButton(R.string.download_dict_later, null);
			dialog = builder.create();
			break;
		}

		case DOWNLOAD_PROGRESS_DIALOG: {
			_progress = new ProgressDialog(this);
			// The maximum of 100 matches the scaling in setProgress.
			_progress.setMax(100);
			_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progress.setIndeterminate(false);
			// Pause clears _progress and pauses the engine's download. Hide only clears _progress,
			// so the download continues with no dialog, setProgress becomes a no-op and onPause
			// will not schedule a restart.
			DialogInterface.OnClickListener pauseListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_progress = null;
					MSDictApp.getEngine().pauseDownloading();
				}
			};
			_progress.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.btn_download_pause), pauseListener);
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_progress = null;
				}
			};
			_progress.setButton(DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.btn_download_hide), cancelListener);
			_progress.setMessage(getString(R.string.msg_downloading));
			dialog = _progress;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	// //////////////////// Misc /////////////////////////////////
	String getDeviceName() {
		// Build.DEVICE is read by reflection, and "Unknown" is returned on any failure;
		// getDeviceManufacturer does the same with MANUFACTURER.
		String value = "Unknown";
		try {
			Field valueField = android.os.Build.class.getField("DEVICE");
			value = (String) valueField.get(null);
		} catch (Throwable e) {
		}
		return value;
	}

	String getDeviceManufacturer() {
		String value = "Unknown";
		try {
			Field valueField = android.os.Build.class.getField("MANUFACTURER");
			value = (String) valueField.get(null);
		} catch (Throwable e) {
		}
		return value;
	}

	View createAboutDictView(final MSVDocumentNode node) {
		// The logo factory supplies both loading and drawing of images, such as the publisher logo
		// named in the about document.
		PublisherLogoFactory factory = new PublisherLogoFactory(getWindowManager()
				.getDefaultDisplay());

		LayoutInflater inflater = LayoutInflater.from(this);
		ArticleView view = (ArticleView) inflater.inflate(
				R.layout.about_dict, null);
		view.enableWordScrolling(false);
		view.setImageLoader(factory);
		view.setImageDrawer(factory);
		// Word taps are ignored, and links open through an external VIEW intent.
		view.setOnLinkListener(new ArticleView.OnLinkListener(){
		
			@Override
			public void onWord(String word, String dictID) {
	
			}
	
			@Override
			public void onLink(String url) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
		
		view.setDocument(node);		
		
		return view;
	}

	MSVDocumentNode loadDictAbout() {
		MSVDocumentNode about = MSVDocumentNode.Create(MSVDocumentNode.EBody);
		MSDictEngine engine = MSDictApp.getEngine();

		MSVDocumentNode node;
		MSVDocumentNode preview;
		MSVStyle style;
		// centered publisher logo
		node = about.AppendChild(MSVDocumentNode.EDiv);
		style = MSVStyle.BasicStyle();
		style.textAlign = MSVStyle.ETextAlignCenter;
		style.mask = MSVStyle.EFlgAlignment;
		node.SetStyle(style);
		preview = node.AppendChild(MSVDocumentNode.EImage);
		preview.SetAttribute(MSVDocumentNode.EAttrSrc, engine
				.getPublisher());

		style = MSVStyle.BasicStyle();
		style.fontStyle = MSVStyle.EBold;
		style.textAlign = MSVStyle.ETextAlignCenter;
		style.leftMargin = 2;
		style.rightMargin = 2;
		style.topMargin = 2;
		style.bottomMargin = 2;
		style.mask = MSVStyle.EFlgFontWeight | MSVStyle.EFlgAlignment | MSVStyle.EFlgMargins;
		try {
			about.AppendChild(engine.getDictTitle()).SetStyle(style);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}
		about.AppendChild(MSVDocumentNode.ELineBreak);
		style = MSVStyle.BasicStyle();
		style.textAlign = MSVStyle.ETextAlignCenter;
		style.mask = MSVStyle.EFlgAlignment;
		node = about.AppendChild(MSVDocumentNode.EParagraph);
		node.SetStyle(style);
		_regInfoNode = node.AppendChild(MSVDocumentNode.EText);
		// The status line says registered, no trial when _trialDays is 0 or less, or otherwise the
		// trial text formatted with the day count, for example 5.
		_regInfoNode
				.SetText(_isRegistered ? getString(R.string.about_registered_product)
						: (_trialDays <= 0 ? getString(R.string.about_no_trial)
								: String.format(
										getString(R.string.about_trial_period),
										_trialDays)));

		about.AppendChild(MSVDocumentNode.ELineBreak);
		style = MSVStyle.BasicStyle();
		style.leftMargin = 2;
		style.rightMargin = 2;
		style.bottomMargin = 2;
		style.topMargin = 2;
		style.mask = MSVStyle.EFlgMargins;
		try {
			about.AppendChild(engine.getDictCopyright()).SetStyle(style);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}
		about.AppendChild(MSVDocumentNode.ELineBreak);

		style = MSVStyle.BasicStyle();
		style.textColor = 0xffffffL;
		style.mask = MSVStyle.EFlgTextColor;
		about.SetStyle(style);
		return about;
	}

	MSVDocumentNode loadHandmarkAbout() {
		MSVDocumentNode about = MSVDocumentNode.Create(MSVDocumentNode.EBody);
		MSDictEngine engine = MSDictApp.getEngine();

		MSVDocumentNode node;
		MSVDocumentNode preview;
		MSVStyle style;
		// centered publisher logo
		node = about.AppendChild(MSVDocumentNode.EDiv);
		style = MSVStyle.BasicStyle();
		style.textAlign = MSVStyle.ETextAlignCenter;
		style.mask = MSVStyle.EFlgAlignment;
		node.SetStyle(style);
		preview = node.AppendChild(MSVDocumentNode.EImage);
		preview.SetAttribute(MSVDocumentNode.EAttrSrc, "handmark");

		style = MSVStyle.BasicStyle();
		style.fontStyle = MSVStyle.EBold;
		style.textAlign = MSVStyle.ETextAlignCenter;
		style.leftMargin = 2;
		style.rightMargin = 2;
		style.topMargin = 2;
		style.bottomMargin = 2;
		style.mask = MSVStyle.EFlgFontWeight | MSVStyle.EFlgAlignment | MSVStyle.EFlgMargins;
		try {
			about.AppendChild(engine.getDictTitle()).SetStyle(style);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}

		about.AppendChild(MSVDocumentNode.ELineBreak);
		style = MSVStyle.BasicStyle();
		style.textAlign = MSVStyle.ETextAlignCenter;
		style.mask = MSVStyle.EFlgAlignment;
		node = about.AppendChild(MSVDocumentNode.EParagraph);
		node.SetStyle(style);
		String data = "Developed by Example Soft, Inc.";
		node.AppendChild(MSVDocumentNode.EText).SetText(data);

		node.AppendChild(MSVDocumentNode.ELineBreak);
		String versionName = "";

		// If the version lookup fails, the line reads "version " followed by nothing.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (Exception e) {
		}
		data = "version " + versionName;
		node.AppendChild(MSVDocumentNode.EText).SetText(data);

		style = MSVStyle.BasicStyle();
		style.leftMargin = 2;
		style.rightMargin = 2;
		style.bottomMargin = 2;
		style.topMargin = 2;
		style.mask = MSVStyle.EFlgMargins;
		try {
			data = "Example Soft and the distinctive hand design are registered trademarks of Example Soft, Inc. in the U.S. and other territories.";
			node = about.AppendChild(MSVDocumentNode.EParagraph);
			node.SetStyle(style);
			node.AppendChild(MSVDocumentNode.EText).SetText(data);
			about.AppendChild(engine.getDictCopyright());
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}

		int[] textColorAttr = new int[3];
		textColorAttr[0] = android.R.attr.textColor;
		TypedArray typedArray = getTheme().obtainStyledAttributes(textColorAttr);
		int textColor = typedArray.getColor(typedArray.getIndex(0), 0xffffff);
		typedArray.recycle();

		style = MSVStyle.BasicStyle();
		style.textColor = textColor;
		style.mask = MSVStyle.EFlgTextColor;
		about.SetStyle(style);
		return about;
	}

	public boolean showInvalidStateNotification(boolean showRetryButton) {
		// The retry button re-runs downloadDictionary.
		DialogInterface.OnClickListener downloadDictionaryListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadDictionary();
			}
		};

		// report a missing network connection first
		ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null
				|| info.getState() != NetworkInfo.State.CONNECTED) {
			ErrorExecutor executor = new ErrorExecutor(
					R.string.msg_network_unavailable, null);
			if (showRetryButton)
				executor.setRetryListener(downloadDictionaryListener);
			runOnUiThread(executor);
			return true;
		}

		// Card checks apply only when the cache is on the card: storage shared over USB and
		// storage not mounted each get their own message.
		if (MSDictApp.getEngine().cacheLocation() == MSDictEngine.CACHE_LOCATION_CARD) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_SHARED)) {
				ErrorExecutor executor = new ErrorExecutor(
						R.string.msg_sdcard_shared, null);
				executor.setTitle(getString(R.string.title_sdcard_not_available));
				if (showRetryButton)
					executor.setRetryListener(downloadDictionaryListener);
				runOnUiThread(executor);
				return true;
			}

			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				ErrorExecutor executor = new ErrorExecutor(
						R.string.msg_sdcard_not_mounted, null);
				executor.setTitle(getString(R.string.title_sdcard_not_available));
				if (showRetryButton)
					executor.setRetryListener(downloadDictionaryListener);
				runOnUiThread(executor);
				return true;
			}
		}

		// With no network or card problem, a generic retry prompt is shown only when retry was
		// requested. The return is true whenever a dialog was posted, so an IOException while
		// connected with the cache on the phone gets false and handleError falls back to the
		// message text.
		if (showRetryButton) {
			ErrorExecutor executor = new ErrorExecutor(
					R.string.msg_retry_download, null);
			executor.setRetryListener(downloadDictionaryListener);
			runOnUiThread(executor);
			return true;
		}

		return false;
	}

	void updateDictionaryInfo() {
		_listCategories = null;

		MSDictEngine engine = MSDictApp.getEngine();

		// An open dictionary fills every static field: its IDs, related dictionary, license state
		// (an imported registered product counts before the check), about document, name and
		// categories. With no dictionary open, state counts as registered, so no register item and
		// no registration prompts appear.
		if (engine.hasOpenDictionary()) {
			_dictionaryId = engine.getDictionaryId();
			_hasSpecialTopics = engine.hasSpecialTopics();
			_bundleId = engine.getDictBundleId();
			_productId = engine.getDictProductId();
			_siteId = engine.getDictSiteId();
			_relatedDictionaryId = null;
			DictDescriptor dict = engine.findRelatedDictionary(getDictionaryId());
			if (dict != null)
				_relatedDictionaryId = dict.getId();
			LicenseManager licenseManager = new LicenseManager(this);
			licenseManager.load();
			licenseManager.importRegisteredProduct(_productId, _bundleId,
					_siteId);
			_isRegistered = licenseManager.isRegistered(_productId, _siteId);
			if (!_isRegistered)
				_trialDays = licenseManager.getValidityPeriod(_productId,
						_siteId);
			licenseManager.store();
			_about = loadDictAbout();
			_name = engine.getName();
			_specialized = engine.isDictionarySpecialized();
			if (MSDictApp.getEngine().listCategories() > 0) {
				_listCategories = new ArrayList<String>();
				_listCategories.add(getString(R.string.all_categories));
				// For example, two engine categories "A" and "B" give the list [all-categories
				// label, "A", "B"].
				for (int i = 0; i < engine.listCategories(); i++)
					_listCategories.add(engine.getListCategory(i));
			}
		} else {
			_dictionaryId = null;
			_hasSpecialTopics = false;
			_isRegistered = true;
			_about = null;
			_name = getString(R.string.app_short_name);
			_specialized = true;
			_relatedDictionaryId = null;
		}
	}

	protected void updateTitle() {
		// Falls back to the app's short name when no dictionary name is known.
		if (_name != null)
			setTitle(_name);
		else
			setTitle(R.string.app_short_name);
	}

	boolean processLicenseAgreement() {
		// While the agreement dialog is shown, the answer is as if it was shown now.
		boolean retValue = _licenseAgreementDialogShown;

		// Nothing is shown if the agreement was already accepted, which is stored in preferences,
		// or if license/licenseAgreement.txt is not among the assets.
		if (!_licenseAgreementDialogShown) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (preferences.getBoolean("show_license_agreement", true)) {
				AssetManager assetManager = getAssets();
				String[] files = null;
				try {
					files = assetManager.list("license");
				} catch (IOException e) {
					handleError(e);
				}
				boolean licenseAgreement = false;
				if (files != null)
					for (int i = 0; i < files.length; i++)
						if (files[i].compareTo("licenseAgreement.txt") == 0)
							licenseAgreement = true;

				if (licenseAgreement) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(R.string.license_agreement_title);

					InputStream inputStream = null;
					AssetManager assets = getAssets();
					try {
						inputStream = assets
								.open("license/licenseAgreement.txt");
						if (inputStream != null) {
							StringBuffer title = new StringBuffer();
							// The file is read fully in 100-byte chunks, and CRLF line ends are
							// turned into LF for the dialog.
							byte data[] = new byte[100];
							while (true) {
								int read = inputStream.read(data);
								if (read < 0)
									break;
								title.append(new String(data, 0, read));
							}

							dialog.setMessage(title.toString().replace("\r\n",
									"\n"));
						}
					} catch (IOException e) {
						handleError(e);
					} finally {
						try {
							inputStream.close();
						} catch (IOException e) {
							handleError(e);
						}
					}

					dialog.setPositiveButton(R.string.btn_accept,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Accepting persists the choice, so the agreement is never
									// shown again, and clears the shown flag; Decline or Back
									// terminates the process.
									SharedPreferences preferences = PreferenceManager
											.getDefaultSharedPreferences(DictionaryActivity.this);
									SharedPreferences.Editor editor = preferences
											.edit();
									editor.putBoolean("show_license_agreement",
											false);
									editor.commit();
									dialog.dismiss();
									_licenseAgreementDialogShown = false;
								}
							});
					dialog.setNegativeButton(R.string.btn_decline,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									System.exit(0);
								}
							});
					dialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									System.exit(0);
								}
							});
					dialog.show();
					// Returns true when the agreement dialog was shown, and while it is shown.
					retValue = true;
					_licenseAgreementDialogShown = true;
				}
			}
		}

		return retValue;
	}

	public void dictionaryChanged() {
		// Refreshes the shared info and title, and then, if a dictionary is open, saves its path
		// under LastOpenDict, which getDefaultDictionaryId reads.
		updateDictionaryInfo();
		updateTitle();
		if (MSDictApp.getEngine().hasOpenDictionary()) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("LastOpenDict", MSDictApp.getEngine().getUri()
					.getPath());
			editor.commit();
			removeDialog(ABOUT_DICT_DIALOG);
			// The license agreement takes priority. Only when it is not showing does an
			// unregistered dictionary get the registration dialog. Either dialog sets
			// _delayDownload, so the download prompt does not pile on top of it.
			if (!processLicenseAgreement()) {
				if (!_isRegistered) {
					removeDialog(REGISTRATION_DIALOG);
					showDialog(REGISTRATION_DIALOG);
					_delayDownload = true;
				}
			} else {
				_delayDownload = true;
			}
		}
	}

	List<String> getListCategories() {
		return _listCategories;
	}

	String getDictionaryId() {
		return _dictionaryId;
	}

	int getDictionaryProductId() {
		return _productId;
	}

	int getDictionarySiteId() {
		return _siteId;
	}

	String getDictionaryName() {
		return _name;
	}

	String getRelatedDictionaryId() {
		return _relatedDictionaryId;
	}

	public String getDefaultDictionaryId() {
		// Returns null with no dictionaries. It returns the saved LastOpenDict value only if it
		// equals a listed id; otherwise it clears the file-system cache and falls back to the
		// first dictionary, so with ids [x, y] and a saved z the result is x.
		DictDescriptor[] ds = MSDictApp.getEngine().getDictionaries();
		if (ds == null || ds.length == 0)
			return null;
		String id = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("LastOpenDict", null);

		for (int i = 0; i < ds.length; i++) {
			if (ds[i].getId().equals(id)) {
				return id;
			}
		}

		String cacheFolder = MSDictApp.getEngine().getCacheFolder();
		if (cacheFolder != null)
			FileSystemCache.clear(cacheFolder);
		return ds[0].getId();
	}

	boolean supportsTOC() {
		return MSDictApp.getEngine().supportsTOC();
	}

	/**
	 * Executes the given query URL on the engine, with this activity as the
	 * current callback.
	 */
	protected void processURL(String uri) {
		// A null query is ignored, and the cache folder is set up if it is missing.
		if (uri == null)
			return;

		if (MSDictApp.getEngine().getCacheFolder() == null)
			MSDictApp.setCacheFolder();

		// Makes this activity the current callback. The displaced callback is remembered unless it
		// was this activity itself, so a repeated call does not overwrite the real previous
		// callback.
		MSDictApp.Callback oldCallback = MSDictApp.setCurrentCallback(this);
		if (!equals(oldCallback))
			_oldCallback = oldCallback;
		_waitingResult = true;

		MSDictApp.getEngine().exec(uri);
	}

	public void operationCompleted() {
		_waitingResult = false;

		// The shared info is refreshed only if the engine's open dictionary differs from the known
		// one, or none was known.
		if (_dictionaryId == null
				|| !_dictionaryId.equals(MSDictApp.getEngine().getDictionaryId()))
			updateDictionaryInfo();

		// Clears the current callback and then lets the callback displaced by processURL, if any,
		// resubmit its operation.
		MSDictApp.setCurrentCallback(null);

		MSDictApp.Callback callback = _oldCallback;
		_oldCallback = null;
		if (callback != null) {
			callback.canResubmitOperation();
		}
	}

	/**
	 * Empty here, because this base class has no pending operation to resubmit.
	 */
	public void canResubmitOperation() {
	}

	public boolean isWaitingResult() {
		return _waitingResult;
	}
}

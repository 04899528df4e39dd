/*
 * Shows a dictionary's word list under a search field, optionally with an embedded article pane, a
 * category spinner and an ad view. Typed text becomes a query URL passed to processURL, or feeds
 * an MSDictFilter when a filter mode is on; the adapter maps filtered rows back to dictionary
 * indices and asks DataProvider for each row's text. DataProvider reads from the shared engine
 * only while the engine has its dictionary open; otherwise it posts a reopen under its own app
 * callback and later returns control to the callback it displaced. Engine callbacks refresh list
 * observers, resume the filter, or forward to ArticleController when the layout has an article
 * view.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Main window with the word list and the search field.
 *
 */
public class ListActivity extends DictionaryActivity implements TextWatcher, AdapterView.OnItemClickListener  {

	/**
	 * List adapter that owns the observer set, the data provider and the optional filter, and
	 * builds every row itself from provider text rather than from getItem.
	 */
	protected class MSDictListAdapter implements ListAdapter {

		/**
		 * Null until setDictionaryId gets a non-null id; while null, getCount reports 0 rows.
		 */
		DataProvider _dataProvider = null;
		MSDictFilter _filter;

		/**
		 * A set, so a ListView registering the same observer twice is notified once per onUpdate.
		 */
		Set<DataSetObserver> _datasetObservers = new HashSet<DataSetObserver>();
		/**
		 * When filtering finishes only the indicator icon changes; on each filter update the
		 * filter is resumed first and then every list observer is told the data changed.
		 */
		final MSDictFilter.Observer _filterObserver = new MSDictFilter.Observer() {

			@Override
			public void onFilteringFinnished() {
				updateFilterIndicator();
			}

			@Override
			public void onUpdate() {

				if (_filter != null) {
					_filter.resume();
				}

				MSDictListAdapter.this.onUpdate();
			}
		};

		/**
		 * FILTER_NONE means no MSDictFilter object exists; the other modes reuse the filter's own
		 * constants so getFilteringMode can compare them directly with getMode.
		 */
		static public final int FILTER_NONE = -1;
		static public final int FILTER_FUZZY = MSDictFilter.FUZZY;
		static public final int FILTER_KEYWORD = MSDictFilter.KEYWORD;
		static public final int FILTER_WILDCARD = MSDictFilter.WILDCARD;

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public DataProvider getDataProvider() {
			return _dataProvider;
		}

		/**
		 * With a filter, its count wins unless it is negative, in which case the full provider
		 * count is shown; for example a filter reporting -1 over a 5000-word dictionary yields
		 * 5000 rows.
		 */
		public int getCount() {
			if (_dataProvider == null) {
				return 0;
			}

			int c;

			if ((_filter == null) || ((c = _filter.getCount()) < 0)) {
				c = _dataProvider.getItemsCount();
			}

			return c;
		}

		public MSDictFilter getFilter() {
			return _filter;
		}

		int getFilteringMode() {
			return (_filter == null) ? FILTER_NONE : _filter.getMode();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through convertView; each bind converts the filtered position to a
		 * dictionary index, fetches the text, and sets the sound icon and click handling from the
		 * talking dictionary's answer.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			ImageView play;
			TextView text;

			if (convertView == null) {
				row = View.inflate(parent.getContext(), R.layout.list_row, null);
			} else {
				row = convertView;
			}

			play = (ImageView)row.findViewById(R.id.play);
			text = (TextView)row.findViewById(R.id.text);

			int pos = position;

			if (_filter != null) {
				pos = _filter.convertPosition(position);
			}

			// May be null while the provider is reopening its dictionary; the row then shows empty
			// text.
			String item = _dataProvider.getItemText(pos);
			MSTalkingDictionaryManager manager = MSDictApp.getEngine().getTDictMgr();
			// Status 1 is forced without asking hasWord when there is no talking dictionary
			// manager, no text yet, or a filter is still running.
			int wordStatus = 
					(manager == null || item == null || 
					(_filter != null && _filter.isFiltering())) ?
							1 : manager.hasWord(item);
			int imageType = R.drawable.missing_sound;

			// Any status other than 2 or 3 keeps the missing-sound icon, but only status 1 removes
			// the click handler; a status of 0 would show the missing icon yet stay clickable.
			switch (wordStatus) {
				case 1:	// not found
					break;
				case 2:	// found
					imageType = R.drawable.play_sound;
					break;
				case 3:	// multiple
					imageType = R.drawable.multiple_sound;					
					break;
			}

			play.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
					imageType));

			// setOnClickListener makes a view clickable even when given null, so the no-sound case
			// resets clickable explicitly after clearing the listener.
			if (wordStatus != 1) {
				play.setOnClickListener(new PlayClickListener());
			} else {
				play.setOnClickListener(null);
				play.setClickable(false);
			}

			if (item != null) {
				// Uses the typeface loaded in onStart; after onStop the field is null when this
				// runs.
				text.setText(SpecialSymbols.makeSpannable(item, _typefaceMSSYMB));
			} else {
				text.setText(null);
			}

			return row;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reports non-empty even when getCount is 0.
		 */
		public boolean isEmpty() {
			return false;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public void onUpdate() {
			Iterator<DataSetObserver> it = _datasetObservers.iterator();

			while (it.hasNext()) {
				it.next().onChanged();
			}
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			_datasetObservers.add(observer);
		}

		/**
		 * Clearing the provider and notifying first makes the list drop to 0 rows before a new
		 * provider with an unknown count is created and observers are notified a second time.
		 */
		void setDictionaryId(String dictionaryId) {
			_dataProvider = null;
			onUpdate();

			if (dictionaryId != null) {
				_dataProvider = new DataProvider(dictionaryId);
				onUpdate();
			}
		}

		/**
		 * Any mode other than FILTER_NONE either creates a filter bound to the current provider or
		 * switches the mode of the existing one, keeping its state.
		 */
		void setFilteringMode(int filteringMode) {

			if (filteringMode == FILTER_NONE) {
				MSDictFilter filter = _filter;

				// The field is cleared before cancel so that a filter update arriving during
				// cancel finds _filter null and does not resume the cancelled filter.
				_filter = null;

				if (filter != null) {
					filter.cancel();
				}
			} else {
				if(_filter==null)
				{
					_filter = new MSDictFilter(_dataProvider, _filterObserver, filteringMode);
				}
				else
				{
					_filter.setMode(filteringMode);
				}
			}
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			_datasetObservers.remove(observer);
		}

	}

	/**
	 * Reads phrase text, categories and count for one dictionary id from the shared engine,
	 * reopening that dictionary when the engine has another one open.
	 */
	class DataProvider implements MSDictFilter.DataProvider {

		/**
		 * -1 means unknown; filled from phraseCount either in getItemsCount or when a reopen
		 * completes, and then reused.
		 */
		int _itemCount = -1;

		String _dictionaryId;

		/**
		 * True from posting a reopen until it completes or is cancelled, so repeated reads while
		 * the dictionary loads post only one exec.
		 */
		boolean _waitingResult = false;

		/**
		 * Installed as the app's current callback while this provider waits on the engine; list,
		 * network and dictionary events are forwarded to the activity, document events are
		 * ignored.
		 */
		final MSDictApp.Callback _callback = 
				new MSDictApp.Callback() {
			// Set by handleError so the operationCompleted that follows skips its list refresh;
			// reset at the end of every operationCompleted.
			boolean _error = false;

			// Hands the resubmit signal to the displaced callback at most once, then forgets it.
			@Override
			public void canResubmitOperation() {
				if (_oldCallback != null) {
					_oldCallback.canResubmitOperation();
					_oldCallback = null;
				}
			}

			@Override
			public void dictionaryChanged() {
				ListActivity.this.dictionaryChanged();
			}

			@Override
			public void documentNotFound(String url) {
			}

			// An engine error stops a running filter so the indicator leaves its animated state
			// before the activity shows the error.
			@Override
			public void handleError(Throwable e) {
				_error = true;

				if (_adapter.getFilter() != null) {
					_adapter.getFilter().stop();
					updateFilterIndicator();
				}

				ListActivity.this.handleError(e);
			}

			@Override
			public void imageLoaded(String imageName, InputStream in) {
			}

			@Override
			public void listUpdated() {
				ListActivity.this.listUpdated();
			}

			@Override
			public void loadDocument(String word, MSVDocumentNode docRoot, String articleUrl) {
			}

			@Override
			public void networkOperationFinnished() {
				ListActivity.this.networkOperationFinnished();
			}

			@Override
			public void networkOperationStarted() {
				ListActivity.this.networkOperationStarted();
			}

			// Clears the current callback, fills the item count if still unknown, ends waiting,
			// returns control to the displaced callback and, unless an error occurred, schedules a
			// list refresh.
			@Override
			public void operationCompleted() {
				MSDictApp.setCurrentCallback(null);

				if(_itemCount<0)
				{
					_itemCount = MSDictApp.getEngine().phraseCount();
				}

				_waitingResult = false;

				if (_oldCallback != null) {
					_oldCallback.canResubmitOperation();
					_oldCallback = null;
				}

				if (!_error) {
					// Posting defers listUpdated to a later pass of this thread's message loop,
					// after this callback has returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							ListActivity.this.listUpdated();
						}
					});
				}

				_error = false;
			}

			@Override
			public void scrollList(int position) {
			}

			@Override
			public void setSearchText(String text) {
			}

		};


		/**
		 * The callback that was current before _callback replaced it; told canResubmitOperation
		 * once this provider's work completes or is cancelled.
		 */
		MSDictApp.Callback _oldCallback;

		public DataProvider(String dictionaryId) {
			_dictionaryId = dictionaryId;
		}

		/**
		 * Does nothing without a cache folder or while a reopen is pending; otherwise posts a task
		 * that installs _callback and asks the engine to execute the dictionary id.
		 */
		void reopenDictionary() {
			if (MSDictApp.getEngine().getCacheFolder() == null) {
				return;
			}

			if (_waitingResult) {
				return;
			}

			_waitingResult = true;
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					MSDictApp.Callback callback = 
							MSDictApp.setCurrentCallback(_callback);

					// Only a foreign displaced callback is remembered, so _callback never notifies
					// itself.
					if (!_callback.equals(callback)) {
						_oldCallback = callback;
					}


					MSDictApp.getEngine().exec(_dictionaryId);
				}
			});
		}

		/**
		 * Removes the current callback; if it was this provider's or none, the displaced callback
		 * is notified, otherwise the foreign callback is put back untouched.
		 */
		public void cancelOperation() {
			_waitingResult = false;
			MSDictApp.Callback callback = 
					MSDictApp.setCurrentCallback(null);

			if ((callback == null) || callback.equals(_callback)) {
				if (_oldCallback != null) {
					_oldCallback.canResubmitOperation();
					_oldCallback = null;
				}
			} else {
				MSDictApp.setCurrentCallback(callback);
			}
		}

		/**
		 * Returns null and triggers a reopen when another dictionary is open; otherwise _callback
		 * is current during the engine call, a non-null result restores the previous callback, and
		 * a null result leaves _callback current and remembers the previous one for later
		 * notification.
		 */
		@Override
		public String getItemCategory(int position) {

			if (!_dictionaryId.equals(MSDictApp.getEngine().getDictionaryId())) {
				reopenDictionary();
				return null;
			}

			// the dictionary is opened
			// save the old callback
			final MSDictApp.Callback callback = MSDictApp.setCurrentCallback(_callback);

			String result =
				MSDictApp.getEngine().getPhraseCategory(position);

			if (result != null) {
				// the request is successful
				// restore old callback
				MSDictApp.setCurrentCallback(callback);

			} else {
				if (!_callback.equals(callback)) {
					_oldCallback = callback;
				}
			}

			return result;
		}

		/**
		 * Same callback handling as getItemCategory, but reading phrase text.
		 */
		@Override
		public String getItemText(int position) {
			if (!_dictionaryId.equals(MSDictApp.getEngine().getDictionaryId())) {
				reopenDictionary();
				return null;
			}

			// the dictionary is opened
			// save the old callback
			final MSDictApp.Callback callback = MSDictApp.setCurrentCallback(_callback);

			String result =
				MSDictApp.getEngine().getPhraseText(position);

			if (result != null) {
				// the request is successful
				// restore old callback
				MSDictApp.setCurrentCallback(callback);

			} else {
				if (!_callback.equals(callback)) {
					_oldCallback = callback;
				}
			}

			return result;
		}

		/**
		 * While a reopen is pending this returns 0 without caching it, so the real count is read
		 * on a later call or at completion.
		 */
		@Override
		public int getItemsCount() {

			if (_itemCount < 0) {
				if (!_dictionaryId.equals(MSDictApp.getEngine().getDictionaryId())) {
					reopenDictionary();
					return 0;
				}

				_itemCount = MSDictApp.getEngine().phraseCount();
			}

			return _itemCount;
		}
	}

	/**
	 * Reads the word from the text view next to the tapped icon, so it depends on the row's parent
	 * being a LinearLayout that holds R.id.text.
	 */
	static class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TextView text = (TextView)((LinearLayout)((ImageView) v).getParent()).findViewById(R.id.text);
			String word = text.getText().toString();
			MSDictApp.getEngine().playSound(word);
		}	
	}

	private MSDictListAdapter _adapter;

	private ArticleController _articleController = null;
	private EditText edit;
	private ListView _list;
	private Typeface _typefaceMSSYMB;
	ImageView _filterIndicator;

	/**
	 * Intent extra read in onResume; it defaults to true, so an intent lacking it triggers one
	 * dictionaryChanged, after which it is set to false.
	 */
	public static final String CALLED_FROM_OUTERSPACE = "called_from_outer_space";
	/**
	 * Last URL given to processURL; replayed by canResubmitOperation while a result is awaited and
	 * cleared in operationCompleted.
	 */
	private String _pendingUrl = null;
	/**
	 * Set when a list tap loads an article in the pane, so loadDocument does not scroll the list
	 * back to that entry; cleared in operationCompleted.
	 */
	boolean _doNotScrolllist = false;

	/**
	 * Static, so the category position and search text outlive this activity instance; _editText
	 * is saved before finish in onItemClick.
	 */
	static int _spinnerPosition = 0;
	static String _editText = null;

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	void cacheFolderSelected() {
		_adapter.onUpdate();
		super.cacheFolderSelected();
	}

	/**
	 * If a result is still awaited the pending URL is sent again, otherwise the list is simply
	 * refreshed.
	 */
	@Override
	public void canResubmitOperation() {
		if (isWaitingResult()) {
			processURL(_pendingUrl);
		} else {
			listUpdated();
		}
	}

	/**
	 * Turns any filter off, detaches the adapter when the dictionary differs, then requests the
	 * new dictionary with the current search text, asking for the article too when a pane exists.
	 */
	void changeDictionary(String dictionary) {

		if (_adapter.getFilter() != null) {
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_NONE);
			updateFilterIndicator();
		}

		if ((dictionary == null) || !dictionary.equals(getDictionaryId())) {
			_adapter.setDictionaryId(null);
		}

		String searchText = edit.getText().toString();

		QueryBuilder builder = new QueryBuilder();
		builder.setText(searchText);

		if (_articleController != null) {
			builder.setOperation((byte) 2);// result included
		} else {
			builder.setOperation((byte) 0);// only the word list is updated
		}

		processURL(dictionary + "?" + builder.toString());
	}

	/**
	 * Rebinds the adapter to the current id, refreshes the menu and clears the pane when no
	 * dictionary is left, then rebuilds the category spinner.
	 */
	@Override
	public void dictionaryChanged() {
		super.dictionaryChanged();
		_adapter.setDictionaryId(getDictionaryId());

		if (_articleController != null) {
			invalidateOptionsMenu();

			if (getDictionaryId() == null) {
				_articleController.clearContent();
			}
		}

		updateSpinner();
	}

	@Override
	public void documentNotFound(String url) {
		if (_articleController != null) {
			_articleController.documentNotFound(MSDictApp.getSearchText(), url);
			invalidateOptionsMenu();
		}
	}

	@Override
	public void imageLoaded(String imageName, InputStream in) {
		if (_articleController != null) {
			_articleController.imageLoaded(imageName, in);
		}
	}

	@Override
	boolean isReusableArticleActivity() {
		return (_articleController != null);
	}

	@Override
	public void listUpdated() {
		_adapter.onUpdate();

		MSDictFilter filter = _adapter.getFilter();

		if (filter != null) {
			filter.resume();
		}
	}

	/**
	 * When the article was located by index with article type 0, the list scrolls to that index
	 * first unless the request came from a list tap.
	 */
	@Override
	public void loadDocument(String word, MSVDocumentNode docRoot, String articleUrl) {
		if (_articleController != null) {
			if (!_doNotScrolllist) {
				String query = Uri.parse(articleUrl).getEncodedQuery();

				if (query != null) {
					QueryParser parser = new QueryParser();

					if (parser.Parse(query)) {
						if (parser.getLocationMethod() == 2 &&
								parser.articleType() == 0) {
							scrollList(parser.index());
						}
					}
				}
			}

			_articleController.loadDocument(word, docRoot, articleUrl);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Only successful dictionary and history picks are handled here; a history link opens in the
	 * pane when present, otherwise in a new ArticleActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SELECT_DICTIONARY) {
				changeDictionary(data.getData().toString());
				return;
			} else if (requestCode == REQUEST_SELECT_HISTORY_ITEM) {
				if (_articleController != null) {
					_articleController.onLink(data.getData().toString());
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, data.getData(), 
							getApplicationContext(), ArticleActivity.class));
				}

				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if ((_articleController != null) && _articleController.onContextItemSelected(item)) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// TOC-capable devices get the wide layout; others get the list with or without an ad area
		// depending on the engine.
		if(supportsTOC()) {
			setContentView(R.layout.wide_list);
		} else {

			//check for advertising feature
			MSDictEngine engine = MSDictApp.getEngine();
			if (engine.showAds()) {
				setContentView(R.layout.list_with_ads);
			}
			else
			{
				setContentView(R.layout.list);
			}
		}

		_adapter = new MSDictListAdapter();

		_list = (ListView)findViewById(R.id.list);
		_list.setOnItemClickListener(this);
		_list.setAdapter(_adapter);

		edit = (EditText)findViewById(R.id.edit);
		edit.requestFocus();
		edit.addTextChangedListener(this);

		// setSearchText detaches the watcher, so restoring the saved text issues no query.
		setSearchText(_editText);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		_filterIndicator = (ImageView) findViewById(R.id.FilterIndicator);
		updateFilterIndicator();

		View articleView = findViewById(R.id.article);

		// Only layouts with R.id.article get a controller; many methods branch on
		// _articleController being non-null.
		if (articleView != null) {
			_articleController = 
					new ArticleController(this, (ArticleView)articleView);
		}

		showAds();

		// Any category pick makes sure a keyword filter exists; position 0 means no category,
		// higher positions use the spinner item's text, and the current search text is filtered
		// again.
		AdapterView.OnItemSelectedListener categoryListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String category = null;

				if (_adapter.getFilter() == null) {
					_adapter.setFilteringMode(MSDictListAdapter.FILTER_KEYWORD);
				}

				_spinnerPosition = position;

				if (position > 0) {
					category = 
							(String)((ArrayAdapter)parent.getAdapter()).getItem(position);
				}

				_adapter.getFilter().setCatecory(category);
				_adapter.getFilter().filter(edit.getText().toString());
				updateFilterIndicator();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		Spinner spinner = (Spinner) findViewById(R.id.category);
		spinner.setOnItemSelectedListener(categoryListener);
		// Hidden until updateSpinner finds categories for the current dictionary.
		spinner.setVisibility(View.GONE);

		// On recreation with a saved dictionary the adapter is rebound, the pane's article
		// replayed and the list scrolled, and the launching intent is not processed again.
		if (savedInstanceState != null) {
			String dictionaryId = savedInstanceState.getString("com.fenlerel.msdict.dictionaryId");

			if (dictionaryId != null) {
				_adapter.setDictionaryId(dictionaryId);

				if (_articleController != null) {
					String url = _articleController.getUrl();

					if (url != null) {
						processURL(url);
					}
				}

				scrollList(savedInstanceState.getInt("com.fenlerel.msdict.listpos"));
				return;
			}
		}

		processIntent();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (_articleController != null) {
			_articleController.onCreateContextMenu(menu, v, menuInfo);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listview_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		_articleController = null;
		super.onDestroy();
	}

	/**
	 * Builds a query for the tapped entry by its dictionary index; with a pane it loads in place,
	 * otherwise it opens ArticleActivity and, on TOC devices, saves the search text and finishes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int pos = position;

		if (_adapter.getFilter() != null) {
			pos = _adapter.getFilter().convertPosition(position);
		}

		QueryBuilder builder = new QueryBuilder();
		builder.setIndex(pos);
		builder.setArticleType((byte) 0);
		builder.setOperation((byte) 1);

		if (isReusableArticleActivity()) {
			_doNotScrolllist = true;
			processURL(getDictionaryId() + "?" + builder.toString());
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDictionaryId() + 
					"?" + builder.toString()), getApplicationContext(), ArticleActivity.class));

			if (supportsTOC()) {
				_editText = edit.getText().toString();
				finish();
			}
		}
	}

	/**
	 * Printable keys pressed while focus is elsewhere are redirected to the search field; Tab is
	 * excluded so it still moves focus.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (super.onKeyDown(keyCode, event)) {
			result = true;
		} else if ((getCurrentFocus() != edit) && (event.getUnicodeChar() != 0)	
				&& (keyCode != KeyEvent.KEYCODE_TAB)) {
			edit.requestFocus();
			result = edit.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * A new intent clears article history and is processed as if freshly launched.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ArticleController.clearHistory();
		setIntent(intent);
		processIntent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		boolean result = false;

		switch (item.getItemId()) 
		{
			// On TOC devices Home falls through to the default handling; otherwise it is consumed
			// here.
			case android.R.id.home:
				if(!supportsTOC()) {
					result = true;
					break;
				}
			default:
				result = super.onOptionsItemSelected(item);
				break;

			// Back and forward are only visible when a controller exists, as set in
			// onPrepareOptionsMenu.
			case R.id.back:
				_articleController.goBack();
				invalidateOptionsMenu();
				result = true;
				break;
			case R.id.forward:
				_articleController.goForward();
				invalidateOptionsMenu();
				result = true;
				break;
			case R.id.history:
				startActivityForResult(new Intent(this, HistoryActivity.class), 
						REQUEST_SELECT_HISTORY_ITEM);
				result = true;
				break;
			case R.id.change_dictionary:
				startActivityForResult(new Intent(getApplicationContext(), 
						ChangeDictionaryActivity.class), REQUEST_SELECT_DICTIONARY);
				result = true;
				break;
			case R.id.switch_direction:
				changeDictionary(getRelatedDictionaryId());
				result = true;
				break;
			// Turning the filter off reloads the plain word list for the current text.
			case R.id.filter_off:
				{
					_adapter.setFilteringMode(MSDictListAdapter.FILTER_NONE);
		
					QueryBuilder builder = new QueryBuilder();
					builder.setOperation((byte) 0);// only the word list is updated
					builder.setText(edit.getText().toString());
					processURL(getDictionaryId() + "?" + builder.toString());
					updateFilterIndicator();
					result = true;
				}
				break;
			case R.id.filter_fuzzy:
				_adapter.setFilteringMode(MSDictListAdapter.FILTER_FUZZY);
				_adapter.getFilter().filter(edit.getText().toString());
				updateFilterIndicator();
				result = true;
				break;
			case R.id.filter_keyword:
				_adapter.setFilteringMode(MSDictListAdapter.FILTER_KEYWORD);
				_adapter.getFilter().filter(edit.getText().toString());
				updateFilterIndicator();
				result = true;
				break;
			case R.id.filter_wildcard:
				_adapter.setFilteringMode(MSDictListAdapter.FILTER_WILDCARD);
				_adapter.getFilter().filter(edit.getText().toString());
				updateFilterIndicator();
				result = true;
				break;
		}
		return result;
	}

	/**
	 * Cancels the provider's pending reopen and pauses the filter so neither keeps working while
	 * the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		DataProvider dataProvider = _adapter.getDataProvider();

		if (dataProvider != null) {
			dataProvider.cancelOperation();
		}

		MSDictFilter filter = _adapter.getFilter();

		if (filter != null) {
			filter.pause();
		}

		updateFilterIndicator();

		if(_articleController!=null)
		{
			_articleController.onPause();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MSDictEngine engine = MSDictApp.getEngine();

		// Change dictionary shows when none is open, more than two exist, or exactly two exist
		// without a related one; with two mutually related dictionaries only switch direction
		// shows.
		boolean hasRelatedDictionary = (getRelatedDictionaryId() != null);
		boolean changeDictionary = (!engine.hasOpenDictionary());
		if ( !changeDictionary )
			if(engine.getDictionaries().length>2)
				changeDictionary = true;

		if (!changeDictionary)
			if(engine.getDictionaries().length==2 && !hasRelatedDictionary)
				changeDictionary = true;

		menu.findItem(R.id.change_dictionary).setVisible(changeDictionary);
		menu.findItem(R.id.switch_direction).setVisible(hasRelatedDictionary);
		menu.findItem(R.id.download_whole_dict).setVisible(canDownloadDictionary());

		menu.findItem(R.id.filter).setVisible(getDictionaryId() != null);

		if (_articleController == null) {
			menu.findItem(R.id.back).setVisible(false);
			menu.findItem(R.id.forward).setVisible(false);
		} else {
			menu.findItem(R.id.back).setVisible(true);
			menu.findItem(R.id.forward).setVisible(true);
			menu.findItem(R.id.back).setEnabled(_articleController.canGoBack());
			menu.findItem(R.id.forward).setEnabled(_articleController.canGoForward());
		}

		switch (_adapter.getFilteringMode()) {
			case MSDictListAdapter.FILTER_FUZZY:
				menu.findItem(R.id.filter_fuzzy).setChecked(true);
				break;
			case MSDictListAdapter.FILTER_KEYWORD:
				menu.findItem(R.id.filter_keyword).setChecked(true);
				break;
			case MSDictListAdapter.FILTER_WILDCARD:
				menu.findItem(R.id.filter_wildcard).setChecked(true);
				break;
			default:
				menu.findItem(R.id.filter_off).setChecked(true);
				break;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		String dictId = getDictionaryId();

		// If the engine still has this dictionary open the filter resumes; otherwise observers are
		// notified so the provider's next read triggers a reopen.
		if ((dictId != null) && dictId.equals(MSDictApp.getEngine().getDictionaryId())) {
			MSDictFilter filter = _adapter.getFilter();

			if (filter != null) {
				filter.resume();
			}

			updateFilterIndicator();
		} else {
			_adapter.onUpdate();
		}

		if (getIntent().getBooleanExtra(CALLED_FROM_OUTERSPACE, true)) {
			getIntent().putExtra(CALLED_FROM_OUTERSPACE, false);
			dictionaryChanged();
		}

		if(_articleController!=null)
		{
			_articleController.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The first visible row and dictionary id are what onCreate restores.
		int listPos = _list.getFirstVisiblePosition();

		outState.putInt("com.fenlerel.msdict.listpos", listPos);
		outState.putString("com.fenlerel.msdict.dictionaryId", getDictionaryId());

		if (_articleController != null) {
			_articleController.saveInstanceState();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// check font file if it is missing
		AssetManager am = getAssets();

		// The font check runs only in debug builds; the typeface is created either way.
		if (DebugUtils.debugUtilsOn)
		{
			try
			{
				am.open("fonts/MSANDRSYM.ttf").close();
			}
			catch (IOException ex)
			{
				showError("\"/assets/fonts/MSANDRSYM.ttf\" is missing", null);
			}
		}

		_typefaceMSSYMB = Typeface.createFromAsset(am, "fonts/MSANDRSYM.ttf");

		updateTitle();
		updateSpinner();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dropped here and recreated in the next onStart.
		_typefaceMSSYMB = null;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Ignored with no dictionary; with a filter the new text is filtered, otherwise a
		// list-only query is sent.
		if (getDictionaryId() != null) {
			MSDictFilter filter = _adapter.getFilter();

			if (filter != null) {
				filter.filter(s.toString());
				updateFilterIndicator();
			} else {
				QueryBuilder builder = new QueryBuilder();
				builder.setOperation((byte) 0);// only the word list is updated
				builder.setText(edit.getText().toString());
				processURL(getDictionaryId() + "?" + builder.toString());
			}
		}
	}

	@Override
	public void operationCompleted() {
		_doNotScrolllist = false;
		_pendingUrl = null;
		super.operationCompleted();
	}

	/**
	 * Without intent data the default dictionary is used, and with a pane index 0 is requested and
	 * the bare id stored as intent data. Schemes other than msdict throw; a missing path gets the
	 * default id prefixed.
	 */
	void processIntent() {
		String url = null;

		if (getIntent().getData() == null) {
			url = getDefaultDictionaryId();

			if (url == null) {
				return;
			}

			if (_articleController != null) {
				QueryBuilder builder = new QueryBuilder();
				builder.setOperation((byte) 1);
				builder.setIndex(0);
				getIntent().setData(Uri.parse(url));

				url += ("?" + builder.toString());
			}
		} else {
			url = getIntent().getData().toString();
		}

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		if ((scheme != null) && !scheme.equalsIgnoreCase("msdict")) {
			throw new RuntimeException("Unsupported url: " + url);// unsupported url
		}

		String dictionaryId = uri.getPath();

		if (dictionaryId == null) {
			dictionaryId = getDefaultDictionaryId();
			url = dictionaryId + url;
		}

		// The adapter is bound now only if the engine already has this dictionary open; otherwise
		// dictionaryChanged binds it later.
		if ((dictionaryId != null) && dictionaryId.equals(MSDictApp.getEngine().getDictionaryId())) {
			_adapter.setDictionaryId(dictionaryId);
		}

		String query = uri.getQuery();

		if (query != null) {
			QueryParser parser = new QueryParser();

			if  (parser.Parse(query)) {
				if (parser.getLocationMethod() == 1) {
					// This setText runs with the watcher attached, so onTextChanged may also issue
					// a list query.
					edit.setText(SpecialSymbols.removeUnknownSymbols(parser.text()));
					edit.selectAll();
				}

				// operation 0 updates only the word list
				if (parser.operation() != 0) {
					if (parser.articleType() == 0 && 
							parser.getLocationMethod() == 2) {
						scrollList(parser.index());
					}

					// Without a pane, any operation other than 0 hands the URL to ArticleActivity
					// and this activity finishes.
					if (!isReusableArticleActivity()) {
						// the current activity will not display the article
						finish();
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(url), getApplicationContext(), ArticleActivity.class));
						return;
					}
				}
			}
		}

		processURL(url);
	}

	@Override
	protected void processURL(String url) {
		// Recorded so canResubmitOperation can replay it.
		_pendingUrl = url;
		super.processURL(url);
	}

	@Override
	public void scrollList(int position) {
		// The filter is dropped first so the position refers to the unfiltered list.
		if (_adapter.getFilter() != null) {
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_NONE);
			updateFilterIndicator();
		}

		int count = _list.getAdapter().getCount();

		if (count != 0) {
			// Clamped to valid rows: with 100 rows, 250 becomes 99 and -3 becomes 0.
			final int pos = (position >= count) ? (count - 1) : ((position < 0) ? 0 : position);
			_list.setSelection(pos);
		}
	}

	@Override
	public void setSearchText(String text) {
		edit.removeTextChangedListener(this);
		edit.setText(SpecialSymbols.removeUnknownSymbols(text));
		edit.selectAll();
		edit.addTextChangedListener(this);
	}

	/**
	 * The WebView stays hidden until a page finishes without error; the first finished URL is
	 * remembered, and later navigation to any other URL is opened in an external viewer with
	 * platform and device properties appended.
	 */
	void showAds() {
		WebView webView = (WebView) findViewById(R.id.webview);

		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {

				boolean _errorReceived = false;
				String _url = null;

				@Override
				public void onPageFinished(WebView view, String url) {
					if (!_errorReceived) {
						findViewById(R.id.webview).setVisibility(View.VISIBLE);
						_url = url;
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					_errorReceived = true;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if ((_url != null) && !_url.equals(url)) {
						String properties = "&Platform=Android&Id=" +  
								LicenseManager.getDeviceId(ListActivity.this) + "&Device=" + getDeviceName() + "&Manufacturer=" + getDeviceManufacturer();
						String redirectUrl = url + properties;
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));  
						startActivity(i);
						return true;
					} else {
						return false;
					}
				}
			});


			webView.setVisibility(View.GONE);
			webView.setFocusable(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			String adUrl = MSDictApp.getEngine().getAdvertisingUrl();   

			webView.loadUrl(adUrl);
		}
	}

	void updateFilterIndicator() {

		// A fresh AnimationDrawable is fetched on each call; it animates while filtering, the
		// static filter icon shows when idle, and without a filter the search icon shows only in
		// pane layouts.
		AnimationDrawable filtering = 
				(AnimationDrawable)getResources().getDrawable(R.anim.filtering);

		if (_adapter.getFilter() != null) {

			if (_adapter.getFilter().isFiltering()) {

				_filterIndicator.setImageDrawable(filtering);
				filtering.start();

			} else {

				Drawable filter = 
						getResources().getDrawable(R.drawable.filter);
				_filterIndicator.setImageDrawable(filter);
				filtering.stop();
			}

			_filterIndicator.setVisibility(View.VISIBLE);
		} else {

			if (_articleController != null) {
				Drawable search = 
						getResources().getDrawable(R.drawable.search);
				_filterIndicator.setImageDrawable(search);
				_filterIndicator.setVisibility(View.VISIBLE);
			} else {
				_filterIndicator.setVisibility(View.GONE);
			}

			filtering.stop();
		}
	}

	/**
	 * Restores the static category position; the spinner's selection listener then applies that
	 * category through keyword filtering.
	 */
	void updateSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.category);

		if (getListCategories() == null) {
			spinner.setVisibility(View.GONE);
			spinner.setAdapter(null);
		} else {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
					(this, android.R.layout.simple_spinner_item, getListCategories());
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setVisibility(View.VISIBLE);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setSelection(_spinnerPosition);
		}
	}
}

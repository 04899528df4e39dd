/*
 * Shows a dictionary's table of contents as a drill-down list, with one activity instance per
 * nesting level. processIntent resolves a query URI, building a default one when the intent has
 * none, and passes it to processURL; the parsed tree arrives through loadDocument. The inner
 * adapter walks that tree on each call to count and render the children of the list node picked by
 * _currLevel and _currIndex. Tapping an entry that holds a nested list starts another instance one
 * level deeper, and tapping a leaf opens ArticleActivity. A child that finishes with
 * RESULT_FORCE_TOP_LEVEL makes each parent above level 1 finish in turn, and level 1 then scrolls
 * to its top.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class TOCListActivity extends DictionaryActivity implements AdapterView.OnItemClickListener {

	/**
	 * Holds no rows of its own: getCount and getView read the activity's _document, _currLevel and
	 * _currIndex through getNodesAtLevel and getNode, and onUpdate tells registered observers to
	 * re-read them.
	 */
	protected class MSReaderListAdapter implements ListAdapter {

		String _dictionaryId = null;
		Set<DataSetObserver> _datasetObservers = new HashSet<DataSetObserver>();

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			// If the engine now holds a different dictionary from the one this list was built for,
			// it asks for ours to be reopened and shows zero rows until the reload calls back.
			// getCount may run many times meanwhile, and reopenDictionary ignores repeat calls
			// while _waitingResult is set.
			if (_dictionaryId != null
					&& MSDictApp.getEngine().getDictionaryId() != null
					&& !_dictionaryId.equals(MSDictApp.getEngine()
							.getDictionaryId())) {
				reopenDictionary();
				return 0;
			}
			return getNodesAtLevel(_currLevel, _currIndex);
		}

		public String getDictionaryId() {
			return _dictionaryId;
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved by position through getNode instead, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row keeps the previous row's icon and listener, so the bitmap is cleared
			// here and the listener is reset in both branches below.
			if (convertView == null)
				convertView = View.inflate(parent.getContext(),
						R.layout.toc_list_row, null);

			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.play);
			iconView.setImageBitmap(null);

			TextView textView = (TextView) convertView.findViewById(R.id.text);

			MSVDocumentNode node = getNode(_currLevel, _currIndex, position);

			String text = getText(node);
			if (text != null)
				textView.setText(text);
			else
				textView.setText("");

			if (hasSubList(node)) {
				iconView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.arrow));
				// The tag carries this row's position to the shared click handler, so a recycled
				// view opens the row it now shows.
				iconView.setTag(position);
				iconView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openItem((Integer) v.getTag());
					}
				});
			} else {
				// The listener is cleared because a recycled row may still hold one from an
				// expandable entry.
				iconView.setOnClickListener(null);
				iconView.setClickable(false);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		public void onUpdate() {
			for (DataSetObserver observer : _datasetObservers)
				observer.onChanged();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			_datasetObservers.add(observer);
		}

		/**
		 * Setting the id also notifies observers, so the list re-reads its count against the new
		 * id.
		 */
		public void setDictionaryId(String dictionaryId) {
			_dictionaryId = dictionaryId;
			onUpdate();
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			_datasetObservers.remove(observer);
		}

	};

	/**
	 * Chosen to differ from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	private static final int RESULT_FORCE_TOP_LEVEL = 2;

	protected static int REQUEST_FORWARD = 0;

	private MSReaderListAdapter _adapter;

	private ListView _list;

	/**
	 * Static, so GetLastOpenedQuery returns the last query processed by any instance of this
	 * activity.
	 */
	private static Uri _query = null;

	/**
	 * 1-based depth of this list; level 1 is the top table of contents.
	 */
	private int _currLevel = 1;

	/**
	 * The parent list's own index, read only by updateTitle to find the parent entry.
	 */
	private int _prevIndex = -1;

	/**
	 * Position tapped in the parent list (PrevLevelIndex extra), or -1 at the top level.
	 */
	private int _currIndex = -1;

	private MSVDocumentNode _document = null;

	private String _relatedDictionaryId = null;

	private boolean _scrollToTop = false;

	public static Uri GetLastOpenedQuery() {
		return _query;
	}

	/**
	 * At level 1 only a scroll to the first row is requested; deeper levels finish with a result
	 * that makes their parent run this same method.
	 */
	private void forceTopLevel() {
		if (_currLevel == 1)
			_scrollToTop = true;
		else {
			setResult(RESULT_FORCE_TOP_LEVEL);
			finish();
		}
	}

	/**
	 * Returns the index-th child of the selected list node, or null when there is no document or
	 * the index is past the last child. For example, index 2 gives the third child.
	 */
	private MSVDocumentNode getNode(int level, int prevIndex, int index) {

		MSVDocumentNode templ = getRootNode(level, prevIndex);
		if (templ != null) {
			templ = templ.FirstChild();
			int i = 0;
			for (; templ != null; templ = templ.NextSibling()) {
				if (i == index)
					return templ;
				i++;
			}
		}
		return null;
	}

	/**
	 * Gives 0 while no document is loaded, so the list is empty until loadDocument runs.
	 */
	private int getNodesAtLevel(int level, int prevIndex) {
		int c = 0;
		MSVDocumentNode templ = getRootNode(level, prevIndex);
		if (templ != null) {
			templ = templ.FirstChild();
			for (; templ != null; templ = templ.NextSibling())
				c++;
		}
		return c;
	}

	// Finds the sense node (type 8) at the given nesting depth whose parent
	// run (EListItem) is preceded by prevIndex sibling runs.
	private MSVDocumentNode getRootNode(int level, int prevIndex) {

		// level is 1-based as passed in the intent. It is compared below with a 0-based count of
		// EList ancestors.
		level--;
		if (level >= 0) {
			MSVDocumentNode root = _document;
			int l1 = 0;
			for (; root != null; root = root.NextInFlow()) {
				if (root.Type() == MSVDocumentNode.EList) {
					int l = 0;
					MSVDocumentNode temp = root.Parent();
					while (temp != null) {
						if (temp.Type() == MSVDocumentNode.EList) {
							l++;
						}
						temp = temp.Parent();
					}

					// With prevIndex -1 (the top level), the first EList node in flow order is
					// returned whatever its depth.
					if (prevIndex == -1) {
						return root;
					}

					if (l == level) {
						// From the parent, walks back over previous siblings to the nearest
						// EListItem node, then counts the EListItem siblings before it. For
						// example, if that node is the third EListItem sibling, l1 is 2.
						temp = root.Parent();
						while (temp != null) {
							if (temp.Type() == MSVDocumentNode.EListItem) {
								temp = temp.PrevSibling();

								l1 = 0;
								while (temp != null) {
									if (temp.Type() == MSVDocumentNode.EListItem)
										l1++;
									temp = temp.PrevSibling();
								}
							} else
								temp = temp.PrevSibling();
						}

						if (l1 == prevIndex) {
							return root;
						}
					}
				}
			}
		}

		return null;
	}

	private String getText(MSVDocumentNode node) {
		String text = null;

		// Text is returned only for the exact shape EListItem, then first child EAnchor, then
		// its first child EText. Otherwise it returns null. node must not be null.
		if (node.Type() == MSVDocumentNode.EListItem
				&& node.FirstChild() != null
				&& node.FirstChild().Type() == MSVDocumentNode.EAnchor
				&& node.FirstChild().FirstChild() != null
				&& node.FirstChild().FirstChild().Type() == MSVDocumentNode.EText) {

			MSVDocumentNode tText = node.FirstChild().FirstChild();
			text = new String(tText.Text());

			return text;
		}

		return text;
	}

	private boolean hasSubList(MSVDocumentNode node) {
		if (node != null) {
			node = node.FirstChild();
			while (node != null) {
				if (node.Type() == MSVDocumentNode.EList) {
					return true;
				}
				node = node.NextSibling();
			}
		}

		return false;
	}

	/**
	 * The child instance gets Level + 1, this list's index as PrevIndex and the tapped row as
	 * PrevLevelIndex. From level 1, tapping row 3 opens level 2 with PrevIndex -1 and
	 * PrevLevelIndex 3.
	 */
	private void openItem(int position) {

		Intent intent = new Intent(Intent.ACTION_VIEW, _query,
				getApplicationContext(), TOCListActivity.class);
		intent.putExtra("Level", _currLevel + 1);
		intent.putExtra("PrevIndex", _currIndex);
		intent.putExtra("PrevLevelIndex", position);

		startActivityForResult(intent, REQUEST_FORWARD);

	}

	private void processIntent() {

		// With no URI, a top-level query is built against the default dictionary; if there is
		// none, _query and the list stay unchanged.
		if (getIntent().getData() == null) {
			QueryBuilder queryBuilder = new QueryBuilder();
			queryBuilder.setIndex(0);
			queryBuilder.setArticleType((byte) 1);
			queryBuilder.setOperation((byte) 0);

			String dictionaryId = getDefaultDictionaryId();
			if (dictionaryId == null)
				return;

			getIntent().setData(
					Uri.parse(dictionaryId + "?" + queryBuilder.toString()));
		}

		_query = getIntent().getData();
		if (_query != null) {

			// The adapter keeps only the URI path, which getCount compares with the engine's
			// dictionary id.
			_adapter.setDictionaryId(_query.getPath());
			processURL(_query.toString());

		}

	}

	/**
	 * Replaces the intent's query with a top-of-contents query for the given dictionary, built
	 * with the same parameters as the default in processIntent.
	 */
	private void updateIntent(String url) {
		QueryBuilder queryBuilder = new QueryBuilder();
		queryBuilder.setIndex(0);
		queryBuilder.setArticleType((byte) 1);
		queryBuilder.setOperation((byte) 0);
		getIntent().setData(Uri.parse(url + "?" + queryBuilder.toString()));
	}

	@Override
	void cacheFolderSelected() {
		_adapter.onUpdate();
		super.cacheFolderSelected();
	}

	void changeDictionary(String url) {
		if (url != null) {
			// Cleared here; operationCompleted sets it again from the newly opened dictionary.
			_relatedDictionaryId = null;

			updateIntent(url);
			processIntent();

		}
	}

	@Override
	public void dictionaryChanged() {
		super.dictionaryChanged();
		changeDictionary(getDictionaryId());
	}

	@Override
	public void documentNotFound(String docURL) {
		// With no document, getNodesAtLevel returns 0 and the list shows no rows.
		_document = null;
		_adapter.onUpdate();
	}

	@Override
	public void imageLoaded(String url, InputStream data) {
	}

	@Override
	boolean isReusableArticleActivity() {
		return false;
	}

	@Override
	public void listUpdated() {
		_adapter.onUpdate();
	}

	@Override
	public void loadDocument(String word, MSVDocumentNode document,
			String articleUrl) {
		_document = document;
		_adapter.onUpdate();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results from child list levels fall through to the force-top-level check.
		if (requestCode == REQUEST_SELECT_HISTORY_ITEM) {

			if (resultCode == RESULT_OK) {
				startActivity(new Intent(Intent.ACTION_VIEW, data.getData(),
						getApplicationContext(), ArticleActivity.class));
			}
		} else if (requestCode == REQUEST_SELECT_DICTIONARY) {

			if (RESULT_OK == resultCode) {
				String url = data.getData().toString();

				// The dictionary is reloaded only when the chosen path differs, ignoring case,
				// from the one now listed.
				if (!Uri.parse(url).getPath()
						.equalsIgnoreCase(_adapter.getDictionaryId())) {

					changeDictionary(url);
				}
			}
		} else if (resultCode == RESULT_FORCE_TOP_LEVEL) {
			forceTopLevel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.toc_list);

		_currLevel = getIntent().getIntExtra("Level", 1);
		// _currIndex is still -1 here, since it is read from the intent on the next line; this
		// order makes PrevIndex default to -1.
		_prevIndex = getIntent().getIntExtra("PrevIndex", _currIndex);
		_currIndex = getIntent().getIntExtra("PrevLevelIndex", -1);

		_adapter = new MSReaderListAdapter();

		_list = (ListView) findViewById(R.id.list1);
		_list.setOnItemClickListener(this);
		_list.setAdapter(_adapter);

		processIntent();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.toc_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		MSVDocumentNode temp = getNode(_currLevel, _currIndex, position);

		if (hasSubList(temp)) {
			openItem(position);
		} else if (temp.Type() == MSVDocumentNode.EListItem
				&& temp.FirstChild() != null
				&& temp.FirstChild().Type() == MSVDocumentNode.EAnchor) {

			String uri = temp.FirstChild().Attribute(MSVDocumentNode.EAttrHref);

			// The anchor's href is appended directly to the dictionary id to form the article URI.
			String uriString = getDictionaryId() + uri;

			if (uriString != null && uriString.length() > 0) {
				Intent articleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString),
						getApplicationContext(), ArticleActivity.class);
				startActivityForResult(articleIntent, REQUEST_FORWARD);
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		processIntent();
		updateTitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.index:
			activateList(MSDictApp.getSearchText());
			break;
		case R.id.history: {
			Intent intent = new Intent(this, HistoryActivity.class);
			startActivityForResult(intent, REQUEST_SELECT_HISTORY_ITEM);
		}
			break;
		case R.id.change_dictionary:
			startActivityForResult(new Intent(getApplicationContext(),
					ChangeDictionaryActivity.class), REQUEST_SELECT_DICTIONARY);
			break;
		case R.id.switch_direction:
			changeDictionary(_relatedDictionaryId);
			break;
		default:
			// With a table of contents, the home button is consumed and does nothing, and result
			// stays true.
			if (item.getItemId() == android.R.id.home && supportsTOC())
				break;
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MSDictEngine engine = MSDictApp.getEngine();
		boolean switchDir = _relatedDictionaryId != null;
		// Change dictionary is shown when none is open, when more than two exist, or when exactly
		// two exist and they are not a related pair. If the two are a pair, switch_direction is
		// shown instead.
		boolean show = !engine.hasOpenDictionary();
		if (!show)
			show = engine.getDictionaries().length > 2;
		if (!show)
			show = engine.getDictionaries().length == 2 && !switchDir;
		menu.findItem(R.id.change_dictionary).setVisible(show);
		menu.findItem(R.id.switch_direction).setVisible(switchDir);
		menu.findItem(R.id.download_whole_dict).setVisible(
				canDownloadDictionary());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_adapter != null)
			_adapter.onUpdate();

		updateTitle();
		// Lets a starting intent ask for the top level through the ForceTopLevel extra.
		if (getIntent().getBooleanExtra("ForceTopLevel", false))
			forceTopLevel();

		// Consumed once, so later resumes do not jump back to the first row.
		if (_scrollToTop) {
			_scrollToTop = false;
			_list.setSelection(0);
		}

		MSDictApp.readHistory().clearBackChain();
	}

	@Override
	public boolean onSearchRequested() {
		if (MSDictApp.getEngine().supportsTOC()) {
			activateList(MSDictApp.getSearchText());
			return true;
		} else
			return super.onSearchRequested();
	}

	@Override
	public void operationCompleted() {
		_relatedDictionaryId = null;
		DictDescriptor d = MSDictApp.getEngine().findRelatedDictionary(
				getDictionaryId());
		if (d != null)
			_relatedDictionaryId = d.getId();
		super.operationCompleted();
	}

	void reopenDictionary() {

		// Skipped while no cache folder is set or a reopen is already pending; _waitingResult
		// stops repeat calls from getCount.
		if (MSDictApp.getEngine().getCacheFolder() == null || _waitingResult)
			return;

		_waitingResult = true;
		MSDictApp.setCurrentCallback(this);
		// The engine call is posted to this thread's looper, so it runs after the current adapter
		// call returns, not inside getCount.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				MSDictApp.getEngine().exec(_adapter.getDictionaryId());
			}
		});
	}

	@Override
	public void scrollList(int numLines) {
	}

	@Override
	public void setSearchText(String text) {
	}

	@Override
	protected void updateTitle() {
		if (getDictionaryName() != null) {
			String title = null;
			// Below the top level, the title is the parent entry's text, looked up with the
			// parent's level and index and this list's own index as the row position.
			if (_currLevel > 1) {
				MSVDocumentNode node = getNode(_currLevel - 1, _prevIndex,
						_currIndex);
				title = getText(node);
				if (title == null)
					title = getString(R.string.table_of_contents);
			} else
				title = getString(R.string.table_of_contents);
			setTitle(title + " - " + getDictionaryName());
		} else
			setTitle(R.string.app_short_name);
	}

}

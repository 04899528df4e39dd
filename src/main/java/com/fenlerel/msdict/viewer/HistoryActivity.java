/*
 * Shows the saved lookup history as a list and hands the chosen entry back as the activity result.
 * onResume reloads the history, loads the symbol typeface and attaches the inner adapter, which
 * reads each row's text straight from the history object. A tap, or Open in the context menu,
 * builds an ACTION_VIEW intent from the history, saves the history and finishes. Removing one
 * entry or clearing them all writes the history back at once and shows the empty view when nothing
 * is left.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;

/**
 * Holds its own list adapter. androidHistory is only set in onResume, so the adapter methods
 * must not run before the adapter is attached there.
 */
public class HistoryActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Item ids for the per-row context menu built in onCreateContextMenu and handled in
	 * onContextItemSelected.
	 */
	static final int ID_OPEN_ITEM = 1;
	static final int ID_REMOVE_ITEM = 2;

	private AndroidHistory androidHistory;
	private Typeface _typefaceMSSYMB;
	private ListView list;

	// An inner adapter: on SDK 35 an Activity cannot be a ListAdapter, both declare getAutofillOptions().
	final ListAdapter _adapter = new ListAdapter() {
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return androidHistory.size();
	}

	@Override
	public Object getItem(int position) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) HistoryActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each row is the platform's single-line item layout, whose root is a TextView, which
			// is why the cast below holds.
			v = vi.inflate(android.R.layout.simple_list_item_1, null);
		}

		TextView text = (TextView) v;

		// Text goes through SpecialSymbols with the typeface loaded in onResume, so rows and the
		// context menu header render the same way.
		text.setText(SpecialSymbols.makeSpannable(androidHistory.displayTextAt(position), _typefaceMSSYMB));
		return v;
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
		return getCount() == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retValue = false;
		// The menu info carries the long-pressed row's position; registerForContextMenu in
		// onCreate is what makes the list supply it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case ID_OPEN_ITEM:
			openHistoryItem(info.position);
			retValue = true;
			break;
		case ID_REMOVE_ITEM:
			// The adapter keeps no data set observers, so after deleting and saving, the list is
			// redrawn directly with invalidateViews.
			androidHistory.delete(info.position);
			MSDictApp.writeHistory(androidHistory);
			list.invalidateViews();

			// Removing the last entry reveals the empty view that onResume hid while entries
			// existed.
			if (androidHistory.size() == 0) {
				View v = findViewById(android.R.id.empty);
				v.setVisibility(View.VISIBLE);
			}

			retValue = true;
			break;
		default:
			retValue = super.onContextItemSelected(item);
			break;
		}

		return retValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		list = (ListView) findViewById(android.R.id.list);
		// A layout without a view whose id is android.R.id.list fails here at once, since every
		// later handler uses list.
		if (list == null) {
			throw new AssertionError();
		}
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(SpecialSymbols.makeSpannable(androidHistory.displayTextAt(info.position), _typefaceMSSYMB));
		menu.add(Menu.NONE, ID_OPEN_ITEM, Menu.NONE, R.string.menu_open_article);
		menu.add(Menu.NONE, ID_REMOVE_ITEM, Menu.NONE, R.string.menu_remove_from_history);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openHistoryItem(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		case R.id.clear_history:
			// The empty view is shown unconditionally, matching the zero size the history has
			// after deleteAll.
			androidHistory.deleteAll();
			MSDictApp.writeHistory(androidHistory);
			list.requestLayout();
			View v = findViewById(android.R.id.empty);
			v.setVisibility( View.VISIBLE);
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);

		}
		return retValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem clearHistory = menu.findItem(R.id.clear_history);
		// Clear is enabled only while at least one entry exists, so it is disabled right after
		// everything is cleared.
		clearHistory.setEnabled(androidHistory.size() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// History is re-read on every resume, so changes saved elsewhere while this activity was
		// in the background show up here.
		androidHistory = MSDictApp.readHistory();

		_typefaceMSSYMB = Typeface.createFromAsset(getAssets(), "fonts/MSANDRSYM.ttf");
		list.setAdapter(_adapter);

		View v = findViewById(android.R.id.empty);
		v.setVisibility(androidHistory.size() == 0 ? View.VISIBLE : View.INVISIBLE);

	}

	void openHistoryItem(int position) {
		// The history supplies the intent's data URI for the chosen position, and ArticleActivity
		// is set as the target component.
		Intent intent = new Intent(Intent.ACTION_VIEW, androidHistory.open(position), getApplicationContext(),
				ArticleActivity.class);
		// The entry goes back through setResult rather than by starting ArticleActivity. The
		// history is written before finish, so any change made through open is kept.
		setResult(ArticleActivity.RESULT_OK, intent);
		MSDictApp.writeHistory(androidHistory);
		finish();
	}
}

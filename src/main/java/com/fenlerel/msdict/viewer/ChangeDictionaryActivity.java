/*
 * Lets the user pick a dictionary from the engine's list and returns the choice to the caller.
 * Each row shows a dictionary name. A click sends back an intent whose data is a Uri parsed from
 * that dictionary's id, with RESULT_OK, and then closes the activity. The adapter is built on
 * every start from the current list and removed on stop.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ChangeDictionaryActivity extends Activity implements AdapterView.OnItemClickListener {
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(this);
    }

    @SuppressWarnings("rawtypes")
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The item is the Uri the adapter built from the dictionary id. CLEAR_TOP is set on the
        // result intent itself.
        Intent i = new Intent(null, (Uri)parent.getItemAtPosition(position));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reading the list again on each start picks up dictionaries added or removed while the
        // activity was stopped.
        listView.setAdapter(new DbsListAdapter(MSDictApp.getEngine().getDictionaries()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        listView.setAdapter(null);
    }

    /**
     * A fixed array adapter. The data never changes while it is attached, so observers are ignored
     * and ids are positions.
     */
    protected static class DbsListAdapter implements ListAdapter {
        private DictDescriptor[] _dictionaries; 

        public DbsListAdapter(DictDescriptor[] dbs) {
            _dictionaries = dbs;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public int getCount() {
            return _dictionaries.length;
        }

        public Object getItem(int position) {
            // The item given to the click handler is the dictionary id parsed as a Uri.
            return Uri.parse(_dictionaries[position].getId());
        }

        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            if (res == null) {
                // A recycled view is reused as it is, and only its text is set again.
                res = View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null);
            }

            // assume it's a TextView with text in it
            ((TextView) res).setText(_dictionaries[position].getName());
            return res;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }
}

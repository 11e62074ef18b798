package com.mivivio.prime.primeSettings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity with the list members of ListActivity. The list is the ListView with id
 * android:id/list in the layout the subclass sets; a tap on a row calls onListItemClick.
 */
public class AppCompatListActivity extends AppCompatActivity {

    private ListView mList;
    private ListAdapter mAdapter;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mList = findViewById(android.R.id.list);
        if (mList != null) {
            mList.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) ->
                    onListItemClick((ListView) parent, v, position, id));
            if (mAdapter != null)
                mList.setAdapter(mAdapter);
        }
    }

    /**
     * Called when a row of the list is tapped.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null)
            mList.setAdapter(adapter);
    }

    /**
     * The adapter given to setListAdapter, not the wrapper a ListView with footers uses.
     */
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public ListView getListView() {
        return mList;
    }
}

/*
 * Supplies URL suggestions from the history database to an auto-complete field and opens the URL
 * the user picks. While the user types, the filter asks HistoryDbAdapter for URLs that contain the
 * typed text, unless a filter query provider has been set. Each match is inflated from
 * item_history and shows its URL and description. The URL is the text placed in the field, and a
 * click passes it to the shared BrowserModel.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.BrowserModel;
import com.zalvono.DSdownload.views.BrowserView;

/**
 *  Custom Auto-Complete Adapter, used to display History database
 */
public class HistoryAutoTextAdapter  extends CursorAdapter implements AdapterView.OnItemClickListener{
    private HistoryDbAdapter mDbHelper;
    private BrowserView mBrowserView;

    public HistoryAutoTextAdapter(Context context, BrowserView browserView, HistoryDbAdapter dbHelper )
    {
        // Starts with no cursor. Flags 0 turns off automatic requery, so each new cursor comes
        // from filtering.
        super(context, null, 0);
        this.mDbHelper = dbHelper;
        this.mBrowserView = browserView;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A provider set by the caller takes precedence over the history lookup.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        // A null constraint becomes "@@@@", so the pattern is %@@@@% and only URLs containing that
        // text match.
        String searchString = (constraint != null) ? constraint.toString() : "@@@@";

        // Runs on the filter's worker thread. Returns null when the history database is not open.
        return mDbHelper.fetchHistoriesByUrl(searchString);
    }

    /**
     * @see android.support.v4.widget.CursorAdapter#convertToString(android.database.Cursor)
     */
    @Override
    public String convertToString(Cursor cursor) {
        // Throws IllegalArgumentException if the cursor has no url column. Cursors from
        // fetchHistoriesByUrl include it.
        final int columnIndex = cursor.getColumnIndexOrThrow(HistoryDbAdapter.KEY_URL);
        return cursor.getString(columnIndex);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int url_index = cursor.getColumnIndexOrThrow(HistoryDbAdapter.KEY_URL);
        int desc_index = cursor.getColumnIndexOrThrow(HistoryDbAdapter.KEY_DESC);
        TextView url = (TextView) view.findViewById(R.id.url);
        url.setText(cursor.getString(url_index));
        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(cursor.getString(desc_index));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_history, parent, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item at this position is the adapter's cursor moved to the clicked row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        String url = cursor.getString(cursor.getColumnIndexOrThrow(HistoryDbAdapter.KEY_URL));
        BrowserModel.getInstance().setUrl(url, true);
    }

}

/*
 * Lists saved bookmarks from a local database in a drag-to-reorder list, under a toolbar whose
 * back button asks the host to finish. The constructor opens the database and loads all rows into
 * a cursor adapter. Tapping a row passes its url to the ViewListener, and dropping a dragged row
 * reorders the adapter and marks the order as changed. updateBookmark() writes the new order back
 * and destroy() releases the cursor and database, so the host should call them in that order when
 * leaving.
 */
package com.zalvono.DSdownload.views;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.mobeta.android.dslv.DragSortListView;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.BookmarkCursorAdapter;
import com.zalvono.DSdownload.adapters.BookmarkDbAdapter;

public class BookmarksView extends RelativeLayout {
    private static final String TAG = "BookmarksView";

    private Context mContext;
    private BookmarkDbAdapter mDbBookmarkHelper;
    private BookmarkCursorAdapter mBookmarkAdapter;
    /**
     * Set by a drop and cleared once the order is saved, so an unchanged list is never rewritten.
     */
    private boolean mOrderIsChanged;

    // UI
    private DragSortListView mBookmarkListView;

    private ViewListener viewListener;
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDbBookmarkHelper = new BookmarkDbAdapter(this.getContext());
        // The database stays open for the life of the view until destroy() closes it.
        mDbBookmarkHelper.open();

        Cursor bookmarkCursor = mDbBookmarkHelper.fetchAll();
        mBookmarkAdapter = new BookmarkCursorAdapter(mContext, mDbBookmarkHelper, bookmarkCursor);

        mOrderIsChanged = false;
    }

    /**
     * The adapter's cursor is cleared before the database it reads from is closed.
     */
    public void destroy() {
        mBookmarkAdapter.changeCursor(null);
        mDbBookmarkHelper.close();
    }

    /**
     * Saves the order only after at least one drag, and repeated calls without a new drop do
     * nothing.
     */
    public void updateBookmark() {
        if (mOrderIsChanged) {
            mDbBookmarkHelper.updateDataOrder(mBookmarkAdapter);
            mOrderIsChanged = false;
        }
    }

    private void bind() {
        mBookmarkAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_bookmark);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewListener.onFinish();
            }
        });

        // UI
        mBookmarkListView = (DragSortListView) this.findViewById(R.id.bookmark_list);
        mBookmarkListView.setAdapter(mBookmarkAdapter);
        mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                mBookmarkListView.getItemAtPosition(position);
                mBookmarkAdapter.getItem(position);
                // The adapter item is a Cursor positioned on the tapped row, and the url is read
                // by its column name.
                Cursor cursor = (Cursor)mBookmarkAdapter.getItem(position);
                String url = cursor.getString(cursor.getColumnIndex("url"));

                viewListener.onSelectBookmark(url);
            }
        });

        mBookmarkListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // The adapter applies the move from index from to index to, and the database is
                // updated later by updateBookmark().
                mBookmarkAdapter.drop(from, to);
                mOrderIsChanged = true;
            }
        });


        bind();
    }


    public interface ViewListener {
        void onFinish();
        void onSelectBookmark(String bookmark);
    }
}

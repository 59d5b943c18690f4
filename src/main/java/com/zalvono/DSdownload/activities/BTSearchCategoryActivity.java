/*
 * Shows a dialog-styled list of search categories and returns the one the user taps to the caller.
 * onCreate reads the category list and the currently selected id from the launching intent into
 * fields, then builds CategoryFilterAdapter, whose constructor copies those fields, so the extras
 * must be read before the adapter is created. Tapping a row puts "selectedCategoryId" and
 * "selectedCategoryTitle" into the result intent with RESULT_OK and finishes. The back arrow
 * finishes with no result set.
 */
package com.zalvono.DSdownload.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.vos.SearchCategoryParcel;

import java.util.ArrayList;
import java.util.List;

public class BTSearchCategoryActivity extends AppCompatActivity {
    private ListView mCategoryListView;
    private CategoryFilterAdapter mCategoryAdapter;
    /**
     * Categories from the "searchCategoryList" extra; stays null when the extra is absent, which
     * leaves the list empty.
     */
    private List<SearchCategoryParcel.CategoryObject> mSearchCategories;
    /**
     * Id of the category to show as checked; compared to each row's id ignoring case, so a null id
     * checks no row.
     */
    private String mCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built with the dialog
        // style; large screens get one dialog theme, other screens the mobile variant.
        if (getResources().getBoolean(R.bool.large_screen)) {
            setTheme(R.style.Theme_DSdownload_Dialog_Light);
        } else {
            setTheme(R.style.Theme_DSdownload_Dialog_Light_Mobile);
        }
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The layout brings its own Toolbar, so the default action bar is hidden to avoid
            // showing two title bars.
            actionBar.hide();
        }

        setContentView(R.layout.activity_btsearch_category_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_search_category);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCategoryListView = (ListView) findViewById(R.id.category_list);
        mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the adapter's copied list, since getItemId
                // returns the position itself.
                SearchCategoryParcel.CategoryObject category = mCategoryAdapter.getItem(position);

                Intent intent = new Intent();
                intent.putExtra("selectedCategoryId", category.getId());
                intent.putExtra("selectedCategoryTitle", category.getTitle());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("searchCategoryList")) {
                SearchCategoryParcel parcel = intent.getParcelableExtra("searchCategoryList");
                mSearchCategories = parcel.getCategoryList();
            }

            if (intent.hasExtra("selectedCategoryId")) {
                mCategoryId = intent.getStringExtra("selectedCategoryId");
            }
        }

        // Created only after the extras are read because the constructor takes its snapshot of
        // mSearchCategories at this point.
        mCategoryAdapter = new CategoryFilterAdapter(this);
        mCategoryListView.setAdapter(mCategoryAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Adapter over its own copy of the categories; getCount and getItem use that copy rather than
     * ArrayAdapter's internal list, which stays empty because no objects are passed to super.
     */
    private class CategoryFilterAdapter extends ArrayAdapter<SearchCategoryParcel.CategoryObject> {
        private Context mContext;
        private List<SearchCategoryParcel.CategoryObject> mFilterList;

        public CategoryFilterAdapter(Context context) {
            super(context, R.layout.item_btsearch_category);

            mContext = context;

            // A new list is filled element by element, so items added to the original list later
            // do not appear here.
            mFilterList = new ArrayList<SearchCategoryParcel.CategoryObject>();
            if (mSearchCategories != null) {
                for (SearchCategoryParcel.CategoryObject category : mSearchCategories) {
                    mFilterList.add(category);
                }
            }
        }

        @Override
        public int getCount() {
            return mFilterList.size();
        }

        @Override
        public SearchCategoryParcel.CategoryObject getItem(int position) {
            return mFilterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are recycled: a view is inflated and its CheckedTextView cached in a ViewHolder
            // tag only when no recycled view is offered; otherwise the cached holder is read back
            // from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_btsearch_category, null);
                holder = new ViewHolder();

                holder.category = (CheckedTextView) convertView.findViewById(R.id.category);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SearchCategoryParcel.CategoryObject category = mFilterList.get(position);
            holder.category.setText(category.getTitle());

            // The checked state is set on both branches because a recycled row may still carry the
            // check from its previous position; for example, a row id "Music" with mCategoryId
            // "MUSIC" shows as checked.
            if (mCategoryId != null && mCategoryId.equalsIgnoreCase(category.getId())) {
                holder.category.setChecked(true);
            } else {
                holder.category.setChecked(false);
            }

            return convertView;
        }

        private class ViewHolder {
            CheckedTextView category;
        }
    }
}

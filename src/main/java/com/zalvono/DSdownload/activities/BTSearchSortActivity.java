/*
 * Lets the user pick a sort order (ascending or descending) and a sort field, and returns both as
 * enum names. The current choice lives in mSortOrder and mSortType. onCreate restores them from
 * saved state, and onResume fills them from the launching intent's "searchSortOrder" and
 * "searchSortType" extras when either is missing, then pushes both onto the check marks. Every tap
 * goes through onClick, which updates one field via setSortOrder or setSortType. OK returns the
 * two names with RESULT_OK, while Cancel and the back arrow finish without a result.
 */
package com.zalvono.DSdownload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.BTSearchListModel.SortOrder;
import com.zalvono.DSdownload.models.BTSearchListModel.SortType;

public class BTSearchSortActivity extends AppCompatActivity implements View.OnClickListener {
    private CheckedTextView mAscTextView;
    private CheckedTextView mDescTextView;
    private CheckedTextView mFilenameTextView;
    private CheckedTextView mSizeTextView;
    private CheckedTextView mDateTextView;
    private CheckedTextView mSeedTextView;
    private CheckedTextView mPeerTextView;
    private Button mCancelBtn;
    private Button mOkBtn;

    /**
     * Current order and field; null until restored or read from the intent, and kept in step with
     * the checked views by the two setters.
     */
    private SortOrder mSortOrder;
    private SortType mSortType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so the window is built with the dialog style
        // that suits the screen size.
        if (getResources().getBoolean(R.bool.large_screen)) {
            setTheme(R.style.Theme_DSdownload_Dialog_Light);
        } else {
            setTheme(R.style.Theme_DSdownload_Dialog_Light_Mobile);
        }
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_btsearch_sort_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_sort);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAscTextView = (CheckedTextView) findViewById(R.id.asc);
        mDescTextView = (CheckedTextView) findViewById(R.id.desc);
        mFilenameTextView = (CheckedTextView) findViewById(R.id.filename);
        mSizeTextView = (CheckedTextView) findViewById(R.id.size);
        mDateTextView = (CheckedTextView) findViewById(R.id.date);
        mSeedTextView = (CheckedTextView) findViewById(R.id.seed);
        mPeerTextView = (CheckedTextView) findViewById(R.id.peer);
        mCancelBtn = (Button) findViewById(R.id.cancel);
        mOkBtn = (Button) findViewById(R.id.ok);

        // Saved values win over the intent: onResume only reads the intent while either field is
        // still null, so recreation keeps picks the user has not yet confirmed.
        if (savedInstanceState != null) {
            String order = savedInstanceState.getString("searchSortOrder");
            if (!TextUtils.isEmpty(order)) {
                // valueOf turns the stored enum name back into its constant; the name was written
                // with name() in onSaveInstanceState.
                mSortOrder = SortOrder.valueOf(order);
            }

            String type = savedInstanceState.getString("searchSortType");
            if (!TextUtils.isEmpty(type)) {
                mSortType = SortType.valueOf(type);
            }
        }

        mAscTextView.setOnClickListener(this);
        mDescTextView.setOnClickListener(this);
        mFilenameTextView.setOnClickListener(this);
        mSizeTextView.setOnClickListener(this);
        mDateTextView.setOnClickListener(this);
        mSeedTextView.setOnClickListener(this);
        mPeerTextView.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If only one of the two values was restored, both are read again from the intent, so the
        // restored one is replaced as well.
        if (mSortOrder == null || mSortType == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String sortOrder = intent.getStringExtra("searchSortOrder");
                String sortType = intent.getStringExtra("searchSortType");

                mSortOrder = SortOrder.valueOf(sortOrder);
                mSortType = SortType.valueOf(sortType);
            }
        }

        // Runs on every resume so the check marks match the fields even when they came from saved
        // state, because onCreate sets no checks itself.
        setSortOrder(mSortOrder);
        setSortType(mSortType);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending picks that have not been confirmed with OK, so they survive recreation
        // of the activity.
        outState.putString("searchSortOrder", mSortOrder.name());
        outState.putString("searchSortType", mSortType.name());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Order and field buttons only change the pending choice; nothing is returned until OK,
        // which sends both names, e.g. DESC and SIZE as "DESC" and "SIZE".
        switch (v.getId()) {
            case R.id.asc:
                setSortOrder(SortOrder.ASC);
                break;
            case R.id.desc:
                setSortOrder(SortOrder.DESC);
                break;
            case R.id.filename:
                setSortType(SortType.TITLE);
                break;
            case R.id.size:
                setSortType(SortType.SIZE);
                break;
            case R.id.date:
                setSortType(SortType.DATE);
                break;
            case R.id.seed:
                setSortType(SortType.SEEDS);
                break;
            case R.id.peer:
                setSortType(SortType.PEERS);
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.ok:
                Intent intent = new Intent();
                intent.putExtra("searchSortOrder", mSortOrder.name());
                intent.putExtra("searchSortType", mSortType.name());
                setResult(RESULT_OK, intent);

                finish();
                break;
        }
    }

    /**
     * Asc and desc act as a two-way radio pair: for ASC or DESC, exactly one of the two views ends
     * up checked.
     */
    private void setSortOrder(SortOrder order) {
        mSortOrder = order;
        switch (order) {
            case ASC:
                mAscTextView.setChecked(true);
                mDescTextView.setChecked(false);
                break;
            case DESC:
                mAscTextView.setChecked(false);
                mDescTextView.setChecked(true);
                break;
        }

    }

    private void setSortType(SortType type) {
        // All five field views are cleared first so that at most one is checked after the switch;
        // a type without a matching case leaves none checked.
        mFilenameTextView.setChecked(false);
        mSizeTextView.setChecked(false);
        mDateTextView.setChecked(false);
        mSeedTextView.setChecked(false);
        mPeerTextView.setChecked(false);

        // The field is stored before the switch, so mSortType holds the pick even when no view
        // case matches it.
        mSortType = type;
        switch (type) {
            case TITLE:
                mFilenameTextView.setChecked(true);
                break;
            case SIZE:
                mSizeTextView.setChecked(true);
                break;
            case DATE:
                mDateTextView.setChecked(true);
                break;
            case SEEDS:
                mSeedTextView.setChecked(true);
                break;
            case PEERS:
                mPeerTextView.setChecked(true);
                break;
        }
    }
}

package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.adapters.DrawerAdapter;
import com.zalvono.DSdownload.items.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class DrawerFragment extends Fragment {
    /**
     * Only names this class; no logging is done in the code here.
     */
    private static final String TAG = "DrawerFragment";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    private ListView mDrawerList;

    private Activity mActivity;

    private DrawerAdapter mAdapter;
    private int mCurrentItemId;
    private boolean mEmuleEnbl = false;
    private boolean mBtEnbl = false;


    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public DrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mDrawerList = (ListView) inflater.inflate(
                R.layout.drawer_listview, container, false);
        // The click listener belongs to the ListView, so it survives every adapter swap made by
        // resetAdapter.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        //prepare drawer items
        resetAdapter();
        return mDrawerList;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {

            mActivity = activity;
            // Throws if the host activity does not implement NavigationDrawerCallbacks, so a wrong
            // host fails at attach time rather than on the first click.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }


    private class DrawerItemClickListener implements ListView.OnItemClickListener  {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onNavigationItemSelected(position);
        }

    }

    /**
     * The values are always stored. The list is rebuilt only while the fragment is added;
     * otherwise onCreateView builds it from these fields later.
     */
    public void setDrawerItems(boolean emuleEnbl, boolean btEnbl, int currentId) {
        mEmuleEnbl = emuleEnbl;
        mBtEnbl = btEnbl;
        mCurrentItemId = currentId;
        if (isAdded()) {
            resetAdapter();
        }
    }

    /**
     * Builds a new adapter from the current flags, then checks the row of the item whose id is
     * mCurrentItemId.
     */
    private void resetAdapter() {
        mAdapter = new DrawerAdapter(mActivity, createDrawerItems(mEmuleEnbl, mBtEnbl));
        mDrawerList.setAdapter(mAdapter);
        checkCurrentItem();
    }

    /**
     * Item ids are not row positions once an entry is hidden, so the row is looked up by id. No
     * row is checked when the current item is not shown.
     */
    private void checkCurrentItem() {
        for (int position = 0; position < mAdapter.getCount(); position++) {
            if (mAdapter.getItemId(position) == mCurrentItemId) {
                mDrawerList.setItemChecked(position, true);
            }
        }
    }

    /**
     * Returns an empty list when the fragment is not added, because getActivity() and getString()
     * need an attached fragment. Item ids stay fixed at 0 to 5 whichever entries are shown, so
     * positions shift. With both Emule and BT off, Browser (id 4) sits at position 2.
     */
    private List<DrawerItem> createDrawerItems(boolean emuleEnbl, boolean btEnbl) {
        List<DrawerItem> items = new ArrayList<>();
        if (isAdded()) {
            SharedPreferences settings = getActivity().getSharedPreferences(
                    "settings", Context.MODE_PRIVATE
            );
            // Both fall back to "" when nothing has been saved yet.
            String address = settings.getString("address", "");
            String account = settings.getString("account", "");

            // 0 Account
            items.add(DrawerItem.createSettingItem(R.drawable.menu_account, account, address, MainActivity.MODE_SETTING));

            // 1 Task
            items.add(
                    DrawerItem.createNormalItem(R.drawable.menu_tasks, getString(R.string.str_tab_title_task), MainActivity.MODE_TASKS)
            );

            // 2 Emule
            if (emuleEnbl) {
                items.add(DrawerItem.createNormalItem(
                        R.drawable.menu_emule, getString(R.string.str_tab_title_emule), MainActivity.MODE_EMULE
                ));
            }

            // 3 BT
            if (btEnbl) {
                items.add(DrawerItem.createNormalItem(
                        R.drawable.menu_search, getString(R.string.str_search_torrent), MainActivity.MODE_BTSEARCH
                ));
            }

            // 4 Browser
            items.add(DrawerItem.createNormalItem(
                    R.drawable.menu_browser, getString(R.string.str_tab_title_browser), MainActivity.MODE_BROWSER
            ));

            // 5 RSS
            items.add(DrawerItem.createNormalItem(
                    R.drawable.menu_rss, getString(R.string.str_tab_title_rss), MainActivity.MODE_RSS
            ));
        }
        return items;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Id 0 is the account entry. It is reported to the callbacks like any other item, but it never
     * stays selected. The previous id is restored after the callback and its row is checked again.
     */
    public void onNavigationItemSelected(int position) {
        // mAdapter is set in onCreateView, which runs before the list can receive a click.
        DrawerItem item = (DrawerItem) mAdapter.getItem(position);
        int oldId = mCurrentItemId;
        int newId = item.getItemId();
        mCurrentItemId = newId;
        mCallbacks.onNavigationDrawerItemSelected(position, newId);
        if (newId == MainActivity.MODE_SETTING) {
            mCurrentItemId = oldId;
            if (mDrawerList != null) {
                checkCurrentItem();
            }
        }
    }


    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, int itemId);
    }
}

/*
 * Hosts the main screen: a toolbar, a navigation drawer and one or two fragment containers, where
 * the right container exists only in the two-pane layout. After inflation it wires the toolbar and
 * drawer, subscribes to the shared MainModel so the drawer items are rebuilt whenever the eMule
 * flag or the navigation index changes, and fills the drawer once. The host must pass a
 * FragmentManager through setFragmentManager before replaceFragment, removeTopFragments,
 * removeFragment or handleBackPressed run, and must call destroy to unsubscribe. Shown fragments
 * are tracked by two fixed tags, one per container, so each swap can find what is currently on
 * screen.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.fragments.BTSearchDetailFragment;
import com.zalvono.DSdownload.fragments.BrowserFragment;
import com.zalvono.DSdownload.fragments.DrawerFragment;
import com.zalvono.DSdownload.fragments.RSSItemListFragment;
import com.zalvono.DSdownload.fragments.TaskDetailFragment;
import com.zalvono.DSdownload.models.MainModel;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

public class MainView extends LinearLayout {

    @SuppressWarnings("unused")
    private static final String TAG = "MainView";

    private MainModel model;
    private Context mContext;
    private MainActivity mActivity;
    private FragmentManager mFragmentManager;

    private LinearLayout mContainerLeft;
    /**
     * Null in the single-pane layout, because findViewById finds no right container there;
     * replaceFragment uses this null to choose the phone path.
     */
    private LinearLayout mContainerRight;
    private Toolbar mToolBar;
    private DrawerFragment mDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Callbacks supplied by the host; within this view only onExit is invoked, from the exit
     * confirmation dialog.
     */
    public interface ViewListener {
        void onExit();

        void onSelectTaskList(int index);
        void onSelectEmuleList(int index);
        void onSelectRSSFeedList(int index);
        void onSelectBTSearch(int index);
        void onSelectBrowser(int index);
    }

    private ViewListener viewListener;

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // The inflating context must be a MainActivity, because it is cast here and its support
        // action bar and fragment manager are used in onFinishInflate; any other context throws
        // ClassCastException.
        mActivity = (MainActivity)context;
        model = MainModel.getInstance();
    }

    /**
     * Single-fragment form with no right fragment, so in two-pane mode the right pane keeps
     * whatever it already shows.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        replaceFragment(fragment, null, addToBackStack, null);
    }

    public void replaceFragment(Fragment leftFragment, boolean addToBackStack, Fragment rightFragment) {
        replaceFragment(leftFragment, null, addToBackStack, rightFragment);
    }

    /**
     * Builds one transaction that puts leftFragment in the left container and, in two-pane mode
     * only, rightFragment in the right one, and commits it only when a container actually changed.
     * leftFragment must be non-null whenever the left pane is to be replaced, since it is
     * dereferenced there.
     */
    public void replaceFragment(Fragment leftFragment, Bundle bundle, boolean addToBackStack, Fragment rightFragment) {
        // Fragments declared in the layout XML cannot be swapped out by a transaction, so the
        // whole call is abandoned.
        if (leftFragment != null && leftFragment.isInLayout())
            return;
        if (rightFragment != null && rightFragment.isInLayout())
            return;

        Fragment oldLeftFragment = mFragmentManager.findFragmentByTag("LatestLeftFragmentTag");
        Fragment oldRightFragment = mFragmentManager.findFragmentByTag("LatestRightFragmentTag");

        boolean isModified = false;

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // A detail screen on top is popped first, so its back-stack entry does not stay beneath
        // the new screen; this pop is queued on the manager, apart from the transaction built
        // here.
        if (oldLeftFragment instanceof TaskDetailFragment || oldLeftFragment instanceof RSSItemListFragment || oldLeftFragment instanceof BTSearchDetailFragment) {
            mFragmentManager.popBackStack();
        }

        // When phone layout, there won't be a right container layout.
        if (mContainerRight == null) {
            // Fragment equality is identity, so passing the fragment already shown commits nothing
            // and adds no back-stack entry.
            if (oldLeftFragment == null || (oldLeftFragment != null && !oldLeftFragment.equals(leftFragment))) {
                isModified = true;
                transaction.replace(mContainerLeft.getId(), leftFragment, "LatestLeftFragmentTag");
                // Only the left fragment contributes options menu items; the right fragment has
                // its menu turned off further down.
                leftFragment.setHasOptionsMenu(true);
                if (addToBackStack)
                    transaction.addToBackStack(leftFragment.getTag());
            }
        // With right container, we do task detail or search items on it.
        } else {
            // In two-pane mode detail fragments belong in the right pane, so one passed as the
            // left fragment is refused and the transaction begun above is never committed.
            if (leftFragment instanceof TaskDetailFragment || leftFragment instanceof RSSItemListFragment || leftFragment instanceof BTSearchDetailFragment)
                return;

            // The browser takes the full width: the right pane is hidden and its old fragment is
            // removed in this same transaction.
            if (leftFragment instanceof BrowserFragment) {
                mContainerRight.setVisibility(View.GONE);
                if (oldRightFragment != null)
                    transaction.remove(oldRightFragment);
            } else {
                mContainerRight.setVisibility(View.VISIBLE);
            }

            if (oldLeftFragment == null || (oldLeftFragment != null && !oldLeftFragment.equals(leftFragment))) {
                isModified = true;
                transaction.replace(mContainerLeft.getId(), leftFragment, "LatestLeftFragmentTag");
                leftFragment.setHasOptionsMenu(true);
                if (addToBackStack)
                    transaction.addToBackStack(leftFragment.getTag());
            }

            // A null rightFragment leaves the current right fragment in place.
            if (rightFragment != null && (oldRightFragment == null || (oldRightFragment != null && !oldRightFragment.equals(rightFragment)))) {
                isModified = true;
                transaction.replace(mContainerRight.getId(), rightFragment, "LatestRightFragmentTag");
                rightFragment.setHasOptionsMenu(false);
            }
        }

        // Commit fragment replacement
        if (isModified)
            transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the tagged left and right fragments and the drawer fragment in one transaction,
     * committed even when it holds nothing; allowing state loss lets this run after the activity
     * has saved its instance state.
     */
    public void removeTopFragments() {
        Fragment leftFragment = mFragmentManager.findFragmentByTag("LatestLeftFragmentTag");
        Fragment rightFragment = mFragmentManager.findFragmentByTag("LatestRightFragmentTag");

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if (leftFragment != null) {
            transaction.remove(leftFragment);
        }

        if (rightFragment != null) {
            transaction.remove(rightFragment);
        }

        if (mDrawerFragment != null) {
            transaction.remove(mDrawerFragment);
            mActivity.getSupportFragmentManager().beginTransaction().remove(mDrawerFragment);
        }

        // Commit fragment removal
        transaction.commitAllowingStateLoss();

    }

    /**
     * Uses a plain commit, which throws if the activity has already saved its state, unlike the
     * state-loss commits used elsewhere here.
     */
    public void removeFragment(Fragment fragment) {
        mFragmentManager.beginTransaction().remove(fragment).commit();
    }

    public void popBackStack() {
        mFragmentManager.popBackStack();
    }

    /**
     * Returns true only when a BrowserFragment on the left consumed the press itself; otherwise
     * the caller does its usual back handling.
     */
    public boolean handleBackPressed() {
        boolean handled = false;

        Fragment fragmentLeft = mFragmentManager.findFragmentByTag("LatestLeftFragmentTag");

        if (fragmentLeft instanceof BrowserFragment)
            handled = ((BrowserFragment)fragmentLeft).handleBackPressed();

        // Leaving a detail screen goes back to a list, so the up arrow is switched off; handled
        // stays false so the press still reaches the caller.
        if (fragmentLeft instanceof TaskDetailFragment || fragmentLeft instanceof RSSItemListFragment || fragmentLeft instanceof BTSearchDetailFragment) {
            ActionBar ab = ((AppCompatActivity)mContext).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(false);
            }
        }

        return handled;
    }

    public void exitWithConfirm() {
        // No dialog is shown once the activity is finishing, since its window is going away.
        if (((Activity)mContext).isFinishing())
            return ;

        new CustomAlertDialog.Builder(mContext)
                .setTitle(R.string.str_app_name)
                .setMessage(R.string.str_exit_confirm)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        viewListener.onExit();
                    }
                }).setNegativeButton(R.string.str_no, null)
                .show();
    }

    /**
     * Unregisters the two listeners added in onFinishInflate; the event names must match those
     * used there exactly.
     */
    public void destroy() {
        model.removeListener("emuleEnabledChanged", emuleEnabledListener);
        model.removeListener("navIndexChanged", navIndexListener);
    }

    /**
     * Rebuilds the drawer items: the BT search entry is offered only when WebAPI knows the
     * BTSearch API, and the eMule flag and selected index come from the model. It needs
     * mDrawerFragment, so it can run only after onFinishInflate.
     */
    private void bind() {
        boolean isSupportBTSearch;
        WebAPI.API api;

        api = WebAPI.getInstance().getKnownAPI("SYNO.DownloadStation.BTSearch");
        isSupportBTSearch = (api != null);

        mDrawerFragment.setDrawerItems(model.isEmuleEnabled(), isSupportBTSearch, model.getNavIndex());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContainerLeft = (LinearLayout) findViewById(R.id.main_fragment_container_left);
        mContainerRight = (LinearLayout) findViewById(R.id.main_fragment_container_right);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // handleBackPressed later reaches this toolbar through getSupportActionBar.
        mActivity.setSupportActionBar(mToolBar);
        // The drawer fragment lives in the activity's own fragment manager and is found by id, not
        // through mFragmentManager.
        mDrawerFragment = (DrawerFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Both drawer callbacks refresh the toolbar icon, so it shows back while the drawer is
        // open and menu while it is closed.
        mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, mToolBar, R.string.str_app_name, R.string.str_app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                updateNavigationIcon();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                updateNavigationIcon();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The listener fields are initialised before the constructor body runs, so both are
        // non-null by the time they are registered here.
        model.addListener("emuleEnabledChanged", emuleEnabledListener);
        model.addListener("navIndexChanged", navIndexListener);

        updateNavigationIcon();

        bind();
    }

    /**
     * Picks the icon from the current drawer state and installs a click listener that opens or
     * closes the start drawer directly; each call replaces the previous listener.
     */
    public void updateNavigationIcon() {
        if (mDrawerLayout.isDrawerVisible(Gravity.START))
            mToolBar.setNavigationIcon(R.drawable.navi_back);
        else
            mToolBar.setNavigationIcon(R.drawable.navi_menu);

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }

            private void toggle() {
                if (mDrawerLayout.isDrawerVisible(Gravity.START))
                    mDrawerLayout.closeDrawer(Gravity.START);
                else
                    mDrawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Does nothing before inflation, while mDrawerLayout is still null.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Rebuilds the drawer so its items reflect the new eMule flag.
     */
    public EventListener emuleEnabledListener = new EventListener() {
        public void onEvent(Event event) {
            bind();
        }
    };

    /**
     * Rebuilds the drawer so the selected entry follows the model's navigation index.
     */
    public EventListener navIndexListener = new EventListener() {
        public void onEvent(Event event) {
            bind();
        }
    };
}

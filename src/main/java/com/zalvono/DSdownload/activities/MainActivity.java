/*
 * Hosts the app's main screen: a navigation drawer whose rows choose a section (task list,
 * optional eMule list, optional torrent search, browser, RSS), while the settings row opens a
 * separate activity. Each section builds or reuses a list fragment and a detail fragment and
 * passes them to replaceFragment. With a right container in the layout, the detail goes in the
 * right pane; without one, a detail later pushed by a list replaces the list in the left pane on
 * the back stack. mNavIndex is a drawer row position, not a mode id, so code maps positions to
 * item ids through the adapter. Each onStart registers model listeners that rebuild the drawer and
 * fetches the Download Station config, whose eMule flag can add or remove a row.
 */
package com.zalvono.DSdownload.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.DrawerAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.fragments.BTSearchDetailFragment;
import com.zalvono.DSdownload.fragments.BTSearchListFragment;
import com.zalvono.DSdownload.fragments.BrowserFragment;
import com.zalvono.DSdownload.fragments.EmuleListFragment;
import com.zalvono.DSdownload.fragments.RSSFeedListFragment;
import com.zalvono.DSdownload.fragments.RSSItemListFragment;
import com.zalvono.DSdownload.fragments.TaskDetailFragment;
import com.zalvono.DSdownload.fragments.TaskListFragment;
import com.zalvono.DSdownload.items.DrawerItem;
import com.zalvono.DSdownload.models.BTSearchModel;
import com.zalvono.DSdownload.models.MainModel;
import com.zalvono.DSdownload.models.RSSModel;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.utils.DownloadSharedPreferences;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.DLSInfoConfigVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements
		TaskListFragment.OnActivityListener,
		EmuleListFragment.OnActivityListener,
		TaskDetailFragment.OnActivityListener,
		RSSFeedListFragment.OnActivityListener,
		RSSItemListFragment.OnActivityListener,
		BTSearchListFragment.OnActivityListener,
		BTSearchDetailFragment.OnActivityListener,
		BrowserFragment.OnActivityListener,
        GDPRHelper.Callbacks {

	private static final String TAG = "MainActivity";

	/**
	 * Item ids carried by each DrawerItem, not row positions: with eMule off and search on, rows
	 * are settings 0, tasks 1, search 2, browser 3, rss 4, so MODE_BROWSER (4) sits at position 3.
	 */
	public static final int MODE_SETTING = 0;
	public static final int MODE_TASKS   = 1;
	public static final int MODE_EMULE   = 2;
	public static final int MODE_BTSEARCH = 3;
	public static final int MODE_BROWSER = 4;
	public static final int MODE_RSS     = 5;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private LinearLayout mContainerLeft;
	private LinearLayout mContainerRight;
	private Toolbar mToolBar;
	private ListView mDrawerListView;
	/**
	 * True only while onConfigurationChanged rebuilds the layout; it makes needNewFragment build
	 * fresh fragments and lets onNavigationItemSelected reselect the unchanged position.
	 */
	private boolean bLayoutChange = false;

	/**
	 * Cached so that returning to a section reuses the same instances; needNewFragment decides
	 * when a new one is built.
	 */
	private TaskListFragment mTasksFragment = null;
	private TaskDetailFragment mTaskDetailFragment = null;
	private EmuleListFragment mEmulesFragment = null;
	private BTSearchListFragment mBTSearchListFragment = null;
	private BTSearchDetailFragment mBTSearchDetailFragment = null;
	private RSSFeedListFragment mRSSFeedListFragment = null;
	private RSSItemListFragment mRSSItemsFragment = null;
	private BrowserFragment mBrowserFragment = null;
	private FragmentManager mFragmentManager;

	/**
	 * The latest config request; fetchConfig aborts it if it is still running before starting
	 * another.
	 */
	private NetworkTask<Void, Void, DLSInfoConfigVo> mFetchConfigTask;

	/**
	 * Drawer position of the current section, -1 until the first selection, so the first call in
	 * onCreate always counts as a change.
	 */
	private int mNavIndex = -1;
	/**
	 * Uri from the launch intent whose scheme is neither synodownload nor synodownloads; only a
	 * newly built TaskListFragment receives it, and a configuration change clears it.
	 */
	private String mExternalUri;
	/**
	 * Set by the first back press at the root; a second press before delayExitHandler clears it
	 * exits the app.
	 */
	private boolean backPressed = false;
	private DrawerAdapter mAdapter;

	private MainModel model;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mFragmentManager = getSupportFragmentManager();

		mExternalUri = null;
		// Read only on a fresh start, so a restored activity does not handle the launch uri again.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String uri = extras.getString("uri");
				Uri target = Uri.parse(uri);
				String scheme = target.getScheme();
				if (scheme != null) {
					if (!(scheme.equalsIgnoreCase("synodownload")
							|| scheme.equalsIgnoreCase("synodownloads"))) {
						// extract from external url
						mExternalUri = uri;
					}
				}
				// Removed from the intent so the same extra is not read again later from
				// getIntent.
				intent.removeExtra("uri");
			}
		}

		// Shared model object, also used by the fragments through their own code; listeners are
		// attached to it in onStart.
		model = MainModel.getInstance();

		setupViews();

		// MODE_TASKS is passed as a position, which works because the tasks row always follows the
		// settings row at position 0.
		onNavigationItemSelected(MODE_TASKS);

        // Runs the GDPR agreement check with no extra data; onGDPRAgreed does nothing with the
        // result.
        GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
	}

	/**
	 * Also called again after setContentView in onConfigurationChanged, so every view field points
	 * into the current layout. mContainerRight is null when the layout has no right container,
	 * which replaceFragment treats as single-pane.
	 */
	protected void setupViews() {
		mContainerLeft = (LinearLayout) findViewById(R.id.main_fragment_container_left);
		mContainerRight = (LinearLayout) findViewById(R.id.main_fragment_container_right);

		mToolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolBar);

		mDrawerListView = (ListView) findViewById(R.id.navigation_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolBar,
				R.string.str_app_name, R.string.str_app_name) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Fills the drawer once its views are found; bind needs mDrawerListView set.
		bind();
	}

	private void bind() {

		// The search row appears only when WebAPI already knows the BTSearch API.
		boolean searchEnabled = WebAPI.getInstance().getKnownAPI("SYNO.DownloadStation.BTSearch") != null;

		if (mDrawerListView != null) {
			mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());
			// The adapter is rebuilt on every call, so the rows follow the current eMule flag and
			// search availability, and the highlight is put back at mNavIndex.
			mAdapter = new DrawerAdapter(this, createDrawerItems(model.isEmuleEnabled(), searchEnabled));
			mDrawerListView.setAdapter(mAdapter);
			mDrawerListView.setItemChecked(mNavIndex, true);
		}
	}

	/**
	 * Row order is fixed: settings, tasks, then eMule and search when enabled, then browser and
	 * RSS; the settings row shows the stored account and address, or empty strings when none are
	 * saved.
	 */
	private List<DrawerItem> createDrawerItems(boolean emuleEnabled, boolean searchEnabled) {
		List<DrawerItem> items = new ArrayList<>();
		SharedPreferences prefs = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

		String address = prefs.getString("address", "");
		String account = prefs.getString("account", "");
		items.add(DrawerItem.createSettingItem(R.drawable.menu_account, account, address, MODE_SETTING));

		items.add(DrawerItem.createNormalItem(R.drawable.menu_tasks, getString(R.string.str_tab_title_task), MODE_TASKS));
		if (emuleEnabled)
			items.add(DrawerItem.createNormalItem(R.drawable.menu_emule, getString(R.string.str_tab_title_emule), MODE_EMULE));
		if (searchEnabled)
			items.add(DrawerItem.createNormalItem(R.drawable.menu_search, getString(R.string.str_search_torrent), MODE_BTSEARCH));
		items.add(DrawerItem.createNormalItem(R.drawable.menu_browser, getString(R.string.str_tab_title_browser), MODE_BROWSER));
		items.add(DrawerItem.createNormalItem(R.drawable.menu_rss, getString(R.string.str_tab_title_rss), MODE_RSS));

		return items;
	}


	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onDrawerItemClick(position);
		}
	}

	/**
	 * The settings row opens another activity without changing mNavIndex, so the current section's
	 * row is checked again so that the settings row does not stay highlighted.
	 */
	public void onDrawerItemClick(int position) {
		onNavigationItemSelected(position);
		// force highlight for "setting"
		if (((DrawerItem)mAdapter.getItem(position)).getItemId() == MODE_SETTING) {
			if (mDrawerListView != null) {
				mDrawerListView.setItemChecked(mNavIndex, true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The item id is saved rather than the position because positions shift with the optional
		// rows.
		outState.putInt("NavItemId", ((DrawerItem) mAdapter.getItem(mNavIndex)).getItemId());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and onStart, so the section shown before is selected again over the
		// task list that onCreate selected. It is found by its item id, as rows shift with the
		// optional eMule and search rows; a section with no row yet leaves the task list.
		int itemId = savedInstanceState.getInt("NavItemId");
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (((DrawerItem) mAdapter.getItem(i)).getItemId() == itemId) {
				onNavigationItemSelected(i);
			}
		}
		mDrawerListView.setItemChecked(mNavIndex, true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the toolbar drawer icon to the drawer's open or closed state once the activity's
		// state has been restored.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Listeners live only between onStart and onStop, and the config is fetched again on every
		// start.
		model.addListener("emuleEnabledChanged", emuleEnabledListener);
		model.addListener("navIndexChanged", navIndexListener);

		fetchConfig();
	}

	@Override
	protected void onStop() {
		super.onStop();

		model.removeListener("emuleEnabledChanged", emuleEnabledListener);
		model.removeListener("navIndexChanged", navIndexListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each cached fragment that exists releases its model or view; the search list also has
		// its search task cleaned up.
		if(null != this.mTasksFragment){
			this.mTasksFragment.clearModel();
		}

		if(null != this.mRSSFeedListFragment){
			this.mRSSFeedListFragment.clearModel();
		}

		if(null != this.mRSSItemsFragment){
			this.mRSSItemsFragment.clearModel();
		}

		if(null != this.mBrowserFragment){
			this.mBrowserFragment.clearView();
		}

		if (null != mBTSearchListFragment) {
			this.mBTSearchListFragment.clearModel();
			this.mBTSearchListFragment.cleanSearchListTask(null);
		}

		// reset before leaving
		model.setEmuleEnabled(false);
		// The model comes from getInstance and can outlive this activity, so the next MainActivity
		// starts with eMule off and the settings index.
		model.setNavIndex(MODE_SETTING);

		DownloadSharedPreferences.getInstance(this).initPrefs();
	}

	@Override
	public void onBackPressed() {

		// Back handling order: the current fragment may consume it, then the fragment back stack
		// is popped, then the root needs two presses. Example: the first press at the root shows a
		// toast and sets backPressed; a second press within 2000 ms calls onExit.
		if (handleBackPressed()) {
			backPressed = false;
			return;
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
			backPressed = false;
		} else {
			if (backPressed) {
				onExit();
			} else {
				Toast.makeText(this, R.string.check_to_leave_toast, Toast.LENGTH_SHORT).show();
				delayExitHandler.sendEmptyMessageDelayed(0, BACK_DELAY);
				backPressed = true;
			}
		}

		// After a pop, the toolbar's navigation click goes back to toggling the drawer, replacing
		// the back action set by replaceFragment for detail fragments.
		mDrawerToggle.syncState();
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}

			private void toggle() {
				if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});
	}

	/**
	 * Created on the thread that builds the activity; any message simply ends the two-press exit
	 * window.
	 */
	Handler delayExitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			backPressed = false;
		}
	};

	/**
	 * Length of the two-press exit window in milliseconds.
	 */
	private static final int BACK_DELAY = 2000;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mExternalUri = null;

		// Only layouts flagged large_screen are rebuilt; the left fragment is looked up before the
		// rebuild so it can be compared with the cached detail fragments.
		boolean bLargeMode = getResources().getBoolean(R.bool.large_screen);
		Fragment leftLatestFragment = getSupportFragmentManager().findFragmentByTag("LatestLeftFragmentTag");
		if(bLargeMode){

			// Set before any selection so needNewFragment returns true and the unchanged position
			// is still handled.
			bLayoutChange = true;
			setContentView(R.layout.activity_main);
			setupViews();
			// Fragments from the old layout are removed before the current section is shown again
			// in the new containers.
			removeTopFragments();
			// Reselects the current row; this rebuilds only because bLayoutChange is true, since
			// mNavIndex does not change.
			onDrawerItemClick(mNavIndex);
			if(null != leftLatestFragment){
				if(leftLatestFragment.equals(mTaskDetailFragment)){
					replaceFragment(mTaskDetailFragment, true);
				}
				else if(leftLatestFragment.equals(mRSSItemsFragment)){
					replaceFragment(mRSSItemsFragment, true);
				}
				else if(leftLatestFragment.equals(mBTSearchDetailFragment)){
					replaceFragment(mBTSearchDetailFragment, true);
				}
			}

			// Rebuilds the drawer adapter on the new ListView, then clears the flag so later
			// selections reuse cached fragments.
			bind();
			bLayoutChange = false;
		}
	}

	/**
	 * Maps the row position to its item id. Settings never changes mNavIndex, and the same
	 * position is ignored unless the layout is being rebuilt. The browser row returns early:
	 * checkStoragePermission sets the index and closes the drawer itself once permission is
	 * answered.
	 */
	public boolean onNavigationItemSelected(int position) {
		int itemId = ((DrawerItem)mAdapter.getItem(position)).getItemId();
		if (itemId == MODE_SETTING) {
			openSettings();
		} else if (mNavIndex != position || bLayoutChange) {
			switch (itemId) {
				case MODE_TASKS:
					onSelectTaskList();
					break;
				case MODE_EMULE:
					onSelectEmuleList();
					break;
				case MODE_BTSEARCH:
					onSelectBTSearch();
					break;
				case MODE_BROWSER:
					checkStoragePermission(position, mNavIndex);
					return true;
				case MODE_RSS:
					onSelectRSSFeedList();
					break;
				default:
					break;
			}
			// The index is set after the section's fragments are swapped; navIndexListener calls
			// bind whenever the model reports navIndexChanged.
			mNavIndex = position;
			model.setNavIndex(mNavIndex);
			updateTitle();
			mDrawerToggle.syncState();
			// Restores the drawer toggle on the navigation icon, which a detail fragment may have
			// replaced with a back action.
			mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle();
				}

				private void toggle() {
					if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
						mDrawerLayout.closeDrawer(GravityCompat.START);
					} else {
						mDrawerLayout.openDrawer(GravityCompat.START);
					}
				}
			});
		}

		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
		return true;
	}

	/**
	 * Returns null for the settings row or an unknown id, leaving the action bar title empty.
	 */
	public String getCategoryTitle() {
		int itemId = ((DrawerItem)mAdapter.getItem(mNavIndex)).getItemId();
		switch (itemId) {
			case MODE_TASKS:
				return getString(R.string.str_tab_title_task);
			case MODE_EMULE:
				return getString(R.string.str_tab_title_emule);
			case MODE_BTSEARCH:
				return getString(R.string.str_search_torrent);
			case MODE_BROWSER:
				return getString(R.string.str_tab_title_browser);
			case MODE_RSS:
				return getString(R.string.str_tab_title_rss);
		}
		return null;
	}

	public void updateTitle() {
		supportInvalidateOptionsMenu();
		String title = getCategoryTitle();

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openSettings() {
		Intent intent;
		boolean bLargeScreen = getResources().getBoolean(R.bool.large_screen);
		// The settings activity is chosen by intent action, with a separate action for large
		// screens.
		if(bLargeScreen){
			intent = new Intent("com.zalvono.DSdownload.TABLET_SETTINGS");
		}
		else{
			intent = new Intent("com.zalvono.DSdownload.SETTINGS");
		}
		startActivity(intent);
	}

	/**
	 * A new fragment is needed when none is cached, or during a layout rebuild because the old
	 * instances were removed from the old containers.
	 */
	public boolean needNewFragment(Fragment fragment){
		return (null == fragment || bLayoutChange);
	}

	/**
	 * Tracks the views added to the toolbar so that only these are removed later.
	 */
	Set<View> mToolbarCustomViews = new HashSet<>();
	public void addCustomViewToToolbar(View v) {
		// the v should not be modified before invoking removeAllCustomViewsInToolbar
		mToolBar.addView(v);
		mToolbarCustomViews.add(v);
	}

	public void removeAllCustomViewsInToolbar() {
		for (View v : mToolbarCustomViews) {
			mToolBar.removeView(v);
		}
		mToolbarCustomViews.clear();
	}

	/**
	 * The task list goes left and the task detail right; the detail's list is reset before reuse
	 * so it does not show the previous task.
	 */
	public void onSelectTaskList() {
		if(needNewFragment(mTasksFragment)){
			mTasksFragment = new TaskListFragment();
			mTasksFragment.setUri(mExternalUri);
		}
		if(needNewFragment(mTaskDetailFragment)){
			mTaskDetailFragment = new TaskDetailFragment();
		}

		mTaskDetailFragment.resetListView();
		replaceFragment(mTasksFragment, false, mTaskDetailFragment);
	}

	/**
	 * The eMule list shares the task detail fragment with the task list.
	 */
	public void onSelectEmuleList() {
		if(needNewFragment(mEmulesFragment)){
			mEmulesFragment = new EmuleListFragment();
		}

		if(needNewFragment(mTaskDetailFragment)){
			mTaskDetailFragment = new TaskDetailFragment();
		}

		mTaskDetailFragment.resetListView();
		replaceFragment(mEmulesFragment, false, mTaskDetailFragment);
	}

	public void onSelectBTSearch() {
		if(needNewFragment(mBTSearchListFragment)){
			mBTSearchListFragment = new BTSearchListFragment();
		}
		if(needNewFragment(mBTSearchDetailFragment)){
			mBTSearchDetailFragment = new BTSearchDetailFragment();
		}

		// The search list and its detail are passed as one left and right pair.
		replaceFragment(mBTSearchListFragment, false, mBTSearchDetailFragment);
	}

	public void onSelectRSSFeedList() {
		if(needNewFragment(mRSSFeedListFragment)){
			mRSSFeedListFragment = new RSSFeedListFragment();
		}
		if(needNewFragment(mRSSItemsFragment)){
			mRSSItemsFragment = new RSSItemListFragment();
		}

		// The feed list goes left and its item list right.
		replaceFragment(mRSSFeedListFragment, false, mRSSItemsFragment);
	}

	/**
	 * Selects the browser only after write storage permission is granted. Granted sets the index
	 * to itemPosition and shows the browser; denied puts back prevPosition and its highlight. The
	 * toolbar listener and drawer close below run at once, not after the answer.
	 */
	private void checkStoragePermission(final int itemPosition, final int prevPosition) {
		checkWriteStoragePermission(this, new BasePermissionListener() {
			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				mNavIndex = itemPosition;
				model.setNavIndex(mNavIndex);
				onSelectBrowser();
				updateTitle();
			}

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) {
				mNavIndex = prevPosition;
				model.setNavIndex(mNavIndex);
				mDrawerListView.setItemChecked(prevPosition, true);
			}
		});

		mDrawerToggle.syncState();
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}

			private void toggle() {
				if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});

		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	/**
	 * Static so any activity can run the same permission check with its own listener.
	 */
	public static void checkWriteStoragePermission(Activity activity, PermissionListener listener) {
		Dexter.withActivity(activity)
				.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.withListener(listener).check();
	}

	public void onSelectBrowser() {
		if(needNewFragment(mBrowserFragment)){
			mBrowserFragment = new BrowserFragment();
		}

		replaceFragment(mBrowserFragment, false);
	}

	/**
	 * Clears the known APIs so the next session looks them up again, then starts
	 * EmptyGuardActivity with an exit extra. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above
	 * it when it is already in the task.
	 */
	public void onExit(){
		WebAPI.getInstance().resetKnownAPIs();

		Intent intent = new Intent(MainActivity.this, EmptyGuardActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("exit", "exit");
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onReplaceTaskDetailFragment(TaskModel taskModel, String task_id) {
		if(null == mTaskDetailFragment){
			mTaskDetailFragment = new TaskDetailFragment();
		}
		mTaskDetailFragment.setTaskModel(task_id, taskModel);

		replaceFragment(mTaskDetailFragment, true);
		mTaskDetailFragment.startQueryDetailInfo();
	}

	@Override
	public void onResetTaskDetailFragment() {
		if(null == mTaskDetailFragment){
			mTaskDetailFragment = new TaskDetailFragment();
		}
		mTaskDetailFragment.resetModel();
	}

	@Override
	public void onReplaceEmuleDetailFragment(TaskModel taskModel, String task_id) {
		onReplaceTaskDetailFragment(taskModel, task_id);
	}

	@Override
	public void onPopDetailFragment() {
		if(null == mTaskDetailFragment){
			return;
		}
		// Pops only when a task detail exists; the pop itself is not checked against the current
		// fragment.
		popBackStack();
	}

	@Override
	public void onReplaceRSSDetailFragment(RSSModel rssModel) {
		if(null == mRSSItemsFragment){
			mRSSItemsFragment = new RSSItemListFragment();
		}
		// The feed's id picks which items the item list fragment shows.
		mRSSItemsFragment.setItemId(rssModel.getId());

		replaceFragment(mRSSItemsFragment, true);
	}

	@Override
	public void onNavBTSearchDetailFragment(BTSearchModel btSearchModel) {
		// On a single pane the detail covers the list, so the list's custom toolbar views are
		// removed first.
		if(null == mContainerRight){
			removeAllCustomViewsInToolbar();
		}

		if(null == mBTSearchDetailFragment){
			mBTSearchDetailFragment = new BTSearchDetailFragment();
		}
		mBTSearchDetailFragment.setItemId(btSearchModel.getId());

		replaceFragment(mBTSearchDetailFragment, true);
		updateTitle();
	}

	/**
	 * Shorthand with no right fragment, used for detail fragments and the browser.
	 */
	public void replaceFragment(Fragment leftFragment, boolean bBackStack) {
		replaceFragment(leftFragment, bBackStack, null);
	}

	public void replaceFragment(Fragment leftFragment, boolean bBackStack, Fragment rightFragment) {
		// Fragments declared in the layout file cannot be swapped by a transaction, so nothing
		// changes.
		if(null != leftFragment && leftFragment.isInLayout()){
			return;
		}
		if(null != rightFragment && rightFragment.isInLayout()){
			return;
		}

		// The two tags mark the fragments currently shown on the left and right.
		Fragment leftLatestFragment = mFragmentManager.findFragmentByTag("LatestLeftFragmentTag");
		Fragment rightLatestFragment = mFragmentManager.findFragmentByTag("LatestRightFragmentTag");
		boolean bTrans = false;
		FragmentTransaction transaction = mFragmentManager.beginTransaction();

		// A detail on the left was pushed on the back stack, so it is popped first and the new
		// section replaces the list under it.
		if(leftLatestFragment instanceof TaskDetailFragment ||
				leftLatestFragment instanceof RSSItemListFragment ||
				leftLatestFragment instanceof BTSearchDetailFragment) {
			mFragmentManager.popBackStack();
		}

		// Single pane: only the left container is used and rightFragment is ignored. The test
		// reduces to no current left fragment or a different instance, as Fragment equality is
		// identity.
		if(null == mContainerRight){
			 if((null == leftLatestFragment) || (null != leftLatestFragment && (null == leftLatestFragment || !leftLatestFragment.equals(leftFragment)))){
				transaction.replace(mContainerLeft.getId(), leftFragment, "LatestLeftFragmentTag");
				leftFragment.setHasOptionsMenu(true);
				if(bBackStack){
					transaction.addToBackStack(leftFragment.getTag());
					// A back arrow replaces the drawer icon until onBackPressed restores the
					// toggle.
					mToolBar.setNavigationIcon(R.drawable.navi_back);
					mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
				}
				bTrans = true;
			}
		}
		else{
			// Detail fragments already live in the right pane on two-pane layouts, so no
			// transaction is made.
			if(leftFragment instanceof TaskDetailFragment ||
					leftFragment instanceof RSSItemListFragment ||
					leftFragment instanceof BTSearchDetailFragment ){
				return;
			}
			else if(leftFragment instanceof BrowserFragment){
				mContainerRight.setVisibility(View.GONE);
				if(null != rightLatestFragment){
					transaction.remove(rightLatestFragment);
				}
			}
			else{
				mContainerRight.setVisibility(View.VISIBLE);
			}

			if((null == leftLatestFragment) || (null != leftLatestFragment && (null == leftLatestFragment || !leftLatestFragment.equals(leftFragment)))){
				transaction.replace(mContainerLeft.getId(), leftFragment, "LatestLeftFragmentTag");
				leftFragment.setHasOptionsMenu(true);
				if(bBackStack){
					transaction.addToBackStack(leftFragment.getTag());
					mToolBar.setNavigationIcon(R.drawable.navi_back);
					mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
				}
				bTrans = true;
			}
			// Replaced only when it is a different instance; its options menu is turned off so
			// only the left fragment adds menu items.
			if(null != rightFragment  && (null == rightLatestFragment ||
					(null != rightLatestFragment && !rightLatestFragment.equals(rightFragment)))){
				transaction.replace(mContainerRight.getId(), rightFragment, "LatestRightFragmentTag");
				rightFragment.setHasOptionsMenu(false);
				bTrans = true;
			}
		}

		// Commits only when something changed; commitAllowingStateLoss does not throw after state
		// is saved, but the change can then be lost on restore.
		if(bTrans){
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Removes both tagged fragments in one transaction, which is committed even when neither
	 * exists.
	 */
	public void removeTopFragments() {
		Fragment leftLatestFragment = mFragmentManager.findFragmentByTag("LatestLeftFragmentTag");
		Fragment rightLatestFragment = mFragmentManager.findFragmentByTag("LatestRightFragmentTag");
		FragmentTransaction transaction = mFragmentManager.beginTransaction();

		if(null != leftLatestFragment){
			transaction.remove(leftLatestFragment);
		}
		if(null != rightLatestFragment){
			transaction.remove(rightLatestFragment);
		}

		transaction.commitAllowingStateLoss();
	}

	public void popBackStack() {
		mFragmentManager.popBackStack();
	}

	/**
	 * Returns true only when the browser consumes the press. For a detail fragment it turns off
	 * the up arrow but returns false, so onBackPressed then pops it from the back stack.
	 */
	public boolean handleBackPressed() {
		boolean ret = false;
		Fragment leftLatestFragment = mFragmentManager.findFragmentByTag("LatestLeftFragmentTag");

		if(leftLatestFragment instanceof BrowserFragment){
			ret = ((BrowserFragment)leftLatestFragment).handleBackPressed();
		}

		if(leftLatestFragment instanceof TaskDetailFragment ||
				leftLatestFragment instanceof RSSItemListFragment ||
				leftLatestFragment instanceof BTSearchDetailFragment){
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}

		return ret;
	}

	@Override
	public void onLogout() {
		// Logout is handed to Utils with this activity.
		Utils.logout(this);
	}

	public void exitWithConfirm() {
		// No dialog once the activity is finishing; Yes calls onExit and No just closes.
		if (isFinishing()) {
			return;
		}
		new CustomAlertDialog.Builder(this)
				.setTitle(R.string.str_app_name)
				.setMessage(R.string.str_exit_confirm)
				.setPositiveButton(R.string.str_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.onExit();
							}
						}).setNegativeButton(R.string.str_no, null).show();
	}

	private void fetchConfig() {
		// Only one config request runs at a time; an unfinished earlier one is aborted.
		if (mFetchConfigTask != null && !mFetchConfigTask.isComplete()) {
			mFetchConfigTask.abort();
		}

		mFetchConfigTask = new DownloadStationInfo<>(DownloadStationInfo.Method.GET_CONFIG,
				DownloadStationInfo.API_VERSION, DLSInfoConfigVo.class);

		// Asks the server to include the transfer and file details with the config.
		mFetchConfigTask.setParam(new BasicKeyValuePair("additional", "transfer,file"));

		mFetchConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSInfoConfigVo>() {
			@Override
			public void onComplete(DLSInfoConfigVo dlsInfoConfigVo) {
				// A null result or a server error code is only logged, leaving the eMule flag and
				// index as they were.
				if (null == dlsInfoConfigVo) {
					return;
				}

				ErrorCodeVo errorVo = dlsInfoConfigVo.getError();
				if (null != errorVo) {
					String msg = String.format(Locale.ENGLISH, "errorVo: %d", errorVo.getCode());
					Log.e(TAG, msg);
					return;
				}

				DLSInfoConfigVo.ConfigVo dataVo = dlsInfoConfigVo.getData();
				if (null != dataVo) {
					boolean enableEmule = dataVo.getEmuleEnabled();
					// The rows after the eMule row (position 2) shift when it comes or goes.
					if (enableEmule != model.isEmuleEnabled() && mNavIndex >= 2) {
						// Example: eMule turns on with search off while RSS is at position 3; rows
						// become eMule 2, browser 3, rss 4, so mNavIndex goes to 4.
						mNavIndex += enableEmule ? 1 : -1;
					}
					// The index is shifted before the model is updated, so a rebind caused by
					// either event checks the shifted row.
					model.setEmuleEnabled(enableEmule);
					model.setNavIndex(mNavIndex);
				}
			}
		});

		mFetchConfigTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
			@Override
			public void onException(Exception e) {
				Log.e(TAG, "fetchConfig: ", e);
			}
		});

		mFetchConfigTask.execute();
	}

	/**
	 * Rebuilds the drawer so the eMule row appears or disappears.
	 */
	public EventListener emuleEnabledListener = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			bind();
		}
	};

	/**
	 * Rebuilds the drawer so the checked row follows the model's index.
	 */
	public EventListener navIndexListener = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			bind();
		}
	};

    /**
     * Required by GDPRHelper.Callbacks; agreeing changes nothing on this screen.
     */
    @Override
    public void onGDPRAgreed(boolean agreedThisSession, @Nullable Bundle extraDataBundle) {
    }
}

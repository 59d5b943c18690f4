/*
 * Runs a keyword search on the server and shows its results, sort order and category filter in a
 * list, keeping the results in a shared BTSearchListModel. A search goes in order: an existing
 * server task id is first cleaned, then a START request returns a new task id. Next, a one-item
 * LIST request polls every 3 seconds until the server reports the search finished, and a full LIST
 * request with sort and category fills the model, each time followed by a category fetch for the
 * filter screen. Sort choices persist in the "settings" preferences. onPause aborts open requests
 * and holds the next poll until onResume.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zalvono.DSdownload.Common.ConnectionInfo;
import com.zalvono.DSdownload.Common.ErrorInfo;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.BTSearchCategoryActivity;
import com.zalvono.DSdownload.activities.BTSearchSortActivity;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.activities.TaskCreateActivity;
import com.zalvono.DSdownload.models.BTSearchListModel;
import com.zalvono.DSdownload.models.BTSearchListModel.SortOrder;
import com.zalvono.DSdownload.models.BTSearchListModel.SortType;
import com.zalvono.DSdownload.models.BTSearchModel;
import com.zalvono.DSdownload.models.TaskCreateModel;
import com.zalvono.DSdownload.net.DownloadStationBTSearch;
import com.zalvono.DSdownload.net.DownloadStationBTSearch.ErrorCode;
import com.zalvono.DSdownload.net.DownloadStationBTSearch.Method;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.NetworkTask.OnCompleteListener;
import com.zalvono.DSdownload.utils.NetworkTask.OnExceptionListener;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.BTSearchListView;
import com.zalvono.DSdownload.views.BTSearchListView.ViewListener;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLSBTSearchCategoryVo;
import com.zalvono.DSdownload.vos.DLSBTSearchCategoryVo.CategoryVo;
import com.zalvono.DSdownload.vos.DLSBTSearchListVo;
import com.zalvono.DSdownload.vos.DLSBTSearchListVo.BTSearchItemVo;
import com.zalvono.DSdownload.vos.DLSBTSearchStartVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.vos.SearchCategoryParcel;
import com.zalvono.DSdownload.vos.SearchCategoryParcel.CategoryObject;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that owns the search requests and the poll timer, and passes results to its view
 * through the model and to its host activity through OnActivityListener.
 */
public class BTSearchListFragment extends Fragment {
    private final static String TAG = BTSearchListFragment.class.getSimpleName();

	/**
	 * Layout view that raises search, select, download and logout events through viewListener and
	 * shows every error this fragment reports.
	 */
	private BTSearchListView mView;
	private Activity mActivity;
	
	/**
	 * Only created on large screens; it stays null otherwise, so every use checks it first.
	 */
	private SearchView mSearchView = null;

    /**
     * One handle per request kind: starting a new request of a kind aborts the unfinished previous
     * one, and onPause aborts all unfinished ones.
     */
    private NetworkTask<Void, Void, DLSBTSearchStartVo> mStartTask;
    private NetworkTask<Void, Void, DLSBTSearchListVo> mFetchStatusTask;
	private NetworkTask<Void, Void, DLSBTSearchListVo> mFetchListTask;
	private NetworkTask<Void, Void, DLSBTSearchCategoryVo> mFetchCategoryTask;
    private NetworkTask<Void, Void, BasicVo> mCleanTask;

    /**
     * Holds keyword, sort, category, loading flag and result list; every request callback writes
     * its outcome here.
     */
    private BTSearchListModel mSearchListModel;
    /**
     * Stays null until the first successful category fetch, and the filter menu item opens nothing
     * while it is null; it survives recreation through the saved instance state.
     */
    private List<CategoryObject> mCategoryList;

    /**
     * Server task id returned by START; while it is empty, list and clean requests return at once,
     * and a successful clean sets it back to null.
     */
    private String mTaskId;
    /**
     * Next scheduled status poll, or null when none is pending; fetchSearchStatus cancels and
     * replaces it.
     */
    private CountDownTimer mStatusTimer;

	/**
	 * The host activity, cast in onAttach, which handles detail navigation and logout.
	 */
	private OnActivityListener mActivityListener;

	public BTSearchListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// viewListener is registered before anything else so view events reach the request methods
		// below.
		mView = (BTSearchListView) inflater.inflate(R.layout.fragment_btsearch_list, container, false);
		mView.setViewListener(viewListener);

		// All later reads and writes go through this model, including the keyword placed in the
		// toolbar search box.
		mSearchListModel = BTSearchListModel.getInstance();

		// Sort order defaults to ASC and sort type to TITLE when nothing was saved; valueOf needs
		// the stored text to match a constant name exactly or it throws.
		SharedPreferences sharedPref = mActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String sortOrder = sharedPref.getString("btsearch_sort_order", SortOrder.ASC.toString());
        String sortType = sharedPref.getString("btsearch_sort_type", SortType.TITLE.toString());

		mSearchListModel.setSortOrder(SortOrder.valueOf(sortOrder));
        mSearchListModel.setSortType(SortType.valueOf(sortType));

		// search view in the action bar.
		if (getResources().getBoolean(R.bool.large_screen)) {
			// The search box is inflated without a parent because it is handed to the activity
			// toolbar rather than this fragment's layout.
			View view = LayoutInflater.from(mActivity).inflate(R.layout.widget_btsearch, null);
			mSearchView = (SearchView)view.findViewById(R.id.search);

			// Shows the box already expanded instead of as a collapsed icon.
			mSearchView.onActionViewExpanded();

			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting hands the query to the view, whose return value reports whether
					// the submit was handled.
					return mView.onViewSearch(query);
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning true consumes every text change, so typing alone never starts a
					// search.
					return true;
				}
			});

			// Passing false fills in the last keyword without submitting it again.
			mSearchView.setQuery(mSearchListModel.getKeyword(), false);

			((MainActivity) mActivity).addCustomViewToToolbar(view);
		}
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The activity is kept because preferences, toolbar access, keyboard hiding and intents
		// all need it later.
		mActivity = activity;
		try {
			// The host must implement OnActivityListener; otherwise attaching fails with a
			// ClassCastException.
			mActivityListener = (OnActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A status poll that onPause held back is scheduled again.
		if (mStatusTimer != null) {
			mStatusTimer.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Each unfinished request is aborted when the fragment leaves the foreground; onResume
		// restarts only the status timer, not these requests.
		if (mStartTask != null && !mStartTask.isComplete()) {
            mStartTask.abort();
		}

		if (mFetchStatusTask != null && !mFetchStatusTask.isComplete()) {
            mFetchStatusTask.abort();
		}

        if (mFetchListTask != null && !mFetchListTask.isComplete()) {
            mFetchListTask.abort();
        }

        if (mFetchCategoryTask != null && !mFetchCategoryTask.isComplete()) {
            mFetchCategoryTask.abort();
        }

		if (mCleanTask != null && !mCleanTask.isComplete()) {
            mCleanTask.abort();
		}

		// The pending status poll is held back until onResume.
		if (mStatusTimer != null) {
			mStatusTimer.cancel();
		}
	}

	/**
	 * Three result kinds share this method: a created task, a new sort choice or a new category
	 * choice, told apart by request code and extras.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        // Results without extras change nothing and start no reload.
        Bundle extras = data.getExtras();

        if (extras == null) {
            return;
        }

        // REQUEST_CREATE_TASK is the request code used by onNavigateTaskCreateActivity. That result
        // opens the file selection dialog and returns before the search list is reloaded.
        if (requestCode == TaskCreateActivity.REQUEST_CREATE_TASK) {
            // The returned file list, destination and show mode go to a file selection dialog.
            TaskFilesFragment fragment = TaskFilesFragment.newInstance(
                    extras.getStringArray("lists"),
                    extras.getString("destination"),
                    extras.getString("showmode"));
            fragment.show(getFragmentManager(), TaskFilesFragment.TAG);
            return;

        } else if (data.hasExtra("searchSortOrder") && data.hasExtra("searchSortType")){
            // Sort results are applied to the model and saved, so the next onCreateView restores
            // them.
            String sortOrder = data.getStringExtra("searchSortOrder");
            String sortType = data.getStringExtra("searchSortType");

            mSearchListModel.setSortOrder(SortOrder.valueOf(sortOrder));
            mSearchListModel.setSortType(SortType.valueOf(sortType));

            SharedPreferences sharedPref = mActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Each value is written in its own edit and committed synchronously.
            sharedPref.edit().putString("btsearch_sort_order",sortOrder).commit();
            sharedPref.edit().putString("btsearch_sort_type",sortType).commit();

        } else if(data.hasExtra("selectedCategoryId") && data.hasExtra("selectedCategoryTitle")) {
            String selectCategoryId = data.getStringExtra("selectedCategoryId");
            String selectCategoryTitle = data.getStringExtra("selectedCategoryTitle");

            // The chosen category id is sent as filter_category by the next list request.
            mSearchListModel.setCategory(new CategoryVo(selectCategoryId, selectCategoryTitle));
        }
        // After a sort or category change the list is emptied and the status is fetched again;
        // with the list now empty, its size differs from any nonzero total, so the status callback
        // fetches the whole list again with the new settings.
        mSearchListModel.clearSearchList();
        mSearchListModel.setLoading(true);
        fetchSearchStatus();
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_btsearchlist, menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.filter) {
            // Returns true even when no category list exists yet, so the tap is consumed without
            // opening anything.
            if(null != mCategoryList){
                Intent intent = new Intent(mActivity, BTSearchCategoryActivity.class);

                SearchCategoryParcel searchCategoryParcel = new SearchCategoryParcel();
                searchCategoryParcel.setCategoryList(mCategoryList);

                intent.putExtra("searchCategoryList", searchCategoryParcel);
                intent.putExtra("selectedCategoryId",mSearchListModel.getCategory().getId());
                startActivityForResult(intent, 0);
            }
            return true;
        } else if (id == R.id.sort) {
            // Current sort values are passed by constant name so the sort screen can preselect
            // them.
            Intent intent = new Intent(mActivity, BTSearchSortActivity.class);
            intent.putExtra("searchSortOrder", mSearchListModel.getSortOrder().name());
            intent.putExtra("searchSortType", mSearchListModel.getSortType().name());
            startActivityForResult(intent, 0);
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Undoes onCreateView's toolbar change and hides any open keyboard before the view is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		((MainActivity) mActivity).removeAllCustomViewsInToolbar();

		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View activityFocusedView = mActivity.getCurrentFocus();
        if (activityFocusedView != null) {
            imm.hideSoftInputFromWindow(activityFocusedView.getWindowToken(), 0);
        }

		mView.destroy();
		super.onDestroy();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved parcel is read back and cast to restore the category list after
            // recreation.
            mCategoryList = ((SearchCategoryParcel)savedInstanceState.getParcelable("searchCategoryList")).getCategoryList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list is saved every time, including while it is still null.
        SearchCategoryParcel searchCategoryParcel = new SearchCategoryParcel();
        searchCategoryParcel.setCategoryList(mCategoryList);
        savedInstanceState.putParcelable("searchCategoryList", searchCategoryParcel);
    }

	/**
	 * Contract the host activity must implement so the fragment can open a result's detail and
	 * trigger logout.
	 */
	public interface OnActivityListener {

		void onNavBTSearchDetailFragment(BTSearchModel data);

		void onLogout();
	}
	
	// View Listener
	private ViewListener viewListener = new ViewListener() {

		@Override
		public void onUpdateKeyword(String keyword) {
			// Mirrors a keyword set in the view into the toolbar box; on small screens there is no
			// box, so nothing happens.
			if (mSearchView != null) {
				mSearchView.setQuery(keyword, false);
			}
		}

		@Override
		public void onSearch(String keyword) {

            if (mActivity != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View activityFocusedView = mActivity.getCurrentFocus();

                if (activityFocusedView != null) {
                    imm.hideSoftInputFromWindow(activityFocusedView.getWindowToken(), 0);
                }
            }

            mSearchListModel.clearSearchList();

			if (!TextUtils.isEmpty(mTaskId)) {
                cleanSearchListTask(keyword);
            } else {
                doBTSearchStart(keyword);
            }
		}

        @Override
		public void onSelect(BTSearchModel data) {
			mActivityListener.onNavBTSearchDetailFragment(data);
		}

		@Override
		public void onDownloadTask(BTSearchModel data) {
			// Download requests go to task creation with the result's download URI.
			onNavigateTaskCreateActivity(data.getDownloadUri());
		}

		@Override
		public void onLogout() {
			mActivityListener.onLogout();
		}

	};

	/**
	 * Sends START with the keyword; on success it stores the returned task id and begins polling,
	 * and on an error response or missing data it empties the list and clears loading.
	 */
	public void doBTSearchStart(String keyword) {
        BasicKeyValuePair param;

        if (mStartTask != null && !mStartTask.isComplete()) {
            mStartTask.abort();
        }

        // Any unfinished START is aborted first, so only the latest keyword's callback runs.
        mStartTask = new DownloadStationBTSearch<DLSBTSearchStartVo>(Method.START, DLSBTSearchStartVo.class);
        param = new BasicKeyValuePair("keyword", keyword);
        mStartTask.setParam(param);

        mStartTask.setOnCompleteListener(new OnCompleteListener<DLSBTSearchStartVo>() {

            @Override
            public void onComplete(DLSBTSearchStartVo result) {
                int errorCode;
                ErrorInfo info;

                if (result != null) {
                    ErrorCodeVo error = result.getError();

                    if (error != null) {
                        errorCode = error.getCode();
                        // START errors map through ErrorCode.fromErrorCode to an ErrorInfo, which
                        // picks the ErrorInfo overload of handleError.
                        info = ErrorCode.fromErrorCode(errorCode);
                        handleError(info, false);
                        Log.e(TAG, "doBTSearchStart failed with error: " + errorCode);
                    } else {
                        DLSBTSearchStartVo.SearchStartVo searchStartVo = result.getData();
                        if (searchStartVo != null) {
                            mTaskId = searchStartVo.getTaskid();
                            Log.i(TAG, "doBTSearchStart, Taskid: " + mTaskId);
                            // Returning here skips the cleanup below, so loading stays on while
                            // polling runs.
                            fetchSearchStatus();
                            return;
                        }
                    }
                }

                mSearchListModel.clearSearchList();
                mSearchListModel.setLoading(false);
            }
        });

        mStartTask.setOnExceptionListener(new OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mSearchListModel.setLoading(false);
                Log.e(TAG, "doBTSearchStart: ", e);
                // Exceptions always clear loading, but reach the view only when Utils.shouldLogout
                // reports true for the mapped connection info; other failures are just logged.
                ConnectionInfo connInfo = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(connInfo)) {
                    handleError(connInfo, false);
                }
            }
        });

        mSearchListModel.setLoading(true);
        mStartTask.execute();
    }

    /**
     * Polls the search state by asking LIST for only one item from offset 0, since just the
     * finished flag and total are needed here.
     */
    public void fetchSearchStatus() {
        BasicKeyValuePair tId;
        BasicKeyValuePair offset;
        BasicKeyValuePair limit;

        if (mFetchStatusTask != null && !mFetchStatusTask.isComplete()) {
            mFetchStatusTask.abort();
        }
        // This poll takes the place of one still scheduled.
        if (mStatusTimer != null) {
            mStatusTimer.cancel();
            mStatusTimer = null;
        }

        mFetchStatusTask = new DownloadStationBTSearch<DLSBTSearchListVo>(Method.LIST, DLSBTSearchListVo.class);
        tId = new BasicKeyValuePair("taskid", mTaskId);
        offset = new BasicKeyValuePair("offset", "0");
        limit = new BasicKeyValuePair("limit", "1");

        mFetchStatusTask.setParam(tId);
        mFetchStatusTask.setParam(offset);
        mFetchStatusTask.setParam(limit);

        mFetchStatusTask.setOnCompleteListener(new OnCompleteListener<DLSBTSearchListVo>() {

            @Override
            public void onComplete(DLSBTSearchListVo result) {
                int errorCode;
                ConnectionInfo info;

                if (result != null) {
                    ErrorCodeVo error = result.getError();

                    if (error != null) {
                        errorCode = error.getCode();
                        // LIST errors map through ConnectionInfo.fromId, which picks the
                        // ConnectionInfo overload of handleError.
                        info = ConnectionInfo.fromId(errorCode);
                        handleError(info, false);
                        Log.e(TAG, "fetchSearchStatus failed with error: " + errorCode);
                    } else {
                        DLSBTSearchListVo.BTSearchListVo searchList = result.getData();
                        if (searchList != null) {
                            boolean finished = searchList.isFinished();
                            if (!finished) {
                                // While the server reports the search as unfinished, the status is
                                // polled again after 3000 ms. Because the interval equals the
                                // duration, onTick does no work and onFinish fires once. Each poll
                                // schedules the next, so polling continues every 3 seconds until a
                                // response says finished. onPause holds the next poll back and
                                // onResume schedules it again.
                                mStatusTimer = new CountDownTimer(3000, 3000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        fetchSearchStatus();
                                    }
                                };
                                mStatusTimer.start();

                                // The full list is fetched again only when the count changed: with
                                // a total of 25 and 10 results held, a fetch runs; with 25 held,
                                // it is skipped until the next poll.
                                if (searchList.getTotal() != mSearchListModel.getSearchList().size()) {
                                    fetchSearchListTask();
                                }
                            } else {
                                // Once the server reports finished, no new poll is scheduled and
                                // one last full fetch runs.
                                fetchSearchListTask();
                            }

                            // Returning keeps loading on; the list fetch is what turns it off.
                            return;
                        }
                    }
                }

                // Reached on a null result, an error response or missing data; no further poll is
                // scheduled then.
                mSearchListModel.setLoading(false);
            }
        });

        mFetchStatusTask.setOnExceptionListener(new OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mSearchListModel.setLoading(false);
                Log.e(TAG, "fetchSearchStatus: ", e);
                ConnectionInfo connInfo = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(connInfo)) {
                    handleError(connInfo, false);
                }
            }
        });

        mFetchStatusTask.execute();
    }

    /**
     * Fetches up to 1000 results from offset 0 for the current task, sorted by the model's sort
     * type and order and filtered by its category id.
     */
    public void fetchSearchListTask() {
        if (TextUtils.isEmpty(mTaskId)) return;

        BasicKeyValuePair tId;
        BasicKeyValuePair sortBy;
        BasicKeyValuePair sortDirection;
        BasicKeyValuePair offset;
        BasicKeyValuePair limit;
        BasicKeyValuePair category;

        if (mFetchListTask != null && !mFetchListTask.isComplete()) {
            mFetchListTask.abort();
        }

        mFetchListTask = new DownloadStationBTSearch<DLSBTSearchListVo>(Method.LIST, DLSBTSearchListVo.class);

        tId = new BasicKeyValuePair("taskid", mTaskId);
        sortBy = new BasicKeyValuePair("sort_by", mSearchListModel.getSortType().name());
        sortDirection = new BasicKeyValuePair("sort_direction", mSearchListModel.getSortOrder().name());
        offset = new BasicKeyValuePair("offset", "0");
        limit = new BasicKeyValuePair("limit", "1000");
        // getCategory is called without a null check, so the model must always hold a category
        // here.
        category = new BasicKeyValuePair("filter_category", mSearchListModel.getCategory().getId());


        mFetchListTask.setParam(tId);
        mFetchListTask.setParam(sortBy);
        mFetchListTask.setParam(sortDirection);
        mFetchListTask.setParam(offset);
        mFetchListTask.setParam(limit);
        mFetchListTask.setParam(category);


        mFetchListTask.setOnCompleteListener(new OnCompleteListener<DLSBTSearchListVo>() {

            @Override
            public void onComplete(DLSBTSearchListVo result) {
                int errorCode;
                ConnectionInfo info;

                if (result != null) {
                    ErrorCodeVo error = result.getError();

                    if (error != null) {
                        errorCode = error.getCode();
                        info = ConnectionInfo.fromId(errorCode);
                        handleError(info, false);
                        Log.e(TAG, "fetchSearchListTask failed with error: " + errorCode);
                    } else {
                        DLSBTSearchListVo.BTSearchListVo searchList = result.getData();
                        if (searchList != null) {
                            // Each successful list fetch also refreshes the categories, then
                            // replaces the model's results.
                            fetchSearchCategoryTask();
                            updateTaskListView(result);
                        } else {
                            // Missing data leaves the previous results in place and just clears
                            // loading.
                            Log.e(TAG, "BTSearchList retun empty data!");
                            mSearchListModel.setLoading(false);
                            return;
                        }
                    }
                }
                // Loading is cleared after every list fetch, including fetches made while polling
                // continues.
                mSearchListModel.setLoading(false);
            }
        });

        mFetchListTask.setOnExceptionListener(new OnExceptionListener() {

            @Override
            public void onException(Exception e) {
                mSearchListModel.setLoading(false);
                Log.e(TAG, "fetchSearchListTask:", e);
                ConnectionInfo connInfo = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(connInfo)) {
                    handleError(connInfo, false);
                }
            }
        });
        mFetchListTask.execute();
    }

    /**
     * Refreshes the filter categories for the current task; a successful response replaces
     * mCategoryList, and an error leaves the old list in place.
     */
    public void fetchSearchCategoryTask() {
        BasicKeyValuePair tId;

        if (mFetchCategoryTask != null && !mFetchCategoryTask.isComplete()) {
            mFetchCategoryTask.abort();
        }

        mFetchCategoryTask = new DownloadStationBTSearch<DLSBTSearchCategoryVo>(Method.GET_CATEGORY, DLSBTSearchCategoryVo.class);

        tId = new BasicKeyValuePair("taskid", mTaskId);
        mFetchCategoryTask.setParam(tId);

        mFetchCategoryTask.setOnCompleteListener(new OnCompleteListener<DLSBTSearchCategoryVo>() {

            @Override
            public void onComplete(DLSBTSearchCategoryVo result) {
                int errorCode;
                ErrorInfo info;

                if (result != null) {
                    // Unlike the other callbacks, completion leaves the loading flag untouched;
                    // only the exception path clears it.
                    ErrorCodeVo error = result.getError();

                    if (error != null) {
                        errorCode = error.getCode();
                        info = ErrorCode.fromErrorCode(errorCode);
                        handleError(info, false);
                        Log.e(TAG, "fetchSearchCategoryTask failed with error: " + errorCode);
                    } else if (result.getData() != null && result.getData().getCategories() != null) {
                        CategoryVo[] categorys = result.getData().getCategories();
                        // A fresh list replaces the old one, so categories from an earlier search
                        // are not kept.
                        mCategoryList = new ArrayList<CategoryObject>();
                        for (CategoryVo categoryVo : categorys) {
                            CategoryObject categoryObeject = new CategoryObject();
                            categoryObeject.setId(categoryVo.getId());
                            categoryObeject.setTitle(categoryVo.getTitle());
                            mCategoryList.add(categoryObeject);
                        }
                    }
                }
            }
        });

        mFetchCategoryTask.setOnExceptionListener(new OnExceptionListener() {

            @Override
            public void onException(Exception e) {
                mSearchListModel.setLoading(false);
                Log.e(TAG, "fetchSearchCategoryTask: ", e);
                ConnectionInfo connInfo = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(connInfo)) {
                    handleError(connInfo, false);
                }
            }
        });

        mFetchCategoryTask.execute();
    }

    /**
     * Sends CLEAN for the current task id and, on success, starts a new search for the keyword;
     * with an empty keyword it only cleans and clears loading.
     */
    public void cleanSearchListTask(final String keyword) {
        if (TextUtils.isEmpty(mTaskId)) return;

        BasicKeyValuePair tId;

        if (mCleanTask != null && !mCleanTask.isComplete()) {
            mCleanTask.abort();
        }

        mCleanTask = new DownloadStationBTSearch<BasicVo>(Method.CLEAN, DLSBTSearchListVo.class);
        tId = new BasicKeyValuePair("taskid", mTaskId);
        mCleanTask.setParam(tId);

        mCleanTask.setOnCompleteListener(new OnCompleteListener<BasicVo>() {

            @Override
            public void onComplete(BasicVo result) {
                int errorCode;
                ConnectionInfo info;

                if (result != null) {
                    ErrorCodeVo error = result.getError();

                    if (error != null) {
                        errorCode = error.getCode();
                        info = ConnectionInfo.fromId(errorCode);
                        handleError(info, false);
                        Log.e(TAG, "cleanSearchListTask failed with error: " + errorCode);
                    } else {
                        // The id is cleared before the new START so list fetches are skipped until
                        // START returns a new id.
                        mTaskId = null;
                        if (!TextUtils.isEmpty(keyword)) {
                            doBTSearchStart(keyword);
                            return;
                        }
                    }
                }

                mSearchListModel.setLoading(false);
            }
        });

        mCleanTask.setOnExceptionListener(new OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mSearchListModel.setLoading(false);
                Log.e(TAG, "cleanSearchListTask:", e);
                ConnectionInfo connInfo = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(connInfo)) {
                    handleError(connInfo, false);
                }
            }
        });

        // Loading is turned on here so it stays on through clean and the following START.
        mSearchListModel.setLoading(true);
        mCleanTask.execute();
    }

    /**
     * Opens the task creation screen for a result's download URI, choosing "emule" for ed2k links
     * and "task" for everything else.
     */
    public void onNavigateTaskCreateActivity(String uri) {
		Bundle args = new Bundle();

		if (uri.startsWith("ed2k")) {
			args.putString("type", "emule");
		} else {
			args.putString("type", "task");
		}

		args.putBoolean("needAuth", false);

		// The screen is opened by action string, and the URI reaches it through the
		// TaskCreateModel singleton rather than through intent extras.
		Intent intent = new Intent("com.zalvono.DSdownload.TASK_CREATE");
		intent.putExtras(args);

		TaskCreateModel.getInstance().setUrl(uri);
		
		// REQUEST_CREATE_TASK routes the result to the file selection branch of onActivityResult.
		startActivityForResult(intent, TaskCreateActivity.REQUEST_CREATE_TASK);
    }
	
	/**
	 * Copies each result item into a BTSearchModel and replaces the model's list; any missing
	 * level (result, data or items) returns without changing the model, while an empty items array
	 * sets an empty list.
	 */
	protected void updateTaskListView(DLSBTSearchListVo result) {
		
		if (result == null) return;
		DLSBTSearchListVo.BTSearchListVo btSearchListVo = result.getData();
		if (btSearchListVo == null) return;
		DLSBTSearchListVo.BTSearchItemVo[] btSearchItemVo = btSearchListVo.getItems();
		if (btSearchItemVo == null) return;
		List<BTSearchModel> list = new ArrayList<BTSearchModel>();

		for (BTSearchItemVo vo : btSearchItemVo) {
            BTSearchModel btsearchModel = new BTSearchModel();

            btsearchModel.setDate(vo.getDate());
            btsearchModel.setDownloadUri(vo.getDownloadUri());
            btsearchModel.setExternalLink(vo.getExternalLink());
            btsearchModel.setId(vo.getId());
            btsearchModel.setLeechs(vo.getLeechs());
            btsearchModel.setModuleId(vo.getModuleId());
            btsearchModel.setModuleTitle(vo.getModuleTitle());
            btsearchModel.setPeers(vo.getPeers());
            btsearchModel.setSeeds(vo.getSeeds());
            btsearchModel.setSize(vo.getSize());
            btsearchModel.setTitle(vo.getTitle());

            list.add(btsearchModel);
        }
		mSearchListModel.setSearchList(list);
	}

	/**
	 * Both overloads forward to the view; every caller in this fragment passes false for
	 * inBackgroud.
	 */
	public void handleError(ConnectionInfo info, boolean inBackgroud) {
		mView.handleError(info, inBackgroud);
	}
	
	public void handleError(ErrorInfo info, boolean inBackgroud) {
		mView.handleError(info, inBackgroud);
	}

	/**
	 * Empties the shown results only; the task id, running requests and poll timer are left as
	 * they are.
	 */
	public void clearModel() {
        mSearchListModel.clearSearchList();
    }


}

/*
 * Shows, in a dialog, the files of one or more download lists or of one BT task, in a mode taken
 * from the fragment arguments. In DOWNLOAD mode it fetches the lists' files once, selects all of
 * them, and sends the chosen file indices back as a download request before dismissing; more than
 * one list id switches both steps to a single compound request. In NORMAL mode with a task id, a
 * Handler-posted Runnable polls the task's BT file list, with the next poll posted one second
 * after each successful result, and mIsTaskFilesQuerying keeps to one fetch at a time. Polling
 * stops on pause, on dismiss and on entering EDIT mode. In EDIT mode, checked and unchecked files
 * are sent as wanted or skipped settings, possibly as two chained requests, after which the mode
 * returns to NORMAL. Results are written into the TaskFilesModel and TaskFilesMultipleModel
 * instances obtained through getInstance(), and both are cleared on dismiss.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.TaskFileModel;
import com.zalvono.DSdownload.models.TaskFilesModel;
import com.zalvono.DSdownload.models.TaskFilesMultipleModel;
import com.zalvono.DSdownload.net.APIRequest;
import com.zalvono.DSdownload.net.DownloadStation2TaskBTFile;
import com.zalvono.DSdownload.net.DownloadStation2TaskList;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.TaskFilesView;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.CompoundFilesResponseVo;
import com.zalvono.DSdownload.vos.DLS2TaskBTFileResponseVo;
import com.zalvono.DSdownload.vos.DLS2TaskListDownloadResponseVo;
import com.zalvono.DSdownload.vos.DLS2TaskListGetResponseVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.widgets.ReSelectableSpinner;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFilesFragment extends DialogFragment {
	public static final String TAG = "TaskFilesFragment";
	/**
	 * Gap between one successful BT file poll and the next.
	 */
	private final static int ONE_SECOND = 1000; // milliseconds

	/**
	 * Assigned in onAttach, which throws ClassCastException if the activity does not implement the
	 * listener.
	 */
	private TaskListFragment.OnActivityListener mActivityListener;
	private Toolbar mToolbarNormal;
	private Toolbar mToolbarEdit;

	private View mDownloadView;

	private ReSelectableSpinner mSpinner;
	/**
	 * Spinner positions, matching the order of the two strings passed to SelectModeAdapter in
	 * onCreateView.
	 */
	private static final int SELECT_ALL = 0;
	private static final int DE_SELECT_ALL = 1;
	/**
	 * Recomputed from the view every time the spinner head is drawn in SelectModeAdapter.getView.
	 */
	protected int mSelectedItemSum = 0;
	protected SelectModeAdapter selectModeAdapter;
	protected AppCompatActivity abActivity;

	/**
	 * Holds the name of a ShowMode constant and is compared as a string by isShowMode; it is empty
	 * until onCreate copies it from the arguments.
	 */
	private String mShowMode = "";
	private NetworkTask<Void, Void, DLS2TaskListGetResponseVo> mFetchDLSSelecFilesListTask;
	private NetworkTask<Void, Void, DLS2TaskListDownloadResponseVo> mDownloadDLSSelecFilesListTask;
	private NetworkTask<Void, Void, CompoundFilesResponseVo> mFetchDLSCompoundSelecFilesListTask;
	private NetworkTask<Void, Void, BasicVo> mDownloadCompoundSelecFilesListTask;

	private NetworkTask<Void, Void, DLS2TaskBTFileResponseVo> mFetchDLSBTFilesListTask;
	private NetworkTask<Void, Void, BasicVo> mSetBTFilesTask;

	TaskFilesModel model;
	TaskFilesMultipleModel modelMutiple;

	/**
	 * True from when periodicTask starts a fetch until a NORMAL-mode success clears it. While it
	 * is true, periodicTask does nothing, so two overlapping posts of the Runnable (from onResume
	 * and from setShowMode) still start only one fetch.
	 */
	private boolean mIsTaskFilesQuerying = false;

	private Handler mHandler = new Handler();

	private Runnable periodicTask = new Runnable() {
		@Override
		public void run() {
			if (mIsTaskFilesQuerying == false) {
				// Flips false to true before fetching, so a second queued run skips.
				mIsTaskFilesQuerying = !mIsTaskFilesQuerying;
				fetchBTFiles();
			}
		}
	};

	public enum ShowMode {
		NORMAL, DOWNLOAD, EDIT
	}

	/**
	 * List ids used in DOWNLOAD mode; null when the fragment was built with a task id.
	 */
	String[] mLists;
	String mDestination;
	/**
	 * BT task id used for polling and for setting files; null when the fragment was built with
	 * list ids.
	 */
	String mId;

	/**
	 * In onCreate, mView is still null, so this only stores the mode; onCreateView calls it again
	 * to apply the layout. DOWNLOAD has no branch here because its work starts in onCreateView.
	 */
	private void setShowMode(String showMode) {
		mShowMode = showMode;
		if (mView != null)
			mView.setShowMode(mShowMode);

		if (isShowMode(ShowMode.NORMAL)) {
			if (mView != null) {
				// Clears the marks left from EDIT so they do not carry into the read-only list.
				doSelectAllAction(false);
				updateShowModeLayout();
				mView.notifyDataSetChanged();
				// Restarts polling at once, since entering EDIT stopped it.
				startQueryFilesInfoIfNeeded(0);
			}
		} else if (isShowMode(ShowMode.EDIT)) {
			if (mView != null) {
				updateShowModeLayout();
				mView.notifyDataSetChanged();
				refreshActionBar();
				// Polling is stopped so the file list does not change under the user's marks while
				// editing.
				stopQueryFilesInfo();
			}
		}
	}

	private boolean isShowMode(ShowMode showMode) {
		return mShowMode.equals(showMode.toString());
	}

	/**
	 * Builds a DOWNLOAD-style instance over list ids and a destination; only this factory sets
	 * "lists" and "destination".
	 */
	public static TaskFilesFragment newInstance(String[] lists, String destination, String showmode) {
		final TaskFilesFragment f = new TaskFilesFragment();

		final Bundle args = new Bundle();
		args.putStringArray("lists", lists);
		args.putString("destination", destination);
		args.putString("showmode", showmode);
		f.setArguments(args);

		return f;
	}

	/**
	 * Builds an instance for one BT task; only this factory sets "task_id", which enables polling
	 * and file setting.
	 */
	public static TaskFilesFragment newInstance(String id, String showmode) {
		final TaskFilesFragment f = new TaskFilesFragment();

		final Bundle args = new Bundle();
		args.putString("task_id", id);
		args.putString("showmode", showmode);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_DialogWhenLarge);

		// The mode is set before the list, destination and id fields are read. At this point only
		// the string is stored, because no view exists yet.
		setShowMode(getArguments().getString("showmode"));
		mLists = getArguments().getStringArray("lists");
		mDestination = getArguments().getString("destination");
		mId = getArguments().getString("task_id");

		model = TaskFilesModel.getInstance();
		model.setSortType(TaskFilesModel.SortType.NAME);

		modelMutiple = TaskFilesMultipleModel.getInstance();
		// More than one list id turns on multiple mode. That mode switches fetching and
		// downloading to compound requests and shows the picker menu item.
		if (mLists != null && mLists.length > 1) {
			modelMutiple.setIsFilesMultiple(true);
		} else {
			modelMutiple.setIsFilesMultiple(false);
		}
	}

	TaskFilesView mView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps an outside tap from closing the dialog while requests are in flight.
		getDialog().setCanceledOnTouchOutside(false);

		mView = (TaskFilesView) inflater.inflate(R.layout.fragment_taskfiles, container, false);

		mView.setViewListener(viewListener);

		mToolbarNormal = (Toolbar) mView.findViewById(R.id.toolbar_normal);
		mToolbarEdit = (Toolbar) mView.findViewById(R.id.toolbar_edit);
		mToolbarNormal.setTitle(R.string.str_task_detail_files);

		mToolbarNormal.setNavigationIcon(R.drawable.navi_back);
		mToolbarNormal.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mToolbarNormal.inflateMenu(R.menu.menu_taskfiles_normal);
		mToolbarNormal.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.edit:
					setShowMode(ShowMode.EDIT.toString());
					break;
				default:
					break;
				}
				// Returning false lets the toolbar carry on with its default handling of the item.
				return false;
			}
		});

		mToolbarEdit.setTitle(null);
		// Clears the edit toolbar's children before the navigation icon and the selection spinner
		// are added.
		mToolbarEdit.removeAllViews();
		mToolbarEdit.setNavigationIcon(R.drawable.tool_cancel);
		mToolbarEdit.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DOWNLOAD mode has no NORMAL view to fall back to, so cancel closes the dialog.
				// EDIT mode returns to NORMAL, which also restarts polling.
				if (isShowMode(ShowMode.DOWNLOAD)) {
					dismiss();
				} else {
					setShowMode(ShowMode.NORMAL.toString());
				}
			}
		});

		mToolbarEdit.inflateMenu(R.menu.menu_taskfiles_edit);
		mToolbarEdit.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.picker:
					showPickerDialog();
					break;
				case R.id.sort:
					showSortDialog();
					break;
				}
				return false;
			}
		});


		// The jump-to picker only makes sense with several groups.
		MenuItem item = mToolbarEdit.getMenu().findItem(R.id.picker);
		if (modelMutiple.isFilesMultiple()) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}

		mDownloadView = mView.findViewById(R.id.download);
		mDownloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowMode(ShowMode.DOWNLOAD)) {
					if (modelMutiple.isFilesMultiple()) {
						// One id list per group. downloadCompoundSelectFiles reads it by the same
						// index as mLists, so it needs at least mLists.length entries.
						List<List<Integer>> selectIds = modelMutiple.getMarkedIds();
						downloadCompoundSelectFiles(selectIds);
					} else {
						List<Integer> selectIds = mView.getSelectedIds();
						downloadSelectFiles(selectIds);
					}
				} else if (isShowMode(ShowMode.EDIT)) {
					// Unchecked files are collected too, so a single press both sets the checked
					// files wanted and skips the rest.
					List<Integer> wantIds = mView.getSelectedIds();
					List<Integer> skipIds = mView.getUnSelectedIds();

					// OPTION_DOWNLOAD marks files wanted and OPTION_SKIP marks them skipped. When both
					// groups are non-empty, the skip request is chained after the wanted request instead
					// of being sent in parallel.
					if (wantIds.size() > 0 && skipIds.size() > 0) {
						setBTFiles(Common.OPTION_DOWNLOAD, wantIds, true, Common.OPTION_SKIP, skipIds);
					} else if (wantIds.size() > 0) {
						setBTFiles(Common.OPTION_DOWNLOAD, wantIds, false, 0, null);
					} else if (skipIds.size() > 0) {
						setBTFiles(Common.OPTION_SKIP, skipIds, false, 0, null);
					}
				}
			}
		});
		// Stays disabled until refreshActionBar sees at least one marked item.
		mDownloadView.setEnabled(false);

		mSpinner = new ReSelectableSpinner(getContext());
		mToolbarEdit.addView(mSpinner);

		// abActivity is already set here, because onAttach runs before onCreateView.
		selectModeAdapter = new TaskFilesFragment.SelectModeAdapter(abActivity, R.layout.action_mode_spinner_item, new String[] { getString(R.string.select_all), getString(R.string.deselect_all) });
		selectModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(selectModeAdapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case SELECT_ALL:
					doSelectAllAction(true);
					break;
				case DE_SELECT_ALL:
					doSelectAllAction(false);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Second call, now that mView exists: it applies the toolbars and, in NORMAL mode, starts
		// polling.
		setShowMode(mShowMode);
		refreshActionBar();

		// The list files are fetched once here; DOWNLOAD mode has no polling.
		if (isShowMode(ShowMode.DOWNLOAD)) {
			fetchSelectFiles();
		}

		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivityListener = (TaskListFragment.OnActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnActivityListener");
		}

		abActivity = (AppCompatActivity) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the toolbars and restarts polling after onPause stopped it. The request is
		// ignored unless the mode is NORMAL and a task id exists.
		updateShowModeLayout();
		startQueryFilesInfoIfNeeded(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopQueryFilesInfo();
	}

	/**
	 * Releases the view and empties both models. stopQueryFilesInfo also aborts a running poll so
	 * that its callback cannot touch the dropped view.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (mView != null) {
			mView.destroy();
			mView = null;
		}
		model.clearTasks();
		modelMutiple.clearTasks();
		stopQueryFilesInfo();
	}

	/**
	 * EDIT lists carry priority and progress, filled from BT file data, so they offer four sort
	 * keys. List files hold only index, name and size, so other modes offer just name and size.
	 * The choice index maps to a SortType in this order.
	 */
	protected void showSortDialog() {
		CharSequence[] items;

		if (isShowMode(ShowMode.EDIT)) {
			items = new CharSequence[]{
					abActivity.getString(R.string.str_download_file_name),
					abActivity.getString(R.string.str_file_size),
					abActivity.getString(R.string.str_title_dl_priority),
					abActivity.getString(R.string.str_download_progress)
			};
		} else {
			items = new CharSequence[]{
					abActivity.getString(R.string.str_download_file_name),
					abActivity.getString(R.string.str_file_size)
			};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(abActivity);
		builder.setTitle(R.string.str_sort).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					model.setSortType(TaskFilesModel.SortType.NAME);
					break;
				case 1:
					model.setSortType(TaskFilesModel.SortType.SIZE);
					break;
				case 2:
					model.setSortType(TaskFilesModel.SortType.PRIORITY);
					break;
				case 3:
					model.setSortType(TaskFilesModel.SortType.PROGRESS);
					break;
				default:
					break;
				}
				mView.sort();
			}
		}).show();
	}

	/**
	 * One entry per list id, titled by the matching group in modelMutiple. The chosen index is
	 * passed to mView.pick.
	 */
	public void showPickerDialog() {
		CharSequence[] items = new CharSequence[mLists.length];
		for (int i = 0; i < mLists.length; i++) {
			items[i] = modelMutiple.getGroupTitle(i);
		}

		Context context = new ContextThemeWrapper(abActivity, R.style.DialogList);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder
			.setTitle(R.string.str_jump_to)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					mView.pick(item);
				}
			});

		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	/**
	 * The delay is in milliseconds. Resetting the flag first makes sure the posted run actually
	 * starts a fetch.
	 */
	public void startQueryFilesInfoIfNeeded(int delay) {
		if (mId != null && mView != null) {
			// only start query when the file list is in normal mode
			if (isShowMode(ShowMode.NORMAL) && WebAPI.getInstance().isSupportedDownloadStation2()) {
				mIsTaskFilesQuerying = false;
				mHandler.postDelayed(periodicTask, delay);
			}
		}
	}

	/**
	 * Removes every queued periodicTask run, not just one.
	 */
	private void stopQueryFilesInfo() {
		mHandler.removeCallbacks(periodicTask);
		// A fetch still in flight is aborted, so its callbacks can neither flip the flag after a
		// restart has reset it nor run after onDismiss has dropped mView.
		if (mFetchDLSBTFilesListTask != null && !mFetchDLSBTFilesListTask.isComplete()) {
			mFetchDLSBTFilesListTask.abort();
		}
		mIsTaskFilesQuerying = false;
	}

	/**
	 * Any earlier fetch is aborted, so only the latest callback updates the view.
	 */
	public void fetchSelectFiles() {
		if (mFetchDLSSelecFilesListTask != null && !mFetchDLSSelecFilesListTask.isComplete()) {
			mFetchDLSSelecFilesListTask.abort();
		}

		if (modelMutiple.isFilesMultiple()) {
			fetchCompoundSelectFiles();
		} else {
			// create new task
			mFetchDLSSelecFilesListTask = new DownloadStation2TaskList<>(DownloadStation2TaskList.Method.GET,
					DownloadStation2TaskList.API_VERSION, DLS2TaskListGetResponseVo.class);
			// Single-list mode always uses the first list id.
			mFetchDLSSelecFilesListTask.setParam(new BasicKeyValuePair("list_id", mLists[0]));

			// execute
			mView.setProgressDialog(true);

			mFetchDLSSelecFilesListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLS2TaskListGetResponseVo>() {
				@Override
				public void onComplete(DLS2TaskListGetResponseVo result) {
					mView.setProgressDialog(false);

					// A null result only hides the progress dialog; no error is shown.
					if (result == null) return;

					ErrorCodeVo error = result.getError();
					if (error != null) {
						Common.ConnectionInfo connectionInfo = Common.ConnectionInfo.fromId(error.getCode());
						handleError(connectionInfo);

					} else {
						updateTaskFilesView(result);
						// Every fetched file starts out selected.
						doSelectAllAction(true); // fetchSelectFiles, select all
					}
				}
			});

			mFetchDLSSelecFilesListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
				@Override
				public void onException(Exception ex) {
					mView.setProgressDialog(false);
					Log.e(TAG, "fetchSelectFiles: ", ex);

					// Exceptions are shown to the user only when Utils.shouldLogout says so;
					// otherwise they are just logged.
					Common.ConnectionInfo connectionInfo = ErrorMsg.handleError(ex);
					if (Utils.shouldLogout(connectionInfo)) {
						handleError(connectionInfo, true);
					}
				}
			});

			mFetchDLSSelecFilesListTask.execute();
		}
	}

	/**
	 * Puts one Task.List GET sub-request per list id into a JSON array and sends it as the
	 * "compound" parameter. For example, ids a and b give two objects whose list_id values are a
	 * and b.
	 */
	public void fetchCompoundSelectFiles() {
		if (mFetchDLSCompoundSelecFilesListTask != null && !mFetchDLSCompoundSelecFilesListTask.isComplete()) {
			mFetchDLSCompoundSelecFilesListTask.abort();
		}

		// create new task
		mFetchDLSCompoundSelecFilesListTask = new APIRequest<>(APIRequest.Method.REQUEST, CompoundFilesResponseVo.class);
		JSONArray list = new JSONArray();
		try {
			for (String listId : mLists) {
				JSONObject obj = new JSONObject();
				obj.put("api", "SYNO.DownloadStation2.Task.List");
				obj.put("version", DownloadStation2TaskList.API_VERSION);
				obj.put("method", DownloadStation2TaskList.methods.get(DownloadStation2TaskList.Method.GET));
				obj.put("list_id", listId);
				list.put(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mFetchDLSCompoundSelecFilesListTask.setParam(new BasicKeyValuePair("compound", list.toString()));

		// execute
		mView.setProgressDialog(true);

		mFetchDLSCompoundSelecFilesListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<CompoundFilesResponseVo>() {
			@Override
			public void onComplete(CompoundFilesResponseVo result) {
				mView.setProgressDialog(false);

				if (result == null) return;

				ErrorCodeVo error = result.getError();
				if (error != null) {
					Common.ConnectionInfo connectionInfo = Common.ConnectionInfo.fromId(error.getCode());
					handleError(connectionInfo);

				} else if (result.getData() != null) {
					// Each result's data becomes one group, taken in the order the response lists
					// them.
					CompoundFilesResponseVo.requestVo[] results = result.getData().getResult();

					try {
						List<CompoundFilesResponseVo.CompoundFilesVo> compoundFiles = new ArrayList<>();
						for (CompoundFilesResponseVo.requestVo requestVo : results) {
							CompoundFilesResponseVo.CompoundFilesVo compoundFilesVo = requestVo.getData();
							compoundFiles.add(compoundFilesVo);
						}
						updateTaskFilesView(compoundFiles);
						doSelectAllAction(true); // fetchSelectFiles, select all
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

		mFetchDLSCompoundSelecFilesListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
			@Override
			public void onException(Exception ex) {
				mView.setProgressDialog(false);
				ex.printStackTrace();
				Log.e(TAG, "fetchCompoundSelectFiles: ", ex);

				Common.ConnectionInfo connectionInfo = ErrorMsg.handleError(ex);
				if (Utils.shouldLogout(connectionInfo)) {
					handleError(connectionInfo, true);
				}
			}
		});

		mFetchDLSCompoundSelecFilesListTask.execute();
	}

	/**
	 * List entries carry only index, name and size. The index becomes the model id, so the ids
	 * sent back on download are the server's file indices.
	 */
	public void updateTaskFilesView(DLS2TaskListGetResponseVo result) {
		DLS2TaskListGetResponseVo.DLS2TaskFilesVo data = result.getData();
		if (data == null) return;

		List<TaskFileModel> tasks = new ArrayList<>();
		for (DLS2TaskListGetResponseVo.DLS2TaskFileVo file : data.getFiles()) {
			int index = file.getIndex();
			String name = file.getName();
			long size = file.getSize();
			TaskFileModel task = new TaskFileModel();
			task.setId(index);
			task.setName(name);
			task.setSize(size);
			tasks.add(task);
		}
		model.setTasks(tasks);
	}

	/**
	 * Builds a separate TaskFilesModel per compound result, with its title, and hands the whole
	 * list to modelMutiple at once.
	 */
	public void updateTaskFilesView(List<CompoundFilesResponseVo.CompoundFilesVo> results) {
		List<TaskFilesModel> lists = new ArrayList<>();

		for (CompoundFilesResponseVo.CompoundFilesVo data : results) {
			List<TaskFileModel> tasks = new ArrayList<>();
			for (CompoundFilesResponseVo.CompoundFileVo file : data.getFiles()) {
				int index = file.getIndex();
				String name = file.getName();
				long size = file.getSize();
				TaskFileModel task = new TaskFileModel();
				task.setId(index);
				task.setName(name);
				task.setSize(size);

				tasks.add(task);
			}
			TaskFilesModel listModel = new TaskFilesModel();
			listModel.setTasks(tasks);
			listModel.setTitle(data.getTitle());
			lists.add(listModel);
		}
		modelMutiple.setLists(lists);
	}

	/**
	 * The button is disabled first so repeated taps cannot send a second request.
	 */
	public void downloadSelectFiles(List<Integer> selected) {
		mDownloadView.setEnabled(false);
		if (mDownloadDLSSelecFilesListTask != null && !mDownloadDLSSelecFilesListTask.isComplete()) {
			mDownloadDLSSelecFilesListTask.abort();
		}

		// create new task
		mDownloadDLSSelecFilesListTask = new DownloadStation2TaskList<>(DownloadStation2TaskList.Method.DOWNLOAD,
				DownloadStation2TaskList.API_VERSION, DLS2TaskListDownloadResponseVo.class);
		mDownloadDLSSelecFilesListTask.setParam(new BasicKeyValuePair("list_id", mLists[0]));
		Gson gson = new Gson();
		// Gson encodes the destination as a JSON string literal, quoted and escaped. In the
		// compound path, JSONObject does the same quoting when the array is serialized.
		mDownloadDLSSelecFilesListTask.setParam(new BasicKeyValuePair("destination", gson.toJson(mDestination)));
		JSONArray selectedItems = new JSONArray();
		for (Integer one : selected) {
			selectedItems.put(one.intValue());
		}
		// For example, selected ids 0, 2 and 5 are sent as "[0,2,5]".
		mDownloadDLSSelecFilesListTask.setParam(new BasicKeyValuePair("selected", selectedItems.toString()));

		// excute
		mView.setProgressDialog(true);

		mDownloadDLSSelecFilesListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLS2TaskListDownloadResponseVo>() {
			@Override
			public void onComplete(DLS2TaskListDownloadResponseVo result) {
				mView.setProgressDialog(false);

				if (result == null) return;

				ErrorCodeVo error = result.getError();
				if (error != null) {
					Common.ConnectionInfo connectionInfo = Common.ConnectionInfo.fromId(error.getCode());
					handleError(connectionInfo);
				} else {
					FragmentActivity activity = getActivity();
					if (activity != null) {
						Toast.makeText(activity, R.string.str_add_to_task, Toast.LENGTH_SHORT).show();
					}

					// A successful download closes the dialog after the toast.
					dismiss();
				}
			}
		});

		mDownloadDLSSelecFilesListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
			@Override
			public void onException(Exception ex) {
				mView.setProgressDialog(false);
				Log.e(TAG, "downloadSelectFiles exception: ", ex);

				Common.ConnectionInfo connectionInfo = ErrorMsg.handleError(ex);
				handleError(connectionInfo);
				// Unlike the fetch path, any exception here is shown and also closes the dialog.
				dismiss();
			}
		});

		mDownloadDLSSelecFilesListTask.execute();
	}

	/**
	 * Lists whose selection is empty get no sub-request. For example, lists a, b and c with ids
	 * [[1],[],[0,3]] produce two sub-requests, for a and c.
	 */
	public void downloadCompoundSelectFiles(List<List<Integer>> ids) {
		mDownloadView.setEnabled(false);
		if (mDownloadCompoundSelecFilesListTask != null && !mDownloadCompoundSelecFilesListTask.isComplete()) {
			mDownloadCompoundSelecFilesListTask.abort();
		}

		// create new task
		mDownloadCompoundSelecFilesListTask = new APIRequest<>(APIRequest.Method.REQUEST, BasicVo.class);

		JSONArray list = new JSONArray();
		try {
			for (int i = 0; i < mLists.length; i++) {
				String listId = mLists[i];
				List<Integer> selectedIds = ids.get(i);
				if (selectedIds.size() > 0) {
					JSONObject obj = new JSONObject();
					obj.put("api", "SYNO.DownloadStation2.Task.List");
					obj.put("version", DownloadStation2TaskList.API_VERSION);
					obj.put("method", DownloadStation2TaskList.methods.get(DownloadStation2TaskList.Method.DOWNLOAD));
					obj.put("destination", mDestination);
					obj.put("list_id", listId);
					JSONArray selectedItems = new JSONArray();
					for (Integer id : selectedIds) {
						selectedItems.put(id.intValue());
					}
					obj.put("selected", selectedItems);
					list.put(obj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mDownloadCompoundSelecFilesListTask.setParam(new BasicKeyValuePair("compound", list.toString()));

		// execute
		mView.setProgressDialog(true);

		mDownloadCompoundSelecFilesListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
			@Override
			public void onComplete(BasicVo result) {
				mView.setProgressDialog(false);

				if (result == null) return;

				ErrorCodeVo error = result.getError();
				if (error != null) {
					Common.ConnectionInfo connectionInfo = Common.ConnectionInfo.fromId(error.getCode());
					handleError(connectionInfo);
				} else {
					FragmentActivity activity = getActivity();
					if (activity != null) {
						Toast.makeText(activity, R.string.str_add_to_task, Toast.LENGTH_SHORT).show();
					}

					dismiss();
				}
			}
		});

		mDownloadCompoundSelecFilesListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
			@Override
			public void onException(Exception ex) {
				mView.setProgressDialog(false);
				Log.e(TAG, "downloadCompoundSelectFiles exception: ", ex);

				Common.ConnectionInfo connectionInfo = ErrorMsg.handleError(ex);
				handleError(connectionInfo);
				dismiss();
			}
		});

		mDownloadCompoundSelecFilesListTask.execute();
	}

	/**
	 * Aborts any earlier poll and sends a BT file LIST request for mId.
	 */
	public void fetchBTFiles() {
		if (mFetchDLSBTFilesListTask != null && !mFetchDLSBTFilesListTask.isComplete()) {
			mFetchDLSBTFilesListTask.abort();
		}

		// create new task
		mFetchDLSBTFilesListTask = new DownloadStation2TaskBTFile<>(DownloadStation2TaskBTFile.Method.LIST,
				DownloadStation2TaskBTFile.API_VERSION, DLS2TaskBTFileResponseVo.class);
		mFetchDLSBTFilesListTask.setParam(new BasicKeyValuePair("task_id", mId));

		// excute
		if (model.getTasks().size() <= 0) {
			mView.setProgressDialog(true);
		}

		mFetchDLSBTFilesListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLS2TaskBTFileResponseVo>() {
			@Override
			public void onComplete(DLS2TaskBTFileResponseVo result) {
				// The callback is ignored once the fragment is detached or onDismiss has cleared
				// mView.
				if (getActivity() == null || mView == null) return;
				mView.setProgressDialog(false);
				if (result == null) return;

				ErrorCodeVo error = result.getError();
				if (error != null) {
					error.getCode();
					// Any server error closes the dialog; the code itself is not used.
					dismiss();
				} else {
					if (getActivity() == null) return;
					// A result that arrives after switching to EDIT is dropped and no next poll is
					// posted, so polling stays stopped until NORMAL restarts it.
					if (isShowMode(ShowMode.NORMAL)) {
						updateTaskFilesView(result);
						// Flips true back to false so that the run posted next actually fetches,
						// which chains one poll each second after every success.
						mIsTaskFilesQuerying = !mIsTaskFilesQuerying;
						mHandler.postDelayed(periodicTask, ONE_SECOND);
					}
				}
			}
		});

		mFetchDLSBTFilesListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
			@Override
			public void onException(Exception ex) {
				mView.setProgressDialog(false);
				Log.e(TAG, "fetchBTFiles exception: ", ex);
				// A failed poll closes the dialog rather than retrying.
				dismiss();
			}
		});

		mFetchDLSBTFilesListTask.execute();
	}

	/**
	 * Builds full file entries from BT data. Size strings that fail to parse become 0, progress is
	 * derived from the downloaded and total sizes, and unwanted files get the skip label instead
	 * of a priority.
	 */
	public void updateTaskFilesView(DLS2TaskBTFileResponseVo result) {
		DLS2TaskBTFileResponseVo.DLS2TaskBTFiles data = result.getData();
		if (data == null) return;

		List<TaskFileModel> tasks = new ArrayList<>();
		for (DLS2TaskBTFileResponseVo.DLS2TaskBTFile file : data.getItems()) {
			int index = file.getIndex();
			String name = file.getName();
			long size;
			try {
				size = Long.parseLong(file.getSize());
			} catch (Exception e) {
				size = 0;
				e.printStackTrace();
			}
			String priority;
			long sizeDownloaded;
			try {
				sizeDownloaded = Long.parseLong(file.getSizeDownloaded());
			} catch (Exception e) {
				sizeDownloaded = 0;
				e.printStackTrace();
			}
			boolean isWanted = file.isWanted();

			int priorityResId;
			if (isWanted) {
				priorityResId = Utils.getPriorityStringResId(file.getPriority());
			} else {
				priorityResId = R.string.str_dl_priority_skip;
			}

			// getActivity() is checked non-null by the calling callback just before this runs.
			priority = getActivity().getString(priorityResId);

			TaskFileModel task = new TaskFileModel();
			task.setId(index);
			task.setName(name);
			task.setSize(size);
			task.setSizeDownloaded(sizeDownloaded);
			task.setProgress(Utils.getProgress(sizeDownloaded, size));
			task.setPriority(priority);
			task.setWanted(isWanted);
			tasks.add(task);
		}
		model.setTasks(tasks);
	}

	/**
	 * Sets the wanted flag for the given file indices on mId. With hasNext, the second call
	 * (actionId2, ids2) starts from either the completion or the exception callback, so it runs
	 * even if the first request failed. Only the last request in the chain hides the progress,
	 * returns to NORMAL and reports errors.
	 */
	private void setBTFiles(final int actionId, final List<Integer> ids, final boolean hasNext, final int actionId2, final List<Integer> ids2) {
		// An empty or null id list sends nothing and simply returns to NORMAL.
		if (ids == null || ids.size() <= 0) {
			setShowMode(ShowMode.NORMAL.toString());
			return;
		}

		if (mSetBTFilesTask != null && !mSetBTFilesTask.isComplete()) {
			mSetBTFilesTask.abort();
		}

		// create new task
		mSetBTFilesTask = new DownloadStation2TaskBTFile<>(DownloadStation2TaskBTFile.Method.SET,
				DownloadStation2TaskBTFile.API_VERSION, BasicVo.class);
		mSetBTFilesTask.setParam(new BasicKeyValuePair("task_id", mId));
		JSONArray indexArr = new JSONArray();
		// For example, ids 3 and 7 are sent as index "[3,7]".
		for (int one : ids) {
			indexArr.put(one);
		}
		mSetBTFilesTask.setParam(new BasicKeyValuePair("index", indexArr.toString()));
		// OPTION_DOWNLOAD sends wanted=true and OPTION_SKIP sends wanted=false. Any other actionId
		// sends no wanted parameter.
		if (actionId == Common.OPTION_DOWNLOAD) {
			mSetBTFilesTask.setParam(new BasicKeyValuePair("wanted", "true"));
		} else if (actionId == Common.OPTION_SKIP) {
			mSetBTFilesTask.setParam(new BasicKeyValuePair("wanted", "false"));
		}

		// excute
		mView.setProgressDialog(true);

		mSetBTFilesTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
			@Override
			public void onComplete(BasicVo result) {
				if (hasNext) {
					setBTFiles(actionId2, ids2, false, 0, null);
				} else {
					mView.setProgressDialog(false);
					setShowMode(ShowMode.NORMAL.toString());

					if (result == null) return;

					final ErrorCodeVo error = result.getError();

					// setBTFiles(), if error
					if (error != null) {
						final Common.ConnectionInfo connectionInfo = Common.ConnectionInfo.fromId(error.getCode());
						handleError(connectionInfo);
					}
				}
			}
		});

		mSetBTFilesTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
			@Override
			public void onException(Exception ex) {
				if (hasNext) {
					setBTFiles(actionId2, ids2, false, 0, null);
				} else {
					mView.setProgressDialog(false);
					setShowMode(ShowMode.NORMAL.toString());
					Log.e(TAG, "setBTFiles exception: ", ex);

					Common.ConnectionInfo connectionInfo = ErrorMsg.handleError(ex);
					handleError(connectionInfo);
				}
			}
		});

		mSetBTFilesTask.execute();
	}

	/**
	 * Reports the error as not expired.
	 */
	public void handleError(Common.ConnectionInfo connectionInfo) {
		mView.handleError(connectionInfo, false);
	}

	/**
	 * expired is passed straight to the view; the fetch paths pass true when Utils.shouldLogout
	 * applies.
	 */
	public void handleError(Common.ConnectionInfo connectionInfo, boolean expired) {
		mView.handleError(connectionInfo, expired);
	}

	/**
	 * NORMAL shows the plain toolbar only; DOWNLOAD and EDIT show the edit toolbar and the action
	 * button.
	 */
	private void updateShowModeLayout() {
		if (isShowMode(ShowMode.NORMAL)) {
			mToolbarNormal.setVisibility(View.VISIBLE);
			mToolbarEdit.setVisibility(View.GONE);
			mDownloadView.setVisibility(View.GONE);
		} else if (isShowMode(ShowMode.DOWNLOAD) || isShowMode(ShowMode.EDIT)) {
			mToolbarNormal.setVisibility(View.GONE);
			mToolbarEdit.setVisibility(View.VISIBLE);
			mDownloadView.setVisibility(View.VISIBLE);
		}

		// The edit entry is hidden whenever WebAPI reports that the second-generation API is not
		// supported, matching the condition that also blocks polling.
		if (!WebAPI.getInstance().isSupportedDownloadStation2()) {
			mToolbarNormal.getMenu().findItem(R.id.edit).setVisible(false);
		}
	}

	protected void doSelectAllAction(boolean selectAll) {
		mView.doSelectAllAction(selectAll);
		refreshActionBar();
	}

	/**
	 * The action button is enabled only while at least one item is marked. Notifying the adapter
	 * redraws the spinner head with the new count.
	 */
	protected void refreshActionBar() {
		if (mView.getMarkedItemCount() > 0) {
			mDownloadView.setEnabled(true);
		} else {
			mDownloadView.setEnabled(false);
		}
		// Update the spinner
		if (selectModeAdapter != null) {
			selectModeAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The closed spinner shows the number of marked items rather than the chosen option, while the
	 * drop-down still lists select all and deselect all.
	 */
	protected class SelectModeAdapter extends ArrayAdapter<String> {

		public SelectModeAdapter(Context context, int layoutResourceId, String[] objects) {
			super(context, layoutResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView selectModeTv;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(abActivity);
				selectModeTv = (TextView) inflater.inflate(R.layout.action_mode_spinner_item, parent, false);
			} else {
				selectModeTv = (TextView) convertView;
			}
			mSelectedItemSum = mView.getMarkedItemCount();
			switch (mSelectedItemSum) {
			case 0:
				// Zero uses the plural string with the placeholder replaced by 0, one uses its own
				// string, and for example 5 replaces the placeholder with 5.
				selectModeTv.setText(getString(R.string.multi_items).replace("[__DELETE_COUNT__]", "0"));
				break;
			case 1:
				selectModeTv.setText(R.string.one_item);
				break;
			default:
				selectModeTv.setText(getString(R.string.multi_items).replace("[__DELETE_COUNT__]", "" + mSelectedItemSum));
				break;
			}

			return selectModeTv;
		}
	}

	/**
	 * Callbacks from TaskFilesView that keep the action bar, cancellation and per-file settings in
	 * step with the fragment.
	 */
	private TaskFilesView.ViewListener viewListener = new TaskFilesView.ViewListener() {
		@Override
		public void onSelectTask() {
			refreshActionBar();
		}

		@Override
		public void onCancel() {
			// Cancel aborts whichever single-list fetch or download is still running and closes
			// the dialog. If neither is running, cancel does nothing here.
			if (mFetchDLSSelecFilesListTask != null && !mFetchDLSSelecFilesListTask.isComplete()) {
				mFetchDLSSelecFilesListTask.abort();
				dismiss();
			}

			if (mDownloadDLSSelecFilesListTask != null && !mDownloadDLSSelecFilesListTask.isComplete()) {
				mDownloadDLSSelecFilesListTask.abort();
				dismiss();
			}
		}

		@Override
		public void onLogout() {
			dismiss();
		}

		@Override
		public void onFileOptClick(int actionId, int id) {
			List<Integer> ids = new ArrayList<>();
			ids.add(id);
			setBTFiles(actionId, ids, false, 0, null);
		}
	};
}

/*
 * Polls a download server and shows its tasks, and turns user actions on those tasks into server
 * requests. A Handler-posted runnable starts each poll cycle with a statistics request. Whether
 * that request succeeds or fails, it chains a task-list request, and that request's callbacks
 * schedule the next run. The shared flag mIsTaskQuerying keeps a new cycle from starting while one
 * is in progress. Results are copied into the shared TaskListModel singleton. Each request kind
 * lives in its own field, so starting a new one aborts an unfinished one of the same kind; errors
 * are passed to the view, some with a logout flag.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.TaskCreateActivity;
import com.zalvono.DSdownload.models.TaskCreateModel;
import com.zalvono.DSdownload.models.TaskListModel;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.DownloadStationStatistic;
import com.zalvono.DSdownload.net.DownloadStationTask;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.TaskListView;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLSStatisticInfoVo;
import com.zalvono.DSdownload.vos.DLSTaskListVo;
import com.zalvono.DSdownload.vos.DLSTaskOpRespVo;
import com.zalvono.DSdownload.vos.DLSTaskVo;
import com.zalvono.DSdownload.vos.DLSTasksVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the folder-browser listener so that the destination dialog opened from
 * onEditDestination can report the chosen folder back through onFolderChosen.
 */
public class TaskListFragment extends Fragment implements FolderBrowserDialogFragment.FragmentListener {
    public static final String TAG = "TaskListFragment";

    // Handler
    protected Handler mPeriodicQueryHandler;
    /**
     * Starts one poll cycle by calling fetchStatistic, but only when no cycle is marked as
     * running. It is run directly from onResume and later re-posted by the task-list callbacks.
     */
    protected Runnable mPeriodicQueryTask;

    protected static final int ONE_SECOND = 1000;
    /**
     * Set to true when a cycle starts and cleared by the task-list callbacks. Those callbacks
     * invert the flag instead of assigning it, which relies on it being true whenever they fire.
     */
    protected boolean mIsTaskQuerying = false;

    private OnActivityListener mActivityListener;
    /**
     * A URI handed in through setUri before the view exists. onCreateView uses it once to open
     * task creation and then clears it.
     */
    private String mExternalUri = null;

    // Model
    protected TaskListModel mTasksModel;

    // Computation
    private NetworkTask<Void, Void, DLSStatisticInfoVo> mFetchDLSStatisticTask;
    private NetworkTask<Void, Void, DLSTaskListVo> mFetchDLSTaskListTask;
    /**
     * Each operation field keeps only the latest request of its kind. A second call while the
     * first is unfinished aborts the first, so rapid repeated taps leave only the newest request
     * in flight.
     */
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mPauseTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mResumeTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mForceCompleteTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mDeleteTask;
    private NetworkTask<Void, Void, BasicVo> mEditDestTask;

    // Views
    protected TaskListView mView = null;

    /**
     * The host activity must implement this interface. onAttach casts the activity to it, and the
     * fragment uses it for detail-pane changes and logout.
     */
    public interface OnActivityListener {
        abstract public void onReplaceTaskDetailFragment(TaskModel selectTask, String taskId);
        abstract public void onResetTaskDetailFragment();
        abstract public void onLogout();
    }

    /**
     * This field is static, so its value is shared by every instance of this class and its
     * subclasses. The bulk actions use it to decide whether emule tasks or all other tasks are
     * eligible.
     */
    protected static Common.TasksType mTasksType = Common.TasksType.TASKS_TYPE_GENERAL;
    public Common.TasksType getTasksType() { return mTasksType; }

    //--------------------------------------------------
    // Android Callbacks
    //--------------------------------------------------
    public TaskListFragment() {
        // A Handler created with no arguments binds to the Looper of the thread that constructs
        // the fragment. Runnables posted through it run on that thread.
        mPeriodicQueryHandler = new Handler();
        mPeriodicQueryTask = new Runnable() {
            @Override
            public void run() {
                // The check and the set together admit a run only when the previous cycle has
                // finished. A duplicate post that arrives mid-cycle does nothing.
                if(!mIsTaskQuerying) {
                    mIsTaskQuerying = !mIsTaskQuerying;
                    fetchStatistic();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view must be a TaskListView, because the result is cast to that type.
        mView = (TaskListView) inflater.inflate(R.layout.fragment_tasklist, container, false);
        mView.setViewListener(viewListener);

        mTasksModel = TaskListModel.getInstance();

        // The spinner is shown only when the shared model has no tasks yet. Otherwise the tasks
        // from an earlier poll stay visible while the first request of this cycle runs.
        if((mView != null) && (mTasksModel.getTasks().size() == 0)) {
            mView.setLoadingProgress(true);
        }

        // The pending URI is handled only once the view exists, and is then cleared so that
        // recreating the view does not open task creation again.
        if(mExternalUri != null) {
            onNavigateTaskCreateActivity(mExternalUri);
            mExternalUri = null;
        }
        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity does not implement OnActivityListener, the cast fails and attaching
            // is rejected with an exception.
            mActivityListener = (OnActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    /**
     * Stores the URI for onCreateView to consume. If the view already exists, the URI waits until
     * the view is created again.
     */
    public void setUri(String uri) {
        mExternalUri = uri;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is forced false before the first run so polling restarts at once. onPause
        // aborted the requests of the earlier cycle, so none of them flips it afterwards.
        mIsTaskQuerying = false;
        mPeriodicQueryTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending scheduled runs are removed and the requests in flight are aborted, so no
        // callback of this cycle flips the flag after onResume has reset it.
        mPeriodicQueryHandler.removeCallbacks(mPeriodicQueryTask);
        if(mFetchDLSStatisticTask != null && !mFetchDLSStatisticTask.isComplete()) {
            mFetchDLSStatisticTask.abort();
        }
        if(mFetchDLSTaskListTask != null && !mFetchDLSTaskListTask.isComplete()) {
            mFetchDLSTaskListTask.abort();
        }
        mIsTaskQuerying = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both the options menu and its item clicks are handled entirely by the view.
        mView.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mView.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view's resources. This uses mView, so it assumes onCreateView has already
        // run.
        mView.destroy();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. For OK results the code assumes the Intent data
        // is not null.
        if(Activity.RESULT_OK != resultCode) return;

        switch(requestCode) {
            // REQUEST_CREATE_TASK is the request code passed to startActivityForResult for the
            // task-create screen. The result extras "lists", "destination" and "showmode" feed the
            // file-selection dialog.
            case TaskCreateActivity.REQUEST_CREATE_TASK:
                Bundle bundle = data.getExtras();
                TaskFilesFragment dialog = TaskFilesFragment.newInstance(
                        bundle.getStringArray("lists"),
                        bundle.getString("destination"),
                        bundle.getString("showmode")
                );
                dialog.show(getFragmentManager(), TaskFilesFragment.TAG);
                break;
            default:
                break;
        }
    }

    //--------------------------------------------------
    // Tasks (Network)
    //--------------------------------------------------
    public void fetchStatistic() {
        // Aborts any statistics request still running before a new one replaces it, so the field
        // never loses track of a live request.
        if (mFetchDLSStatisticTask != null && !mFetchDLSStatisticTask.isComplete()) {
            mFetchDLSStatisticTask.abort();
        }
        try {
            // Building the request can throw IOException. In that case a connection error is
            // reported with logout and no request is sent.
            mFetchDLSStatisticTask = new DownloadStationStatistic<>(DownloadStationStatistic.Method.GET_INFO, DLSStatisticInfoVo.class);
        } catch (IOException e) {
            handleError(Common.ConnectionInfo.ERR_FAILED_CONNECTION, true);
            Log.e(TAG, "fetchStatistic: ", e);
            return;
        }
        mFetchDLSStatisticTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSStatisticInfoVo>() {
            @Override
            public void onComplete(DLSStatisticInfoVo vo) {
                // The task list is requested before the statistics result is checked. This keeps
                // the poll chain going even when the response is null or carries an error.
                fetchTaskList();
                if (vo == null) return;
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    Common.ConnectionInfo errorInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errorInfo, true);
                } else {
                    updateStatisticView(vo);
                }
            }
        });
        mFetchDLSStatisticTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // The failure path also chains the task-list request. Only errors that
                // Utils.shouldLogout flags are shown; the rest are only logged.
                fetchTaskList();
                Log.e(TAG, "fetchStatistic: ", e);
                Common.ConnectionInfo errorInfo = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(errorInfo))
                    handleError(errorInfo, true);
            }
        });
        mFetchDLSStatisticTask.execute();
    }

    public void fetchTaskList() {
        if(mFetchDLSTaskListTask != null && !mFetchDLSTaskListTask.isComplete()) {
            mFetchDLSTaskListTask.abort();
        }

        mFetchDLSTaskListTask = new DownloadStationTask<>(DownloadStationTask.Method.LIST,
                DownloadStationTask.API_VERSION, DLSTaskListVo .class);
        // Asks the server for the detail and transfer sections. updateTaskListView reads the
        // destination, speeds and downloaded size from them.
        mFetchDLSTaskListTask.setParam(new BasicKeyValuePair("additional", "detail,transfer"));
        mFetchDLSTaskListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskListVo>() {
            @Override
            public void onComplete(DLSTaskListVo vo) {
                // The flag is true here, so inverting it clears it. The next run is posted one
                // second later, before the result is handled, so error responses do not stop
                // polling.
                mIsTaskQuerying = !mIsTaskQuerying;
                mPeriodicQueryHandler.postDelayed(mPeriodicQueryTask, ONE_SECOND);

                if(vo != null) {
                    ErrorCodeVo error = vo.getError();
                    if(error != null) {
                        Common.ConnectionInfo errorInfo = Common.ConnectionInfo.fromId(error.getCode());
                        handleError(errorInfo, true);
                    } else {
                        updateTaskListView(vo);
                    }
                }
                // The loading spinner is hidden after every completed list fetch. This also ends
                // the spinner that the per-task action handlers turned on.
                mView.setLoadingProgress(false);
            }
        });
        mFetchDLSTaskListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mView.setLoadingProgress(false);
                Log.e(TAG, "fetchTaskList: ", e);
                Common.ConnectionInfo errorInfo = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(errorInfo))
                    handleError(errorInfo, true);
                // After a network failure the flag is cleared and the next cycle is posted with no
                // delay, not after the one-second interval.
                mIsTaskQuerying = !mIsTaskQuerying;
                mPeriodicQueryHandler.post(mPeriodicQueryTask);
            }
        });
        mFetchDLSTaskListTask.execute();
    }

    public void pauseTask(String id) {
        if(mPauseTask != null && !mPauseTask.isComplete()) {
            mPauseTask.abort();
        }

        mPauseTask = new DownloadStationTask<>(DownloadStationTask.Method.PAUSE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        // The id can be a single task id or a comma-joined list built by pauseAllTasks.
        mPauseTask.setParam(new BasicKeyValuePair("id", id));
        mPauseTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo vo) {
                // A null response is ignored without any feedback. The next poll still shows the
                // new task state.
                if(vo == null) return;

                ErrorCodeVo error = vo.getError();
                if(error != null) {
                    Common.ConnectionInfo errorInfo = Common.ConnectionInfo.fromId(error.getCode());
                    // The one-argument handleError reports the error without logging out.
                    handleError(errorInfo);
                }
            }
        });
        mPauseTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                handleError(e);
                Log.e(TAG, "pauseTask: ", e);
            }
        });
        mPauseTask.execute();
    }

    /**
     * Joins the ids of the eligible tasks, leaving a trailing comma. Example: in general mode,
     * tasks a (http), b (bt) and c (emule) give "a,b,", because c is skipped.
     */
    public void pauseAllTasks(List<TaskModel> tasks) {
        StringBuilder str = new StringBuilder();
        for(TaskModel model: tasks) {
            // In general mode emule tasks are skipped, and in emule mode every other task is
            // skipped. The type check ignores case, and any other mode keeps all tasks.
            if((mTasksType == Common.TasksType.TASKS_TYPE_GENERAL && model.getType().equalsIgnoreCase("emule")) ||
               (mTasksType == Common.TasksType.TASKS_TYPE_EMULE && !model.getType().equalsIgnoreCase("emule"))) {
                continue;
            }

            str.append(model.getId());
            str.append(',');
        }
        // As with the resume and delete bulk actions, the request is skipped when no task matched.
        if(str.length() > 0) {
            pauseTask(str.toString());
        }
    }

    public void resumeTask(String id) {
        if(mResumeTask != null && !mResumeTask.isComplete()) {
            mResumeTask.abort();
        }

        mResumeTask = new DownloadStationTask<>(DownloadStationTask.Method.RESUME,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mResumeTask.setParam(new BasicKeyValuePair("id", id));
        mResumeTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo vo) {
                if(vo == null) return;

                ErrorCodeVo error = vo.getError();
                if(error != null) {
                    Common.ConnectionInfo errorInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errorInfo);
                }
            }
        });
        mResumeTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                handleError(e);
                Log.e(TAG, "resumeTask: ", e);
            }
        });
        mResumeTask.execute();
    }

    /**
     * Same filtering as pauseAllTasks. The ids are gathered first, and a request is sent only if
     * at least one task is eligible.
     */
    public void resumeAllTasks(List<TaskModel> tasks) {
        List<String> validTasks = new ArrayList<>();

        for(TaskModel model: tasks) {
            if((mTasksType == Common.TasksType.TASKS_TYPE_GENERAL && model.getType().equalsIgnoreCase("emule")) ||
               (mTasksType == Common.TasksType.TASKS_TYPE_EMULE && !model.getType().equalsIgnoreCase("emule"))) {
                continue;
            }
            validTasks.add(model.getId());
        }

        if(validTasks.size() > 0) {
            StringBuilder str = new StringBuilder();
            for (String id : validTasks) {
                str.append(id);
                str.append(',');
            }
            resumeTask(str.toString());
        }
    }

    public void forceCompleteTask(String id) {
        if (mForceCompleteTask != null && !mForceCompleteTask.isComplete()) {
            mForceCompleteTask.abort();
        }
        // Force-completing uses the DELETE method with force_complete set to true. deleteTask
        // sends the same call with false.
        mForceCompleteTask = new DownloadStationTask<>(DownloadStationTask.Method.DELETE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
	mForceCompleteTask.setParam(new BasicKeyValuePair("id", id)).setParam(new BasicKeyValuePair("force_complete", "true"));
        mForceCompleteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo vo) {
                if (vo == null) return;
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    Common.ConnectionInfo errorInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errorInfo);
                } else {
                    // On success the detail pane is reset, because the task shown there may no
                    // longer be listed.
                    mActivityListener.onResetTaskDetailFragment();
                }
            }
        });
        mForceCompleteTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                handleError(e);
                Log.e(TAG, "forceCompleteTask: ", e);
            }
        });
        mForceCompleteTask.execute();
    }

    public void deleteTask(String id) {
        if(mDeleteTask != null && !mDeleteTask.isComplete()) {
            mDeleteTask.abort();
        }
        mDeleteTask = new DownloadStationTask<>(DownloadStationTask.Method.DELETE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
	// The id can be a comma-joined list from the cleanup and remove bulk actions.
	mDeleteTask.setParam(new BasicKeyValuePair("id", id)).setParam(new BasicKeyValuePair("force_complete", "false"));
        mDeleteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo vo) {
                if(vo == null) return;
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    Common.ConnectionInfo errorInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errorInfo);
                } else {
                    mActivityListener.onResetTaskDetailFragment();
                }
            }
        });
        mDeleteTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                handleError(e);
                Log.e(TAG, "deleteTask: ", e);
            }
        });
        mDeleteTask.execute();
    }

    /**
     * Deletes only eligible tasks whose status is FINISHED. Example: in general mode, finished
     * tasks a and b plus a downloading task c give the request "a,b,".
     */
    public void cleanupFinishedTasks(List<TaskModel> tasks) {
        List<String> validTasks = new ArrayList<>();

        for(TaskModel model: tasks) {
            if((mTasksType == Common.TasksType.TASKS_TYPE_GENERAL && model.getType().equalsIgnoreCase("emule")) ||
               (mTasksType == Common.TasksType.TASKS_TYPE_EMULE && !model.getType().equalsIgnoreCase("emule")) ||
               model.getStatusCode() != Common.TaskStatus.TASK_STATUS_FINISHED) {
                continue;
            }
            validTasks.add(model.getId());
        }

        if(validTasks.size() > 0) {
            StringBuilder str = new StringBuilder();
            for(String id: validTasks) {
                str.append(id);
                str.append(',');
            }
            deleteTask(str.toString());
        }
    }

    /**
     * Same as cleanupFinishedTasks, except the status kept is ERROR.
     */
    public void removeAllErrorTasks(List<TaskModel> tasks) {
        List<String> validTasks = new ArrayList<>();

        for(TaskModel model: tasks) {
            if((mTasksType == Common.TasksType.TASKS_TYPE_GENERAL && model.getType().equalsIgnoreCase("emule")) ||
               (mTasksType == Common.TasksType.TASKS_TYPE_EMULE && !model.getType().equalsIgnoreCase("emule")) ||
               model.getStatusCode() != Common.TaskStatus.TASK_STATUS_ERROR) {
                continue;
            }
            validTasks.add(model.getId());
        }

        if(validTasks.size() > 0) {
            StringBuilder str = new StringBuilder();
            for(String id: validTasks) {
                str.append(id);
                str.append(',');
            }
            deleteTask(str.toString());
        }
    }

    /**
     * Deletes every task of the current type, whatever its status. When no task matches, no
     * request is sent.
     */
    public void removeAllTasks(List<TaskModel> tasks) {
        List<String> validTasks = new ArrayList<>();

        for(TaskModel model: tasks) {
            if((mTasksType == Common.TasksType.TASKS_TYPE_GENERAL && model.getType().equalsIgnoreCase("emule")) ||
               (mTasksType == Common.TasksType.TASKS_TYPE_EMULE && !model.getType().equalsIgnoreCase("emule"))) {
                continue;
            }
            validTasks.add(model.getId());
        }

        if(validTasks.size() > 0) {
            StringBuilder str = new StringBuilder();
            for(String id: validTasks) {
                str.append(id);
                str.append(',');
            }
            deleteTask(str.toString());
        }
    }

    /**
     * A URI starting with "ed2k" opens task creation in emule mode; any other URI opens it as an
     * ordinary task.
     */
    public void onNavigateTaskCreateActivity(String uri) {
        Bundle bundle = new Bundle();
        if(uri.startsWith("ed2k")) {
            bundle.putString("type", "emule");
        } else {
            bundle.putString("type", "task");
        }
        bundle.putBoolean("needAuth", false);
        // The URI is not put in the Intent. It is passed through the TaskCreateModel singleton,
        // which the creation screen is expected to read.
        Intent intent = new Intent("com.zalvono.DSdownload.TASK_CREATE");
        intent.putExtras(bundle);
        TaskCreateModel.getInstance().setUrl(uri);
        // Started for a result, so that a successful creation comes back through onActivityResult
        // and opens the file-selection dialog.
        startActivityForResult(intent, TaskCreateActivity.REQUEST_CREATE_TASK);
    }

    //--------------------------------------------------
    // Model Methods
    //--------------------------------------------------
    private void updateStatisticView(DLSStatisticInfoVo vo) {
        // If the response or its data is missing, the model's previous totals are left in place.
        if(vo == null) return;
        DLSStatisticInfoVo.StatisticVo data = vo.getData();
        if(data == null) return;

        // Only the model is updated here; the view gets the new totals from the model.
        mTasksModel.setTotalDownload(data.getSpeedDownload());
        mTasksModel.setTotalUpload(data.getSpeedUpload());
    }

    /**
     * Protected so that subclasses can map the response differently. Any missing level of the
     * response leaves the model's current task list untouched.
     */
    protected void updateTaskListView(DLSTaskListVo vo) {
        if(vo == null) return;
        DLSTasksVo data = vo.getData();
        if(data == null) return;
        DLSTaskVo[] tasks = data.getTasks();
        if(tasks == null) return;

        // A new list is built on each poll and replaces the model's list completely, so tasks that
        // the server no longer reports disappear.
        List<TaskModel> dwlTasks = new ArrayList<>();

        for(DLSTaskVo task: tasks) {
            TaskModel model = new TaskModel();

            model.setId(task.getId());
            model.setStatus(task.getStatus());
            model.setTitle(task.getTitle());
	    model.setSizeTotal(task.getSize());
            model.setType(task.getType());

            // The optional sections may be absent. Fields that have no source section keep
            // whatever defaults TaskModel gives them.
            DLSTaskVo.AdditionalVo additional = task.getAdditional();
            if(additional != null) {
                DLSTaskVo.AdditionalVo.TransferVo transfer = additional.getTransfer();
                if(transfer != null) {
                    model.setSpeedDownload(transfer.getSpeedDownload());
                    model.setSpeedUpload(transfer.getSpeedUpload());
		    model.setSizeDownloaded(transfer.getSizeDownloaded());
                }
                DLSTaskVo.AdditionalVo.DetailVo detail = additional.getDetail();
                if(detail != null) {
                    model.setDownloadDest(detail.getDestination());
                }
            }
            // Fetch extra info
            DLSTaskVo.StatusExtraVo extra = task.getStatusExtra();
            // Error detail and unzip progress are copied only when the server sends extra status
            // data.
            if(extra != null) {
                model.setErrorDetail(extra.getErrorDetail());
                model.setUnzipProgress(extra.getUnzipProgress());
            }
            dwlTasks.add(model);
        }
        // Replaces the shared model's tasks in a single call, after every task has been converted.
        mTasksModel.setTasks(dwlTasks);
    }

    //--------------------------------------------------
    // Helper
    //--------------------------------------------------
    public void handleError(Exception e) {
        // Maps the exception to a connection error with ErrorMsg and reports it without logging
        // out.
        handleError(ErrorMsg.handleError(e));
    }

    public void handleError(Common.ConnectionInfo error) {
        mView.handleError(error, false);
    }

    /**
     * Every handleError overload ends here. Only the boolean overload can ask the view to log out.
     */
    public void handleError(Common.ConnectionInfo error, boolean isLogout) {
        mView.handleError(error, isLogout);
    }

    //--------------------------------------------------
    // Other Methods
    //--------------------------------------------------
    public void clearModel() {
        // Clears the tasks held by the shared model, which every user of TaskListModel.getInstance
        // sees.
        mTasksModel.clearTasks();
    }

    //--------------------------------------------------
    // Edit Destination Stuff
    //--------------------------------------------------
    // Listeners for view
    private TaskListView.ViewListener viewListener = new TaskListView.ViewListener() {
        @Override
        public void onSelectTask(TaskModel selectTask, String taskId) {
            // The view's callbacks are routed here. Selecting a task is passed on to the activity
            // so it can show the detail pane.
            mActivityListener.onReplaceTaskDetailFragment(selectTask, taskId);
        }

        @Override
        public void onNavigateTaskCreateActivity() {
            Bundle bundle = new Bundle();
            // Opened from the view with no URI. The empty URL clears any URI left in the singleton
            // by an earlier navigation.
            bundle.putString("type", "task");
            Intent intent = new Intent("com.zalvono.DSdownload.TASK_CREATE");
            intent.putExtras(bundle);
            TaskCreateModel.getInstance().setUrl("");
            startActivityForResult(intent, TaskCreateActivity.REQUEST_CREATE_TASK);
        }

        @Override
        public void onNavigateSettingsActivity() {
            Intent intent;
            // The large_screen boolean resource chooses between the tablet and phone settings
            // actions.
            if(getResources().getBoolean(R.bool.large_screen)) {
                intent = new Intent("com.zalvono.DSdownload.TABLET_SETTINGS");
            } else {
                intent = new Intent("com.zalvono.DSdownload.SETTINGS");
            }
            startActivity(intent);
        }

        @Override
        public void onCleanupFinishedTasks(List<TaskModel> tasks) {
            // The spinner turned on by each action handler is not hidden by the action's own
            // callback. The next completed task-list fetch hides it, even when no request was
            // sent.
            mView.setLoadingProgress(true);
            cleanupFinishedTasks(tasks);
        }

        @Override
        public void onResumeAllTasks(List<TaskModel> tasks) {
            mView.setLoadingProgress(true);
            resumeAllTasks(tasks);
        }

        @Override
        public void onPauseAllTasks(List<TaskModel> tasks) {
            mView.setLoadingProgress(true);
            pauseAllTasks(tasks);
        }

        @Override
        public void onRemoveAllErrorTasks(List<TaskModel> tasks) {
            mView.setLoadingProgress(true);
            removeAllErrorTasks(tasks);
        }

        @Override
        public void onRemoveAllTasks(List<TaskModel> tasks) {
            mView.setLoadingProgress(true);
            removeAllTasks(tasks);
        }

        @Override
        public void onLogout() {
            mActivityListener.onLogout();
        }

        @Override
        public void onResumeTask(TaskModel task, String id) {
            mView.setLoadingProgress(true);
            resumeTask(id);
        }

        @Override
        public void onPauseTask(TaskModel task, String id) {
            mView.setLoadingProgress(true);
            pauseTask(id);
        }

        @Override
        public void onFroceCompleteTask(TaskModel task, String id) {
            mView.setLoadingProgress(true);
            forceCompleteTask(id);
        }

        @Override
        public void onDeleteTask(TaskModel task, String id) {
            mView.setLoadingProgress(true);
            deleteTask(id);
        }

        @Override
        public void onEnterCaptcha(TaskModel task, String taskId) {
            // Opens the captcha dialog for the given task id on the fragment's manager.
            CaptchaEnterFragment dialog = CaptchaEnterFragment.newInstance(taskId);
            dialog.show(getFragmentManager(), CaptchaEnterFragment.TAG);
        }

        @Override
        public void onEditDestination(TaskModel task, boolean isEmule, String destination) {
            // The folder dialog is told the task id and whether it is an emule task. The
            // destination parameter is not passed to it.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FolderBrowserDialogFragment dialog = new FolderBrowserDialogFragment();

            // This registration makes the dialog call onFolderChosen on this fragment.
            dialog.setFragmentListener(TaskListFragment.this);
            Bundle bundle = new Bundle();
            bundle.putString("taskId", task.getId());
            bundle.putBoolean("isEmule", isEmule);
            dialog.setArguments(bundle);
            dialog.show(fm, FolderBrowserDialogFragment.class.getSimpleName());
        }

        @Override
        public void onCancelEditDesination() {
            // Cancelling aborts only an edit request that is still running.
            if(mEditDestTask != null && !mEditDestTask.isComplete())
                mEditDestTask.abort();
        }
    };

    @Override
    public void onFolderChosen(String taskId, String path) {
        // A single leading slash is removed before sending. Example: "/video/new" becomes
        // "video/new".
        if(path.startsWith("/")) path = path.substring(1);
        // The dialog opened here is closed on every path: when the id is not found, when the API
        // is unsupported, and in both request callbacks.
        mView.setProgressDialog(true);
        List<TaskModel> tasks = mTasksModel.getTasks();
        // The edit request is sent only if the chosen task id is still in the current task list.
        // Otherwise the progress dialog is closed again.
        for(TaskModel model: tasks) {
            if(model.getId().equals(taskId)) {
                editDestTask(taskId, path); return;
            }
        }
        mView.setProgressDialog(false);
    }

    public void editDestTask(String id, String path) {
        // Aborts any unfinished edit before checking API support, so the earlier edit is dropped
        // even if this one is never sent.
        if(mEditDestTask != null && !mEditDestTask.isComplete()) {
            mEditDestTask.abort();
        }

        // Editing the destination requires version 2 of SYNO.DownloadStation.Info on the server.
        // Otherwise no request is made and the progress dialog is closed.
        if(!Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST)) {
            mView.setProgressDialog(false);
            return;
        }

        // Sent with the download-destination API version, not the default API_VERSION used by the
        // other task requests.
        mEditDestTask = new DownloadStationTask<>(DownloadStationTask.Method.EDIT,
                DownloadStationTask.API_VERSION_DOWNLOAD_DEST, BasicVo.class);
        mEditDestTask.setParam(new BasicKeyValuePair("id", id)).setParam(new BasicKeyValuePair("destination", path));
        mEditDestTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo vo) {
                // Closing the dialog before the null check means it closes for every response,
                // including a null one.
                mView.setProgressDialog(false);
                if(vo == null) return;

                ErrorCodeVo error = vo.getError();
                if(error != null) {
                    Common.ConnectionInfo errorInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errorInfo);
                }
            }
        });
        mEditDestTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mView.setProgressDialog(false);
                handleError(e);
            }
        });
        mEditDestTask.execute();
    }
}

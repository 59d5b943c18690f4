/*
 * Polls the Download Station for eMule speed statistics and the task list, and stores the results
 * in the shared TaskListModel singleton. It also sends the task operations chosen in a
 * TaskListView: pause, resume, delete, force-complete and edit destination. A poll cycle starts
 * when mPeriodicQueryTask sets mIsTaskQuerying and calls fetchStatistic. Either of
 * fetchStatistic's listeners then starts fetchTaskList, and fetchTaskList's listeners schedule the
 * runnable again, one second later on completion or at once on exception. onResume starts the
 * cycle and onPause stops it. Each request kind lives in its own field, where a new request aborts
 * one of the same kind still running, and the host activity must implement OnActivityListener.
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

public class EmuleListFragment extends Fragment implements FolderBrowserDialogFragment.FragmentListener {
    public static final String TAG = "EmuleListFragment";
    /**
     * Delay in milliseconds between a completed task-list fetch and the next poll cycle.
     */
    private static final int ONE_SECOND = 1000; // ms

    /**
     * True from the moment the runnable starts a cycle until a fetchTaskList listener flips it
     * back, so a run of the runnable during an unfinished cycle starts nothing.
     */
    private boolean mIsTaskQuerying = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the polling runnable and its reposts run on that thread.
     */
    private Handler mPeriodicQueryHandler = new Handler();
    private Runnable mPeriodicQueryTask = new Runnable() {
        public void run() {
            if (mIsTaskQuerying == false) {
                // The flag is false inside this branch, so flipping it sets it to true, and the
                // fetchTaskList listeners later flip it back.
                mIsTaskQuerying = !mIsTaskQuerying;
                fetchStatistic();
            }
        }
    };

    /**
     * The activity passed to onAttach must implement these callbacks, because the cast there
     * throws otherwise.
     */
    public interface OnActivityListener
    {
        public void onLogout();
        public void onReplaceEmuleDetailFragment(TaskModel taskModel, String taskID);
        public void onResetTaskDetailFragment();
    }

    /**
     * Turns view actions into requests. Most operation handlers turn on the loading progress
     * first. Only the fetchTaskList listeners turn it off, so the spinner stays on until the next
     * poll's task list arrives.
     */
    private TaskListView.ViewListener viewListener = new TaskListView.ViewListener() {
        @Override
        public void onSelectTask(TaskModel taskModel, String taskID) {
            mActivityListener.onReplaceEmuleDetailFragment(taskModel, taskID);
        }

        @Override
        public void onNavigateTaskCreateActivity() {
            // The extras go with an implicit intent built from an action string, so whichever
            // activity declares that action receives type "emule" and needAuth false.
            Bundle arg = new Bundle();
            arg.putString("type", "emule");
            arg.putBoolean("needAuth", false);
            Intent intent = new Intent("com.zalvono.DSdownload.TASK_CREATE");
            intent.putExtras(arg);

            // Reset the URL held by TaskCreateModel
            TaskCreateModel.getInstance().setUrl("");

            startActivity(intent);
        }

        @Override
        public void onNavigateSettingsActivity() {
            Intent intent;
            // The large_screen boolean resource decides between the tablet and the phone settings
            // action.
            if (getResources().getBoolean(R.bool.large_screen)) {
                intent = new Intent("com.zalvono.DSdownload.TABLET_SETTINGS");
            } else {
                intent = new Intent("com.zalvono.DSdownload.SETTINGS");
            }
            startActivity(intent);
        }

        @Override
        public void onCleanupFinishedTasks(List<TaskModel> selectedTasks) {
            // If no selected task is a finished eMule task, cleanupFinishedTasks sends nothing,
            // and the spinner is turned off again only by the next task-list poll.
            mView.setLoadingProgress(true);
            cleanupFinishedTasks(selectedTasks);
        }

        @Override
        public void onResumeAllTasks(List<TaskModel> selectedTasks) {
            mView.setLoadingProgress(true);
            resumeAllTasks(selectedTasks);
        }

        @Override
        public void onPauseAllTasks(List<TaskModel> selectedTasks) {
            mView.setLoadingProgress(true);
            pauseAllTasks(selectedTasks);
        }

        @Override
        public void onRemoveAllErrorTasks(List<TaskModel> selectedTasks) {
            mView.setLoadingProgress(true);
            removeAllErrorTasks(selectedTasks);
        }

        @Override
        public void onRemoveAllTasks(List<TaskModel> selectedTasks) {
            mView.setLoadingProgress(true);
            removeAllTasks(selectedTasks);
        }

        @Override
        public void onLogout() {
            mActivityListener.onLogout();
        }

        @Override
        public void onResumeTask(TaskModel taskModel, String taskID) {
            // Only the id is used, and the TaskModel argument is ignored.
            mView.setLoadingProgress(true);
            resumeTask(taskID);
        }

        @Override
        public void onPauseTask(TaskModel taskModel, String taskID) {
            mView.setLoadingProgress(true);
            pauseTask(taskID);
        }

        @Override
        public void onFroceCompleteTask(TaskModel taskModel, String taskID) {
            // forceCompleteTask sends a DELETE request with force_complete set to true, not a
            // separate method.
            mView.setLoadingProgress(true);
            forceCompleteTask(taskID);
        }

        @Override
        public void onDeleteTask(TaskModel taskModel, String taskID) {
            mView.setLoadingProgress(true);
            deleteTask(taskID);
        }

        @Override
        public void onEnterCaptcha(TaskModel taskModel, String taskID) {

        }

        @Override
        public void onEditDestination(TaskModel taskModel, boolean isEmule, String destination) {
            // This fragment is registered as the dialog's listener, so the folder the user picks
            // comes back through onFolderChosen with the same task id.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FolderBrowserDialogFragment dir = new FolderBrowserDialogFragment();
            dir.setFragmentListener(EmuleListFragment.this);
            Bundle args = new Bundle();
            // The task id comes from taskModel.
            args.putString("taskId", taskModel.getId());
            args.putBoolean("isEmule", isEmule);
            dir.setArguments(args);

            dir.show(fm, FolderBrowserDialogFragment.class.getSimpleName());
        }

        @Override
        public void onCancelEditDesination() {
            // Aborts the destination edit only while it is still running, and a finished or
            // never-started edit is left alone.
            if (mEditDestTask != null && !mEditDestTask.isComplete()) {
                mEditDestTask.abort();
            }
        }
    };

    private OnActivityListener mActivityListener;
    private TaskListView mView = null;
    /**
     * Shared singleton assigned in onCreateView. updateStatisticView, updateTaskListView,
     * clearModel and onFolderChosen all read it, so they rely on onCreateView having run first.
     */
    private TaskListModel mTasksModel;

    // Networking tasks
    private NetworkTask<Void, Void, DLSTaskListVo> mFetchDLSTaskListTask;
    /**
     * Each field holds the latest request of its kind. The method that creates a new one first
     * aborts the previous one if it has not completed, so at most one request per kind is live.
     */
    private NetworkTask<Void, Void, DLSStatisticInfoVo> mFetchDLSStatisticTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mPauseTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mResumeTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mForceCompleteTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mDeleteTask;
    private NetworkTask<Void, Void, BasicVo> mEditDestTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (TaskListView)inflater.inflate(R.layout.fragment_tasklist, container, false);
        mView.setViewListener(viewListener);

        mTasksModel = TaskListModel.getInstance();
        // The spinner is shown only when the shared model has no tasks yet, so returning to the
        // fragment with a cached list shows that list at once.
        if (mView != null && mTasksModel.getTasks().size() == 0) {
            mView.setLoadingProgress(true);
        }
        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Fails attachment at once with a ClassCastException if the activity lacks the
            // listener interface, instead of failing later at the first callback.
            try {
                    mActivityListener = (OnActivityListener) activity;
            } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
            }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared so the runnable always starts a cycle here. run() is called
        // directly, so the statistic request is issued during onResume itself rather than after a
        // post.
        mIsTaskQuerying = false;
        mPeriodicQueryTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the scheduled poll and aborts the requests in flight, so no callback of this
        // cycle flips the flag after onResume has reset it.
        mPeriodicQueryHandler.removeCallbacks(mPeriodicQueryTask);
        if (mFetchDLSStatisticTask != null && !mFetchDLSStatisticTask.isComplete()) {
            mFetchDLSStatisticTask.abort();
        }
        if (mFetchDLSTaskListTask != null && !mFetchDLSTaskListTask.isComplete()) {
            mFetchDLSTaskListTask.abort();
        }
        mIsTaskQuerying = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu creation and item handling are delegated entirely to the view.
        mView.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mView.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mView.destroy();
    }

    /**
     * First step of a poll cycle. If building the request throws IOException, the error is
     * reported with reload set and no task-list fetch or repost happens, so the flag stays true
     * until onPause or onResume clears it.
     */
    public void fetchStatistic() {
        if (mFetchDLSStatisticTask != null && !mFetchDLSStatisticTask.isComplete()) {
            mFetchDLSStatisticTask.abort();
        }
        try {
            mFetchDLSStatisticTask = new DownloadStationStatistic<DLSStatisticInfoVo>(DownloadStationStatistic.Method.GET_INFO, DLSStatisticInfoVo.class);
        } catch (IOException e) {
            handleError(Common.ConnectionInfo.ERR_FAILED_CONNECTION, true);
            Log.e(TAG, e.getClass().toString() + ": " + e.getMessage());
            return;
        }

        mFetchDLSStatisticTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSStatisticInfoVo>() {
                @Override
                public void onComplete(DLSStatisticInfoVo response) {
                    // Called before the response is examined, so the cycle continues to the task
                    // list even when the response is null or carries a server error.
                    fetchTaskList();
                    if (response == null) {
                        return;
                    }
                    final ErrorCodeVo error = response.getError();
                    if (error != null) {
                        // The server's numeric error code is mapped to a ConnectionInfo value
                        // before it is passed to the view with reload set.
                        final Common.ConnectionInfo errorVal = Common.ConnectionInfo.fromId(error.getCode());
                        handleError(errorVal, true);
                    } else {
                        updateStatisticView(response);
                    }
                }
        });
        mFetchDLSStatisticTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // The task-list step runs even after an exception. The exception is shown to the
                // user only when Utils.shouldLogout accepts the mapped value, and otherwise it is
                // only logged.
                fetchTaskList();
                Log.e(TAG, "fetchStatistic: ", e);

                final Common.ConnectionInfo errorVal = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(errorVal)) {
                    handleError(errorVal, true);
                }
            }
        });
        mFetchDLSStatisticTask.execute();
    }

    /**
     * Second step of a poll cycle, and the only place where the cycle is rescheduled and the
     * loading progress is turned off.
     */
    public void fetchTaskList() {
        if (mFetchDLSTaskListTask != null && !mFetchDLSTaskListTask.isComplete()) {
            mFetchDLSTaskListTask.abort();
        }
        mFetchDLSTaskListTask = new DownloadStationTask<DLSTaskListVo>(DownloadStationTask.Method.LIST,
                DownloadStationTask.API_VERSION, DLSTaskListVo.class);
        // Requests the detail and transfer blocks that updateTaskListView reads for the
        // destination, the speeds and the downloaded size.
        mFetchDLSTaskListTask.setParam(new BasicKeyValuePair("additional", "detail,transfer"));
        mFetchDLSTaskListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskListVo>() {
            @Override
            public void onComplete(DLSTaskListVo response) {
                // The runnable set the flag to true before this cycle began, so flipping it here
                // clears it. The repost comes before the response checks, so polling goes on after
                // null or error responses.
                mIsTaskQuerying = !mIsTaskQuerying;
                mPeriodicQueryHandler.postDelayed(mPeriodicQueryTask, ONE_SECOND);

                if (response != null) {
                    final ErrorCodeVo error = response.getError();
                    if (error != null) {
                        final Common.ConnectionInfo errorVal = Common.ConnectionInfo.fromId(error.getCode());
                        handleError(errorVal, true);
                    } else {
                        updateTaskListView(response);
                    }
                }
                // Reached for every completion, including a null response, so the spinner from any
                // earlier operation is cleared here.
                mView.setLoadingProgress(false);
            }
        });
        mFetchDLSTaskListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mView.setLoadingProgress(false);
                Log.e(TAG, "fetchTaskList: ", e);

                final Common.ConnectionInfo errorVal = ErrorMsg.handleError(e);
                if (Utils.shouldLogout(errorVal)) {
                    handleError(errorVal, true);
                }
                // After an exception the flag is cleared the same way, but the next cycle is
                // posted with no delay.
                mIsTaskQuerying = !mIsTaskQuerying;
                mPeriodicQueryHandler.post(mPeriodicQueryTask);
            }
        });
        mFetchDLSTaskListTask.execute();
    }

    /**
     * taskIDs is either a single id from the view or a comma-joined list from pauseAllTasks.
     * Success needs no action because the next poll refreshes the list, and a null response is
     * ignored.
     */
    public void pauseTask(String taskIDs) {
        if (mPauseTask != null && !mPauseTask.isComplete()) {
            mPauseTask.abort();
        }
        mPauseTask = new DownloadStationTask<DLSTaskOpRespVo>(DownloadStationTask.Method.PAUSE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mPauseTask.setParam(new BasicKeyValuePair("id", taskIDs));
        mPauseTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo response) {
                if (response == null) {
                    return;
                }
                final ErrorCodeVo error = response.getError();
                if (error != null) {
                    final Common.ConnectionInfo errorVal = Common.ConnectionInfo.fromId(error.getCode());

                    // Operation errors go to the view without the reload flag, unlike the poll
                    // errors.
                    handleError(errorVal);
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
     * Only tasks whose type is "emule" (any case) are collected. Each id is followed by a comma,
     * so "a" and "b" give "a,b,". Nothing is sent when no eMule task is selected.
     */
    public void pauseAllTasks(List<TaskModel> selectedTasks) {
        StringBuilder taskIDs = new StringBuilder();
        for (final TaskModel taskModel : selectedTasks) {
            if (!taskModel.getType().equalsIgnoreCase("emule")) {
                continue;
            }
            taskIDs.append(taskModel.getId());
            taskIDs.append(',');
        }
        if (taskIDs.length() > 0) {
            pauseTask(taskIDs.toString());
        }
    }

    /**
     * Same request shape as pauseTask but with RESUME. Only errors are reported, and the list
     * updates on the next poll.
     */
    public void resumeTask(String taskIDs) {
        if (mResumeTask != null && !mResumeTask.isComplete()) {
            mResumeTask.abort();
        }
        mResumeTask = new DownloadStationTask<DLSTaskOpRespVo>(DownloadStationTask.Method.RESUME,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mResumeTask.setParam(new BasicKeyValuePair("id", taskIDs));
        mResumeTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo response) {
                if (response == null) {
                    return;
                }
                final ErrorCodeVo error = response.getError();
                if (error != null) {
                    final Common.ConnectionInfo errorVal = Common.ConnectionInfo.fromId(error.getCode());

                    handleError(errorVal);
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
     * Keeps only tasks whose type is "emule" in any case and joins their ids with a trailing
     * comma, so ids "7" and "9" give "7,9,". Nothing is sent for an empty selection.
     */
    public void resumeAllTasks(List<TaskModel> selectedTasks) {
        List<String> taskIDArray = new ArrayList<String>();
        for (final TaskModel taskModel : selectedTasks) {
            if (!taskModel.getType().equalsIgnoreCase("emule")) {
                continue;
            }
            taskIDArray.add(taskModel.getId());
        }

        if (taskIDArray.size() > 0) {
            StringBuilder taskIDs = new StringBuilder();
            for (String taskID : taskIDArray) {
                taskIDs.append(taskID);
                taskIDs.append(',');
            }
            resumeTask(taskIDs.toString());
        }
    }

    /**
     * Uses the DELETE method with force_complete "true". On success the activity is told to reset
     * the task detail fragment.
     */
    public void forceCompleteTask(String taskIDs) {
        if (mForceCompleteTask != null && !mForceCompleteTask.isComplete()) {
            mForceCompleteTask.abort();
        }
        mForceCompleteTask = new DownloadStationTask<DLSTaskOpRespVo>(DownloadStationTask.Method.DELETE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mForceCompleteTask.setParam(new BasicKeyValuePair("id", taskIDs))
                          .setParam(new BasicKeyValuePair("force_complete", "true"));
        mForceCompleteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo response) {
                if (response == null) {
                    return;
                }
                final ErrorCodeVo error = response.getError();
                if (error != null) {
                    final Common.ConnectionInfo errorVal = Common.ConnectionInfo.fromId(error.getCode());

                    handleError(errorVal);
                } else {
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

    /**
     * Shared by single deletes and the three bulk helpers through mDeleteTask, so a bulk delete
     * aborts a single delete still in flight and vice versa. force_complete is sent as "false".
     */
    public void deleteTask(String taskIDs) {
        if (mDeleteTask != null && !mDeleteTask.isComplete()) {
            mDeleteTask.abort();
        }
        mDeleteTask = new DownloadStationTask<DLSTaskOpRespVo>(DownloadStationTask.Method.DELETE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mDeleteTask.setParam(new BasicKeyValuePair("id", taskIDs))
                    .setParam(new BasicKeyValuePair("force_complete", "false"));
        mDeleteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSTaskOpRespVo>() {
            @Override
            public void onComplete(DLSTaskOpRespVo response) {
                if (response == null) {
                    return;
                }
                final ErrorCodeVo error = response.getError();
                if (error != null) {
                    final Common.ConnectionInfo errorVal = Common.ConnectionInfo.fromId(error.getCode());

                    handleError(errorVal);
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
     * Keeps eMule tasks whose status code is FINISHED. For example, A is an eMule task that has
     * finished, B is an eMule task still downloading and C is a finished task of type "http", so
     * the ids give "A,". Nothing is sent when no task qualifies.
     */
    public void cleanupFinishedTasks(List<TaskModel> selectedTasks) {
        List<String> taskIDArray = new ArrayList<String>();
        for (final TaskModel taskModel : selectedTasks) {
            if (!taskModel.getType().equalsIgnoreCase("emule") || taskModel.getStatusCode() != Common.TaskStatus.TASK_STATUS_FINISHED) {
                continue;
            }
            taskIDArray.add(taskModel.getId());
        }

        if (taskIDArray.size() > 0) {
            StringBuilder taskIDs = new StringBuilder();
            for (String taskID : taskIDArray) {
                taskIDs.append(taskID);
                taskIDs.append(',');
            }
            deleteTask(taskIDs.toString());
        }
    }

    /**
     * Keeps only eMule tasks whose status code is ERROR and deletes them in a single request with
     * a comma-terminated id list.
     */
    public void removeAllErrorTasks(List<TaskModel> selectedTasks) {
        List<String> taskIDArray = new ArrayList<String>();
        for (final TaskModel taskModel : selectedTasks) {
            if (!taskModel.getType().equalsIgnoreCase("emule") || taskModel.getStatusCode() != Common.TaskStatus.TASK_STATUS_ERROR) {
                continue;
            }
            taskIDArray.add(taskModel.getId());
        }

        if (taskIDArray.size() > 0) {
            StringBuilder taskIDs = new StringBuilder();
            for (String taskID : taskIDArray) {
                taskIDs.append(taskID);
                taskIDs.append(',');
            }
            deleteTask(taskIDs.toString());
        }
    }

    /**
     * Keeps every eMule task whatever its status, so the selection alone decides what is deleted.
     */
    public void removeAllTasks(List<TaskModel> selectedTasks) {
        List<String> taskIDArray = new ArrayList<String>();
        for (final TaskModel taskModel : selectedTasks) {
            if (!taskModel.getType().equalsIgnoreCase("emule")) {
                continue;
            }
            taskIDArray.add(taskModel.getId());
        }

        if (taskIDArray.size() > 0) {
            StringBuilder taskIDs = new StringBuilder();
            for (String taskID : taskIDArray) {
                taskIDs.append(taskID);
                taskIDs.append(',');
            }
            deleteTask(taskIDs.toString());
        }
    }

    /**
     * Stores the eMule download and upload speeds in the shared model. A null response or null
     * data leaves the previous values untouched.
     */
    private void updateStatisticView(DLSStatisticInfoVo response) {
        if (response == null) {
            return;
        }
        final DLSStatisticInfoVo.StatisticVo data = response.getData();
        if (data == null) {
            return;
        }
        mTasksModel.setEmuleTotalDownload(data.getEmuleSpeedDownload());
        mTasksModel.setEmuleTotalUpload(data.getEmuleSpeedUpload());
    }

    /**
     * Builds a new TaskModel for each returned task and replaces the model's whole list. If data
     * or tasks is null, the previous list is kept. A task lacking the additional, transfer, detail
     * or status-extra block keeps TaskModel's defaults for those fields.
     */
    private void updateTaskListView(DLSTaskListVo response) {
        if (response == null) {
            return;
        }
        final DLSTasksVo data = response.getData();
        if (data == null) {
            return;
        }
        final DLSTaskVo[] tasks = data.getTasks();
        if (tasks == null) {
            return;
        }
        List<TaskModel> taskModels = new ArrayList<TaskModel>();
        for (final DLSTaskVo taskVo : tasks) {
            TaskModel taskModel = new TaskModel();
            taskModel.setId(taskVo.getId());
            taskModel.setStatus(taskVo.getStatus());
            taskModel.setTitle(taskVo.getTitle());
            taskModel.setSizeTotal(taskVo.getSize());
            taskModel.setType(taskVo.getType());
            DLSTaskVo.AdditionalVo additionalVo = taskVo.getAdditional();
            if (additionalVo != null) {
                DLSTaskVo.AdditionalVo.TransferVo transferVo = additionalVo.getTransfer();
                if (transferVo != null) {
                    taskModel.setSpeedDownload(transferVo.getSpeedDownload());
                    taskModel.setSpeedUpload(transferVo.getSpeedUpload());
                    taskModel.setSizeDownloaded(transferVo.getSizeDownloaded());
                }
                DLSTaskVo.AdditionalVo.DetailVo detailVo = additionalVo.getDetail();
                if (detailVo != null) {
                    taskModel.setDownloadDest(detailVo.getDestination());
                }
            }
            DLSTaskVo.StatusExtraVo statusExtraVo = taskVo.getStatusExtra();
            if (statusExtraVo != null) {
                taskModel.setErrorDetail(statusExtraVo.getErrorDetail());
                taskModel.setUnzipProgress(statusExtraVo.getUnzipProgress());
            }
            taskModels.add(taskModel);
        }
        mTasksModel.setTasks(taskModels);
    }

    /**
     * Maps the exception to a ConnectionInfo value through ErrorMsg and shows it without the
     * reload flag.
     */
    public void handleError(Exception e)
    {
        handleError(ErrorMsg.handleError(e));
    }

    public void handleError(Common.ConnectionInfo errorVal)
    {
        mView.handleError(errorVal, false);
    }

    /**
     * The poll paths use this overload with forReload true, and the operation paths reach the
     * two-argument form with false.
     */
    public void handleError(Common.ConnectionInfo errorVal, boolean forReload)
    {
        mView.handleError(errorVal, forReload);
    }

    public void clearModel()
    {
        // Empties the shared task list held by the singleton.
        mTasksModel.clearTasks();
    }

    @Override
    public void onFolderChosen(String taskId, String destination) {
        // Only one leading slash is removed, so "/video/new" becomes "video/new", while "//a"
        // becomes "/a".
        if(destination.startsWith("/")) {
            destination = destination.substring(1);
        }

        // The dialog opened here is closed either by editDestTask, on every path, or below when
        // the task id is no longer listed.
        mView.setProgressDialog(true);
        List<TaskModel> tasks = mTasksModel.getTasks();
        // The edit request is sent only if taskId is still in the current task list. Otherwise
        // the progress dialog is closed again.
        for(int i=0; i<tasks.size(); i++) {
            TaskModel model = tasks.get(i);
            if(model.getId().equals(taskId)) {
                editDestTask(taskId, destination);
                return;
            }
        }
        mView.setProgressDialog(false);
    }

    /**
     * Aborts a destination edit still running before the API check, so an unsupported server also
     * cancels a pending edit.
     */
    public void editDestTask(String taskId, String destination) {
        if (mEditDestTask != null && !mEditDestTask.isComplete()) {
            mEditDestTask.abort();
        }

        // Returns before building the request when version 2 of SYNO.DownloadStation.Info is not
        // supported, so no edit is sent and the progress dialog is closed.
        if (!Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST)) {
            mView.setProgressDialog(false);
            return;
        }

        // Uses the destination-specific API version, not the one used by the list and operation
        // requests.
        mEditDestTask = new DownloadStationTask<BasicVo>(DownloadStationTask.Method.EDIT,
                DownloadStationTask.API_VERSION_DOWNLOAD_DEST, BasicVo.class);
        mEditDestTask.setParam(new BasicKeyValuePair("id", taskId))
                     .setParam(new BasicKeyValuePair("destination", destination));

        mEditDestTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo response) {
                // The dialog is closed before the null check, so every completion closes it,
                // including one with no response.
                mView.setProgressDialog(false);

                if (response == null) {
                    return;
                }

                final ErrorCodeVo error = response.getError();

                if (error != null) {
                    final Common.ConnectionInfo errorVal = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errorVal);
                }
            }
        });
        mEditDestTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // An exception also closes the dialog before the error is shown without the reload
                // flag.
                mView.setProgressDialog(false);
                handleError(e);
            }
        });
        mEditDestTask.execute();
    }
}

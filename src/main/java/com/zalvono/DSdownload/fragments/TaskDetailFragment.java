/*
 * Shows one Download Station task's details and polls the server for them once a second while the
 * fragment is resumed. A Handler reposts a Runnable that calls fetchTaskDetail. Each response is
 * split into general, transfer and file lists stored in TaskDetailModel, and status changes are
 * copied into mTaskModel and rebuild the options menu. TaskDetailView reports user actions through
 * a ViewListener, which starts resume, pause, force-complete, delete or destination-edit requests;
 * a successful force-complete or delete pops the fragment through the host activity. setTaskModel
 * must supply an id and a model before onResume for polling to start, and a destination edit
 * suspends polling until the edit request ends.
 */
package com.zalvono.DSdownload.fragments;

import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_CREATE_TIME;
import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_DOWNLOAD_FOLDER;
import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_ED2K_LINK;
import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_FILE_NAME;
import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_PRIORITY;
import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_SIZE;
import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_URL;
import static com.zalvono.DSdownload.Common.GeneralInfo.GENERAL_USER_NAME;
import static com.zalvono.DSdownload.Common.TaskStatus.TASK_STATUS_DWONLOADING;
import static com.zalvono.DSdownload.Common.TaskStatus.TASK_STATUS_ERROR;
import static com.zalvono.DSdownload.Common.TaskStatus.TASK_STATUS_EXTRACTING;
import static com.zalvono.DSdownload.Common.TaskStatus.TASK_STATUS_PRE_SEEDING;
import static com.zalvono.DSdownload.Common.TaskStatus.TASK_STATUS_SEEDING;
import static com.zalvono.DSdownload.Common.TaskStatus.TASK_STATUS_UNKNOWN;
import static com.zalvono.DSdownload.Common.TransferInfo.TRANSFER_EMULE_SOURCES;
import static com.zalvono.DSdownload.Common.TransferInfo.TRANSFER_PROGRESS;
import static com.zalvono.DSdownload.Common.TransferInfo.TRANSFER_SPEED;
import static com.zalvono.DSdownload.Common.TransferInfo.TRANSFER_STATUS;
import static com.zalvono.DSdownload.Common.TransferInfo.TRANSFER_TIME_LEFT;
import static com.zalvono.DSdownload.Common.TransferInfo.TRANSFER_TRANSFERRED;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSdownload.Common.ConnectionInfo;
import com.zalvono.DSdownload.Common.TaskStatus;
import com.zalvono.DSdownload.Common.TransferPriority;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.fragments.TaskFilesFragment.ShowMode;
import com.zalvono.DSdownload.models.FileModel;
import com.zalvono.DSdownload.models.TaskDetailModel;
import com.zalvono.DSdownload.models.TaskDetailModel.GeneralInfoPair;
import com.zalvono.DSdownload.models.TaskDetailModel.TransferInfoPair;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.DownloadStationTask;
import com.zalvono.DSdownload.net.DownloadStationTask.Method;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.NetworkTask.OnCompleteListener;
import com.zalvono.DSdownload.utils.NetworkTask.OnExceptionListener;
import com.zalvono.DSdownload.utils.Triple;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.TaskDetailView;
import com.zalvono.DSdownload.views.TaskDetailView.ViewListener;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLSTaskInfoVo;
import com.zalvono.DSdownload.vos.DLSTaskOpRespVo;
import com.zalvono.DSdownload.vos.DLSTaskVo;
import com.zalvono.DSdownload.vos.DLSTaskVo.AdditionalVo;
import com.zalvono.DSdownload.vos.DLSTaskVo.AdditionalVo.DetailVo;
import com.zalvono.DSdownload.vos.DLSTaskVo.AdditionalVo.FileVo;
import com.zalvono.DSdownload.vos.DLSTaskVo.AdditionalVo.TransferVo;
import com.zalvono.DSdownload.vos.DLSTaskVo.StatusExtraVo;
import com.zalvono.DSdownload.vos.DLSTasksVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the folder dialog's listener so the dialog opened from onEditDestination reports the
 * chosen path back through onFolderChosen.
 */
public class TaskDetailFragment extends Fragment implements FolderBrowserDialogFragment.FragmentListener {
    public static final String TAG = "TaskDetailFragment";
    /**
     * With the arguments "1 GB", "2 GB" and 50.0 this gives "1 GB / 2 GB (50.0 %)"; the doubled
     * percent sign prints a literal percent.
     */
    public static final String TRANSFERRED_FORMAT = "%s / %s (%.1f %%)";
    /**
     * Two sizes, each followed by "/s", for example "10 KB/s / 2 MB/s".
     */
    public static final String SPEED_FORMAT = "%s/s / %s/s";
    /**
     * Delay in milliseconds between the end of one successful detail response and the next poll.
     */
    private static final int ONE_SECOND = 1000;

    private TaskDetailView mView;
    private OnActivityListener mActivityListener;
    private TaskModel mTaskModel;
    /**
     * Id of the task shown. resetModel and resetListView clear it, and after that
     * updateTaskDetailView rejects every response until setTaskModel sets a new id, because no
     * task id equals null.
     */
    private String mId;
    /**
     * Destination picked in the folder dialog, with its leading slash removed; kept so that
     * editDestTask's success handler can show it.
     */
    private String mDownloadDest;
    /**
     * Each request field holds the latest request of its kind, so that a new call can abort one
     * that is still in flight.
     */
    private NetworkTask<Void, Void, DLSTaskInfoVo> mFetchDLSTaskDetailTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mResumeTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mPauseTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mForceCompleteTask;
    private NetworkTask<Void, Void, DLSTaskOpRespVo> mDeleteTask;
    private NetworkTask<Void, Void, BasicVo> mEditDestTask;
    /**
     * True while a detail request is in flight; periodicTask skips a run while it is set, so polls
     * never overlap.
     */
    private boolean mIsTaskDetailQuerying = false;
    /**
     * Set by the force-complete and delete actions so that the success handler pops this fragment
     * once, then cleared.
     */
    private boolean mIsNeedExit = false;
    /**
     * Status from the last transfer-list update; starts as unknown until the first response.
     */
    private TaskStatus mTaskStatus = TASK_STATUS_UNKNOWN;
    private TaskDetailModel mTaskDetailModel = TaskDetailModel.getInstance();
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * every scheduled poll runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable periodicTask = new Runnable() {
        public void run() {
            // Sets the flag before fetching; the completion handler, or the handler for any
            // exception other than NullPointerException, flips it back before rescheduling.
            if (mIsTaskDetailQuerying == false) {
                mIsTaskDetailQuerying = !mIsTaskDetailQuerying;
                fetchTaskDetail();
            }
        }
    };

    /**
     * The host activity must implement this; onAttach enforces it with a cast.
     */
    public interface OnActivityListener {
        public void onLogout();
        public void onPopDetailFragment();
    }

    public void setTaskModel(String id, TaskModel taskModel) {
        // Choosing the task already shown (ids equal, ignoring case) leaves the model, the id and
        // the polling untouched.
        if (mId != null && mId.equalsIgnoreCase(id))
            return;

        mId = id;
        mTaskModel = taskModel;
        // mView is null before onCreateView, so in that case only the id and the model are stored.
        if (mView != null)
            mView.setLoadingProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (TaskDetailView) inflater.inflate(R.layout.fragment_task_detail, container, false);
        mView.setViewListener(viewListener);

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws if the activity lacks the interface, and the exception is rethrown
            // with a message naming the activity.
            mActivityListener = (OnActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Polling starts only once setTaskModel has supplied both an id and a model; otherwise the
        // fragment stays idle.
        if (mId != null && mTaskModel != null) {
            startQueryDetailInfo();

            // Show progress bar
            if (mView != null)
                mView.setLoadingProgress(true);
        }
    }

    public void startQueryDetailInfo() {
        if (mId != null && mTaskModel != null) {
            // Clearing the flag first lets the run below fetch even if an earlier request left the
            // flag set, for example after an abort.
            mIsTaskDetailQuerying = false;
            // The first poll runs at once on the caller's thread instead of waiting for the
            // Handler; later polls are posted.
            periodicTask.run();
        }
    }

    private void stopQueryDetailInfo() {
        // Removes only pending scheduled runs and does not abort a request in flight, so onPause
        // and resetListView abort that request themselves.
        mHandler.removeCallbacks(periodicTask);
        mIsTaskDetailQuerying = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the schedule and aborting the current fetch keeps new polls from starting while
        // the fragment is paused.
        stopQueryDetailInfo();

        // Abort task
        if (mFetchDLSTaskDetailTask != null && !mFetchDLSTaskDetailTask.isComplete())
            mFetchDLSTaskDetailTask.abort();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The view builds the menu from mTaskModel, which is why updateTaskStatus invalidates the
        // menu when the status changes.
        mView.createOptionsMenu(mTaskModel, menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mView.selectOptionsItem(mTaskModel, item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Relies on onCreateView having set mView. resetModel then clears the stored lists and the
        // id.
        mView.destroy();
        resetModel();
    }

    private void fetchTaskDetail() {
        // Abort task previous instance
        if (mFetchDLSTaskDetailTask != null && !(mFetchDLSTaskDetailTask.isComplete()))
            mFetchDLSTaskDetailTask.abort();

        // Initialize task
        mFetchDLSTaskDetailTask = new DownloadStationTask<>(Method.GET_INFO,
                DownloadStationTask.API_VERSION, DLSTaskInfoVo.class);
        // Asks for detail, file, tracker, peer and transfer data in one call; updateTaskDetailView
        // reads only detail, transfer and file.
        mFetchDLSTaskDetailTask.setParam(new BasicKeyValuePair("id", mId))
                .setParam(new BasicKeyValuePair("additional", "detail,file,tracker,peer,transfer"));

        mFetchDLSTaskDetailTask.setOnCompleteListener(new OnCompleteListener<DLSTaskInfoVo>() {
            public void onComplete(DLSTaskInfoVo result) {
                // Returns the flag to false and schedules the next poll one second out before the
                // result is examined, so polling goes on even when the result is null or carries
                // an error.
                mIsTaskDetailQuerying = !mIsTaskDetailQuerying;
                mHandler.postDelayed(periodicTask, ONE_SECOND);
                // If Web API successfully responded
                if (result != null) {
                    ErrorCodeVo error = result.getError();
                    if (error != null) {
                        ConnectionInfo connectionInfo = ConnectionInfo.fromId(error.getCode());
                        // The true flag marks this as a polling error; for exceptions, the
                        // Exception overload of handleError drops the error while details are
                        // already shown.
                        handleError(connectionInfo, true);
                    } else {
                        // Update list view
                        updateTaskDetailView(result);
                    }
                }

                // Hide progress bar
                mView.setLoadingProgress(false);
            }
        });

        mFetchDLSTaskDetailTask
                .setOnExceptionListener(new OnExceptionListener() {
                    public void onException(Exception e) {
                        mView.setLoadingProgress(false);
                        // A NullPointerException ends polling: it is only logged, no error reaches
                        // the view and nothing is rescheduled.
                        if (e instanceof NullPointerException) {
                            android.util.Log.e(TAG, "fetchTaskDetail: exception ", e);
                            stopQueryDetailInfo();
                            return;
                        }

                        mIsTaskDetailQuerying = !mIsTaskDetailQuerying;
                        // Other exceptions repost the poll at once, with no one-second delay.
                        mHandler.post(periodicTask);
                        handleError(e, true);
                        android.util.Log.e(TAG, "fetchTaskDetail: ", e);
                    }
                });

        // Execute
        mFetchDLSTaskDetailTask.execute();
    }

    /**
     * A successful resume changes nothing here; the new status reaches the view through the next
     * detail poll, whose completion handler also hides the progress bar that onResumeTask showed.
     */
    public void resumeTask(String id) {
        // Abort task previous instance
        if (mResumeTask != null && !(mResumeTask.isComplete()))
            mResumeTask.abort();

        // Initialize task
        mResumeTask = new DownloadStationTask<>(Method.RESUME,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mResumeTask.setParam(new BasicKeyValuePair("id", id));

        mResumeTask.setOnCompleteListener(new OnCompleteListener<DLSTaskOpRespVo>() {
            public void onComplete(DLSTaskOpRespVo result) {
                // If Web API failed to respond
                if (result == null) return;

                // If Web API error
                ErrorCodeVo error = result.getError();
                // A server error code is mapped to a ConnectionInfo and shown as an error that is
                // not from polling.
                if (error != null) {
                    ConnectionInfo connectionInfo = ConnectionInfo.fromId(error.getCode());
                    handleError(connectionInfo);
                }
            }
        });

        mResumeTask.setOnExceptionListener(new OnExceptionListener() {
                    public void onException(Exception e) {
                        handleError(e);
                        android.util.Log.e(TAG, "resumeTask: ", e);
                    }
                });

        // Execute
        mResumeTask.execute();
    }

    /**
     * Same flow as resumeTask, sending the pause method instead.
     */
    public void pauseTask(String id) {
        // Abort task previous instance
        if (mPauseTask != null && !(mPauseTask.isComplete()))
            mPauseTask.abort();

        // Initialize task
        mPauseTask = new DownloadStationTask<>(Method.PAUSE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mPauseTask.setParam(new BasicKeyValuePair("id", id));

        mPauseTask.setOnCompleteListener(new OnCompleteListener<DLSTaskOpRespVo>() {
            public void onComplete(DLSTaskOpRespVo result) {
                // If Web API failed to respond
                if (result == null) return;

                // If Web API error
                ErrorCodeVo error = result.getError();
                if (error != null) {
                    ConnectionInfo connectionInfo = ConnectionInfo.fromId(error.getCode());
                    handleError(connectionInfo);
                }
            }
        });

        mPauseTask
                .setOnExceptionListener(new OnExceptionListener() {
                    public void onException(Exception e) {
                        handleError(e);
                        android.util.Log.e(TAG, "pauseTask: ", e);
                    }
                });

        // Execute
        mPauseTask.execute();
    }

    /**
     * Force-complete is sent as the DELETE method with force_complete set to true; deleteTask
     * sends the same method with false.
     */
    public void forceCompleteTask(String id) {
        // Abort task previous instance
        if (mForceCompleteTask != null && !(mForceCompleteTask.isComplete()))
            mForceCompleteTask.abort();

        // Initialize task
        mForceCompleteTask = new DownloadStationTask<>(Method.DELETE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mForceCompleteTask.setParam(new BasicKeyValuePair("id", id))
                .setParam(new BasicKeyValuePair("force_complete", "true"));

        mForceCompleteTask.setOnCompleteListener(new OnCompleteListener<DLSTaskOpRespVo>() {
            public void onComplete(DLSTaskOpRespVo result) {
                // If WebAPI finished, hide progress bar
                mView.setLoadingProgress(false);

                // If Web API failed to respond
                if (result == null) return;

                // If Web API error
                ErrorCodeVo error = result.getError();
                if (error != null) {
                    ConnectionInfo connectionInfo = ConnectionInfo.fromId(error.getCode());
                    handleError(connectionInfo);
                } else {
                    // The flag set by onFroceCompleteTask is cleared before popping, so the pop
                    // happens once per action.
                    if (mIsNeedExit) {
                        mIsNeedExit = false;
                        mActivityListener.onPopDetailFragment();
                    }
                }
            }
        });

        mForceCompleteTask.setOnExceptionListener(new OnExceptionListener() {
                    public void onException(Exception e) {
                        // On an exception the fragment is not popped and mIsNeedExit stays set.
                        handleError(e);
                        android.util.Log.e(TAG, "forceCompleteTask: ", e);
                    }
                });

        // Execute
        mForceCompleteTask.execute();
    }

    /**
     * Removes the task without completing it, because force_complete is false; success pops the
     * fragment under the same mIsNeedExit rule as forceCompleteTask.
     */
    public void deleteTask(String id) {
        // Abort task previous instance
        if (mDeleteTask != null && !(mDeleteTask.isComplete()))
            mDeleteTask.abort();

        // Initialize task
        mDeleteTask = new DownloadStationTask<>(Method.DELETE,
                DownloadStationTask.API_VERSION, DLSTaskOpRespVo.class);
        mDeleteTask.setParam(new BasicKeyValuePair("id", id))
                .setParam(new BasicKeyValuePair("force_complete", "false"));

        mDeleteTask.setOnCompleteListener(new OnCompleteListener<DLSTaskOpRespVo>() {
            public void onComplete(DLSTaskOpRespVo result) {
                // If WebAPI finished, hide progress bar
                mView.setLoadingProgress(false);

                // If Web API failed to respond
                if (result == null) return;

                // If Web API error
                ErrorCodeVo error = result.getError();
                if (error != null) {
                    ConnectionInfo connectionInfo = ConnectionInfo.fromId(error.getCode());
                    handleError(connectionInfo);
                } else {
                    if (mIsNeedExit) {
                        mIsNeedExit = false;
                        mActivityListener.onPopDetailFragment();
                    }
                }
            }
        });

        mDeleteTask.setOnExceptionListener(new OnExceptionListener() {
                    public void onException(Exception e) {
                        handleError(e);
                        android.util.Log.e(TAG, "deleteTask: ", e);
                    }
                });

        // Execute
        mDeleteTask.execute();
    }

    /**
     * Changes the task's download destination. onFolderChosen stops polling before it calls this
     * method, and each path through it restarts polling.
     */
    public void editDestTask(String id, String dest) {
        // Abort task previous instance
        if (mEditDestTask != null && !(mEditDestTask.isComplete()))
            mEditDestTask.abort();

        // The destination edit needs version 2 of SYNO.DownloadStation.Info. Otherwise the method
        // returns without sending anything, and the polling that onFolderChosen stopped starts
        // again.
        if (!Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST)) {
            startQueryDetailInfo();
            return;
        }
        // Initialize task
        mEditDestTask = new DownloadStationTask<>(Method.EDIT,
                DownloadStationTask.API_VERSION_DOWNLOAD_DEST, BasicVo.class);
        mEditDestTask.setParam(new BasicKeyValuePair("id", id))
                .setParam(new BasicKeyValuePair("destination", dest));

        mEditDestTask.setOnCompleteListener(new OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo result) {
                // If Web API successfully responded
                ErrorCodeVo error = null;
                // A null result confirms nothing, so the view keeps the old destination until the
                // next poll.
                if (result != null) {
                    error = result.getError();
                }
                // If Web API error
                if (error != null) {
                    ConnectionInfo connectionInfo = ConnectionInfo.fromId(error.getCode());
                    handleError(connectionInfo);
                } else if (result != null) {
                    // Update view
                    mView.updateDownloadDest(mDownloadDest);
                }
                // Start query task detail
                startQueryDetailInfo();
            }
        });

        mEditDestTask.setOnExceptionListener(new OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // The error is shown as one that is not from polling, and then polling restarts.
                handleError(e);
                // Start query task detail
                startQueryDetailInfo();
            }
        });
        // Execute
        mEditDestTask.execute();
    }

    /**
     * Clears the three lists in TaskDetailModel and the id. Called from onDestroy; unlike
     * resetListView it leaves the schedule and any request alone.
     */
    public void resetModel() {
        mTaskDetailModel.setGeneralList(null);
        mTaskDetailModel.setTransferList(null);
        mTaskDetailModel.setFileList(null);
        mId = null;
    }

    /**
     * Only the first returned task is used, and a response for a task other than mId, such as one
     * fetched before setTaskModel switched tasks, is dropped.
     */
    private void updateTaskDetailView(DLSTaskInfoVo detailInfo) {
        if (detailInfo == null) {
            return;
        }

        DLSTasksVo taskInfo = detailInfo.getData();
        if (taskInfo == null) {
            return;
        }

        DLSTaskVo[] tasks = taskInfo.getTasks();
        if (tasks == null || tasks.length < 1)
            return;

        DLSTaskVo t = tasks[0];
        if (!(t.getId().equalsIgnoreCase(mId))) {
            return;
        }

        // The additional block holds the sections requested in fetchTaskDetail.
        AdditionalVo tAdditional = t.getAdditional();
        DetailVo d = tAdditional.getDetail();
        TransferVo tf = tAdditional.getTransfer();
        FileVo[] fs = tAdditional.getFile();

        // The three lists are rebuilt first, and the status is checked last.
        updateGeneralListView(t, d);
        updateTransferListView(t, d, tf);
        updateFileListView(fs);
        updateTaskStatus(t);
    }

    private void updateTaskStatus(DLSTaskVo t) {
        if (t == null) {
            return;
        }

        TaskStatus status = TaskStatus.fromStatus(t.getStatus());

        // mTaskModel is refreshed only when the status differs. A change from downloading to
        // paused copies the fields; two downloading responses in a row do not, so the speeds and
        // sizes in mTaskModel keep the values from the last status change.
        if (mTaskModel.getStatusCode() == status) {
            return;
        }

        mTaskModel.setId(t.getId());
        mTaskModel.setStatus(t.getStatus());
        mTaskModel.setTitle(t.getTitle());
        mTaskModel.setSizeTotal(t.getSize());
        mTaskModel.setType(t.getType());

        AdditionalVo tAdditional = t.getAdditional();
        if (tAdditional != null) {
            TransferVo transfer = tAdditional.getTransfer();
            if (transfer != null) {
                mTaskModel.setSpeedDownload(transfer.getSpeedDownload());
                mTaskModel.setSpeedUpload(transfer.getSpeedUpload());
                mTaskModel.setSizeDownloaded(transfer.getSizeDownloaded());
            }
        }
        StatusExtraVo statusExtra = t.getStatusExtra();
        if (statusExtra != null) {
            mTaskModel.setErrorDetail(statusExtra.getErrorDetail());
            mTaskModel.setUnzipProgress(statusExtra.getUnzipProgress());
        }
        // Rebuilds the options menu, since createOptionsMenu reads the status just copied into
        // mTaskModel.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void updateGeneralListView(DLSTaskVo t, DetailVo d) {
        if (t == null || d == null) {
            return;
        }

        // Rows are added in display order; the priority and ed2k link rows appear only for tasks
        // whose type is "emule", ignoring case.
        List<GeneralInfoPair> generalInfos = new ArrayList<GeneralInfoPair>();

        // File name
        generalInfos.add(new GeneralInfoPair(GENERAL_FILE_NAME, t.getTitle()));

        // Download to folder
        generalInfos.add(new GeneralInfoPair(GENERAL_DOWNLOAD_FOLDER, d.getDestination()));

        // Size
        generalInfos.add(new GeneralInfoPair(GENERAL_SIZE, t.getSize()));

        // Priority
        if (t.getType().equalsIgnoreCase("emule")) {
            generalInfos.add(new GeneralInfoPair(GENERAL_PRIORITY, d.getPriority()));
        }

        // Username
        generalInfos.add(new GeneralInfoPair(GENERAL_USER_NAME, t.getUsername()));

        // Original url or ed2k link (only for ed2k)
        if (t.getType().equalsIgnoreCase("emule")) {
            generalInfos.add(new GeneralInfoPair(GENERAL_ED2K_LINK, d.getUri()));
        } else {
            // Hide username & password.
            Uri uri = Uri.parse(d.getUri());
            String authority = uri.getAuthority();
            String hideBasicAuthority = (authority != null) ? authority.replaceAll(":.*@", ":****@") : authority;
            // Rebuilds the URL from the parsed scheme, path, query and fragment, with the masked
            // authority in place of the original.
            String hideBasicUrlString = new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(hideBasicAuthority).encodedPath(uri.getPath()).encodedQuery(uri.getQuery()).encodedFragment(uri.getFragment()).build().toString();
            generalInfos.add(new GeneralInfoPair(GENERAL_URL, hideBasicUrlString));
            // Creation time is listed only for tasks other than eMule.
            generalInfos.add(new GeneralInfoPair(GENERAL_CREATE_TIME, d.getCreateTime()));
        }

        mTaskDetailModel.setGeneralList(generalInfos);
    }

    private void updateTransferListView(DLSTaskVo t, DetailVo d, TransferVo tf) {
        List<TransferInfoPair> transferInfos = new ArrayList<TransferInfoPair>();

        // Kept in a field, and also decides which status, speed and time-left rows are built
        // below.
        mTaskStatus = TaskStatus.fromStatus(t.getStatus());
        StatusExtraVo statusExtra = t.getStatusExtra();
        // Status
        if (mTaskStatus == TASK_STATUS_EXTRACTING) {
            // For an extracting or error status with no status_extra block the method returns
            // before storing, so the model keeps the previous transfer list.
            if (statusExtra == null) return;
            // An extracting row carries the unzip progress as an Integer, an error row carries the
            // error detail, and any other status carries null.
            transferInfos.add(new TransferInfoPair(TRANSFER_STATUS, new Pair<TaskStatus, Integer>(mTaskStatus, statusExtra.getUnzipProgress())));
        } else if (mTaskStatus == TASK_STATUS_ERROR) {
            if (statusExtra == null) return;
            transferInfos.add(new TransferInfoPair(TRANSFER_STATUS, new Pair<TaskStatus, String>(mTaskStatus, statusExtra.getErrorDetail())));
        } else {
            transferInfos.add(new TransferInfoPair(TRANSFER_STATUS, new Pair<TaskStatus, String>(mTaskStatus, null)));
        }

        // Connected Peers
        if (t.getType().equalsIgnoreCase("emule")) {
            // eMule rows add connected seeders and total peers as one pair.
            transferInfos.add(new TransferInfoPair(TRANSFER_EMULE_SOURCES, new Pair<Integer, Integer>(d.getConnectedSeeders(), d.getTotalPeers())));
        }

        // Transferred & Progress
        transferInfos.add(new TransferInfoPair(TRANSFER_TRANSFERRED, new BasicKeyValuePair(tf.getSizeUploaded(), tf.getSizeDownloaded())));
        transferInfos.add(new TransferInfoPair(TRANSFER_PROGRESS, new BasicKeyValuePair(tf.getSizeDownloaded(), t.getSize())));

        // Speed
        if (t.getType().equalsIgnoreCase("emule")) {
            // eMule tasks always show speed, and other types only while downloading, pre-seeding
            // or seeding; the pair is (upload, download).
            transferInfos.add(new TransferInfoPair(TRANSFER_SPEED, new Pair<Long, Long>(tf.getSpeedUpload(), tf.getSpeedDownload())));
        } else {
            if (mTaskStatus == TASK_STATUS_DWONLOADING || mTaskStatus == TASK_STATUS_PRE_SEEDING || mTaskStatus == TASK_STATUS_SEEDING) {
                transferInfos.add(new TransferInfoPair(TRANSFER_SPEED, new Pair<Long, Long>(tf.getSpeedUpload(), tf.getSpeedDownload())));
            }
        }

        // Time left (only for downloading)
        if (mTaskStatus == TASK_STATUS_DWONLOADING) {
            // Gives the view the downloaded size, the total size and the download speed, from
            // which the remaining time can be worked out.
            transferInfos.add(new TransferInfoPair(TRANSFER_TIME_LEFT, new Triple<String, String, Long>(tf.getSizeDownloaded(), t.getSize(), tf.getSpeedDownload())));
        }
        mTaskDetailModel.setTransferList(transferInfos);
    }

    private void updateFileListView(FileVo[] fs) {
        // A null file array clears the file list instead of keeping the old one.
        if (fs == null) {
            mTaskDetailModel.setFileList(null);
            return;
        }

        List<FileModel> fileList = new ArrayList<FileModel>();
        for (FileVo file : fs) {
            FileModel f = new FileModel();
            f.setFilename(file.getFilename());
            // isWanted returns a Boolean: false marks the file as skipped with PRIORITY_SKIP's
            // value, while true or null keeps the server's priority.
            if (file.isWanted() != null && file.isWanted() == false) {
                f.setPriority(TransferPriority.PRIORITY_SKIP.getPriority());
            } else {
                f.setPriority(file.getPriority());
            }
            f.setSize(file.getSize());
            f.setSizeDownloaded(file.getSizeDownloaded());
            fileList.add(f);
        }
        mTaskDetailModel.setFileList(fileList);
    }

    /**
     * Does what resetModel does, then also stops the schedule and aborts a fetch in flight.
     */
    public void resetListView() {
        mTaskDetailModel.setGeneralList(null);
        mTaskDetailModel.setTransferList(null);
        mTaskDetailModel.setFileList(null);
        mId = null;

        stopQueryDetailInfo();

        // Abort task
        if (mFetchDLSTaskDetailTask != null && !mFetchDLSTaskDetailTask.isComplete())
            mFetchDLSTaskDetailTask.abort();
    }

    public void handleError(Exception e) {
        handleError(e, false);
    }

    public void handleError(Exception e, boolean isTaskDetailQuerying) {
        // Polling exceptions are dropped while general details are shown, so a passing failure
        // does not cover data already on screen. Error codes from responses bypass this check and
        // always reach the view.
        if (isTaskDetailQuerying && mTaskDetailModel.getGeneralList() != null && mTaskDetailModel.getGeneralList().size() > 0)
            return;

        // ErrorMsg maps the exception to a ConnectionInfo, which goes through the same path as
        // server error codes.
        ConnectionInfo connectionInfo = ErrorMsg.handleError(e);
        handleError(connectionInfo, isTaskDetailQuerying);
    }

    public void handleError(ConnectionInfo connectionInfo) {
        handleError(connectionInfo, false);
    }

    public void handleError(ConnectionInfo connectionInfo, boolean isTaskDetailQuerying) {
        // Each overload ends here; the view decides how to present the error, given whether it
        // came from polling.
        mView.handleError(connectionInfo, isTaskDetailQuerying);
    }

    /**
     * Turns view actions into requests; each task action returns early when setTaskModel has
     * supplied no model.
     */
    private ViewListener viewListener = new ViewListener() {

        @Override
        public void onResumeTask() {
            if (mTaskModel == null) return;
            // Shown before sending; for resume and pause the next poll hides it.
            mView.setLoadingProgress(true);
            resumeTask(mTaskModel.getId());
        }

        @Override
        public void onPauseTask() {
            if (mTaskModel == null) return;
            mView.setLoadingProgress(true);
            pauseTask(mTaskModel.getId());
        }

        @Override
        public void onFroceCompleteTask() {
            if (mTaskModel == null) return;
            mView.setLoadingProgress(true);
            // Set before sending, so that the success handler pops this fragment.
            mIsNeedExit = true;
            forceCompleteTask(mTaskModel.getId());
        }

        @Override
        public void onDeleteTask() {
            if (mTaskModel == null) return;
            mView.setLoadingProgress(true);
            mIsNeedExit = true;
            deleteTask(mTaskModel.getId());
        }

        @Override
        public void onEnterCaptcha(TaskModel taskModel, String taskId) {
            // Opens the captcha dialog for the task id that the view passes in.
            CaptchaEnterFragment.newInstance(taskId).show(getFragmentManager(), CaptchaEnterFragment.TAG);
        }

        @Override
        public void onPopup() {
            mActivityListener.onPopDetailFragment();
        }

        @Override
        public void onLogout() {
            mActivityListener.onLogout();
        }

        @Override
        public void onEditDestination(boolean eMule, String oldDestination) {
            // The folder dialog is told through the isEmule argument whether the task is eMule,
            // and reports back to this fragment.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FolderBrowserDialogFragment dialog = new FolderBrowserDialogFragment();
            dialog.setFragmentListener(TaskDetailFragment.this);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isEmule", eMule);
            dialog.setArguments(bundle);
            dialog.show(fm, FolderBrowserDialogFragment.class.getSimpleName());

        }

        @Override
        public void onCancelEditDesination() {
            // Aborts only the edit request; this method does not restart the polling that
            // onFolderChosen stopped.
            if (mEditDestTask != null && !mEditDestTask.isComplete()) {
                mEditDestTask.abort();
            }

        }

        @Override
        public void onOpenTaskFilesFragment() {
            // Opens the files dialog for mId in NORMAL mode.
            TaskFilesFragment taskFilesFragment = TaskFilesFragment.newInstance(mId, ShowMode.NORMAL.toString());
            taskFilesFragment.show(getFragmentManager(), TaskFilesFragment.TAG);
        }

    };

    @Override
    public void onFolderChosen(String taskId, String path) {
        // Strips one leading slash, so "/video/new" becomes "video/new"; a path without a slash
        // passes unchanged.
        mDownloadDest = path.startsWith("/") ? path.substring(1) : path;

        mView.setLoadingProgress(true);
        // Polling stops so that no poll result arrives while the edit runs; editDestTask restarts
        // it in every outcome.
        stopQueryDetailInfo();

        // Uses mTaskModel's id, not the taskId argument.
        editDestTask(mTaskModel.getId(), mDownloadDest);
    }
}

/*
 * Lets the user browse folders on the server and pick a destination folder for a download task,
 * then reports the choice back. The dialog opens at the destination passed in its arguments:
 * onStart either lists the shared folders under the root "/" or lists the subfolders of a path,
 * and each tapped row fetches the next level. Both fetches fill the shared mFolders list and
 * mAdapter, and each aborts its own unfinished earlier request first. The positive button is
 * rewired in onStart so that it closes the dialog only for a writable choice, passing the task id
 * and path to FragmentListener. New folders are made through FolderCreateDialogFragment, which
 * calls onFolderCreated so the current level is reloaded.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.FolderListAdapter;
import com.zalvono.DSdownload.models.FolderModel;
import com.zalvono.DSdownload.net.CoreFileList;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.vos.CoreFileAdditionalVo;
import com.zalvono.DSdownload.vos.CoreFileListVo;
import com.zalvono.DSdownload.vos.CoreShareListVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class FolderBrowserDialogFragment
        extends DialogFragment
        implements FolderCreateDialogFragment.FragmentListener {

    private static final String TAG = FolderBrowserDialogFragment.class.getSimpleName();

    /**
     * Task id from the arguments, returned unchanged in onFolderChosen so the listener knows which
     * task the folder is for.
     */
    private String mId;
    /**
     * mDest is the last confirmed destination and changes only when the positive button accepts a
     * folder; mCurrentDest is the level on screen, where "/" means the shared-folder list.
     */
    private String mDest;
    private String mCurrentDest;

    /**
     * Set through setFragmentListener; when it is null, a confirmed choice still dismisses the
     * dialog but is not reported.
     */
    private FragmentListener mFragmentListener;

    private RelativeLayout mDialog;
    private ListView mListView;
    private FolderListAdapter mAdapter;
    /**
     * The click handler reads the tapped folder from this list by position, so it must be the same
     * list last handed to mAdapter.
     */
    private List<FolderModel> mFolders;
    private View mEmptyView;

    private LinearLayout mTitlePanel;
    private LinearLayout mPathPanel;
    private TextView mChosenFolder;
    private ImageView mCreateFolder;

    private Button mPosButton;
    private ProgressDialog mProgressDialog;

    /**
     * Shares and subfolders have separate tasks so each fetch can abort only its own earlier
     * request.
     */
    private NetworkTask<Void, Void, CoreShareListVo> mFetchShareListTask;
    private NetworkTask<Void, Void, CoreFileListVo> mFetchFileListTask;

    public interface FragmentListener {
        public void onFolderChosen(String taskId, String dest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the paths and tasks across a configuration change, and
        // onCreate does not run again, so the arguments are read once.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mId = bundle.getString("taskId");
            mDest = bundle.getString("downloadDestination");
            // Browsing starts at the saved destination; with no arguments both stay null, which
            // onStart treats like "/".
            mCurrentDest = mDest;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built with the attaching activity; both handleError overloads hide it before showing an
        // error.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(getString(R.string.str_loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);
    }

    /**
     * Dialog setup
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.widget_folder_list_dialog, null);
        Dialog dialog = new CustomAlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.str_destination_folder)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Listener will be overridden in onStart() so that the dialog won't be dismissed
                        // in here. We'd like to stay in folder listing after pressing the positive button
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .create();

        mDialog = (RelativeLayout) view.findViewById(R.id.folder_dialog);
        mListView = (ListView) view.findViewById(R.id.folder_list);
        mEmptyView = view.findViewById(R.id.empty_view);
        mTitlePanel = (LinearLayout) view.findViewById(R.id.title_panel);
        mPathPanel = (LinearLayout) view.findViewById(R.id.path_panel);
        mChosenFolder = (TextView) view.findViewById(R.id.path);
        mCreateFolder = (ImageView) view.findViewById(R.id.create_path);

        mDialog.setBackgroundResource(R.color.white);
        mPathPanel.setBackgroundResource(R.color.folder_bg_light_gray);
        // Below Honeycomb the title panel is removed from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mTitlePanel.setVisibility(View.GONE);
        }

        mAdapter = new FolderListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check drops taps on positions the list no longer holds, for example
                // after it was cleared below and before the new fetch arrives.
                if (mFolders != null
                        && mFolders.size() > position) {
                    FolderModel folder = mFolders.get(position);

                    // A path of "/" comes from the previous-page row of a top-level folder, so
                    // this returns to the share list, where folders cannot be created.
                    if (folder.getPath().equalsIgnoreCase("/")) { // go to shared folders
                        mCurrentDest = "/";
                        mCreateFolder.setVisibility(View.INVISIBLE);
                        fetchShareList();
                    } else { // go deeper in folders
                        mCurrentDest = folder.getPath();
                        mCreateFolder.setVisibility(View.VISIBLE);
                        fetchFolderList(mCurrentDest);
                    }
                    mChosenFolder.setText(mCurrentDest);
                    // Emptying the list at once makes the size check ignore further taps until the
                    // fetch builds a new mFolders.
                    mFolders.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        mCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new folder is made under mCurrentDest; because this fragment is its
                // listener, onFolderCreated reloads the list once the folder is made.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FolderCreateDialogFragment dialogFragment = new FolderCreateDialogFragment();
                dialogFragment.setFragmentListener(FolderBrowserDialogFragment.this);
                Bundle bundle = new Bundle();
                bundle.putString("downloadDestination", mCurrentDest);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, FolderBrowserDialogFragment.class.getSimpleName());
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Override the positive button's listener to manage dialog interactions
        CustomAlertDialog customAlertDialog = (CustomAlertDialog) getDialog();
        // Without a dialog there is no button to rewire and no view to fill, so nothing is
        // fetched.
        if (customAlertDialog == null) {
            return;
        }
        // This must run before any fetch, because fetchShareList and fetchFolderList both call
        // setEnabled on mPosButton.
        mPosButton = customAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mPosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root and an empty path are not folders that can receive files, so an alert
                // is shown and the dialog stays open.
                if (!isWritable(mCurrentDest)) {
                    new CustomAlertDialog.Builder(getActivity())
                            .setTitle(R.string.file_download_path)
                            .setMessage(R.string.no_write_permission)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                // The confirmed path becomes mDest only here.
                mDest = mCurrentDest;
                if (mFragmentListener != null) {
                    mFragmentListener.onFolderChosen(mId, mDest);
                }
                dismiss();
            }
        });

        // Empty, "/" and "/null" all open the share list, so any of them ends up shown as "/".
        if (TextUtils.isEmpty(mCurrentDest)
                || mCurrentDest.equalsIgnoreCase("/")
                || mCurrentDest.equalsIgnoreCase("/null")) {
            // switch to shared folder browsing mode with the bottom level "/"
            mCurrentDest = "/";
            mCreateFolder.setVisibility(View.INVISIBLE);
            fetchShareList();
        } else {
            fetchFolderList(mCurrentDest);
            mCreateFolder.setVisibility(View.VISIBLE);
        }
        mChosenFolder.setText(mCurrentDest);
    }

    @Override
    public void onStop() {
        // Runs before super.onStop so the progress dialog is closed and any listing still in
        // flight is aborted while the fragment is still stopping.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mFetchShareListTask != null
                && !mFetchShareListTask.isComplete()) {
            mFetchShareListTask.abort();
        }

        if (mFetchFileListTask != null
                && !mFetchFileListTask.isComplete()) {
            mFetchFileListTask.abort();
        }

        super.onStop();
    }

    /**
     * Must be set before the user confirms, or the choice is lost.
     */
    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * 1. Fetch shared folders list
     * 2. Then fetch files list under chosen shared folder
     */
    private void fetchShareList() {
        // A request from an earlier tap is dropped so that an older response cannot arrive after
        // the newer one.
        if (mFetchShareListTask != null
                && !mFetchShareListTask.isComplete()) {
            mFetchShareListTask.abort();
        }

        mFetchShareListTask
                = new CoreFileList<>(CoreFileList.Method.LIST,
                        CoreFileList.API_VERSION, CoreShareListVo.class);
        // Same request as fetchFolderList except that the folder path is always the root.
        mFetchShareListTask.setParam(new BasicKeyValuePair("folder_path", "/"));
        mFetchShareListTask.setParam(new BasicKeyValuePair("filetype", "dir"));
        mFetchShareListTask.setParam(new BasicKeyValuePair("needrw", "true"));
        mFetchShareListTask.setParam(new BasicKeyValuePair("sort_by", "name"));
        mFetchShareListTask.setParam(new BasicKeyValuePair("sort_direction", "asc"));
        mFetchShareListTask.setParam(new BasicKeyValuePair("additional", "[\"perm\"]"));
        mFetchShareListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "fetchShareList: ", e);
                handleError(e);
            }
        });
        mFetchShareListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<CoreShareListVo>() {
            @Override
            public void onComplete(CoreShareListVo result) {
                // A null result returns without any message; the empty view is hidden only by the
                // finish listener.
                if (result == null) {
                    return;
                }

                // Server error codes map to CoreFileConnectionInfo, whose string resource becomes
                // the alert text.
                ErrorCodeVo errorVo = result.getError();
                if (errorVo != null) {
                    int errorCode = errorVo.getCode();
                    Common.CoreFileConnectionInfo info = Common.CoreFileConnectionInfo.fromId(errorCode);
                    handleError(info);
                    Log.e(TAG, "fetchShareList failed with error: " + errorCode);
                    return;
                }

                // mFolders is replaced before the data check, so null data leaves an empty list
                // while the adapter keeps its old rows.
                mFolders = new ArrayList<>();
                List<CoreShareListVo.ShareVo> shares = result.getData();
                if (shares == null) {
                    return;
                }

                for (CoreShareListVo.ShareVo shareVo : shares) {
                    // Only shares whose right equals "RW" in any letter case are listed; a share
                    // marked "RO", for example, is left out.
                    if (shareVo.getRight().equalsIgnoreCase("RW")) { // skip those folders without write permission
                        FolderModel folder = new FolderModel();
                        folder.setName(shareVo.getText());
                        folder.setPath(shareVo.getSPath());
                        mFolders.add(folder);
                    }
                }

                // The adapter is told the current level is "/" together with the filtered shares.
                mAdapter.setFolders("/", mFolders);
                mAdapter.notifyDataSetChanged();
            }
        });
        mFetchShareListTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                // Hides the indicator shown while the request runs.
                mEmptyView.setVisibility(View.INVISIBLE);
            }
        });
        // The button is disabled because the share list is "/", which can never be confirmed;
        // fetchFolderList enables it again.
        mPosButton.setEnabled(false);
        mEmptyView.setVisibility(View.VISIBLE);
        mFetchShareListTask.execute();
    }

    private void fetchFolderList(final String folderPath) {
        if (mFetchFileListTask != null
                && !mFetchFileListTask.isComplete()) {
            mFetchFileListTask.abort();
        }

        mFetchFileListTask
                = new CoreFileList<>(CoreFileList.Method.LIST,
                        CoreFileList.API_VERSION, CoreFileListVo.class);
        mFetchFileListTask.setParam(new BasicKeyValuePair("folder_path", folderPath));
        mFetchFileListTask.setParam(new BasicKeyValuePair("filetype", "dir"));
        mFetchFileListTask.setParam(new BasicKeyValuePair("needrw", "true"));
        mFetchFileListTask.setParam(new BasicKeyValuePair("sort_by", "name"));
        mFetchFileListTask.setParam(new BasicKeyValuePair("sort_direction", "asc"));
        mFetchFileListTask.setParam(new BasicKeyValuePair("additional", "[\"perm\"]"));
        mFetchFileListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // This task hides the empty view in both its exception and completion callbacks
                // rather than in a finish listener.
                mEmptyView.setVisibility(View.INVISIBLE);
                Log.e(TAG, "fetchFolderList: ", e);
                handleError(e);
            }
        });
        mFetchFileListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<CoreFileListVo>() {
            @Override
            public void onComplete(CoreFileListVo result) {
                mEmptyView.setVisibility(View.INVISIBLE);
                if (result == null) {
                    return;
                }

                ErrorCodeVo errorVo = result.getError();
                if (errorVo != null) {
                    int errorCode = errorVo.getCode();
                    Log.e(TAG, "fetchFileList failed with error: " + errorCode);

                    Common.CoreFileConnectionInfo info = Common.CoreFileConnectionInfo.fromId(errorCode);
                    // An invalid path, such as a saved destination that no longer exists, falls
                    // back to the share list instead of showing an error.
                    if (info == Common.CoreFileConnectionInfo.WEBAPI_CORE_ERR_FILE_INVALID_PATH) {
                        mCurrentDest = "/";
                        mChosenFolder.setText(mCurrentDest);
                        mCreateFolder.setVisibility(View.INVISIBLE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        fetchShareList();
                        return;
                    }

                    handleError(info);
                    return;
                }

                // A null data object returns before mFolders is replaced, so the old list stays; a
                // null file list below leaves a new empty one.
                CoreFileListVo.FilesVo files = result.getData();
                if (files == null) {
                    return;
                }
                mFolders = new ArrayList<>();
                List<CoreFileListVo.FileVo> fileList = files.getFiles();
                if (fileList == null) {
                    return;
                }
                for (CoreFileListVo.FileVo fileVo : fileList) {
                    boolean shouldSkip = false;
                    CoreFileAdditionalVo additionalVo = fileVo.getAdditional();
                    if (additionalVo != null) {
                        CoreFileAdditionalVo.PermVo permVo = additionalVo.getPerm();
                        if (permVo != null) {
                            CoreFileAdditionalVo.AclVo aclVo = permVo.getAcl();
                            // A folder is kept only if its ACL allows append, exec, read and
                            // write; a folder with no ACL information is kept.
                            if (aclVo != null) {
                                // skip folders lacking any of the required permissions
                                shouldSkip = !aclVo.isAppend()
                                        || !aclVo.isExec()
                                        || !aclVo.isRead()
                                        || !aclVo.isWrite();
                            }
                        }
                    }
                    if (shouldSkip) {
                        continue;
                    }

                    FolderModel folder = new FolderModel();
                    folder.setName(fileVo.getName());
                    folder.setPath(fileVo.getPath());
                    mFolders.add(folder);
                }

                // The previous-page row is put at position 0. Its path is the text before the last
                // "/": "/video/movies" gives "/video", while "/video" gives "" and so "/", which
                // the click handler opens as the share list.
                FolderModel previousPage = new FolderModel();
                previousPage.setName(getActivity().getString(R.string.previous_page));
                String parentPath = folderPath.substring(0, folderPath.lastIndexOf("/"));
                previousPage.setPath(TextUtils.isEmpty(parentPath) ? "/" : parentPath);
                mFolders.add(0, previousPage);

                mAdapter.setFolders(folderPath, mFolders);
                mAdapter.notifyDataSetChanged();
            }
        });
        // Any folder level can be confirmed, so the button is enabled as soon as its listing
        // starts.
        mPosButton.setEnabled(true);
        mEmptyView.setVisibility(View.VISIBLE);
        mFetchFileListTask.execute();
    }

    /**
     * Only the empty path and the root are rejected here; folders without write rights were
     * already filtered out of the listings.
     */
    private boolean isWritable(String destination) {
        return !TextUtils.isEmpty(destination) && !destination.equalsIgnoreCase("/");
    }

    /**
     * Refresh folder list when the new folder is created
     */
    @Override
    public void onFolderCreated(String path) {
        // Reloads the level in mCurrentDest so the new folder appears, using the share list for an
        // empty path or the root.
        if (TextUtils.isEmpty(mCurrentDest)
                || mCurrentDest.equalsIgnoreCase("/")) {
            // switch to shared folder
            mCurrentDest = "/";
            fetchShareList();
        } else {
            fetchFolderList(mCurrentDest);
        }
    }

    private void handleError(Exception e) {
        // Exceptions are turned into a ConnectionInfo by ErrorMsg, then shown like any other
        // connection error.
        handleError(ErrorMsg.handleError(e));
    }

    private void handleError(Common.ConnectionInfo info) {
        // The progress dialog is hidden even when the activity is finishing; the alert is skipped
        // in that case.
        mProgressDialog.hide();
        if (getActivity().isFinishing()) {
            return;
        }
        String title = getString(R.string.str_tab_title_setting);
        String msg = getString(info.getStringResId());
        new CustomAlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }

    /**
     * Same alert as the overload above, but for error codes returned by the file API.
     */
    private void handleError(Common.CoreFileConnectionInfo info) {
        mProgressDialog.hide();
        if (getActivity().isFinishing()) {
            return;
        }
        String title = getString(R.string.str_tab_title_setting);
        String msg = getString(info.getStringResId());
        new CustomAlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }
}

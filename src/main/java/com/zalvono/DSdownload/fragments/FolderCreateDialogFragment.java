/*
 * Shows a dialog that asks for a folder name, checks it and asks the server to create that folder
 * under the destination path passed in the arguments. The path is read in onCreate; onAttach
 * builds a progress dialog whose cancel aborts the request; onCreateDialog builds the view; and
 * onStart wires the OK button to validation and createFolder. The request's completion either
 * shows an error dialog or reports the new path to the listener and closes this dialog. onStop
 * hides the progress dialog and aborts any request still running, and all request state lives in
 * the shared task field.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.net.CoreFileList;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

public class FolderCreateDialogFragment extends DialogFragment {
    private static final String TAG = FolderCreateDialogFragment.class.getSimpleName();

    private String mFolderPath;
    private String mFolderName;
    private LinearLayout mDialog;
    private LinearLayout mTitlePanel;
    private EditText mCreateFolder;
    private Button mPosButton;
    private ProgressDialog mProgressDialog;

    private NetworkTask<Void, Void, BasicVo> mCreateFolderTask;
    private FragmentListener mFragmentListener;

    public interface FragmentListener {
        void onFolderCreated(String path);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mFolderPath, the listener and a running task across
        // configuration changes instead of rebuilding the fragment.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments mFolderPath stays null, so Gson sends the literal null as dest and
            // the success path reports "null/" plus the name.
            mFolderPath = bundle.getString("downloadDestination");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The progress dialog is rebuilt on every attach because it is bound to the current
        // activity.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(getString(R.string.str_loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the spinner aborts only a request that has not finished; a completed
                // one is left alone.
                if (mCreateFolderTask != null && !mCreateFolderTask.isComplete()) {
                    mCreateFolderTask.abort();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = View.inflate(getActivity(), R.layout.widget_create_folder_dialog, null);
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(getActivity())
                .setView(layout)
                .setTitle(R.string.str_new_folder_title)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NOP
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .create();
        mDialog = (LinearLayout) layout.findViewById(R.id.folder_dialog);
        mTitlePanel = (LinearLayout) layout.findViewById(R.id.title_panel);
        mCreateFolder = (EditText) layout.findViewById(R.id.create_folder);
        // Forces the soft keyboard open so the name can be typed straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mDialog.setBackgroundResource(R.color.white);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mTitlePanel.setVisibility(View.GONE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        CustomAlertDialog dialog = (CustomAlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        // Buttons exist only once the dialog is shown, which is why the click handler is attached
        // here rather than in onCreateDialog.
        mPosButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mPosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFolderName = mCreateFolder.getText().toString();
                // Surrounding spaces are dropped before validation and use, so "  docs " is sent
                // as "docs".
                mFolderName = mFolderName.trim();
                if (Utils.isValidFolderName(mFolderName)) {
                    createFolder(mFolderPath, mFolderName);
                } else {
                    String errMsg;
                    // Any name that fails validation but is not empty is reported with the
                    // reserved-name message.
                    if (TextUtils.isEmpty(mFolderName)) {
                        errMsg = getString(R.string.str_error_empty_name);
                    } else {
                        errMsg = getString(R.string.str_error_reserved_name);
                    }
                    new CustomAlertDialog.Builder(getActivity())
                            .setTitle(R.string.str_new_folder_title)
                            .setMessage(errMsg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    @Override
    public void onStop() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mCreateFolderTask != null && !mCreateFolderTask.isComplete()) {
            mCreateFolderTask.abort();
        }
        super.onStop();
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    private void createFolder(String path, String name) {
        // Starting a new create aborts one still in flight, so at most one request's callbacks can
        // fire.
        if (mCreateFolderTask != null && !mCreateFolderTask.isComplete()) {
            mCreateFolderTask.abort();
        }

        mCreateFolderTask = new CoreFileList<>(CoreFileList.Method.CREATE,
                CoreFileList.API_VERSION, BasicVo.class);

        // Gson turns each value into a JSON string, so name docs is sent as "docs" with the quotes
        // included.
        Gson gson = new Gson();
        mCreateFolderTask.setParam(new BasicKeyValuePair("type", gson.toJson("folder")));
        mCreateFolderTask.setParam(new BasicKeyValuePair("name", gson.toJson(name)));
        mCreateFolderTask.setParam(new BasicKeyValuePair("dest", gson.toJson(path)));
        mCreateFolderTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // hide rather than dismiss keeps the same progress dialog usable for the next
                // attempt.
                mProgressDialog.hide();
                Log.e(TAG, "createFolder: ", e);
                handleError(e);
            }
        });
        mCreateFolderTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo response) {
                mProgressDialog.hide();
                // On an empty response the spinner is hidden but the dialog stays open and no
                // message is shown.
                if (response == null) {
                    // empty response
                    return;
                }
                ErrorCodeVo errVo = response.getError();
                if (errVo != null) {
                    int errCode = errVo.getCode();
                    // The server's numeric code is mapped to a CoreFileConnectionInfo whose string
                    // resource becomes the error text.
                    handleError(Common.CoreFileConnectionInfo.fromId(errCode));
                    Log.e(TAG, "createFolder failed with error: " + errCode);
                } else {
                    if (mFragmentListener != null) {
                        // The reported path joins the stored fields, e.g. "/volume1" and "docs"
                        // give "/volume1/docs".
                        mFragmentListener.onFolderCreated(mFolderPath + "/" + mFolderName);
                    }
                    // Only a successful create closes the dialog; errors leave it open for another
                    // try.
                    dismiss();
                }
            }
        });

        mProgressDialog.show();
        mCreateFolderTask.execute();
    }

    private void handleError(Exception e) {
        // Turns the exception into a ConnectionInfo and shows it through the overload below.
        handleError(ErrorMsg.handleError(e));
    }

    private void handleError(Common.ConnectionInfo errInfo) {
        mProgressDialog.hide();
        Activity activity = getActivity();
        // No error dialog is shown while the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }

        String title = getString(R.string.str_tab_title_setting);
        String msg = getString(errInfo.getStringResId());
        new CustomAlertDialog.Builder(activity)
                .setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }

    private void handleError(Common.CoreFileConnectionInfo errInfo) {
        mProgressDialog.hide();
        Activity activity = getActivity();
        if (activity.isFinishing()) {
            return;
        }

        String title = getString(R.string.str_tab_title_setting);
        String msg = getString(errInfo.getStringResId());
        new CustomAlertDialog.Builder(activity)
                .setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }
}

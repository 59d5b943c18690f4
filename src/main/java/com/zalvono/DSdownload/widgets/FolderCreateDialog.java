/*
 * Lets the user type a folder name, checks it, and asks the server to create that folder under a
 * preset path through a CoreFileList CREATE request. The Builder inflates the layout, gives the
 * dialog its EditText and returns that same dialog from create(). show() takes over the positive
 * button so the dialog stays open while input is checked and the request runs. createFolder sends
 * type, name and dest, shows a cancelable progress dialog, and on success reports path + "/" +
 * name to the listener before dismissing. Thrown exceptions and server error codes both end in a
 * separate alert, unless the hosting activity is finishing.
 */
package com.zalvono.DSdownload.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.net.CoreFileList;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

public class FolderCreateDialog extends CustomAlertDialog {
    private static final String TAG = "FolderCreateDialog";

    /**
     * Receives the joined path of the new folder; for example, dest "/home" and name "docs" give
     * "/home/docs".
     */
    public static interface OnFolderCreatedListener {
        public void onFolderCreated(String folderPath);
    }

    private Context mContext;
    private EditText mCreateFolder;

    /**
     * Tracks the request in flight: cancelling the progress dialog and starting a new createFolder
     * both abort it if it has not completed.
     */
    private NetworkTask<Void, Void, BasicVo> mCreateFolderTask;

    private ProgressDialog mProgressDialog;


    private String mFolderPath;
    private String mFolderName;
    private Button mPosButton;

    private OnFolderCreatedListener mListener;

    public FolderCreateDialog(Context ctx) {
        super(ctx);
        mContext = ctx;

        // The progress dialog is built once and reused; cancelling it (for example with the back
        // key) aborts the pending request rather than only hiding the spinner.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(ctx.getString(R.string.str_loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mCreateFolderTask != null && !mCreateFolderTask.isComplete()) {
                    mCreateFolderTask.abort();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // getButton only returns a button once show() has built the dialog's views, so the click
        // handler has to be attached here.
        mPosButton = getButton(DialogInterface.BUTTON_POSITIVE);
        if (mPosButton != null) {
            // Replacing the button's own click listener removes the default dismiss-on-click, so a
            // rejected name leaves the dialog open for correction.
            mPosButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mFolderName = mCreateFolder.getText().toString();
                    // Trimming turns input such as "   " into an empty string, which then takes
                    // the empty-name message below.
                    mFolderName = mFolderName.trim();
                    if (!Utils.isValidFolderName(mFolderName)) {
                        String msg;
                        // Any rejection of a non-empty name is reported as a reserved name.
                        if (TextUtils.isEmpty(mFolderName)) {
                            msg = mContext.getString(R.string.str_error_empty_name);
                        } else {
                            msg = mContext.getString(R.string.str_error_reserved_name);
                        }

                        new CustomAlertDialog.Builder(getContext())
                                .setTitle(R.string.str_new_folder_title)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        // mFolderPath must already be set through setFolderPath; it is sent as
                        // dest and prefixes the path reported on success.
                        createFolder(mFolderPath, mFolderName);
                    }
                }
            });
        }
    }

    /**
     * Aborting an unfinished earlier request first keeps at most one request tracked, so a
     * repeated tap replaces rather than stacks requests.
     */
    private void createFolder(String folderPath, String folderName) {
        if (mCreateFolderTask != null && !mCreateFolderTask.isComplete()) {
            mCreateFolderTask.abort();
        }

        mCreateFolderTask = new CoreFileList<>(CoreFileList.Method.CREATE, CoreFileList.API_VERSION, BasicVo.class);
        Gson gson = new Gson();
        // Each value is JSON-encoded with Gson, so a name docs is sent as the quoted string "docs"
        // with any special characters escaped.
        mCreateFolderTask.setParam(new BasicKeyValuePair("type", gson.toJson("folder")));
        mCreateFolderTask.setParam(new BasicKeyValuePair("name", gson.toJson(folderName)));
        mCreateFolderTask.setParam(new BasicKeyValuePair("dest", gson.toJson(folderPath)));

        mCreateFolderTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // The spinner is closed first so the error alert is not covered by it.
                mProgressDialog.dismiss();
                Log.e(TAG, "createFolder: ", e);
                handleError(e);
            }
        });
        mCreateFolderTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo basicVo) {
                mProgressDialog.dismiss();

                // A null response only closes the spinner; no error is shown and the dialog stays
                // open.
                if (basicVo == null) {
                    return;
                }

                ErrorCodeVo errorCode = basicVo.getError();
                if (errorCode != null) {
                    int error = errorCode.getCode();
                    // The server's numeric code is mapped to a CoreFileConnectionInfo whose string
                    // resource becomes the alert text.
                    Common.CoreFileConnectionInfo info = Common.CoreFileConnectionInfo.fromId(error);
                    handleError(info);
                    Log.e(TAG, "createFolder failed with error: " + error);
                } else {
                    if (mListener != null) {
                        // Built from the fields, which match the values just sent unless a setter
                        // changes them while the request runs.
                        mListener.onFolderCreated(mFolderPath + "/" + mFolderName);
                    }
                    // The dialog closes only on success; on error it stays open so the user can
                    // try another name.
                    dismiss();
                }
            }
        });

        // The spinner is shown before the request starts so a fast reply cannot dismiss it before
        // it appears.
        mProgressDialog.show();
        mCreateFolderTask.execute();
    }

    public void setOnFolderCreatedListener(OnFolderCreatedListener listener) {
        mListener = listener;
    }

    public void setFolderPath(String path) {
        mFolderPath = path;
    }


    public String getFolderPath() {
        return mFolderPath;
    }

    /**
     * Only stores the value; the positive click overwrites mFolderName with the text field, so
     * this does not prefill the input.
     */
    public void setFolderName(String name) {
        mFolderName = name;
    }
    
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * Converts the exception through ErrorMsg.handleError into a ConnectionInfo and shows it with
     * the same alert layout.
     */
    private void handleError(final Exception e) {
        handleError(ErrorMsg.handleError(e));
    }

    private void handleError(Common.ConnectionInfo info) {
        // mContext must be an Activity or this cast throws; the alert is skipped when the activity
        // is finishing so no window opens on a closing screen.
        if (((Activity) mContext).isFinishing()) {
            return;
        }

        String title = mContext.getString(R.string.str_tab_title_setting);
        String msg = mContext.getString(info.getStringResId());

        new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }

    private void handleError(Common.CoreFileConnectionInfo info) {
        if (((Activity) mContext).isFinishing()) {
            return;
        }

        String title = mContext.getString(R.string.str_tab_title_setting);
        String msg = mContext.getString(info.getStringResId());

        new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }

    /**
     * The dialog is built eagerly in the constructor, every setter writes straight into it, and
     * create() hands back that instance, so one Builder yields one dialog.
     */
    public static class Builder extends CustomAlertDialog.Builder {

        private Context mContext;
        private FolderCreateDialog mDialog;
        public Builder(Context context) {
            super(context);
            mContext = context;
            mDialog = new FolderCreateDialog(mContext);
            View layout = View.inflate(mContext, R.layout.widget_create_folder_dialog, null);
            mDialog.setView(layout);
            mDialog.mCreateFolder = (EditText) layout.findViewById(R.id.create_folder);

            // From Honeycomb on, the title goes to the layout's own title view and mOnShowListener
            // is installed; older versions hide the custom title panel and use the platform title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mDialog.mCustomTitle = (TextView) layout.findViewById(R.id.title);
                mDialog.setOnShowListener(mOnShowListener);
            } else {
                LinearLayout titlePanel = (LinearLayout) layout.findViewById(R.id.title_panel);
                titlePanel.setVisibility(View.GONE);
            }
        }

        @Override
        public FolderCreateDialog.Builder setTitle(int titleId) {
            setTitle(mContext.getString(titleId));
            return this;
        }

        @Override
        public FolderCreateDialog.Builder setTitle(CharSequence title) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mDialog.mCustomTitle.setText(title);
            } else {
                mDialog.setTitle(title);
            }
            return this;
        }

        @Override
        public FolderCreateDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getString(textId), listener);
        }

        @Override
        public FolderCreateDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // show() later replaces the positive button's click handling, so a listener given here
            // is not reached by clicks once the dialog is visible.
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }

        @Override
        public FolderCreateDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getString(textId), listener);
        }

        @Override
        public FolderCreateDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        @Override
        public FolderCreateDialog.Builder setIcon(int iconRes) {
            mDialog.setIcon(iconRes);
            return this;
        }

        @Override
        public FolderCreateDialog create() {
            return mDialog;
        }
    }
}

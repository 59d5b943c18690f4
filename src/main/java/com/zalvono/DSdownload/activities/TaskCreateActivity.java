/*
 * This screen, shown as a dialog-styled activity, takes one or more download links or local files
 * and sends them to a Download Station server as new tasks. It uses the older DownloadStationTask
 * API or the DownloadStation2Task API, depending on what WebAPI reports the server supports. On
 * resume it fetches the server's default destination into the shared TaskCreateModel, which the
 * folder picker and every create method also use. The view's listener drives the flow: a submit
 * goes through createTaskCompat, which checks and normalises the text and then picks one of four
 * create methods, while a file pick goes through onActivityResult, checkFileName and
 * chooseFileResult and appends the chosen path to the model's URL text. Every network request
 * shows the shared progress dialog and hides it on finish. Every create request closes the
 * activity when the server reports no error, and errors from all paths are shown through the view.
 */
package com.zalvono.DSdownload.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.fragments.FolderBrowserDialogFragment;
import com.zalvono.DSdownload.fragments.TaskFilesFragment;
import com.zalvono.DSdownload.models.TaskCreateModel;
import com.zalvono.DSdownload.net.CoreFileList;
import com.zalvono.DSdownload.net.DownloadStation2Task;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.DownloadStationTask;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.utils.FileUtils;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.TaskCreateView;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLS2TaskCreateListDataVo;
import com.zalvono.DSdownload.vos.DLS2TaskCreateResponseVo;
import com.zalvono.DSdownload.vos.DLSInfoConfigVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;

public class TaskCreateActivity extends AppCompatActivity implements FolderBrowserDialogFragment.FragmentListener {
    private static final String TAG = TaskCreateActivity.class.getSimpleName();
    public static final int REQUEST_CREATE_TASK = 1234;
    public static final int REQUEST_CHOOSE_FILE = 1235;
    /**
     * The latest request of each kind is kept so the progress dialog's cancel handler can abort
     * it; fetchConfig and the two createTask methods also abort an unfinished earlier request
     * before replacing it.
     */
    private DownloadStationInfo<DLSInfoConfigVo> mFetchConfigTask;
    private DownloadStationTask<BasicVo> mCreateDLSTask;
    private DownloadStation2Task<DLS2TaskCreateResponseVo> mCreateDLS2Task;
    /**
     * True when the launching intent's "type" extra equals "task" in any case; otherwise the
     * screen works with eMule links, which changes URL validation, the destination taken from the
     * config and the folder picker's mode.
     */
    private boolean mIsGeneralTask;
    /**
     * Read from the "needAuth" extra, defaulting to true; it is only passed to the view to show or
     * hide the credentials layout.
     */
    private boolean mNeedAuth;
    private ProgressDialog mProgressDialog;
    private TaskCreateView view;
    /**
     * Set while a picked file is being processed so that onResume, which runs after
     * onActivityResult, does not refetch the config; cleared when processing ends or when another
     * request code returns successfully.
     */
    private boolean mIsChoosingFile = false;
    /**
     * Singleton from TaskCreateModel.getInstance that holds the destination and the URL text this
     * activity reads and writes.
     */
    private TaskCreateModel model;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the dialog style applies to the window; large
        // screens get the plain dialog theme and others the mobile variant.
        if (getResources().getBoolean(R.bool.large_screen)) {
            setTheme(R.style.Theme_DSdownload_Dialog_Light);
        } else {
            setTheme(R.style.Theme_DSdownload_Dialog_Light_Mobile);
        }
        super.onCreate(savedInstanceState);
        // With the action bar hidden, the screen closes through the view's onFinish callback, the
        // home item or a successful create.
        ActionBar abar = getSupportActionBar();
        if (abar != null) {
            abar.hide();
        }
        // The intent must carry extras with a "type" string; without them getString or
        // equalsIgnoreCase throws a NullPointerException.
        Bundle extras = getIntent().getExtras();

        if (extras.getString("type").equalsIgnoreCase("task")) {
            mIsGeneralTask = true;
        } else {
            mIsGeneralTask = false;
        }
        mNeedAuth = extras.getBoolean("needAuth", true);
        model = TaskCreateModel.getInstance();
        view = (TaskCreateView) View.inflate(this, R.layout.activity_task_create, null);
        view.setIsGeneralTask(mIsGeneralTask);
        view.setAuthLayout(mNeedAuth);
        // File picking is offered only for general tasks and only on servers with Download Station
        // 2.
        if (mIsGeneralTask) {
           view.showSelectFiles(WebAPI.getInstance().isSupportedDownloadStation2());
        } else {
            view.showSelectFiles(false);
        }
        view.setViewListener(viewListener);
        setContentView(view);

        // One dialog is reused for the config fetch, task creation and file handling; cancelling
        // it aborts any of the three network requests still running.
        mProgressDialog = new ProgressDialog(TaskCreateActivity.this);
        mProgressDialog.setMessage(getString(R.string.str_loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mFetchConfigTask != null && !mFetchConfigTask.isComplete()) {
                    mFetchConfigTask.abort();
                }
                if (mCreateDLSTask != null && !mCreateDLSTask.isComplete()) {
                    mCreateDLSTask.abort();
                }
                if (mCreateDLS2Task != null && !mCreateDLS2Task.isComplete()) {
                    mCreateDLS2Task.abort();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while returning from the file picker, because fetchConfig calls model.setDest
        // and would overwrite a destination already chosen in the folder browser.
        if (!mIsChoosingFile) {
            // A destination is used only when both the Info API at its destination version and the
            // Core file API exist; otherwise no config is fetched and the model's destination is
            // left as it is.
            if (Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST) &&
                    Utils.isSupportedWebAPI("SYNO.Core.File", CoreFileList.API_VERSION)) {
                model.setSupportDest(true);
                fetchConfig();
            } else {
                model.setSupportDest(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog's window does not outlive the activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        view.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Asks the server for the Download Station config and stores a default destination in the
     * model: the general destination for general tasks, or the eMule destination when eMule is
     * enabled; with eMule disabled the view shows an error and the destination is not changed.
     */
    private void fetchConfig() {
        if (mFetchConfigTask != null) {
            if (!mFetchConfigTask.isComplete()) {
                mFetchConfigTask.abort();
            }
        }
        mFetchConfigTask = new DownloadStationInfo<>(
                DownloadStationInfo.Method.GET_CONFIG, DownloadStationInfo.API_VERSION_DOWNLOAD_DEST,
                DLSInfoConfigVo.class);
        mFetchConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSInfoConfigVo>() {
            @Override
            public void onComplete(DLSInfoConfigVo vo) {
                // A null response or missing data leaves the model untouched, while a server error
                // code is mapped to a ConnectionInfo and shown by the view.
                if (vo == null) {
                    return;
                }
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    Common.ConnectionInfo errInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errInfo);
                    return;
                }
                DLSInfoConfigVo.ConfigVo data = vo.getData();
                if (data == null) {
                    return;
                }

                String destination = data.getDefaultDestination();
                //handle default destination is null.
                if (TextUtils.isEmpty(destination)) {
                    destination = "/null";
                } else {
                    // Either way the stored value starts with "/": "downloads" becomes
                    // "/downloads", and the create methods later strip it back to "downloads".
                    if (!destination.startsWith("/")) {
                        destination = "/"+destination;
                    }
                }

                boolean isEmuleEnable = data.getEmuleEnabled();
                String emuleDestination = data.getEmuleDestination();

                // Same normalisation as the general destination above.
                if (TextUtils.isEmpty(emuleDestination)) {
                    emuleDestination = "/null";
                } else {
                    if (!emuleDestination.startsWith("/")) {
                        emuleDestination = "/"+emuleDestination;
                    }
                }

                if (mIsGeneralTask) {
                    model.setDest(destination);
                } else {
                    if (isEmuleEnable) {
                        model.setDest(emuleDestination);
                    } else {
                        view.errorEmuleDisabled();
                    }
                }
            }
        });
        mFetchConfigTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                TaskCreateActivity.this.handleError(e);
                Log.e(TAG, "fetchConfig: ", e);
            }
        });
        mFetchConfigTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                mProgressDialog.hide();
            }
        });
        mProgressDialog.show();
        mFetchConfigTask.execute();
    }

    /**
     * Sends one or more comma-joined URLs through the older task API. Credentials are sent only
     * when non-null, and the destination only when the model holds a non-empty one.
     */
    public void createTask(String url, String user, String passwd) {
        if (mCreateDLSTask != null) {
            if (!mCreateDLSTask.isComplete()) {
                mCreateDLSTask.abort();
            }
        }
        // Starts at the base version and moves to the destination version only when the same two
        // APIs that onResume checks are both present, so the version agrees with whether a
        // destination was fetched.
        int apiVersion = DownloadStationTask.API_VERSION;
        if (Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST)) {
            if (Utils.isSupportedWebAPI("SYNO.Core.File", CoreFileList.API_VERSION)) {
                apiVersion = DownloadStationTask.API_VERSION_DOWNLOAD_DEST;
            }
        }
        mCreateDLSTask = new DownloadStationTask<>(
                DownloadStationTask.Method.CREATE, apiVersion, BasicVo.class);

        mCreateDLSTask.setParam(new BasicKeyValuePair("uri", url));
        if (user != null) {
            mCreateDLSTask.setParam(new BasicKeyValuePair("username", user));
        }
        if (passwd != null) {
            mCreateDLSTask.setParam(new BasicKeyValuePair("password", passwd));
        }
        String dest = model.getDest();
        if (!TextUtils.isEmpty(dest)) {
            // The model keeps a leading slash, but the request sends the path without it.
            if (dest.startsWith("/")) {
                dest = dest.substring(1);
            }
            mCreateDLSTask.setParam(new BasicKeyValuePair("destination",dest));
        }

        mCreateDLSTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo vo) {
                // A response without an error closes the activity with no result set.
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    Common.ConnectionInfo errInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errInfo);
                } else {
                    finish();
                }
            }
        });
        mCreateDLSTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                TaskCreateActivity.this.handleError(e);
                Log.e(TAG, "createTask: ", e);
            }
        });
        mCreateDLSTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                mProgressDialog.hide();
            }
        });
        mProgressDialog.show();
        mCreateDLSTask.execute();
    }

    /**
     * Same request as createTask but for local file URLs: it sends no credentials, and the whole
     * URL string is also parsed into the file URI attached to the request.
     */
    public void createTaskWithLocalFile(String url) {
        if (mCreateDLSTask != null) {
            if (!mCreateDLSTask.isComplete()) {
                mCreateDLSTask.abort();
            }
        }
        int apiVersion = DownloadStationTask.API_VERSION;
        if (Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST)) {
            if (Utils.isSupportedWebAPI("SYNO.Core.File", CoreFileList.API_VERSION)) {
                apiVersion = DownloadStationTask.API_VERSION_DOWNLOAD_DEST;
            }
        }
        mCreateDLSTask = new DownloadStationTask<>(
                DownloadStationTask.Method.CREATE, apiVersion, BasicVo.class);

        mCreateDLSTask.setParam(new BasicKeyValuePair("uri", url));
        mCreateDLSTask.setFileUri(Uri.parse(url));
        String dest = model.getDest();
        if (!TextUtils.isEmpty(dest)) {
            if (dest.startsWith("/")) {
                dest = dest.substring(1);
            }
            mCreateDLSTask.setParam(new BasicKeyValuePair("destination",dest));
        }

        mCreateDLSTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo vo) {
                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    Common.ConnectionInfo errInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errInfo);
                } else {
                    finish();
                }
            }
        });
        mCreateDLSTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                TaskCreateActivity.this.handleError(e);
                Log.e(TAG, "createTask: ", e);
            }
        });
        mCreateDLSTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                mProgressDialog.hide();
            }
        });
        mProgressDialog.show();
        mCreateDLSTask.execute();
    }

    /**
     * Sends URLs through the Download Station 2 API, where each scalar parameter is JSON-encoded
     * with Gson, so the user name bob is sent as "bob" with the quotes, while the URL list is sent
     * as a JSON array.
     */
    public void create2Task(String urls, String user, String passwd, boolean create_list) {
        int apiVersion = DownloadStation2Task.API_VERSION;
        mCreateDLS2Task = new DownloadStation2Task<>(
                DownloadStation2Task.Method.CREATE, apiVersion, DLS2TaskCreateResponseVo.class);
        Gson gson = new Gson();
        if (user != null) {
            mCreateDLS2Task.setParam(new BasicKeyValuePair("username", gson.toJson(user)));
        }
        if (passwd != null) {
            mCreateDLS2Task.setParam(new BasicKeyValuePair("password", gson.toJson(passwd)));
        }
        // createTaskCompat escaped the commas inside each URL as %2C, so splitting on "," gives
        // back exactly its list; "a,b%2Cc" yields ["a","b%2Cc"]. Empty entries are skipped.
        String[] urlsArray = urls.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String url : urlsArray) {
            if (!TextUtils.isEmpty(url)) {
                jsonArray.put(url);
            }
        }
        mCreateDLS2Task.setParam(new BasicKeyValuePair("url", jsonArray.toString()));
        mCreateDLS2Task.setParam(new BasicKeyValuePair("type", gson.toJson(DownloadStation2Task.CREATE_TYPE.url.toString())));
        // Sent as the plain text true or false, not quoted like the other scalars.
        mCreateDLS2Task.setParam(new BasicKeyValuePair("create_list", Boolean.toString(create_list)));
        String dest = model.getDest();
        if (!TextUtils.isEmpty(dest)) {
            if (dest.startsWith("/")) {
                dest = dest.substring(1);
            }
            mCreateDLS2Task.setParam(new BasicKeyValuePair("destination", gson.toJson(dest)));
        }
        // Captured for the callback: the destination without its leading slash, or null or empty
        // when the model has none.
        final String fDest = dest;

        mCreateDLS2Task.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLS2TaskCreateResponseVo>() {
            @Override
            public void onComplete(DLS2TaskCreateResponseVo vo) {
                // When the server returns a non-empty array of lists, the activity finishes with
                // RESULT_OK and passes those lists, the destination and the DOWNLOAD show mode to
                // the caller; otherwise the usual error-or-finish handling below applies.
                DLS2TaskCreateListDataVo data = vo.getData();
                if (data != null) {
                    String[] lists = data.getLists();
                    String[] tasks = data.getTasks();
                    if (lists != null && lists.length > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putStringArray("lists", lists);
                        bundle.putString("destination", fDest);
                        bundle.putString("showmode", TaskFilesFragment.ShowMode.DOWNLOAD.toString());
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                }

                ErrorCodeVo error = vo.getError();
                if (error != null) {
                    Common.ConnectionInfo errInfo = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(errInfo);
                } else {
                    finish();
                }
            }
        });
        mCreateDLS2Task.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                TaskCreateActivity.this.handleError(e);
                Log.e(TAG, "create2Task: ", e);
            }
        });
        mCreateDLS2Task.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                mProgressDialog.hide();
            }
        });
        mProgressDialog.show();
        mCreateDLS2Task.execute();
    }

    /**
     * Local-file variant of create2Task: each comma-separated path is reduced to a tag, the hash
     * code of its file name as a decimal string, and the tags go in the "file" array while the
     * whole comma-joined string is set as the request's file URI.
     */
    public void create2TaskWithLocalFile(String files, boolean create_list) {
        int apiVersion = DownloadStation2Task.API_VERSION;
        mCreateDLS2Task = new DownloadStation2Task<>(
                DownloadStation2Task.Method.CREATE, apiVersion, DLS2TaskCreateResponseVo.class);

        String[] filesArray = files.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String filepath : filesArray) {
            if (!TextUtils.isEmpty(filepath)) {
                Uri uri = Uri.parse(filepath);
                File file = new File(uri.getPath());
                String fileTag = new HashCodeBuilder().append(file.getName()).toHashCode() +"";
                jsonArray.put(fileTag);
            }
        }
        Gson gson = new Gson();
        mCreateDLS2Task.setParam(new BasicKeyValuePair("file", jsonArray.toString()));
        mCreateDLS2Task.setParam(new BasicKeyValuePair("type",
                gson.toJson(DownloadStation2Task.CREATE_TYPE.file.toString())));
        mCreateDLS2Task.setParam(new BasicKeyValuePair("create_list", Boolean.toString(create_list)));
        mCreateDLS2Task.setFileUri(Uri.parse(files));
        String dest = model.getDest();
        if (!TextUtils.isEmpty(dest)) {
            if (dest.startsWith("/")) {
                dest = dest.substring(1);
            }
            mCreateDLS2Task.setParam(new BasicKeyValuePair("destination", gson.toJson(dest)));
        }

        final String fDest = dest;

        mCreateDLS2Task.setOnCompleteListener(
                new NetworkTask.OnCompleteListener<DLS2TaskCreateResponseVo>() {
                    @Override
                    public void onComplete(DLS2TaskCreateResponseVo vo) {
                        DLS2TaskCreateListDataVo data = vo.getData();
                        if (data != null) {
                            String[] lists = data.getLists();
                            String[] tasks = data.getTasks();
                            if (lists != null && lists.length > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putStringArray("lists", lists);
                                bundle.putString("destination", fDest);
                                bundle.putString("showmode", TaskFilesFragment.ShowMode.DOWNLOAD.toString());
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                                return;
                            }
                        }

                        ErrorCodeVo error = vo.getError();
                        if (error != null) {
                            Common.ConnectionInfo errInfo = Common.ConnectionInfo.fromId(error.getCode());
                            handleError(errInfo);
                        } else {
                            finish();
                        }
                    }
                });
        mCreateDLS2Task.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                TaskCreateActivity.this.handleError(e);
                Log.e(TAG, "create2Task: ", e);
                e.printStackTrace();
            }
        });
        mCreateDLS2Task.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                mProgressDialog.hide();
            }
        });
        mProgressDialog.show();
        mCreateDLS2Task.execute();
    }

    /**
     * Below KitKat it uses ACTION_GET_CONTENT inside a chooser and shows an alert when no app can
     * handle it; from KitKat on it uses ACTION_OPEN_DOCUMENT. The pick comes back in
     * onActivityResult under the given request code.
     */
    private void showFileChooser(String mimeType, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent target = new Intent(Intent.ACTION_GET_CONTENT);
            target.setType(mimeType);
            target.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(Intent.createChooser(target, ""), requestCode);
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(this)
                        .setTitle("File chooser")
                        .setMessage("Please install a File Manager.")
                        .setPositiveButton(R.string.str_ok, null).show();
            }
        } else {
            Intent target = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            target.addCategory(Intent.CATEGORY_OPENABLE);
            target.setType(mimeType);
            startActivityForResult(target, requestCode);
       }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled or failed picks skip this block and leave mIsChoosingFile unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_FILE:
                    Uri dataUri = result.getData();
                    String type = result.getType();
                    if (dataUri != null) {
                        // Set before checkFileName so the onResume that follows this callback
                        // skips the config fetch.
                        mIsChoosingFile = true;
                        checkFileName(dataUri, type);
                    }
                    break;
                default:
                    // Any other successful request code clears the flag.
                    mIsChoosingFile = false;
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * A content URI needs a lookup of its display name, done off the main thread; any other URI is
     * checked by its own string. A valid name leads to chooseFileResult and an invalid one to
     * chooseFileFail, which clears the choosing flag.
     */
    private void checkFileName(final Uri dataUri, final String type) {
        if (Utils.isLocalFileContentUrl(dataUri.toString())) {
            AsyncTask<Void, Void, String> task =  new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    String name = null;
                    try {
                        // Any failure leaves the name null, which isValidFileName rejects with the
                        // cannot-get-filename toast.
                        name = FileUtils.getDisplayName(TaskCreateActivity.this, dataUri, type, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return name;
                }

                @Override
                protected void onPostExecute(String result) {
                    mProgressDialog.hide();
                    if (isValidFileName(result)) {
                        chooseFileResult(dataUri, type, result);
                    } else {
                        chooseFileFail();
                    }
                }
            };
            task.execute();
            mProgressDialog.show();
        } else {
            String dataUrl = dataUri.toString();
            if (isValidFileName(dataUrl)) {
                chooseFileResult(dataUri, type, dataUrl);
            } else {
                chooseFileFail();
            }
        }
    }

    private void chooseFileFail() {
        mIsChoosingFile = false;
    }

    private void chooseFileDone() {
        mIsChoosingFile = false;
    }
    /**
     * Rejects a null or empty name first, then any name Utils.isValidDownloadStationFile refuses,
     * each with its own toast; only a name passing both checks returns true.
     */
    private boolean isValidFileName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            Toast.makeText(TaskCreateActivity.this,
                    R.string.str_error_cannot_get_filename_description, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!Utils.isValidDownloadStationFile(filename)) {
            Toast.makeText(TaskCreateActivity.this,
                    R.string.str_error_invalid_file_format_description, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Appends the chosen file to the model's URL text on a new line. A content URI is first copied
     * to a temporary file in the background and the copy's path is appended, while other URIs are
     * appended as they are. For example, the text "magnet:a" becomes
     * "magnet:a\n/copied/x.torrent"; an empty text gains a leading blank line, which
     * createTaskCompat later drops.
     */
    private void chooseFileResult(final Uri dataUri, final String type, String filename) {
        if (Utils.isLocalFileContentUrl(dataUri.toString())) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    return copyContentFile(dataUri, type);
                }

                @Override
                protected void onPostExecute(String result) {

                    // onPostExecute runs on the main thread, so the model and the toast can be
                    // used here.
                    String oldUrl = model.getUrl();
                    String newUrl = oldUrl + "\n" + result;
                    // A failed copy adds no line and is reported.
                    if (result != null)
                        model.setUrl(newUrl);
                    else
                        Toast.makeText(TaskCreateActivity.this, R.string.str_error_io, Toast.LENGTH_LONG).show();
                    // The flag is cleared after success, failure and cancellation alike, so a
                    // later resume fetches the config again.
                    chooseFileDone();
                    mProgressDialog.hide();
                }
                @Override
                protected void onCancelled() {
                    chooseFileDone();
                    mProgressDialog.hide();
                }
            };
            task.execute();
            Toast.makeText(TaskCreateActivity.this,
                    R.string.str_copy_file_to_temp_directory, Toast.LENGTH_LONG).show();
            mProgressDialog.show();
        } else {
            String dataUrl = dataUri.toString();
            String oldUrl = model.getUrl();
            String newUrl = oldUrl + "\n" + dataUrl;
            model.setUrl(newUrl);
            chooseFileDone();
        }
    }

    /**
     * Returns the decoded path of the copy, so "%20" becomes a space, or null when copying throws
     * for any reason.
     */
    private String copyContentFile(Uri uri, String type) {
        String copyPath = null;
        try {
            copyPath = FileUtils.copyContentFile(TaskCreateActivity.this, uri, type).toString();
            copyPath = Uri.decode(copyPath);
        } catch (Exception e) {
            e.printStackTrace();
            copyPath = null;
        }
        return copyPath;
    }

    /**
     * Checks the text against the task type, rejects a mix of URL kinds, escapes the text and
     * turns its lines into one comma-joined list, then picks the API version and the local-file or
     * remote variant.
     */
    protected void createTaskCompat(String url, String username, String password, boolean create_list) {
        Common.TasksType type = mIsGeneralTask ? Common.TasksType.TASKS_TYPE_GENERAL
                : Common.TasksType.TASKS_TYPE_EMULE;
        Common.ErrorInfo info = mIsGeneralTask ? Common.ErrorInfo.INVALID_DOWNLOAD_URLS
                : Common.ErrorInfo.INVALID_DOWNLOAD_ED2K_LINK;
        if (Utils.isValidUrls(type, url)) {
            if (Utils.isMixedUrls(type, url)) {
                handleError(Common.ErrorInfo.INVALID_MIX_URLS);
                return;
            }
            // The '%' signs are escaped before the commas are; in the other order the %2C just
            // inserted would turn into %252C. The local-file check runs once on the whole trimmed
            // text.
            if (Utils.isLocalFileUrl(url.trim())) {
                url = url.replace("%", "%25");
            }
            url = url.replace(",", "%2C");
            // For example, "a\n \nb,c" becomes "a\n \nb%2Cc", splits into three lines, loses the
            // blank one and is joined as "a,b%2Cc".
            String[] urlsArray = url.split("\n");
            List<String> listUrls = new ArrayList<>();
            for (String surl : urlsArray) {
                if (!surl.trim().equalsIgnoreCase("")) {
                    listUrls.add(surl);
                }
            }
            String urls = StringUtils.join(listUrls, ",");

            // Local-file detection runs on the joined list, so the whole batch goes to a single
            // variant.
            if (WebAPI.getInstance().isSupportedDownloadStation2()) {
                if (Utils.isLocalFileUrl(urls)) {
                    create2TaskWithLocalFile(urls, create_list);
                } else {
                    create2Task(urls, username, password, create_list);
                }
            } else {
                if (Utils.isLocalFileUrl(urls)) {
                    createTaskWithLocalFile(urls);
                } else {
                    createTask(urls, username, password);
                }
            }
        } else {
            handleError(info);
        }
    }

    @Override
    public void onFolderChosen(String id, String path) {
        model.setDest(path);
    }
    private void handleError(Common.ErrorInfo errInfo) {
        view.handleError(errInfo);
    }

    /**
     * The exception is first mapped to an ErrorInfo by ErrorMsg and then shown like any other
     * validation error.
     */
    private void handleError(Exception e) {
        handleError(ErrorMsg.handleError(e));
    }

    private void handleError(Common.ConnectionInfo errInfo) {
        view.handleError(errInfo);
    }
    /**
     * Links the view's buttons to this activity's actions; onCreateTask is the only path by which
     * a submit reaches the create methods.
     */
    protected final TaskCreateView.ViewListener viewListener = new TaskCreateView.ViewListener() {
        @Override
        public void onChooseFile() {
            showFileChooser("*/*", REQUEST_CHOOSE_FILE);
        }
        @Override
        public void onChooseDest() {
            FragmentManager fm = getSupportFragmentManager();
            FolderBrowserDialogFragment fragment = new FolderBrowserDialogFragment();
            fragment.setFragmentListener(TaskCreateActivity.this);
            Bundle args = new Bundle();
            // The folder browser is told whether this is an eMule task, which is the inverse of
            // mIsGeneralTask.
            args.putBoolean("isEmule", !mIsGeneralTask);
            fragment.setArguments(args);
            fragment.show(fm, FolderBrowserDialogFragment.class.getSimpleName());
        }
        @Override
        public void onCreateTask(String url, String username, String password, boolean create_list) {
            createTaskCompat(url, username, password, create_list);
        }

        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onLogout() {
            Utils.logout(TaskCreateActivity.this);
        }
    };
}

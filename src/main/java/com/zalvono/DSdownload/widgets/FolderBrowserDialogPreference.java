/*
 * A preference whose dialog lets the user browse remote folders and pick one as a destination.
 * Binding the dialog view wires the list, the create-folder button and the OK button, then starts
 * at "/" by loading the share list. Clicking a row either reloads the shares (for "/") or lists
 * that folder's subfolders, headed by a row that leads to the parent; mCurrentDest tracks the
 * folder on screen and goes to the listener when OK closes the dialog. Share and folder requests
 * use separate tasks, and an unfinished task of the same kind is aborted before a new one starts.
 * Errors appear in alert dialogs unless the hosting activity is finishing.
 */
package com.zalvono.DSdownload.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class FolderBrowserDialogPreference extends DialogPreference {

  private static final String TAG = FolderBrowserDialogPreference.class.getSimpleName();

  /**
   * Field initializers run after the super constructor has read the title attribute and before the
   * constructor body clears it, so the title is kept here for the custom title view.
   */
  private String mDialogTitle = super.getDialogTitle().toString();

  private TextView mChosenFolder;
  private ImageView mCreateFolder;
  private ListView mListView;
  private View mEmptyView;
  private TextView mCustomTitle;
  private LinearLayout mTitlePanel;
  private LinearLayout mPathPanel;

  private NetworkTask<Void, Void, CoreShareListVo> mFetchShareListTask;
  private NetworkTask<Void, Void, CoreFileListVo> mFetchFileListTask;

  private FolderListAdapter mAdapter;
  /**
   * The rows shown in the list, in click order, handed to the adapter by setFolders; the fetch
   * callbacks clear and refill it.
   */
  private List<FolderModel> mFolders;
  /**
   * The folder on screen; "/" means the share level, which isWritable rejects as a download path.
   */
  private String mCurrentDest;

  private OnChosenFolderChangeListener mListener;

  private Context mContext;

  public FolderBrowserDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    // From Honeycomb on, the built-in dialog title is removed and the title goes into the layout's
    // own title view, as in setDialogTitle below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      super.setDialogTitle(null);
    }

    mContext = context;
    setDialogLayoutResource(R.layout.widget_folder_list_dialog);
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);

    mListView = (ListView) view.findViewById(R.id.folder_list);
    mEmptyView = view.findViewById(R.id.empty_view);
    mTitlePanel = (LinearLayout) view.findViewById(R.id.title_panel);
    mCustomTitle = (TextView) view.findViewById(R.id.title);
    mPathPanel = (LinearLayout) view.findViewById(R.id.path_panel);
    mChosenFolder = (TextView) view.findViewById(R.id.path);
    mCreateFolder = (ImageView) view.findViewById(R.id.create_path);

    mPathPanel.setBackgroundResource(R.color.folder_bg_dark_gray);
    mAdapter = new FolderListAdapter(getContext());
    mListView.setAdapter(mAdapter);
    mListView.setEmptyView(mEmptyView);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The size check ignores a click on a row that the list no longer holds.
        if (mFolders != null && mFolders.size() > position) {
          FolderModel folder = mFolders.get(position);
          // A "/" row comes from the parent row of a top-level folder and leads back to the share
          // list, where no folder can be created.
          if (folder.getPath().equalsIgnoreCase("/")) {
            mCurrentDest = "/";
            mCreateFolder.setVisibility(View.INVISIBLE);
            fetchShareList();
          }
          else {
            mCurrentDest = folder.getPath();
            mCreateFolder.setVisibility(View.VISIBLE);
            fetchFolderList(mCurrentDest);
          }

          mChosenFolder.setText(mCurrentDest);
          // The old rows are removed at once so they cannot be clicked while the new list loads;
          // the fetch callback fills the list again.
          mFolders.clear();
          mAdapter.notifyDataSetChanged();
        }
      }
    });
    mCreateFolder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FolderCreateDialog dialog = new FolderCreateDialog.Builder(mContext)
            .setTitle(R.string.str_new_folder_title)
            .setPositiveButton(R.string.str_ok, null)
            .setNegativeButton(R.string.str_cancel, null)
            .create();

        // The new folder is created inside the folder on screen.
        dialog.setFolderPath(mCurrentDest);
        dialog.setOnFolderCreatedListener(new FolderCreateDialog.OnFolderCreatedListener() {
          @Override
          public void onFolderCreated(String newFolder) {
            mFolders.clear();
            mAdapter.notifyDataSetChanged();

            // Reloads the level on screen so the new folder shows up.
            if (!TextUtils.isEmpty(mCurrentDest) && !mCurrentDest.equalsIgnoreCase("/")) {
              fetchFolderList(mCurrentDest);
            }
            else {
              fetchShareList();
            }
          }
        });
        // Opens the keyboard at once for typing the folder name.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
      }
    });

    setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Preference runs onClick, which shows the dialog, before this listener, so getDialog
        // returns the open dialog and its buttons exist.
        AlertDialog dialog = (AlertDialog) getDialog();
        final Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          positiveBtn.setBackgroundResource(R.drawable.dsdownload_item_background_holo_light);
          negativeBtn.setBackgroundResource(R.drawable.dsdownload_item_background_holo_light);
        } else {
          // Before Honeycomb the built-in title is used, so the layout's title panel is hidden.
          mTitlePanel.setVisibility(View.GONE);
        }
        // Replacing the positive button's handler keeps the dialog open while the path is refused;
        // because the default handler no longer records the click, a positive result is reported
        // by calling onDialogClosed(true) directly.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Only the share level and an empty path are refused here; the fetches already limit
            // the rows to folders with write access.
            if (!isWritable(mCurrentDest)) {
              new CustomAlertDialog.Builder(mContext)
                  .setTitle(R.string.file_download_path)
                  .setMessage(R.string.no_write_permission)
                  .setPositiveButton(android.R.string.ok, null)
                  .show();
              return;
            } else {
              getDialog().dismiss();
              FolderBrowserDialogPreference.this.onDialogClosed(true);
            }
          }
        });
        return true;
      }
    });

    // On Honeycomb and later this writes to mCustomTitle, so it has to follow the findViewById
    // calls above.
    setDialogTitle(mDialogTitle);
    // Each time the view is bound, browsing restarts at the share level, replacing any path given
    // through setCurrentPath.
    mCurrentDest = "/";

    mCreateFolder.setVisibility(View.INVISIBLE);
    mChosenFolder.setText(mCurrentDest);

    // A fresh list each time the view is bound, just like the new adapter above.
    mFolders = new ArrayList<FolderModel>();
    if (!TextUtils.isEmpty(mCurrentDest) && !mCurrentDest.equalsIgnoreCase("/")) {
      fetchFolderList(mCurrentDest);
    }
    else {
      fetchShareList();
    }
  }

  /**
   * A dialog reopened from saved state, without a click on the preference, gets the same buttons
   * as one opened by a click.
   */
  @Override
  protected void showDialog(Bundle state) {
    super.showDialog(state);
    if (state != null) {
      getOnPreferenceClickListener().onPreferenceClick(this);
    }
  }

  public void setOnChosenFolderChangeListener(OnChosenFolderChangeListener listener) {
    mListener = listener;
  }

  /**
   * Only stores the path; the list and the shown path are not refreshed.
   */
  public void setCurrentPath(String path) {
    mCurrentDest = path;
  }

  public String getCurrentPath() {
    return mCurrentDest;
  }

  @Override
  public void setDialogTitle(CharSequence dialogTitle) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mCustomTitle.setText(dialogTitle);
    }
    else {
      super.setDialogTitle(dialogTitle);
    }
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // The listener hears only a positive close, and gets the folder on screen at that moment.
    if (positiveResult) {
      if (mListener != null) {
        mListener.onFolderChosen(mCurrentDest);
      }
    }

    super.onDialogClosed(positiveResult);
  }

  private void fetchShareList() {
    // Only an unfinished share request is aborted; a pending folder request keeps running.
    if (mFetchShareListTask != null && !mFetchShareListTask.isComplete()) {
      mFetchShareListTask.abort();
    }

    mFetchShareListTask = new CoreFileList<CoreShareListVo>(
        CoreFileList.Method.LIST, CoreFileList.API_VERSION, CoreShareListVo.class);
    // Asks for directories at the root, sorted by name in ascending order, with permission details
    // added.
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
      public void onComplete(CoreShareListVo response) {
        // A null response is ignored and leaves the list empty.
        if (response == null) {
          return;
        }

        ErrorCodeVo error = response.getError();
        if (error != null) {
          int code = error.getCode();
          // The numeric code is mapped to a CoreFileConnectionInfo, which supplies the message
          // string.
          Common.CoreFileConnectionInfo info = Common.CoreFileConnectionInfo.fromId(code);
          handleError(info);

          Log.e(TAG, "fetchShareList failed with error: " + code);
          return;
        }

        mFolders.clear();
        List<CoreShareListVo.ShareVo> shares = response.getData();
        if (shares == null) {
          return;
        }

        for (CoreShareListVo.ShareVo share : shares) {
          // Only shares whose right is "RW" (compared without case) are kept; any other value is
          // skipped.
          if (!share.getRight().equalsIgnoreCase("RW")) {
            continue;
          }

          FolderModel model = new FolderModel();
          model.setName(share.getText());
          model.setPath(share.getSPath());
          mFolders.add(model);
        }

        // Tells the adapter the rows belong to the "/" level.
        mAdapter.setFolders("/", mFolders);
        mAdapter.notifyDataSetChanged();
      }
    });
    // The empty view serves as a loading indicator: shown just before execute and hidden when the
    // task finishes.
    mFetchShareListTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
      @Override
      public void onFinish() {
        mEmptyView.setVisibility(View.INVISIBLE);
      }
    });

    mEmptyView.setVisibility(View.VISIBLE);
    mFetchShareListTask.execute();
  }

  private void fetchFolderList(final String folder) {
    // As with shares, only an unfinished folder request is aborted.
    if (mFetchFileListTask != null && !mFetchFileListTask.isComplete()) {
      mFetchFileListTask.abort();
    }

    mFetchFileListTask = new CoreFileList<CoreFileListVo>(
        CoreFileList.Method.LIST, CoreFileList.API_VERSION, CoreFileListVo.class);
    mFetchFileListTask.setParam(new BasicKeyValuePair("folder_path", folder));
    mFetchFileListTask.setParam(new BasicKeyValuePair("filetype", "dir"));
    mFetchFileListTask.setParam(new BasicKeyValuePair("needrw", "true"));
    mFetchFileListTask.setParam(new BasicKeyValuePair("sort_by", "name"));
    mFetchFileListTask.setParam(new BasicKeyValuePair("sort_direction", "asc"));
    mFetchFileListTask.setParam(new BasicKeyValuePair("additional", "[\"perm\"]"));
    mFetchFileListTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
      @Override
      public void onException(Exception e) {
        // With no finish listener on this task, the loading view is hidden in both the exception
        // and the completion callbacks.
        mEmptyView.setVisibility(View.INVISIBLE);
        Log.e(TAG, "fetchFolderList: ", e);
        handleError(e);
      }
    });
    mFetchFileListTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<CoreFileListVo>() {
      @Override
      public void onComplete(CoreFileListVo response) {
        mEmptyView.setVisibility(View.INVISIBLE);

        if (response == null) {
          return;
        }

        ErrorCodeVo error = response.getError();
        if (error != null) {
          int code = error.getCode();
          Log.e(TAG, "fetchFileList failed with error: " + code);
          Common.CoreFileConnectionInfo info = Common.CoreFileConnectionInfo.fromId(code);
          // An invalid path is not reported; browsing falls back to the share level instead.
          if (info == Common.CoreFileConnectionInfo.WEBAPI_CORE_ERR_FILE_INVALID_PATH) {
            mCurrentDest = "/";
            mChosenFolder.setText(mCurrentDest);
            mCreateFolder.setVisibility(View.INVISIBLE);
            // Shown again because it was hidden at the top of this callback, before the share
            // fetch starts.
            mEmptyView.setVisibility(View.VISIBLE);
            fetchShareList();
          }
          else {
            handleError(info);
          }
          return;
        }

        CoreFileListVo.FilesVo vos = response.getData();
        if (vos == null) {
          return;
        }

        mFolders.clear();
        List<CoreFileListVo.FileVo> files = vos.getFiles();
        if (files == null) {
          return;
        }

        for (CoreFileListVo.FileVo file : files) {
          // A folder is kept when it has no additional data, no permission data or no ACL, or when
          // its ACL grants append, exec, read and write; an ACL with read and write but no exec
          // drops the folder.
          CoreFileAdditionalVo additionalVo = file.getAdditional();

          if (additionalVo != null) {
            CoreFileAdditionalVo.PermVo permVo = additionalVo.getPerm();
            if (permVo != null) {
              CoreFileAdditionalVo.AclVo acl = permVo.getAcl();
              if (acl == null ||
                  (acl.isAppend() && acl.isExec() && acl.isRead() && acl.isWrite())) {
                FolderModel model = new FolderModel();
                model.setName(file.getName());
                model.setPath(file.getPath());
                mFolders.add(model);
              }
            }else {
              FolderModel model = new FolderModel();
              model.setName(file.getName());
              model.setPath(file.getPath());
              mFolders.add(model);
            }
          }else {
            FolderModel model = new FolderModel();
            model.setName(file.getName());
            model.setPath(file.getPath());
            mFolders.add(model);
          }
        }

        // A parent row is put first so the user can go back up one level.
        FolderModel previous = new FolderModel();
        previous.setName(mContext.getString(R.string.previous_page));
        // Skip the last level
        String parent = folder.substring(0, folder.lastIndexOf("/"));
        // Reach to the root, display share level
        if (TextUtils.isEmpty(parent)) {
          parent = "/";
        }
        previous.setPath(parent);
        mFolders.add(0, previous);

        // The adapter receives the folder on screen together with the rows.
        mAdapter.setFolders(folder, mFolders);
        mAdapter.notifyDataSetChanged();
      }
    });

    mEmptyView.setVisibility(View.VISIBLE);
    mFetchFileListTask.execute();
  }

  private boolean isWritable(String destDir) {
    // Returns false only for an empty path or "/".
    return !TextUtils.isEmpty(destDir) && !destDir.equalsIgnoreCase("/");
  }

  private void handleError(Exception e) {
    // ErrorMsg maps the exception to a ConnectionInfo whose message is shown by the overload
    // below.
    Common.ConnectionInfo info = ErrorMsg.handleError(e);
    handleError(info);
  }

  private void handleError(Common.ConnectionInfo info) {
    // The context is cast to Activity, so this preference needs an Activity context; no dialog is
    // shown while the activity is finishing.
    if (((Activity) mContext).isFinishing()) {
      return;
    }

    String title = mContext.getString(R.string.str_tab_title_setting);
    String message = mContext.getString(info.getStringResId());
    new CustomAlertDialog.Builder(mContext)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.str_yes, null)
        .show();
  }

  /**
   * Same as the ConnectionInfo overload, but for file-service error codes.
   */
  private void handleError(Common.CoreFileConnectionInfo info) {
    if (((Activity) mContext).isFinishing()) {
      return;
    }

    String title = mContext.getString(R.string.str_tab_title_setting);
    String message = mContext.getString(info.getStringResId());
    new CustomAlertDialog.Builder(mContext)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.str_yes, null)
        .show();
  }

  /**
   * Called with the folder on screen when the dialog closes with a positive result.
   */
  public interface OnChosenFolderChangeListener {
    public void onFolderChosen(String path);
  }
}

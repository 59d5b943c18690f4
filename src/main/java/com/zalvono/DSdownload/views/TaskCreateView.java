/*
 * Form for creating a download task that mirrors TaskCreateModel and sends user input back through
 * ViewListener. onFinishInflate finds the views, wires input handlers and registers five model
 * listeners, then bind copies url, username, password and destination from the model into the
 * fields. The URL field's text decides whether the create button is enabled, and pressing it
 * passes the raw field values plus the select-files checkbox to onCreateTask. The select-files
 * choice is stored in DownloadSharedPreferences. setIsGeneralTask switches between a general
 * URL-or-file mode and an ed2k mode, and destroy unregisters the model listeners.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.models.TaskCreateModel;
import com.zalvono.DSdownload.utils.DownloadSharedPreferences;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

public class TaskCreateView extends ScrollView {
    private static final String TAG = "TaskCreateView";

    private Context mContext;

    private TaskCreateModel model;
    private ViewListener viewListener;

    public void setViewListener(ViewListener listener) {
        viewListener = listener;
    }

    private EditText mUrl;
    private EditText mUsername;
    private EditText mPasswd;
    private TextView mDest;
    private TextView mTypeHint;
    private TextView mTaskHint;
    private Button mCreateBtn;
    /**
     * Optional add-file view; findViewById may return null for it, so every use is guarded.
     */
    private View mAddView;

    private LinearLayout mAuthLayout;
    private CheckBox mNeedAuth;

    private LinearLayout mSelectFilesLayout;
    private CheckBox mNeedSelectFiles;

    /**
     * Records the last mode passed to setIsGeneralTask.
     */
    private boolean mIsGeneralTask;

    /**
     * View change listeners
     */
    public EventListener urlListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // A model change to any one field rewrites all the fields and the destination,
            // replacing whatever the user had typed.
            bind();
        }
    };

    public EventListener usernameListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    public EventListener passwdListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    public EventListener supportDestListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Only the destination's visibility changes here; its text is refreshed by
            // destListener or bind.
            if (model.supportDest()) {
                mDest.setVisibility(View.VISIBLE);
            } else {
                mDest.setVisibility(View.GONE);
            }
        }
    };

    public EventListener destListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bindDest();
        }
    };

    /**
     * Creates the view when it is inflated from an XML layout.
     */
    public TaskCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // The model is taken in the constructor so the listener fields and destroy can use it
        // before or after inflation.
        model = TaskCreateModel.getInstance();
    }

    /**
     * Must mirror the five addListener calls in onFinishInflate, with the same event names and
     * listener objects.
     */
    public void destroy() {
        model.removeListener("urlChanged", urlListener);
        model.removeListener("usernameChanged", usernameListener);
        model.removeListener("passwdChanged", passwdListener);
        model.removeListener("supportDest", supportDestListener);
        model.removeListener("destChanged", destListener);
    }

    /**
     * Populates the view based on the model object
     */
    private void bind() {
        // setText also runs the URL TextWatcher, so the create button's enabled state follows the
        // model's URL.
        mUrl.setText(model.getUrl());

        mUsername.setText(model.getUsername());
        mPasswd.setText(model.getPasswd());
        bindDest();
    }

    private void bindDest() {
        // A destination of "/null" in any case is shown as the select-share warning text instead
        // of the path.
        if (model.getDest().equalsIgnoreCase("/null")) {
            mDest.setText(mContext.getString(R.string.str_download_warning_select_share));
        } else {
            mDest.setText(model.getDest());
        }
    }

    /**
     * Called after the view has been inflated from XML
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        /*
         * Get the references of views
         */
        mAddView = findViewById(R.id.upload_file);
        if (mAddView != null) {
            mAddView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewListener.onChooseFile();
                }
            });
        }
        mTypeHint = (TextView)findViewById(R.id.input_url_type);
        mTaskHint = (TextView)findViewById(R.id.task_hint);
        mUrl = (EditText)findViewById(R.id.task_url);
        mAuthLayout = (LinearLayout)findViewById(R.id.auth_layout);
        mNeedAuth = (CheckBox)findViewById(R.id.need_auth);
        mSelectFilesLayout = (LinearLayout)findViewById(R.id.select_files_layout);
        mNeedSelectFiles = (CheckBox)findViewById(R.id.need_select_files);
        mUsername = (EditText)findViewById(R.id.username);
        mPasswd = (EditText)findViewById(R.id.passwd);
        mDest = (TextView)findViewById(R.id.path);
        mCreateBtn = (Button)findViewById(R.id.create_btn);
        mPasswd.setTypeface(Typeface.DEFAULT);

        // The toolbar is expected in the layout; its back navigation ends the screen through
        // onFinish.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_add);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewListener.onFinish();
            }
        });

        // add listener
        mUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String url = s.toString();
                // Whitespace-only input counts as empty: "   " trims to "" and disables the
                // button, while " x " enables it.
                if (url == null || url.trim().equalsIgnoreCase("")) {
                    mCreateBtn.setEnabled(false);
                    mCreateBtn.setClickable(false);
                    mCreateBtn.setTextColor(getResources().getColor(R.color.create_task_text_invalid_gray));
                } else {
                    mCreateBtn.setEnabled(true);
                    mCreateBtn.setClickable(true);
                    mCreateBtn.setTextColor(getResources().getColor(R.color.create_text_task_valid_black));
                }
            }
        });
        mDest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewListener.onChooseDest();
            }
        });
        // Only hides or shows the credential fields; their contents are still read and sent on
        // create whatever the checkbox state.
        mNeedAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mUsername.setVisibility(VISIBLE);
                    mPasswd.setVisibility(VISIBLE);
                } else {
                    mUsername.setVisibility(GONE);
                    mPasswd.setVisibility(GONE);
                }
            }
        });

        DownloadSharedPreferences shared = DownloadSharedPreferences.getInstance(mContext);
        boolean needSelectFiles = shared.needSelectFiles();
        // The stored value is applied before the change listener is attached, so this initial
        // setChecked does not write the preference back.
        mNeedSelectFiles.setChecked(needSelectFiles);
        mNeedSelectFiles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadSharedPreferences shared = DownloadSharedPreferences.getInstance(mContext);
                shared.setNeedSelectFiles(isChecked);
            }
        });

        mCreateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are passed untrimmed, exactly as typed.
                String url = mUrl.getText().toString();
                String username = mUsername.getText().toString();
                String passwd = mPasswd.getText().toString();

                boolean needSelectFiles = mNeedSelectFiles.isChecked();
                viewListener.onCreateTask(url, username, passwd, needSelectFiles);
            }
        });

        // Registration comes after all views are found because the listeners write to them; bind
        // then loads the current model state.
        model.addListener("urlChanged", urlListener);
        model.addListener("usernameChanged", usernameListener);
        model.addListener("passwdChanged", passwdListener);
        model.addListener("supportDest", supportDestListener);
        model.addListener("destChanged", destListener);
        bind();
    }

    /**
     * Callbacks for view
     */
    public interface ViewListener {
        void onCreateTask(String url, String username, String passwd, boolean needSelectFiles);

        void onFinish();

        void onLogout();

        void onChooseDest();

        void onChooseFile();
    }

    /**
     * Each call shows a new dialog; the positive button logs out only when Utils.shouldLogout says
     * the connection error requires it.
     */
    public void handleError(final Common.ConnectionInfo connInfo) {
        if (((Activity)mContext).isFinishing()) {
            return;
        }
        String title = mContext.getString(R.string.str_tab_title_task);
        String message = mContext.getString(connInfo.getStringResId());
        new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.shouldLogout(connInfo)) {
                            viewListener.onLogout();
                        }
                    }
                })
                .show();
    }

    /**
     * Informational only: the positive button has no action beyond closing the dialog.
     */
    public void handleError(final Common.ErrorInfo info) {
        if (((Activity)mContext).isFinishing()) {
            return;
        }
        String title = mContext.getString(R.string.str_tab_title_task);
        String message = mContext.getString(info.getStringResId());
        new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }

    /**
     * Unlike handleError, this does not check whether the Activity is finishing.
     */
    public void errorEmuleDisabled() {
        String title = mContext.getString(R.string.str_tab_title_task);
        String message = mContext.getString(R.string.str_error_emule_disabled);
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewListener.onFinish();
                    }
                })
                .create();
        // The dismiss listener makes every way of closing the dialog end the screen, not only the
        // positive button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                viewListener.onFinish();
            }
        });
        dialog.show();
    }

    /**
     * Needs the views found in onFinishInflate. General mode shows the URL-or-file hints, the auth
     * section and the add-file view; otherwise the ed2k hints are shown and the auth section and
     * add-file view are hidden.
     */
    public void setIsGeneralTask(boolean isGeneralTask) {
        mIsGeneralTask = isGeneralTask;
        if (mIsGeneralTask) {
            mTypeHint.setText(R.string.str_add_task_url_type);
            mTaskHint.setText(R.string.str_add_task_enter_url_or_file);
            mAuthLayout.setVisibility(VISIBLE);
            if (mAddView != null) {
                mAddView.setVisibility(View.VISIBLE);
            }
        } else {
            mTypeHint.setText(R.string.str_add_task_ed2k_type);
            mTaskHint.setText(R.string.str_add_task_enter_url);
            mAuthLayout.setVisibility(GONE);
            if (mAddView != null) {
                mAddView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can override the auth visibility chosen by setIsGeneralTask when called after it.
     */
    public void setAuthLayout(boolean visible) {
        if (visible) {
            mAuthLayout.setVisibility(VISIBLE);
        } else {
            mAuthLayout.setVisibility(GONE);
        }
    }

    /**
     * Hiding the layout does not clear the checkbox; its value is still sent on create.
     */
    public void showSelectFiles(boolean show) {
        if (show) {
            mSelectFilesLayout.setVisibility(View.VISIBLE);
        } else {
            mSelectFilesLayout.setVisibility(View.GONE);
        }
    }
}

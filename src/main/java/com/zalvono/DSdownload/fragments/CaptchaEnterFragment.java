/*
 * Dialog that loads the captcha image the server holds for one task, named by the "taskId"
 * argument, and submits the code the user types, both through DownloadStation2Captcha requests.
 * The image is fetched on every onStart, where the OK button is also given a handler that sends
 * the code without closing the dialog. The dialog dismisses itself only after the server answers
 * without an error. Requests still running are aborted in onStop. Any failure shows a separate
 * alert with the message of a Common.ConnectionInfo.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.net.DownloadStation2Captcha;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

/**
 * Shows the captcha image the NAS holds for a task and sends the code the user reads from it.
 */
public class CaptchaEnterFragment extends DialogFragment {
    public static final String TAG = CaptchaEnterFragment.class.getSimpleName();

    /**
     * Read once from the arguments in onCreate, then sent as "id" with both requests.
     */
    private String mTaskId;
    private ImageView mCaptchaImage;
    private EditText mCaptchaCode;

    /**
     * Kept so onStop can abort them, and so setCaptcha can abort a submit that is still running.
     */
    private NetworkTask<Void, Void, Bitmap> mFetchCaptchaTask;
    private NetworkTask<Void, Void, BasicVo> mSetCaptchaTask;

    public static CaptchaEnterFragment newInstance(String taskId) {
        CaptchaEnterFragment fragment = new CaptchaEnterFragment();
        Bundle args = new Bundle();
        args.putString("taskId", taskId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment arguments survive recreation, so the id is still there after the dialog is
        // restored.
        mTaskId = getArguments().getString("taskId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = View.inflate(getActivity(), R.layout.widget_captcha_dialog, null);
        mCaptchaImage = (ImageView) layout.findViewById(R.id.captcha_image);
        mCaptchaCode = (EditText) layout.findViewById(R.id.captcha_code);
        // The OK button gets a null listener here; its real handler is attached in onStart.
        return new CustomAlertDialog.Builder(getActivity())
                .setView(layout)
                .setTitle(R.string.str_enter_captcha)
                .setPositiveButton(R.string.str_ok, null)
                .setNegativeButton(R.string.str_cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns the dialog built in onCreateDialog, so this cast holds.
        CustomAlertDialog dialog = (CustomAlertDialog) getDialog();
        // The dialog stays open until the NAS accepts the code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed; an empty code is still sent.
                setCaptcha(mCaptchaCode.getText().toString().trim());
            }
        });
        // Runs on every onStart, after onStop has aborted any fetch that was still running, so
        // coming back to the dialog loads a fresh image.
        fetchCaptcha();
    }

    @Override
    public void onStop() {
        // Only a request still running is aborted; a finished one needs nothing.
        if (mFetchCaptchaTask != null && !mFetchCaptchaTask.isComplete()) {
            mFetchCaptchaTask.abort();
        }
        if (mSetCaptchaTask != null && !mSetCaptchaTask.isComplete()) {
            mSetCaptchaTask.abort();
        }
        super.onStop();
    }

    private void fetchCaptcha() {
        // The third argument picks the result type, Bitmap here, matching the task's declared
        // result and what onComplete receives.
        mFetchCaptchaTask = new DownloadStation2Captcha<>(DownloadStation2Captcha.Method.DOWNLOAD,
                DownloadStation2Captcha.API_VERSION, Bitmap.class);
        mFetchCaptchaTask.setParam(new BasicKeyValuePair("id", mTaskId));
        mFetchCaptchaTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<Bitmap>() {
            @Override
            public void onComplete(Bitmap bitmap) {
                mCaptchaImage.setImageBitmap(bitmap);
            }
        });
        mFetchCaptchaTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "fetchCaptcha: ", e);
                // ErrorMsg.handleError maps the exception to a ConnectionInfo, whose string
                // resource becomes the alert's message.
                handleError(ErrorMsg.handleError(e));
            }
        });
        mFetchCaptchaTask.execute();
    }

    private void setCaptcha(String code) {
        // A tap while a submit is still running aborts it first, so only one submit runs at a
        // time.
        if (mSetCaptchaTask != null && !mSetCaptchaTask.isComplete()) {
            mSetCaptchaTask.abort();
        }

        mSetCaptchaTask = new DownloadStation2Captcha<>(DownloadStation2Captcha.Method.SET,
                DownloadStation2Captcha.API_VERSION, BasicVo.class);
        mSetCaptchaTask.setParam(new BasicKeyValuePair("id", mTaskId));
        mSetCaptchaTask.setParam(new BasicKeyValuePair("captcha", code));
        mSetCaptchaTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo result) {
                // A null result is ignored: the dialog stays open and no message is shown.
                if (result == null) {
                    return;
                }
                // An error object in the answer means the server refused the code. Its numeric
                // code is mapped to a ConnectionInfo for the message, and the dialog stays open
                // for another try.
                ErrorCodeVo error = result.getError();
                if (error != null) {
                    handleError(Common.ConnectionInfo.fromId(error.getCode()));
                } else {
                    // Only an answer without an error closes the captcha dialog.
                    dismiss();
                }
            }
        });
        mSetCaptchaTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "setCaptcha: ", e);
                handleError(ErrorMsg.handleError(e));
            }
        });
        mSetCaptchaTask.execute();
    }

    private void handleError(Common.ConnectionInfo errInfo) {
        Activity activity = getActivity();
        // Callbacks can arrive after the fragment is detached or while the activity is closing;
        // with no live activity to show an alert on, the error is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A separate alert opens on top of the captcha dialog, which stays open; the alert's
        // single button only closes it.
        new CustomAlertDialog.Builder(activity)
                .setTitle(R.string.str_enter_captcha)
                .setMessage(errInfo.getStringResId())
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }
}

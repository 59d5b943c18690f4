/*
 * Acts as an invisible relay: each resume turns the current intent into a new intent aimed at a
 * target action in this app, carrying over its extras. onNewIntent replaces the stored intent so a
 * relaunch is handled on the next resume. onResume clears the stored intent after starting the
 * target, so a later resume with no new intent finishes instead of forwarding again. A logout
 * request starts an asynchronous logout call whose outcome is only logged.
 */
package com.zalvono.DSdownload.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.net.APIAuth;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.vos.LoginVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards its intent to the "redirect" target (the login screen by default), logging out first when asked,
 * and finishes when it gets an "exit" request.
 */
public class EmptyGuardActivity extends Activity {
    private static final String TAG = "EmptyGuardActivity";

    private static final String SESSION = "session";

    /**
     * Latest logout call; kept so that an unfinished one can be aborted before a new one starts.
     */
    private NetworkTask<Void, Void, LoginVo> mLogoutTask;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // An "exit" extra with any value finishes the activity without forwarding.
        if (intent == null || intent.getStringExtra("exit") != null) {
            this.finish();
            return;
        }

        String logout = intent.getStringExtra("logout");
        if (logout != null) {
            // The logout runs in the background while forwarding continues immediately; the
            // forward does not wait for its result.
            doLogout();
        }

        Bundle extras = intent.getExtras();

        String targetActivityName = intent.getStringExtra("redirect");
        if (targetActivityName == null) {
            targetActivityName = getDefaultTargetActivityName();
        }

        // The target name is used as an intent action and restricted to this package, so only this
        // app's activities can match it.
        Intent activityIntent = new Intent(targetActivityName);
        activityIntent.setPackage(getPackageName());
        if (extras != null) {
            // The "redirect" key is removed so it is not passed on to the target; other extras,
            // including "logout", pass through unchanged.
            extras.remove("redirect");
            activityIntent.putExtras(extras);
        }

        startActivity(activityIntent);
        setIntent(null);
    }

    public void doLogout() {
        if (mLogoutTask != null && !mLogoutTask.isComplete()) {
            mLogoutTask.abort();
        }

        mLogoutTask = new APIAuth<>(APIAuth.Method.LOGOUT, LoginVo.class);
        List<BasicKeyValuePair> logoutParams = new ArrayList<>();

        logoutParams.add(new BasicKeyValuePair(SESSION, "DownloadStation"));
        mLogoutTask.setParams(logoutParams);

        mLogoutTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LoginVo>() {
            @Override
            public void onComplete(LoginVo data) {
                // A null result is ignored, and an error code is only mapped and logged, with no
                // retry or message shown to the user.
                if (data == null) {
                    return;
                }

                ErrorCodeVo errorVo = data.getError();
                if (errorVo != null) {
                    Common.ConnectionInfo info = Common.ConnectionInfo.fromId(errorVo.getCode());
                    Log.e(TAG, Integer.toString(info.getId()));
                }
            }
        });
        mLogoutTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "doLogout: ", e);
            }
        });

        mLogoutTask.execute();
    }

    private String getDefaultTargetActivityName() {
        return "com.zalvono.DSdownload.LOGIN";
    }
}

/*
 * Stand-in for the maker's library: an Application that counts its started activities and tells
 * its listeners onForeground when the first one starts and onBackground when the last one stops.
 */
package com.zalvono.sylib.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FgBgApplication extends Application {
    private final List<ForegroundBackgroundListener> mListeners = new ArrayList<>();
    private int mStarted;

    public interface ForegroundBackgroundListener {
        void onForeground();

        void onBackground();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (mStarted++ == 0) {
                    for (ForegroundBackgroundListener listener : mListeners) {
                        listener.onForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--mStarted == 0) {
                    for (ForegroundBackgroundListener listener : mListeners) {
                        listener.onBackground();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void registerForegroundBackgroundListener(ForegroundBackgroundListener listener) {
        mListeners.add(listener);
    }
}

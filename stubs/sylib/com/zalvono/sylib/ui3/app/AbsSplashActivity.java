/*
 * Stand-in for the maker's library: a splash screen base; here only its AsyncThreadWork is used,
 * an AsyncTask that runs doThreadWork on a worker thread and hands the result to the listener on
 * the main thread (null when the work threw).
 */
package com.zalvono.sylib.ui3.app;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public abstract class AbsSplashActivity extends FragmentActivity {

    public static abstract class AsyncThreadWork<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        private OnCompleteListener<Result> mListener;

        public interface OnCompleteListener<T> {
            void onComplete(T result);
        }

        protected abstract Result doThreadWork() throws Exception;

        public void setOnCompleteListener(OnCompleteListener<Result> listener) {
            mListener = listener;
        }

        @Override
        protected Result doInBackground(Params... params) {
            try {
                return doThreadWork();
            } catch (Exception e) {
                Log.e("AsyncThreadWork", "doThreadWork", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            if (mListener != null) {
                mListener.onComplete(result);
            }
        }
    }
}

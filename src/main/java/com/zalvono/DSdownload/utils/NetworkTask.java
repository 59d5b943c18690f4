/*
 * Base class for AsyncTask jobs that run doNetworkAction in the background with a list of
 * key-value parameters and then report back on the UI thread. On success the result goes to
 * onPostSuccess and the complete listener. When an exception was stored, it goes to onPostFault
 * and the exception listener instead, and the finish listener is called afterwards in both cases.
 * If no network is connected before the task starts, the task aborts itself, so AsyncTask skips
 * onPostExecute.
 */
package com.zalvono.DSdownload.utils;

import android.os.AsyncTask;

import com.zalvono.DSdownload.App;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylib.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class of network task
 */
public abstract class NetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Set by doInBackground on failure or by setException; a non-null value selects the fault path
     * in onPostExecute.
     */
    private Exception exception;
    private boolean isComplete = false;
    private boolean isAborted = false;

    private List<BasicKeyValuePair> params = new ArrayList<BasicKeyValuePair>();
    private OnCompleteListener<Result> completeListener;
    private OnExceptionListener exceptionListener;
    private OnFinishListener finishListener;

    protected void onPostSuccess(Result result) {
    }

    protected void onPostFault(Exception exception) {
    }

    protected abstract Result doNetworkAction(List<BasicKeyValuePair> params) throws Exception;

    public interface OnExceptionListener {

        void onException(Exception e);
    }

    @SuppressWarnings("unused")
    public interface OnCompleteListener<Result> {

        void onComplete(Result result);
    }

    public interface OnFinishListener {

        void onFinish();
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isAborted() {
        return isAborted;
    }

    public List<BasicKeyValuePair> getParams() {
        return params;
    }

    @SuppressWarnings("unused")
    public void setOnCompleteListener(OnCompleteListener<Result> completeListener) {
        this.completeListener = completeListener;
    }

    @SuppressWarnings("unused")
    public void setOnExceptionListener(OnExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    @SuppressWarnings("unused")
    public void setOnFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @SuppressWarnings("unchecked")
    public void execute() {
        // Passes two nulls as the varargs; doInBackground ignores them and uses the params list
        // instead.
        execute(null, null);
    }

    /**
     * Stop async task
     */
    public void abort() {
        isAborted = true;
        // cancel(true) also interrupts the worker thread if doNetworkAction is already running.
        cancel(true);
    }

    @SuppressWarnings("unused")
    public NetworkTask<Params, Progress, Result> setParams(List<BasicKeyValuePair> params) {
        this.params = params;
        return this;
    }

    @SuppressWarnings("unused")
    public NetworkTask<Params, Progress, Result> setParam(BasicKeyValuePair param) {
        // Appends to the current list, which is the one passed to setParams if that method was
        // called.
        params.add(param);
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isComplete = false;
        isAborted = false;

        // With no connection, the exception listener fires only if an exception was set beforehand
        // through setException. The finish listener fires next, and then the task cancels itself.
        if (!NetworkUtils.isNetworkConnected(App.getContext())) {
            if (exception != null && exceptionListener != null) {
                exceptionListener.onException(exception);
            }
            if (finishListener != null) {
                finishListener.onFinish();
            }
            abort();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Result doInBackground(Params... params) {
        // A task cancelled in onPreExecute still reaches this point and returns null without
        // touching the network.
        if (isCancelled()) {
            return null;
        }
        Result result = null;
        try {
            // The result stays null when an exception is caught; both catch branches only store
            // the exception for onPostExecute.
            result = doNetworkAction(this.params);
        } catch (IOException e) {
            exception = e;
        } catch (Exception e) {
            exception = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        isComplete = true;

        // Note: Do nothing when the task has been canceled or aborted
        if (isCancelled() || isAborted()) {
            return;
        }

        if (exception != null) {
            onPostFault(exception);
            if (exceptionListener != null) {
                exceptionListener.onException(exception);
            }
        } else {
            onPostSuccess(result);
            if (completeListener != null) {
                completeListener.onComplete(result);
            }
        }
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }
}

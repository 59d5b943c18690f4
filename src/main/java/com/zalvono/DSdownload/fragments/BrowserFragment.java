/*
 * Wraps BrowserView and acts on its requests: downloading a link, opening the bookmarks, loading a
 * URL and logging out. Two screens are started for a result from this fragment, the add-task form
 * and the bookmarks screen, and onActivityResult tells their results apart by request code. An
 * accepted task opens TaskFilesFragment, and a chosen bookmark is loaded through BrowserModel. The
 * view stops loading on pause and is destroyed with the fragment's view; after that mView is null,
 * so a later pause or back press does not touch it.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.BrowserModel;
import com.zalvono.DSdownload.models.TaskCreateModel;
import com.zalvono.DSdownload.views.BrowserView;

/**
 * Hosts the app's browser (BrowserView). A download link from a page opens the add-task form; the
 * bookmarks screen hands back the bookmark to open. The host activity must implement
 * OnActivityListener, or onAttach throws.
 */
public class BrowserFragment extends Fragment {
    public interface OnActivityListener {
        void onLogout();
    }

    /**
     * Any two distinct codes would do; they only tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_CREATE_TASK = 1234;
    private static final int REQUEST_BOOKMARK = 1236;

    private OnActivityListener mActivityListener;
    private BrowserView mView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mActivityListener = (OnActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActivityListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (BrowserView) inflater.inflate(R.layout.fragment_browser, container, false);
        mView.setViewListener(viewListener);
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // mView is null after clearView, so a pause after the view is gone does nothing.
        if (mView != null) {
            mView.stopLoading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearView();
    }

    /**
     * A second call does nothing, because mView is set to null after destroy.
     */
    public void clearView() {
        if (mView != null) {
            mView.destroy();
            mView = null;
        }
    }

    public boolean handleBackPressed() {
        // False when the view is already gone, which lets the activity handle back itself;
        // otherwise it returns whatever the view reports.
        return mView != null && mView.handleBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The view builds the whole menu for this fragment.
        mView.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the view does not handle fall through to the default handling.
        return mView.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode || data == null) {
            return;
        }

        // The add-task form's extras feed TaskFilesFragment, as in BTSearchDetailFragment.
        if (requestCode == REQUEST_CREATE_TASK) {
            Bundle extras = data.getExtras();
            TaskFilesFragment files = TaskFilesFragment.newInstance(extras.getStringArray("lists"),
                    extras.getString("destination"), extras.getString("showmode"));
            files.show(getFragmentManager(), TaskFilesFragment.TAG);
        } else if (requestCode == REQUEST_BOOKMARK) {
            // A bookmark tapped on the bookmarks screen comes back as the extra "url" and is
            // loaded by the same path as a link the view asks to open.
            viewListener.onLoadLink(data.getStringExtra("url"));
        }
    }

    private BrowserView.ViewListener viewListener = new BrowserView.ViewListener() {
        @Override
        public void onLoadLink(String bookmarkUrl) {
            BrowserModel.getInstance().setUrl(bookmarkUrl, true);
        }

        @Override
        public void onShowCreateTaskDialog(String url) {
            Bundle bundle = new Bundle();
            // ed2k links become eMule tasks, as in the task lists.
            bundle.putString("type", url.startsWith("ed2k") ? "emule" : "task");
            bundle.putBoolean("needAuth", false);
            Intent intent = new Intent("com.zalvono.DSdownload.TASK_CREATE");
            intent.putExtras(bundle);
            // The URL reaches the form through the shared TaskCreateModel; the intent carries only
            // "type" and "needAuth".
            TaskCreateModel.getInstance().setUrl(url);
            startActivityForResult(intent, REQUEST_CREATE_TASK);
        }

        @Override
        public void onLogout() {
            mActivityListener.onLogout();
        }

        @Override
        public void onNavigateBookmarksActivity() {
            // Implicit intent with action BOOKMARK, which BookmarksActivity hosts and answers with
            // the tapped bookmark as "url".
            startActivityForResult(new Intent("com.zalvono.DSdownload.BOOKMARK"), REQUEST_BOOKMARK);
        }
    };
}

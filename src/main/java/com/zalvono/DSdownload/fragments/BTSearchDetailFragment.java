/*
 * The view's requests arrive through viewListener. A download stores the result's URI in
 * TaskCreateModel and starts the add-task form for a result. When the form returns OK with data,
 * TaskFilesFragment opens with the form's "lists", "destination" and "showmode" extras. Logout
 * requests are passed up to the host activity.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.TaskCreateActivity;
import com.zalvono.DSdownload.models.BTSearchListModel;
import com.zalvono.DSdownload.models.BTSearchModel;
import com.zalvono.DSdownload.models.TaskCreateModel;
import com.zalvono.DSdownload.views.BTSearchDetailView;

import java.util.List;

/**
 * Shows one torrent search result (BTSearchDetailView) and downloads it through the add-task form.
 * The result is picked by id from the shared BTSearchListModel. The host activity must implement
 * OnActivityListener, or onAttach throws.
 */
public class BTSearchDetailFragment extends Fragment {
    public interface OnActivityListener {
        void onLogout();
    }

    private OnActivityListener mActivityListener;
    private BTSearchDetailView mView;

    /**
     * Moves the model's current item to the result with this id; an unknown id changes nothing.
     */
    public void setItemId(String id) {
        // Linear search by id; the first match wins, so with duplicate ids the earlier result is
        // chosen.
        BTSearchListModel model = BTSearchListModel.getInstance();
        List<BTSearchModel> list = model.getSearchList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                model.setPosition(i);
                return;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is checked when the fragment attaches, so a wrong host fails at once with a
            // message naming the activity rather than later on logout.
            mActivityListener = (OnActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActivityListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (BTSearchDetailView) inflater.inflate(R.layout.fragment_btsearch_detail, container, false);
        mView.setViewListener(viewListener);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view inflated in onCreateView gets destroy when the fragment's view is torn down.
        mView.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled form or one returning no data leaves the screen unchanged.
        if (Activity.RESULT_OK != resultCode || data == null) {
            return;
        }

        // startActivityForResult was called on the fragment, so the form's result comes back here
        // with this request code.
        if (requestCode == TaskCreateActivity.REQUEST_CREATE_TASK) {
            Bundle extras = data.getExtras();
            TaskFilesFragment files = TaskFilesFragment.newInstance(extras.getStringArray("lists"),
                    extras.getString("destination"), extras.getString("showmode"));
            files.show(getFragmentManager(), TaskFilesFragment.TAG);
        }
    }

    private BTSearchDetailView.ViewListener viewListener = new BTSearchDetailView.ViewListener() {
        @Override
        public void onDownloadTask(BTSearchModel model) {
            // The URI is handed to the form through the shared TaskCreateModel; the intent carries
            // only "type" and "needAuth".
            String uri = model.getDownloadUri();
            Bundle bundle = new Bundle();
            // ed2k links become eMule tasks, as in the search list.
            bundle.putString("type", uri.startsWith("ed2k") ? "emule" : "task");
            bundle.putBoolean("needAuth", false);
            // An implicit intent resolved by its action string, not by class.
            Intent intent = new Intent("com.zalvono.DSdownload.TASK_CREATE");
            intent.putExtras(bundle);
            TaskCreateModel.getInstance().setUrl(uri);
            // The form's answer returns to onActivityResult above under this code.
            startActivityForResult(intent, TaskCreateActivity.REQUEST_CREATE_TASK);
        }

        @Override
        public void onLogout() {
            mActivityListener.onLogout();
        }
    };
}

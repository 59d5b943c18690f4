/*
 * Shows one list of login profiles in two sections, the model's history list and its DS-in-LAN
 * list, each under a header row, with data from the ProfileListModel singleton. After inflation it
 * subscribes to four model events: the changed events rebuild the whole list, while the updated
 * events look up the one matching profile and only redraw. Taps on profile rows, menu actions and
 * the delete-all confirmation go to the ViewListener, which the adapter also receives. destroy
 * must be called to unsubscribe.
 */
package com.zalvono.DSdownload.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.ProfileListAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.events.ListItemEvent;
import com.zalvono.DSdownload.models.ProfileListModel;
import com.zalvono.DSdownload.models.ProfileModel;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ProfileView extends RelativeLayout {

    @SuppressWarnings("unused")
    private static final String TAG = "ProfileView";

    private ProfileListModel model;
    private Context mContext;
    private ListView mProfileListView;

    private List<ProfileModel> mProfileModelList;
    private ProfileListAdapter mProfileListAdapter;

    /**
     * Passed to bind(int) by the listeners; bind rebuilds both sections whatever the value.
     */
    private static final int HISTORY = 0;
    private static final int PROFILE = 1;

    public interface ViewListener {
        void onSelectProfile(ProfileModel profile);
        void onDeleteSelectedHistory(ProfileModel profile);
        void onDeleteAllHistory();
        void onExit();
        void onRefresh();
    }

    private ViewListener viewListener;

    /**
     * The adapter is created in the constructor, so the listener is always forwarded to it as well
     * and rows can call the host directly.
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        if (mProfileListAdapter != null)
            mProfileListAdapter.setViewListener(viewListener);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        model = ProfileListModel.getInstance();

        mProfileModelList = new ArrayList<>();
        mProfileListAdapter = new ProfileListAdapter(mContext, mProfileModelList);
    }

    public void destroy() {
        model.removeListener("profileHistoryChanged", historyChangedListener);
        model.removeListener("profileDSInLanChanged", dsInLanChangedListListener);
        model.removeListener("profileHistoryUpdated", historyUpdatedListener);
        model.removeListener("profileDSInLanUpdated", dsInLanUpdatedListener);
    }

    /**
     * mContext must be an AppCompatActivity, since its menu inflater is used.
     */
    public void addOptionsMenu(Menu menu) {
        ((AppCompatActivity)mContext).getMenuInflater().inflate(R.menu.menu_profilelist, menu);
    }

    public void handleOptionsItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                viewListener.onExit();
                // falls through to refresh
            case R.id.refresh:
                viewListener.onRefresh();
                break;
            // Deleting all history asks first; only Yes calls onDeleteAllHistory, while No just
            // closes the dialog.
            case R.id.delete_all:
                new CustomAlertDialog.Builder(mContext)
                        .setTitle(R.string.str_login_address_ever_login)
                        .setMessage(R.string.str_remove_all_confirm)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                viewListener.onDeleteAllHistory();
                            }
                        })
                        .setNegativeButton(R.string.str_no, null)
                        .show();
                break;
        }
    }

    /**
     * Rebuilds everything from the model in a fixed order: history header, history profiles,
     * DS-in-LAN header, DS-in-LAN profiles, then one notify. listType is not consulted, so HISTORY
     * and PROFILE give the same result, and a null or empty section still shows its header. The
     * local model shadows the field, hence this.model for the list model.
     */
    private void bind(int listType) {
        ProfileModel model;
        List<ProfileModel> profileList;

        mProfileListAdapter.clear();

        mProfileListAdapter.addHeader(mContext.getString(R.string.history));
        profileList = this.model.getHistoryProfileList();
        if (profileList != null && profileList.size() > 0) {
            for (Iterator<ProfileModel> it = profileList.iterator(); it.hasNext(); ) {
                model = it.next();
                mProfileListAdapter.add(model);
            }
        }

        mProfileListAdapter.addHeader(mContext.getString(R.string.str_login_ds_in_lan));
        profileList = this.model.getDSInLanProfileList();
        if (profileList != null && profileList.size() > 0) {
            for (Iterator<ProfileModel> it = profileList.iterator(); it.hasNext(); ) {
                model = it.next();
                mProfileListAdapter.add(model);
            }
        }

        mProfileListAdapter.notifyDataSetChanged();
    }

    /**
     * Only redraws the existing rows, which are the profile objects taken from the model's lists
     * by bind(int); a null profile means no match and nothing is redrawn.
     */
    private void bind(ProfileModel model) {
        if (model == null)
            return;

        mProfileListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProfileListView = (ListView) findViewById(R.id.profile_list);
        mProfileListView.setTextFilterEnabled(true);
        mProfileListView.setClickable(true);
        mProfileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileModel model = mProfileListAdapter.getItem(position);
                // Header rows are list items too, so taps on them are ignored.
                if (model.getType() == Common.ProfileType.PROFILE_HEADER)
                    return;
                viewListener.onSelectProfile(model);
            }
        });
        mProfileListView.setAdapter(mProfileListAdapter);

        model.addListener("profileHistoryChanged", historyChangedListener);
        model.addListener("profileDSInLanChanged", dsInLanChangedListListener);
        model.addListener("profileHistoryUpdated", historyUpdatedListener);
        model.addListener("profileDSInLanUpdated", dsInLanUpdatedListener);

        // Initial fill of both sections.
        bind(HISTORY);
    }

    public EventListener historyChangedListener = new EventListener() {
        public void onEvent(Event event) {
            bind(HISTORY);
        }
    };

    /**
     * A changed LAN list also rebuilds both sections.
     */
    public EventListener dsInLanChangedListListener = new EventListener() {
        public void onEvent(Event event) {
            bind(PROFILE);
        }
    };

    /**
     * Matches the event id against each history profile's address and admin HTTP port joined as
     * host:port, ignoring case; for example address myhost with port 5000 gives myhost:5000. Only
     * the first match is redrawn, and no match changes nothing. Inside the loop the local model
     * shadows the list model.
     */
    public EventListener historyUpdatedListener = new EventListener() {
        public void onEvent(Event event) {
            String id = ((ListItemEvent)event).getId();
            for (Iterator<ProfileModel> it = model.getHistoryProfileList().iterator(); it.hasNext(); ) {
                ProfileModel model = it.next();
                if (String.format(Locale.getDefault(), "%s:%d", model.getAddress(), model.getAdminHttpPort()).equalsIgnoreCase(id)) {
                    bind(model);
                    break;
                }
            }
        }
    };


    /**
     * Same lookup as above, over the DS-in-LAN list instead of history.
     */
    public EventListener dsInLanUpdatedListener = new EventListener() {
        public void onEvent(Event event) {
            String id = ((ListItemEvent)event).getId();
            for (Iterator<ProfileModel> it = model.getDSInLanProfileList().iterator(); it.hasNext(); ) {
                ProfileModel model = it.next();
                if (String.format(Locale.getDefault(), "%s:%d", model.getAddress(), model.getAdminHttpPort()).equalsIgnoreCase(id)) {
                    bind(model);
                    break;
                }
            }
        }
    };
}

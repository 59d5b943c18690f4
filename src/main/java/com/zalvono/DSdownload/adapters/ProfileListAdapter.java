/*
 * Shows a sectioned list of header rows, previously used login entries and devices found on the
 * LAN. The list behind it is supplied and shared by the caller. getItemViewType returns each
 * model's ProfileType value, and getView treats 0, 1 and 2 as header, history and LAN rows. A
 * history row has an options button whose delete action asks for confirmation, informs the view
 * listener, removes the model and refreshes the list. addHeader and addProfile do not refresh the
 * list, so callers must call notifyDataSetChanged themselves.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.ProfileModel;
import com.zalvono.DSdownload.views.ProfileView;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.QuickAction;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class ProfileListAdapter extends ArrayAdapter<ProfileModel> {
    private static final String TAG = "ProfileListAdapter";
    /**
     * May be null. A confirmed delete then still removes the row from this list.
     */
    private ProfileView.ViewListener viewListener;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_HISTORY = 1;
    private static final int TYPE_DS_IN_LAN = 2;
    private static final int TYPE_MAX_COUNT = TYPE_DS_IN_LAN + 1;

    /**
     * Holds the positions returned by addHeader. isHeader checks the model's type rather than this
     * set.
     */
    private TreeSet<Integer> mHeaderSet = new TreeSet<>();

    private final Context context;
    /**
     * The same list object is given to the ArrayAdapter superclass, so changes made here are
     * visible through both.
     */
    private List<ProfileModel> profiles;
    public ProfileListAdapter(Context context, List<ProfileModel> profiles) {
        super(context, R.layout.item_profile, profiles);
        this.context = context;
        this.profiles = profiles;
    }

    public void setViewListener(ProfileView.ViewListener viewListener) {
        this.viewListener = viewListener;
    }
    /**
     * Returns the new header's index. For example, with three rows already present the header
     * lands at 3.
     */
    public int addHeader(String title)
    {
        ProfileModel model = new ProfileModel();
        model.setType(Common.ProfileType.PROFILE_HEADER);
        model.setName(title);
        profiles.add(model);
        mHeaderSet.add(profiles.size() - 1);
        return profiles.size() - 1;
    }

    /**
     * Appends the item. Its own type, not the type argument, decides its layout.
     */
    public void addProfile(Common.ProfileType type,ProfileModel item)
    {
        profiles.add(item);
    }

    /**
     * Replaces only the list that this class reads in getCount, getItem and getView. The
     * superclass keeps the list it was constructed with.
     */
    public void addProfiles(List<ProfileModel> profiles) {
        this.profiles = profiles;
    }

    /**
     * A null entry counts as a non-header row.
     */
    public boolean isHeader(int position) {
        ProfileModel item = profiles.get(position);
        if (item == null) {
            return false;
        }
        return (item.getType() == Common.ProfileType.PROFILE_HEADER);
    }

    /**
     * Removes the rows from startPosition to endPosition inclusive. For example, (2, 4) removes
     * three rows at index 2. If endPosition is less than startPosition, nothing is removed;
     * indexes past the end throw IndexOutOfBoundsException.
     */
    public void removeProfiles(int startPosition, int endPosition) {
        // each removal shifts the following items down to startPosition
        for(int i = startPosition; i <= endPosition; i++)
        {
            profiles.remove(startPosition);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ProfileModel model = profiles.get(position);
        Common.ProfileType profileType = model.getType();

        return profileType.getValue();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public ProfileModel getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows above it are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);

        int type = getItemViewType(position);

        // The framework passes back only a convertView of the same view type, so a reused row
        // already has the right layout and holder.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_HEADER:
                    // Inflating with a null root ignores the layout parameters of the row's root
                    // element.
                    convertView = inflater.inflate(R.layout.item_profile_header, null);
                    holder.title = (TextView) convertView.findViewById(R.id.profile_header);
                    break;
                case TYPE_HISTORY:
                case TYPE_DS_IN_LAN:
                    convertView = inflater.inflate(R.layout.item_profile, null);
                    holder.title = (TextView) convertView.findViewById(R.id.name);
                    holder.value = (TextView) convertView.findViewById(R.id.value);
                    holder.optionBtn = (ImageView) convertView.findViewById(R.id.options_btn);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ProfileModel profileModel = profiles.get(position);

        switch (type) {
            case TYPE_HEADER:
                holder.title.setText(profileModel.getName());
                break;
            case TYPE_DS_IN_LAN:
                holder.title.setText(profileModel.getName());
                long admin_port = profileModel.getAdminHttpPort();
                String address = profileModel.getAddress();
                // The port is appended only when the address has no ':' and the admin port differs
                // from Common.ADMIN_HTTP_PORT. For example, "host" with port 5001 becomes
                // "host:5001".
                if ( address != null && admin_port != Common.ADMIN_HTTP_PORT && address.split(":").length < 2 )
                    address = String.format(Locale.getDefault(), "%s:%d", profileModel.getAddress(), admin_port);
                // The change is written back to the model, so on later binds the address contains
                // ':' and nothing is appended again.
                profileModel.setAddress(address);
                holder.value.setText(address);
                holder.optionBtn.setVisibility(View.GONE);

                break;
            case TYPE_HISTORY:
                holder.title.setText(profileModel.getAddress());
                String showAccount = "";
                // getAccount() and getPassword() must not be null. An account of "admin" with a
                // password shows "admin / ********", and without one shows "admin". An empty
                // account shows nothing, even when a password is set.
                if (!profileModel.getAccount().equalsIgnoreCase("")) {
                    showAccount = profileModel.getAccount();
                    if (!profileModel.getPassword().equalsIgnoreCase(""))
                        showAccount += " / ********";
                }
                holder.value.setText(showAccount);

                holder.optionBtn.setVisibility(View.VISIBLE);
                // The listener is set again on every bind, so a recycled row acts on the model it
                // currently shows.
                holder.optionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View action_anchorView) {
                        QuickAction quickAction = new QuickAction(context, LinearLayout.VERTICAL);
                        // Delete is the only action offered, and it is matched below.
                        quickAction.addActionItem(new ActionItem(Common.OPTION_DELETE, context.getString(R.string.str_delete)));

                        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                            @Override
                            public void onItemClick(QuickAction source, int pos, final int actionId) {

                                if (actionId == Common.OPTION_DELETE) { //delete history entry
                                    new CustomAlertDialog.Builder(context)
                                            .setTitle(R.string.str_login_address_ever_login)
                                            .setMessage(R.string.str_delete_selected_confirm)
                                            .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    if (viewListener != null) {
                                                        viewListener.onDeleteSelectedHistory(profileModel);
                                                    }
                                                    // Removes the first element equal to the model, not
                                                    // the element at the row's position, so it still
                                                    // finds the right row if positions shifted while the
                                                    // dialog was open.
                                                    profiles.remove(profileModel);
                                                    ProfileListAdapter.this.notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton(R.string.str_no, null).show();
                                }
                            }
                        });

                        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
                            @Override
                            public void onDismiss() {

                            }
                        });
                        quickAction.setAnimStyle(2);
                        quickAction.show(action_anchorView);
                    }
                });
                break;
        }

        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView value;
        ImageView optionBtn;
    }
}

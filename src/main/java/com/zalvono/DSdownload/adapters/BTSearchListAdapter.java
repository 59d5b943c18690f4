/*
 * Binds torrent search results to list rows, and gives each row an options popup for downloading
 * or opening the result's external link. The constructor hands the same list to ArrayAdapter and
 * keeps it in mSearchList. getCount and getView read mSearchList, so adding to it or replacing it
 * changes what is shown. Download is handed to the ViewListener set by setViewListener. The
 * external link starts an activity by action string, with the link in a "url" extra.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.BTSearchModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.BTSearchListView;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.QuickAction;

import java.util.List;

public class BTSearchListAdapter extends ArrayAdapter<BTSearchModel> {
    private List<BTSearchModel> mSearchList;
    private final Context mContext;
    private static final String TAG = "BTSearchListAdapter";

    private BTSearchListView.ViewListener viewListener;

    public BTSearchListAdapter(Context context, List<BTSearchModel> searchList) {
        super(context, R.layout.item_btsearch, searchList);
        this.mContext = context;
        this.mSearchList = searchList;
    }

    public void addTask(BTSearchModel task) {
        // This appends to the list shared with ArrayAdapter. No change is announced, so the caller
        // must call notifyDataSetChanged.
        mSearchList.add(task);
    }

    public void addSearchList(List<BTSearchModel> taskList) {
        mSearchList.addAll(taskList);
    }

    public void setSearchList(List<BTSearchModel> taskList) {
        // Only the field is replaced, but getCount and getView read the field, so rows come from
        // the new list.
        mSearchList = taskList;
    }

    public void setViewListener(BTSearchListView.ViewListener listener){
        viewListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public int getCount() {
        return mSearchList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Row views are recycled, and the ViewHolder stored as the tag saves repeating the
        // findViewById lookups.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.item_btsearch, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.btsearch_name);
            holder.seed = (TextView) convertView.findViewById(R.id.seed_text);
            holder.peer = (TextView) convertView.findViewById(R.id.peer_text);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.optionBtn = (ImageView) convertView.findViewById(R.id.options_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BTSearchModel searchModel = mSearchList.get(position);
        holder.name.setText(searchModel.getTitle());

        long seed = searchModel.getSeeds();
        // A negative count shows as unknown, and 0 shows as "0".
        if(seed >= 0)
            holder.seed.setText(Long.toString(seed));
        else
            holder.seed.setText(R.string.str_unknown);

        long peer = searchModel.getPeers();
        if(peer >= 0)
            holder.peer.setText(Long.toString(peer));
        else
            holder.peer.setText(R.string.str_unknown);

        String sizeStr = searchModel.getSize();
        try {
            // A size of 0 or less, or a non-numeric or null string (Long.parseLong throws
            // NumberFormatException for both), shows as unknown. For example, "1048576" is
            // formatted by Utils.byteCountToDisplaySize.
            long size = Long.parseLong(sizeStr);
            if(size > 0)
                holder.size.setText(Utils.byteCountToDisplaySize(size));
            else
                holder.size.setText(R.string.str_unknown);
        }
        catch (NumberFormatException ex){
            holder.size.setText(R.string.str_unknown);
        }

        // The listener is set again on every bind, so a recycled row's button acts on the model of
        // its current position.
        holder.optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuickAction qa = genQuickActionByStatus(searchModel);
                if (qa == null) return;

                qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos, int actionId) {
                        // The ids must match the action items built in genQuickActionByStatus.
                        switch (actionId) {
                            // download
                            case Common.OPTION_DOWNLOAD: {
                                // This needs setViewListener to have been called; otherwise
                                // viewListener is null here.
                                viewListener.onDownloadTask(searchModel);
                            }
                            break;
                            // external link
                            case Common.OPTION_EXTERNAL_LINK: {
                                Intent i = new Intent("com.zalvono.DSdownload.BROWSER");
                                Bundle bundle = new Bundle();
                                bundle.putString("url", searchModel.getExternalLink());
                                i.putExtras(bundle);
                                mContext.startActivity(i);
                            }
                            break;
                            default: {
                            }
                            break;
                        }
                    }
                });

                qa.setOnDismissListener(new QuickAction.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                qa.setAnimStyle(2);
                qa.show(view);
            }
        });
        return convertView;
    }

    /**
     * Returns null only for a null model. Otherwise the popup always holds the same two items,
     * whatever the model's state.
     */
    private QuickAction genQuickActionByStatus(final BTSearchModel searchModel) {
        if (searchModel == null) {
            return null;
        }

        ActionItem actionDownload = new ActionItem(Common.OPTION_DOWNLOAD, mContext.getString(R.string.str_download));
        ActionItem actionExternalLink = new ActionItem(Common.OPTION_EXTERNAL_LINK, mContext.getString(R.string.str_external_link));
        QuickAction quickAction = new QuickAction(mContext, LinearLayout.VERTICAL);
        quickAction.addActionItem(actionDownload);
        quickAction.addActionItem(actionExternalLink);
        return quickAction;
    }

    private class ViewHolder {
        TextView name;
        TextView seed;
        TextView peer;
        TextView size;
        ImageView optionBtn;
    }

}

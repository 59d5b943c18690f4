package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.FolderModel;

import java.util.List;

/**
 * Folder rows of the folder browser. It shows the caller's list itself, so clearing that list and
 * calling notifyDataSetChanged empties the view. Below the share level, row 0 is the way up to
 * the parent and is marked with an up arrow.
 */
public class FolderListAdapter extends BaseAdapter {
    private final Context context;
    private String currentPath;
    private List<FolderModel> folders;

    public FolderListAdapter(Context context) {
        this.context = context;
    }

    public void setFolders(String currentPath, List<FolderModel> folders) {
        this.currentPath = currentPath;
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false);
        }
        TextView name = (TextView) itemView.findViewById(R.id.folder_name);
        name.setText(folders.get(position).getName());
        boolean isParentRow = position == 0 && !"/".equals(currentPath);
        name.setCompoundDrawablesWithIntrinsicBounds(isParentRow ? android.R.drawable.arrow_up_float : 0, 0, 0, 0);
        return itemView;
    }
}

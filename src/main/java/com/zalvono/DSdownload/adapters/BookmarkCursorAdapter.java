/*
 * Lists saved bookmarks in a drag-sortable list backed by a cursor, showing each row's URL and
 * title with an options popup to edit or delete. getView reads columns by index, as id, URL and
 * title, and points the cursor field at the row's position. The click handlers capture that row's
 * values and later call requery on the shared cursor. Deleting and updating go through the
 * BookmarkDbAdapter helper, and each is followed by notifyDataSetChanged. Deleting the last
 * bookmark finishes the hosting activity, which must be an Activity.
 */
package com.zalvono.DSdownload.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.widgets.BookmarkDialog;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.QuickAction;

public class BookmarkCursorAdapter extends SimpleDragSortCursorAdapter {
    private Context context;
    private Cursor cursor;
    private BookmarkDbAdapter helper;

    public BookmarkCursorAdapter(Context context, BookmarkDbAdapter helper,
                                 Cursor cursor) {
        // The column-to-view mapping passed to the superclass is by name, but getView binds by
        // column index, so the query's column order must be id, URL, title.
        super(context, R.layout.item_bookmark, cursor, new String[] {
                "url", "title" },
                new int[] { R.id.url, R.id.title }, 0);
        this.context = context;
        this.cursor = cursor;
        this.helper = helper;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_bookmark, null);
            holder = new ViewHolder();
            holder.url = (TextView) convertView.findViewById(R.id.url);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.optionBtn = (ImageView) convertView
                    .findViewById(R.id.options_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A view inflated with a null parent has no layout params; full width and wrap height are
        // supplied here.
        if (convertView.getLayoutParams() == null) {
            convertView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // getItem returns the adapter's cursor moved to this position. The values are copied into
        // finals so that the handlers act on this row even after the cursor moves.
        cursor = (Cursor) getItem(position);
        final int id = cursor.getInt(0);
        final String address = cursor.getString(1);
        final String title = cursor.getString(2);

        holder.url.setText(cursor.getString(1));
        holder.title.setText(cursor.getString(2));

        holder.optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickAction qa = new QuickAction(context, LinearLayout.VERTICAL);
                final ActionItem editItem = new ActionItem(
                        Common.OPTION_EDIT,
                        context.getString(R.string.str_edit));
                final ActionItem deleteItem = new ActionItem(
                        Common.OPTION_DELETE,
                        context.getString(R.string.str_delete));
                qa.addActionItem(editItem);
                qa.addActionItem(deleteItem);

                qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        switch (actionId) {
                            case Common.OPTION_DELETE: {
                                new CustomAlertDialog.Builder(
                                        context)
                                        .setTitle(R.string.str_delete)
                                        .setMessage(title + "\n" + address)
                                        .setPositiveButton(
                                                R.string.str_yes,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // The delete is keyed by address. After the requery,
                                                        // a count of 0 means the list is empty, so the
                                                        // Activity cast and finish close the screen.
                                                        helper.delete(address);
                                                        cursor.requery();
                                                        notifyDataSetChanged();
                                                        if (cursor.getCount() == 0) {
                                                            ((Activity) context)
                                                                    .finish();
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(R.string.str_no, null)
                                        .show();
                            }
                            break;
                            case Common.OPTION_EDIT: {
                                BookmarkDialog ad = new BookmarkDialog.Builder(
                                        context)
                                        .setTitle(R.string.str_add_favorite)
                                        .setLabel(title).setAddress(address)
                                        .setPositiveButton(R.string.str_yes,
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                BookmarkDialog bookmarkDialog = (BookmarkDialog)dialog;
                                                String newTitle = bookmarkDialog.getLabel().getText().toString();
                                                String newAddress = bookmarkDialog.getAddress().getText().toString();
                                                // The update is keyed by the row id captured at bind
                                                // time, so changing the address still updates the
                                                // same record.
                                                helper.update(id, newAddress, newTitle);
                                                cursor.requery();
                                                notifyDataSetChanged();
                                            }
                                        }).setNegativeButton(R.string.str_no, null).create();

                                ad.show();

                                // The fields and positive button are fetched after show(). The
                                // watchers below only run on edits, so the button keeps its
                                // initial state until the first change.
                                final EditText labelEdit = ad.getLabel();
                                final EditText addrEdit = ad.getAddress();
                                final Resources rsc = mContext.getResources();

                                final Button yesBtn = ad.getButton(DialogInterface.BUTTON_POSITIVE);

                                labelEdit.addTextChangedListener(new TextWatcher(){

                                    @Override
                                    public void beforeTextChanged(CharSequence s,
                                                                  int i, int j, int k) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int i,
                                                              int j, int k) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        String labelStrRaw = labelEdit.getText().toString();
                                        String addrStrRaw = addrEdit.getText().toString();
                                        // Both fields must be non-blank after trimming. For
                                        // example, a label of spaces with address "x" disables the
                                        // button and greys it out.
                                        if(TextUtils.isEmpty(labelStrRaw.trim()) || TextUtils.isEmpty(addrStrRaw.trim())){
                                            yesBtn.setEnabled(false);
                                            yesBtn.setClickable(false);
                                            yesBtn.setTextColor(rsc.getColor(R.color.create_task_text_invalid_gray));
                                        }
                                        else{
                                            yesBtn.setEnabled(true);
                                            yesBtn.setClickable(true);
                                            yesBtn.setTextColor(rsc.getColor(R.color.Black));
                                        }
                                    }
                                });

                                // The same check is placed on the address field, so an edit to
                                // either field updates the button.
                                addrEdit.addTextChangedListener(new TextWatcher(){

                                    @Override
                                    public void beforeTextChanged(CharSequence s,
                                                                  int i, int j, int k) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int i,
                                                              int j, int k) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        String labelStrRaw = labelEdit.getText().toString();
                                        String addrStrRaw = addrEdit.getText().toString();
                                        if(TextUtils.isEmpty(labelStrRaw.trim()) || TextUtils.isEmpty(addrStrRaw.trim())){
                                            yesBtn.setEnabled(false);
                                            yesBtn.setClickable(false);
                                            yesBtn.setTextColor(rsc.getColor(R.color.create_task_text_invalid_gray));
                                        }
                                        else{
                                            yesBtn.setEnabled(true);
                                            yesBtn.setClickable(true);
                                            yesBtn.setTextColor(rsc.getColor(R.color.Black));
                                        }
                                    }

                                });
                            }
                            default: {
                            }
                        }
                    }
                });
                qa.setOnDismissListener(new QuickAction.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                // The same popup style as the search result rows, shown anchored to the tapped
                // button.
                qa.setAnimStyle(2);
                qa.show(v);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView url;
        TextView title;
        ImageView optionBtn;
    }
}

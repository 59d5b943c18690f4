/*
 * Builds a cancelable alert dialog with two text fields, a label and an address, taken from an
 * inflated layout. The nested Builder creates the dialog when it is constructed, and every setter
 * writes straight into that one instance. As a result, create() hands back the same object each
 * time, and setter calls made after create() still change it. On Honeycomb and later, the title
 * goes into a text view inside the layout, and the buttons are restyled when the dialog shows. On
 * older releases, the layout's title panel is hidden and the platform title is used.
 */
package com.zalvono.DSdownload.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.R;

/**
 * @brief This class implements a customized Bookmark dialog.
 */
public class BookmarkDialog extends CustomAlertDialog {

    /**
     * Assigned by the Builder from the inflated layout; null until then, so the getters and
     * setLabel/setAddress depend on the Builder having run.
     */
    protected EditText mLabel;
    protected EditText mAddress;

    /**
     * The Builder in this file creates the dialog and then supplies its view, label and address.
     */
    protected BookmarkDialog(Context context) {
        super(context);
        setCancelable(true);
    }

    /**
     * @return the mLabel
     */
    public EditText getLabel() {
        return mLabel;
    }

    /**
     * @return the mAddress
     */
    public EditText getAddress() {
        return mAddress;
    }

    public static class Builder extends CustomAlertDialog.Builder {

        private Context mContext;
        private BookmarkDialog mDialog;

        public Builder(Context context) {
            super(context);
            mContext = context;
            // The dialog is created here rather than in create(), so the setters below can write
            // into it before create() returns it.
            mDialog = new BookmarkDialog(mContext);

            View view = View.inflate(mContext, R.layout.widget_bookmark_dialog, null);
            mDialog.setView(view);

            // Initialize label and address.
            mDialog.mLabel = (EditText)view.findViewById(R.id.label);
            mDialog.mAddress = (EditText)view.findViewById(R.id.address);

            // Honeycomb and later show the title from the layout's own title view. Older releases
            // hide that panel, and setTitle falls back to the platform title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Initialize the custom title object.
                mDialog.mCustomTitle = (TextView)view.findViewById(R.id.title);
                // mOnShowListener belongs to the parent Builder; it is initialized before this
                // constructor body runs, so it is already set here.
                mDialog.setOnShowListener(mOnShowListener);
            } else {
                LinearLayout titlePanel = (LinearLayout)view.findViewById(R.id.title_panel);
                titlePanel.setVisibility(View.GONE);
            }
        }

        @Override
        public BookmarkDialog.Builder setTitle(int title) {
            // Resolves the string resource and goes through the CharSequence overload, so both
            // overloads branch on the release the same way.
            setTitle(mContext.getString(title));
            return this;
        }

        @Override
        public BookmarkDialog.Builder setTitle(CharSequence title) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Requires mCustomTitle from the constructor, so widget_bookmark_dialog must
                // contain a TextView with id title.
                mDialog.mCustomTitle.setText(title);
            } else {
                mDialog.setTitle(title);
            }
            return this;
        }

        @Override
        public BookmarkDialog.Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getString(text), listener);
        }

        @Override
        public BookmarkDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }

        @Override
        public BookmarkDialog.Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getString(text), listener);
        }

        @Override
        public BookmarkDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        @Override
        public BookmarkDialog.Builder setIcon(int resId) {
            mDialog.setIcon(resId);
            return this;
        }

        @Override
        public BookmarkDialog create() {
            // Returns the instance built in the constructor rather than a new one, so repeated
            // calls yield the same dialog.
            return mDialog;
        }

        /**
         * Sets the label for the dialog.
         *
         * @param text the text to be set
         */
        public BookmarkDialog.Builder setLabel(String text) {
            mDialog.getLabel().setText(text);
            return this;
        }

        /**
         * Sets the address for the dialog.
         *
         * @param text the text to be set
         */
        public BookmarkDialog.Builder setAddress(String text) {
            mDialog.getAddress().setText(text);
            return this;
        }
    }
}

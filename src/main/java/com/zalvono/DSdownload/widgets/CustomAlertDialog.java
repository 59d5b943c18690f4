/*
 * Wraps the support-library AlertDialog so that titles, messages and buttons all go onto one
 * dialog instance built up front. On Honeycomb and later, the Builder inflates a layout whose own
 * title and message views replace the platform ones. An on-show listener there gives the positive
 * and negative buttons a custom background. Older releases use the platform title and message
 * instead. setView can swap in another layout and picks up its title and message views when
 * present, and create() returns the single prebuilt dialog.
 */
package com.zalvono.DSdownload.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zalvono.DSdownload.R;

/**
 * @brief It is a wrapper of AlertDialog.Builder for backward compatibility.
 */
public class CustomAlertDialog extends AlertDialog {

    /**
     * Set by the Builder only on Honeycomb and later; on older releases these stay null and the
     * platform title and message are used.
     */
    protected TextView mCustomTitle;
    protected TextView mCustomMessage;

    protected CustomAlertDialog(Context context) {
        super(context);
    }

    protected CustomAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder extends AlertDialog.Builder {

        /**
         * Styling is applied on show, once the dialog's button views exist, rather than in the
         * Builder.
         */
        protected OnShowListener mOnShowListener = new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The cast holds because this listener is only registered on CustomAlertDialog
                // instances, which extend AlertDialog.
                AlertDialog dialog = (AlertDialog)dialogInterface;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.dsdownload_item_background_holo_light);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.dsdownload_item_background_holo_light);
            }
        };

        private Context mContext;
        private CustomAlertDialog mDialog;

        public Builder(Context context) {
            super(context);

            mContext = context;
            // Built once here; every setter writes into this instance, which create() then
            // returns.
            mDialog = new CustomAlertDialog(mContext);

            // Only Honeycomb and later inflate the custom layout; older releases leave the custom
            // fields null, and the setters call the platform methods.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View view = View.inflate(mContext, R.layout.widget_alert_dialog, null);
                mDialog.setView(view);

                mDialog.mCustomTitle = (TextView)view.findViewById(R.id.title);
                mDialog.mCustomMessage = (TextView)view.findViewById(R.id.message);
                mDialog.setOnShowListener(mOnShowListener);
            }
        }

        /**
         * Set a customized view to the dialog.
         */
        @Override
        public Builder setView(View view) {
            // Replaces whatever view the constructor set. The title and message references are
            // re-pointed only if the new view has views with those ids; otherwise the previous
            // references are kept.
            mDialog.setView(view);

            // Initialize customized title object if needed.
            if (view.findViewById(R.id.title) != null) {
                mDialog.mCustomTitle = (TextView)view.findViewById(R.id.title);
            }

            // Initialize customized message object if needed.
            if (view.findViewById(R.id.message) != null) {
                mDialog.mCustomMessage = (TextView)view.findViewById(R.id.message);
            }
            return this;
        }

        @Override
        public Builder setTitle(int title) {
            setTitle(mContext.getString(title));
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later, mCustomTitle must be non-null here. This holds for the
                // default layout and for views passed to setView that contain a title view.
                mDialog.mCustomTitle.setText(title);
            } else {
                mDialog.setTitle(title);
            }
            return this;
        }

        @Override
        public Builder setMessage(int message) {
            setMessage(mContext.getString(message));
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Same precondition as the title: the current view must have supplied a message
                // view.
                mDialog.mCustomMessage.setText(message);
            } else {
                mDialog.setMessage(message);
            }
            return this;
        }

        @Override
        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            // The resource-id overloads resolve the string and delegate, so only the CharSequence
            // overloads touch the dialog.
            return setPositiveButton(mContext.getString(text), listener);
        }

        @Override
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mDialog.setButton(AlertDialog.BUTTON_POSITIVE, text, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getString(text), listener);
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        @Override
        public Builder setIcon(int resId) {
            mDialog.setIcon(resId);
            return this;
        }

        @Override
        public CustomAlertDialog create() {
            // Returns the same prebuilt dialog on every call, not a fresh one.
            return mDialog;
        }
    }
}

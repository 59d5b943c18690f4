package com.zalvono.DSdownload.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvono.DSdownload.R;

public class CustomEditTextPreference extends EditTextPreference {

    private String mDialogTitle;
    private TextView mCustomTitle;
    private EditText mCustomEditText;
    private String mText;

    private Context mContext;

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses super's getter because the overridden one reads mCustomTitle, which is still null
        // here. Stays null if no dialog title resolves for this preference.
        mDialogTitle = super.getDialogTitle() == null ? null : super.getDialogTitle().toString();

        // Set dialog title to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Clears the platform title so the dialog shows only the title inside the custom
            // layout.
            super.setDialogTitle(null);
        }

        mContext = context;
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDialogTitle = super.getDialogTitle() == null ? null : super.getDialogTitle().toString();

        // Set dialog title to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setDialogTitle(null);
        }

        mContext = context;
    }

    public CustomEditTextPreference(Context context) {
        super(context);

        mDialogTitle = super.getDialogTitle() == null ? null : super.getDialogTitle().toString();

        // Set dialog title to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setDialogTitle(null);
        }

        mContext = context;
    }

    @Override
    protected View onCreateDialogView() {
        // Keeps the current value so that onBindDialogView can copy it into the custom EditText.
        mText = super.getText();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return View.inflate(mContext, R.layout.widget_edittext_dialog, null);
        } else {
            return super.onCreateDialogView();
        }
    }

    /**
     * The platform puts focus on its own EditText once the dialog shows, which needs that EditText
     * in the dialog's window: it is kept there, hidden, beside the custom one.
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCustomTitle = (TextView) view.findViewById(R.id.title);
            mCustomEditText = (EditText) view.findViewById(R.id.edit);

            setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog dialog = (AlertDialog) getDialog();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.dsdownload_item_background_holo_light);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.dsdownload_item_background_holo_light);
                    return true;
                }
            });
        }

        // Must follow the lookups above, since setDialogTitle writes into mCustomTitle on
        // Honeycomb and later.
        setDialogTitle(mDialogTitle);
        // Has an effect only on Honeycomb and later. Below that, super.onBindDialogView fills the
        // platform EditText.
        setEditText(mText);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // super would store its own EditText's unchanged text on a positive result and call the
        // change listener with it, so only the value from the shown field is stored, once.
        super.onDialogClosed(false);

        if (positiveResult) {
            String value = getEditText().getText().toString();
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    public CharSequence getDialogTitle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // mCustomTitle is null until the dialog view has been bound once, so this must not be
            // called before the dialog is first shown.
            return mCustomTitle.getText();
        } else {
            return super.getDialogTitle();
        }
    }

    @Override
    public void setDialogTitle(int dialogTitleResId) {
        setDialogTitle(mContext.getString(dialogTitleResId));
    }

    @Override
    public void setDialogTitle(CharSequence dialogTitle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Same precondition as getDialogTitle. This is why the constructors call
            // super.setDialogTitle directly.
            mCustomTitle.setText(dialogTitle);
        } else {
            super.setDialogTitle(dialogTitle);
        }
    }

    @Override
    public EditText getEditText() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Null until the dialog view has been bound.
            return mCustomEditText;
        } else {
            return super.getEditText();
        }
    }

    public void setEditText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCustomEditText.setText(text);
        }
    }
}

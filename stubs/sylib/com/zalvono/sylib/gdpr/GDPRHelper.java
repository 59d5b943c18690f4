/*
 * Stand-in for the maker's library: asks once for the user's consent to the privacy terms with a
 * dialog, remembers an agreement in the prefs "sylib_gdpr" (key "agreed"), and then calls the host
 * activity's Callbacks.onGDPRAgreed(true, tag). Nothing is asked or called back once agreed; a
 * decline is not stored, so the question comes again next time.
 */
package com.zalvono.sylib.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class GDPRHelper {
    private static final String PREFS = "sylib_gdpr";
    private static final String KEY_AGREED = "agreed";
    private static final String DIALOG_TAG = "sylib_gdpr_dialog";

    public interface Callbacks {
        void onGDPRAgreed(boolean agreed, Bundle tag);
    }

    public static boolean isGDPRAgreed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }

    public static void checkAgreement(Activity activity, FragmentManager fragmentManager, Bundle tag) {
        if (isGDPRAgreed(activity) || fragmentManager.findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        AgreementDialog dialog = new AgreementDialog();
        Bundle args = new Bundle();
        args.putBundle("tag", tag);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    public static class AgreementDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Privacy")
                    .setMessage("This app keeps your server addresses, accounts and settings on this device "
                            + "and sends them only to the servers you sign in to. Do you agree?")
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Activity activity = getActivity();
                            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                    .putBoolean(KEY_AGREED, true).commit();
                            if (activity instanceof Callbacks) {
                                ((Callbacks) activity).onGDPRAgreed(true, getArguments().getBundle("tag"));
                            }
                        }
                    })
                    .setNegativeButton("Decline", null)
                    .create();
        }
    }
}

/*
 * Stand-in for the maker's library: the help page of a settings screen, a short plain text.
 */
package com.zalvono.sylib.ui3.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HelpFragment extends Fragment {
    static final String HELP_TEXT = "Sign in with your NAS's address (host or host:port), account and password. "
            + "The Tasks list shows the download tasks; add one with a URL, a magnet link or a .torrent file. "
            + "Settings changes the NAS's download settings.";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(HELP_TEXT);
        return text;
    }
}

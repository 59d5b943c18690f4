/*
 * Stand-in for the maker's library: a help screen, the plain help text with an OK button that
 * starts the extra "nextActivityIntent" (if any) and closes.
 */
package com.zalvono.sylib.ui3.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        String appName = getIntent().getStringExtra("appName");
        text.setText(appName == null ? HelpFragment.HELP_TEXT : appName + "\n\n" + HelpFragment.HELP_TEXT);
        layout.addView(text);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent next = getIntent().getParcelableExtra("nextActivityIntent");
                if (next != null) {
                    startActivity(next);
                }
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}

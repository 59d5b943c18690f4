package com.zalvono.DSdownload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.views.BookmarksView;

/**
 * Host of action BOOKMARK: lists the bookmarks; a tapped one is handed back as the result extra
 * "url". Reordering is saved when the screen closes.
 */
public class BookmarksActivity extends AppCompatActivity {
    private BookmarksView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = (BookmarksView) getLayoutInflater().inflate(R.layout.activity_bookmarks, null);
        mView.setViewListener(new BookmarksView.ViewListener() {
            @Override
            public void onFinish() {
                finish();
            }

            @Override
            public void onSelectBookmark(String bookmark) {
                setResult(RESULT_OK, new Intent().putExtra("url", bookmark));
                finish();
            }
        });
        setContentView(mView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mView.updateBookmark();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mView.destroy();
    }
}

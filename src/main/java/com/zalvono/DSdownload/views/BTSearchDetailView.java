/*
 * Shows the details of the search result currently selected in the shared BTSearchListModel and
 * lets the user start its download. After inflation it looks up its child views, subscribes to the
 * model's "currentItemIndex" and "isLoading" events, and binds once. Each index change rebinds,
 * while loading changes toggle either the empty background or the progress overlay. destroy must
 * be called to remove both listeners from the model. Connection errors are shown in a single
 * dialog that may log the user out.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.models.BTSearchListModel;
import com.zalvono.DSdownload.models.BTSearchModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

public class BTSearchDetailView extends RelativeLayout {

    private static final String TAG = "BTSearchDetailView";
    private ViewListener viewListener;

    private Context mContext;
    /**
     * Held so that handleError can skip showing a second dialog while one is already visible.
     */
    private CustomAlertDialog mAlertDialog;

    /**
     * Set only by bind and not cleared when the index falls out of range; the download button
     * passes this item to the listener.
     */
    private BTSearchModel mSearchModel;
    private BTSearchListModel mSearchListModel;
    private ImageView mBackground;
    private ScrollView mContent;

    private TextView mFilename;
    private TextView mSize;
    private TextView mTime;
    private TextView mSeeds;
    private TextView mPeers;
    private TextView mSite;
    private TextView mExternalLink;
    private Button mDownloadBtn;
    private RelativeLayout mDownloadProgress;

    public interface ViewListener {
        void onDownloadTask(BTSearchModel model);
        void onLogout();
    }

    public void setViewListener(ViewListener listener) {
        this.viewListener = listener;
    }

    public BTSearchDetailView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        // The model is a singleton shared with other views; listeners are attached to it only
        // after inflation.
        mSearchListModel = BTSearchListModel.getInstance();
    }

    public void destroy() {
        mSearchListModel.removeListener("currentItemIndex", currentItemListener);
        mSearchListModel.removeListener("isLoading", loadingListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBackground = (ImageView) findViewById(R.id.bg);
        mContent = (ScrollView) findViewById(R.id.content);

        mFilename = (TextView) findViewById(R.id.filename);
        mSize = (TextView) findViewById(R.id.size);
        mTime = (TextView) findViewById(R.id.time);
        mSeeds = (TextView) findViewById(R.id.seeds);
        mPeers = (TextView) findViewById(R.id.peers);
        mSite = (TextView) findViewById(R.id.site);
        mExternalLink = (TextView) findViewById(R.id.external_link);

        mDownloadBtn = (Button) findViewById(R.id.download_btn);
        mDownloadProgress = (RelativeLayout) findViewById(R.id.loading_progress);

        mDownloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // No item is bound before a valid index has been seen, so clicks do nothing until
                // then; setViewListener must have been called before a click on a bound item.
                if (mSearchModel == null) {
                    return;
                }
                viewListener.onDownloadTask(mSearchModel);
            }
        });

        mSearchListModel.addListener("currentItemIndex", currentItemListener);
        mSearchListModel.addListener("isLoading", loadingListener);

        // Binds immediately so the view reflects a selection made before it was inflated.
        bind();
    }

    private void bind() {
        int index = mSearchListModel.getPosition();
        // An index of -1, or one past the end such as 5 for a list of 5, shows the background
        // instead of the details.
        if (index < 0 || index >= mSearchListModel.getSearchList().size()) {
            mBackground.setVisibility(View.VISIBLE);
            mContent.setVisibility(View.GONE);
            return;
        }

        mBackground.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);

        // Set data
        mSearchModel = mSearchListModel.getSearchList().get(index);
        mFilename.setText(mSearchModel.getTitle());
        String sizeString = mSearchModel.getSize();
        try {
            // The size arrives as a string of bytes: "1048576" is formatted by
            // Utils.byteCountToDisplaySize, while "0", negative values or non-numeric text show
            // the unknown label.
            long sizeLong = Long.parseLong(sizeString);
            if (sizeLong > 0) {
                mSize.setText(Utils.byteCountToDisplaySize(sizeLong));
            } else {
                mSize.setText(R.string.str_unknown);
            }
        } catch (NumberFormatException e) {
            mSize.setText(R.string.str_unknown);
        }
        mTime.setText(mSearchModel.getDate());
        long seeds = mSearchModel.getSeeds();
        // Negative counts display the unknown label and zero is shown as "0"; peers below follow
        // the same rule.
        if (seeds >= 0) {
            mSeeds.setText(Long.toString(seeds));
        } else {
            mSeeds.setText(R.string.str_unknown);
        }
        long peers = mSearchModel.getPeers();
        if (peers >= 0) {
            mPeers.setText(Long.toString(peers));
        } else {
            mPeers.setText(R.string.str_unknown);
        }
        mSite.setText(mSearchModel.getModuleTitle());
        mExternalLink.setText(mSearchModel.getExternalLink());
    }

    private void setLoadingProgress(boolean isLoading) {
        if (isLoading) {
            mDownloadProgress.setVisibility(View.VISIBLE);
        } else {
            mDownloadProgress.setVisibility(View.GONE);
        }
    }

    public EventListener currentItemListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    public EventListener loadingListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (mSearchListModel.getSearchList().size() == 0) {
                mBackground.setVisibility(View.VISIBLE);
                mContent.setVisibility(View.GONE);
            } else {
                // On large screens the progress overlay is never toggled here. An empty list shows
                // the background regardless of screen size, but a non-empty list does not switch
                // the content back on; that waits for bind.
                if (!getResources().getBoolean(R.bool.large_screen)) {
                    setLoadingProgress(mSearchListModel.isLoading());
                }
            }
        }
    };

    public void handleError(final Common.ConnectionInfo connInfo, final boolean isLogout) {
        // Returns without showing a dialog if the hosting Activity is finishing or another error
        // dialog is still showing; mContext must be an Activity, or the cast fails.
        if (((Activity)mContext).isFinishing()) {
            return;
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        String title = mContext.getString(R.string.str_search_torrent);
        String message = mContext.getString(connInfo.getStringResId());
        mAlertDialog = new CustomAlertDialog.Builder(mContext)
                .setTitle(title).setMessage(message).setPositiveButton(R.string.str_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The yes button dismisses the dialog and logs out only when
                                // Utils.shouldLogout accepts connInfo or isLogout is true;
                                // otherwise this handler does nothing.
                                if (Utils.shouldLogout(connInfo) || isLogout) {
                                    mAlertDialog.dismiss();
                                    viewListener.onLogout();
                                }
                            }
                        }).create();
        mAlertDialog.show();
    }
}

/*
 * A browser screen that pairs a WebView with an address bar, favicon, bookmark toggle and history
 * autocomplete, and hands downloadable or special-scheme links to a listener that shows a
 * create-task dialog instead of opening them. The shared BrowserModel singleton holds the current
 * URL. The view listens for its "urlChanged" event and reloads through bind(), and page callbacks
 * write the shown URL back to the model. The constructor opens the history and bookmark databases,
 * onFinishInflate wires the widgets and calls bind() once, and destroy() unregisters the listener
 * and closes both databases.
 */
package com.zalvono.DSdownload.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.BookmarkDbAdapter;
import com.zalvono.DSdownload.adapters.HistoryAutoTextAdapter;
import com.zalvono.DSdownload.adapters.HistoryDbAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.models.BrowserModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.BookmarkDialog;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.DSdownload.widgets.NoZoomControlWebView;

import java.util.Locale;

/**
 * Lint warns about enabling JavaScript; onFinishInflate turns it on for the WebView, so the
 * warning is silenced for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BrowserView extends RelativeLayout {
    private static final String TAG = BrowserView.class.getSimpleName();

    /**
     * The host supplies these callbacks. Set one through setViewListener before any link, bookmark
     * button or error dialog can fire, because every caller uses viewListener directly.
     */
    public interface ViewListener {
        void onLoadLink(String bookmarkUrl);

        void onShowCreateTaskDialog(String url);
        
        void onLogout();

        void onNavigateBookmarksActivity();
    }

    private ViewListener viewListener;

    public void setViewListener(ViewListener listener) {
        viewListener = listener;
    }

    /**
     * This shared singleton is the source of the URL in bind(), and its "urlChanged" event is what
     * drives reloads.
     */
    private BrowserModel model = BrowserModel.getInstance();

    /**
     * The view is cast to Activity and FragmentActivity in several places, so it must be inflated
     * inside a FragmentActivity.
     */
    private Context mContext;

    private ImageView mFavIcon;

    private AutoCompleteTextView mUrlTextView;

    private NoZoomControlWebView mWebView;

    /**
     * This check box serves as the bookmark toggle, whatever its id says. It is checked exactly
     * when the shown URL is stored as a bookmark.
     */
    private CheckBox mBookmarkOp;

    /**
     * A background icon that stays visible until the first page starts loading.
     */
    private ImageView mBgIcon;

    private ImageButton mBookmarks;

    /**
     * Both database adapters are opened here, before inflation finishes. They must already exist
     * when onFinishInflate builds the autocomplete adapter and bind() queries bookmarks. An
     * SQLException is only printed, and the adapters stay assigned.
     */
    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        dbHistoryHelper = new HistoryDbAdapter(mContext);
        dbBookmarkHelper = new BookmarkDbAdapter(mContext);
        try {
            dbHistoryHelper.open();
            dbBookmarkHelper.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Goes back within the WebView's own history. It returns true only when there was a previous
     * page, so the caller handles back itself otherwise. onPageFinished refreshes the bar again
     * once the earlier page has loaded.
     */
    public boolean handleBackPressed() {
        boolean handled = false;

        if (mWebView.canGoBack()) {
            mWebView.goBack();
            updateSearchBar();
            handled = true;
        }

        return handled;
    }

    /**
     * The model listener is removed first, so a late "urlChanged" cannot reach bind() and query
     * the bookmark database after it is closed. The keyboard is hidden in case the address bar
     * still holds it.
     */
    public void destroy() {
        model.removeListener("urlChanged", urlListener);
        mWebView.stopLoading();
        if (dbHistoryHelper != null) {
            dbHistoryHelper.close();
        }
        if (dbBookmarkHelper != null) {
            dbBookmarkHelper.close();
        }
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(mUrlTextView.getWindowToken(), 0);
        }
    }

    /**
     * Syncs the address bar and bookmark box to the model's URL and always forces a load, even
     * when the WebView already shows that URL.
     */
    private void bind() {
        String url = model.getUrl();
        mUrlTextView.setText(url);
        boolean isBookmark = dbBookmarkHelper.isBookmark(url);
        mBookmarkOp.setChecked(isBookmark);
        startLoading(url, true);
    }

    /**
     * Child views exist only after inflation, so they are looked up here. bind() runs last because
     * it uses the address bar, the bookmark box and the WebView.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFavIcon = (ImageView) findViewById(R.id.favicon);

        mUrlTextView = ((AutoCompleteTextView) findViewById(R.id.url));
        
        mWebView = ((NoZoomControlWebView) findViewById(R.id.webview));
        
        mBookmarkOp = ((CheckBox) findViewById(R.id.reload_or_cancel));
        
        mBgIcon = ((ImageView) findViewById(R.id.bg_icon));
        
        mBookmarks = (ImageButton) findViewById(R.id.bookmarks);
        
        // The same history adapter supplies suggestions and handles a tapped suggestion.
        HistoryAutoTextAdapter historyTextAdapter = new HistoryAutoTextAdapter(mContext, this, dbHistoryHelper);
        mUrlTextView.setAdapter(historyTextAdapter);
        mUrlTextView.setOnItemClickListener(historyTextAdapter);
        mUrlTextView.setOnEditorActionListener(mUrlOnEditorActionListener);
        mUrlTextView.setOnFocusChangeListener(mUrlOnFocusChangeListener);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        
        
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setDownloadListener(mDownloadListener);
        ((Activity)mContext).registerForContextMenu(mWebView);
        mWebView.requestFocus();
        
        mBookmarkOp.setOnClickListener(mBookmarkOnClickListener);
        mBookmarks.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                viewListener.onNavigateBookmarksActivity();
            }
        });
        model.addListener("urlChanged", urlListener);

        bind();
    }
    private void startLoading(String url, boolean forceReload) {
        // load the page, unless it is already shown and no reload is forced
        if ((url != null) && (!url.equalsIgnoreCase(""))) {
            if (url.equals(mWebView.getUrl()) && !forceReload) {
                return;
            }
            if (null != mUrlTextView) {
                IBinder token = mUrlTextView.getWindowToken();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if ((null != imm) && (token != null)) {
                    imm.hideSoftInputFromWindow(token, 0);
                }
            }
            mUrlTextView.setText(url);
            mWebView.loadUrl(url);
            
        }
    }
    
    private TextView.OnEditorActionListener mUrlOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if ((actionId == EditorInfo.IME_ACTION_GO || 
                (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                String url = mUrlTextView.getText().toString();
                if (Utils.isValidDownloadUrls(url)) {
                    handleCreateTask(url);
                } else {
                    if (!url.toLowerCase(Locale.getDefault()).startsWith("http") && !url.toLowerCase(Locale.getDefault()).startsWith("ftp")) {
                        url = "http://" + url;
                    }
                    // Nothing here loads the page directly; the URL is handed to the shared model.
                    model.setUrl(url, true);
                }
            }
            return handled;
        }
    };
    
    /**
     * When the address bar loses focus, focus moves back to the page so key input reaches it.
     */
    private View.OnFocusChangeListener mUrlOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                mWebView.requestFocus();
            }
        }
    };
    
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        // newProgress runs from 0 to 100, and the activity's progress bar expects 0 to 10000, so
        // 50 becomes 5000.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // update the activity's progress bar
            ((FragmentActivity) mContext).setProgress(newProgress * 100);
        }
        
        // A page without its own icon gets the bundled web_site drawable instead.
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (null == icon) {
                icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.web_site);
            }
            mFavIcon.setImageBitmap(icon);
            super.onReceivedIcon(view, icon);
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        // Called for every resource a page loads. It keeps the bar and the model in step with the
        // WebView's current URL, for example after a redirect, and passes false to the model.
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            String currentUrl = view.getUrl();
            if (!TextUtils.isEmpty(currentUrl)) {
                mUrlTextView.setText(currentUrl);
                model.setUrl(currentUrl, false);
            }
        }

        // Matching is done on the lower-cased URL. "MAGNET:?xt=..." and "file.TORRENT" match, but
        // "x.torrent?y=1" does not, because .torrent and .nzb are suffix checks. A match opens the
        // create-task dialog and returns true, so the WebView does not navigate. Otherwise it
        // returns false and the page loads normally.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean startViewByBrowser = false;
            if (url.toLowerCase(Locale.getDefault()).startsWith("magnet:?") || url.toLowerCase(Locale.getDefault()).startsWith("thunder://") 
                || url.toLowerCase(Locale.getDefault()).startsWith("flashget://") || url.toLowerCase(Locale.getDefault()).startsWith("qqdl://")
                || url.toLowerCase(Locale.getDefault()).startsWith("ed2k://") || url.toLowerCase(Locale.getDefault()).endsWith(".torrent")
                || url.toLowerCase(Locale.getDefault()).endsWith(".nzb")) {
                startViewByBrowser = true;
                handleCreateTask(url);
            }
            return startViewByBrowser;
        }
        
        // Clearing focus triggers the focus listener, which hands focus to the page. The default
        // favicon stays until onReceivedIcon replaces it.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mUrlTextView.setText(url);
            mUrlTextView.clearFocus();
            mBgIcon.setVisibility(View.GONE);
            ((FragmentActivity)mContext).setProgressBarIndeterminateVisibility(true);
            
            Bitmap staticfavicon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.web_site); // default fav icon until the page sends its own
            mFavIcon.setImageBitmap(staticfavicon);
        }
        
        // Each finished page is recorded in history, with "" as the title when the page has none.
        // The bar and bookmark box are refreshed, the spinner is stopped and the model is told the
        // final URL.
        @Override
        public void onPageFinished(WebView view, String url) {
            String title = view.getTitle();
            if (null != title) {
                dbHistoryHelper.addOrUpdate(url, title);
            } else {
                dbHistoryHelper.addOrUpdate(url, "");
            }
            updateSearchBar();
            ((FragmentActivity)mContext).setProgressBarIndeterminateVisibility(false);
            
            model.setUrl(url, false);
            super.onPageFinished(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
            // TODO: handle error
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
            boolean needVerifySSLCert = Utils.needVerifyCertificate(mContext);
            Log.e(TAG, " onReceivedSslError needVerifyCertificate = " + needVerifySSLCert + " , error = " + error);
            // A page with a certificate error is never loaded, whatever the setting, which is for
            // the NAS's own certificate.
            handler.cancel();//default implementation
        }
    };
    
    /**
     * Any response the WebView hands off as a download goes to the create-task dialog. Nothing is
     * downloaded by this view.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            handleCreateTask(url);
        }
    };
    
    /**
     * The check box has already toggled when onClick runs, so isChecked() true means the user just
     * ticked it. The box is reset to unchecked until Yes confirms the bookmark. Unticking deletes
     * the bookmark for the current URL. An invalid URL, such as null before any page loads, just
     * leaves the box unchecked.
     */
    private View.OnClickListener mBookmarkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = mWebView.getUrl();
            String title = mWebView.getTitle();
            // A page without a title offers its URL as the bookmark label.
            title = TextUtils.isEmpty(title) ? url : title;
            if (!URLUtil.isValidUrl(url)) {
                mBookmarkOp.setChecked(false);
                return;
            }
            if (mBookmarkOp.isChecked()) {
                mBookmarkOp.setChecked(false);

                // Yes re-checks the box and stores the label and address as shown in the dialog.
                // No leaves the box unchecked and stores nothing.
                final BookmarkDialog addBookmarkDialog = new BookmarkDialog.Builder(mContext)
                .setTitle(R.string.str_add_favorite)
                .setLabel(title)
                .setAddress(url)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBookmarkOp.setChecked(true);
                        dialog.dismiss();
                        BookmarkDialog bookmarkDialog = (BookmarkDialog)dialog;
                        String label = bookmarkDialog.getLabel().getText().toString();
                        String address = bookmarkDialog.getAddress().getText().toString();
                        dbBookmarkHelper.add(address, label);
                    }
                })
                .setNegativeButton(R.string.str_no, null)
                .create();
                addBookmarkDialog.show();
                final EditText labelEdit = addBookmarkDialog.getLabel();
                EditText addressEdit = addBookmarkDialog.getAddress();
                final Button yesBtn = addBookmarkDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // The address field cannot be edited, so the stored address is always the page
                // URL.
                addressEdit.setEnabled(false);
                addressEdit.setFocusable(false);

                // Yes is disabled and greyed while the trimmed label is empty, for example "   ".
                // The watcher runs only after edits, so the dialog opens with Yes enabled, since
                // the label starts as the title or the non-empty URL.
                labelEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                        String labelStr = labelEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(labelStr)) {
                            yesBtn.setEnabled(false);
                            yesBtn.setClickable(false);
                            yesBtn.setTextColor(getResources().getColor(R.color.create_task_text_invalid_gray));
                        } else {
                            yesBtn.setEnabled(true);
                            yesBtn.setClickable(true);
                            yesBtn.setTextColor(getResources().getColor(R.color.Black));
                        }
                    }
                });
            } else {
                dbBookmarkHelper.delete(url);
            }
        }
    };
    
    /**
     * This is the single path to the create-task dialog for typed download URLs, overridden
     * special links and WebView downloads.
     */
    private void handleCreateTask(String url) {
        viewListener.onShowCreateTaskDialog(url);
    }
    
    /**
     * Reads the URL from the WebView rather than the model, and sets the bookmark box from the
     * bookmark database.
     */
    public void updateSearchBar () {
        String url = mWebView.getUrl();
        mUrlTextView.setText(url);
        boolean isBookmark = dbBookmarkHelper.isBookmark(url);
        mBookmarkOp.setChecked(isBookmark);
    }
    
    /**
     * Opened in the constructor and closed in destroy(). It is used by the autocomplete adapter
     * and by onPageFinished.
     */
    private HistoryDbAdapter dbHistoryHelper;

    /**
     * Opened in the constructor and closed in destroy(). It backs the bookmark box and the add and
     * delete actions.
     */
    private BookmarkDbAdapter dbBookmarkHelper;

    /**
     * Nothing is shown once the activity is finishing. The message comes from the connection
     * info's string resource. Yes logs out only when Utils.shouldLogout approves; otherwise it
     * just closes the dialog.
     */
    public void handleError(final Common.ConnectionInfo connInfo) {
        if (((Activity) mContext).isFinishing()) {
            return;
        }
        String dialogTitle = mContext.getString(R.string.str_tab_title_browser);
        String message = mContext.getString(connInfo.getStringResId());
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext)
            .setTitle(dialogTitle)
            .setMessage(message)
            .setPositiveButton(R.string.str_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.shouldLogout(connInfo)) {
                            viewListener.onLogout();
                        }
                    }
                });
        builder.show();
    }

    
    /**
     * The menu is cleared before inflating, so repeated calls do not duplicate the browser items.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_browser, menu);
    }

    
    /**
     * No item has a case, so this returns false for every item and the caller's own handling runs.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        default:
            break;
        }

        return consumed;
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    /**
     * The same instance is added in onFinishInflate and removed in destroy(), because removal
     * needs the same reference. Each event rebinds and force-reloads the model's URL.
     */
    public EventListener urlListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            bind();
        }
    };
}

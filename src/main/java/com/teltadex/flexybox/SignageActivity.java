/*
 * Base full-screen activity that shows the signage player page in an AdvancedWebView and ties that
 * view to the activity lifecycle. onCreate sets up the window and layout, starts App Center
 * analytics and crash reporting, and looks up the views. It then wires swipe-to-refresh and the
 * web view before loading SplashScreen.PlayUrl; each later step relies on fields set by earlier
 * ones. Page callbacks from the view show or hide the progress bar, and pause and destroy persist
 * the media cache index through WebViewClientImpl.
 */
package com.teltadex.flexybox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import im.delight.android.webview.AdvancedWebView;

abstract class SignageActivity extends Activity implements AdvancedWebView.Listener {
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout swipeContainer;
    /**
     * Null until configureWebView runs, so pause and destroy check it before saving.
     */
    protected WebViewClientImpl webViewClient = null;
    protected AdvancedWebView mWebView;
    protected final String APP_SECRET="YOUR_APP_CENTER_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: requestWindowFeature has to be called before setContentView, and
        // findAndSetFields needs the layout already set.
        configureWindow();

        // Started before the web view and its clients exist, since those report errors through
        // Crashes.
        AppCenter.start(getApplication(), APP_SECRET,
                Analytics.class, Crashes.class);

        findAndSetFields();

        configureSwipeContainer();

        configureWebView();

        mWebView.loadUrl(SplashScreen.PlayUrl, false);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when none is
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // handleDownload returns whether the system download manager accepted the request, and the
        // toast reports which.
        Toast.makeText(this, AdvancedWebView.handleDownload(this, url, suggestedFilename) ? "Download successfully handled." : "Download couldn't be handled because the download manager app hass been disabled.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExternalPageRequest(String url) {
        //ignore requests to other page.
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPause() {

        // Saving on every pause keeps downloads recorded since the last save if the process is
        // later killed.
        if (webViewClient != null)
            this.webViewClient.SaveCache();

        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webViewClient != null)
            this.webViewClient.SaveCache();

        // The index is saved before the view is destroyed.
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }


    protected void findAndSetFields() {
        progressBar = findViewById(R.id.progressBar);
        swipeContainer = findViewById(R.id.swipeContainer);
        mWebView = findViewById(R.id.webView);
    }

    protected void onSwipeContainerRefresh() {
        mWebView.reload();
        // Clears the spinner as soon as the reload starts, not when the page finishes.
        swipeContainer.setRefreshing(false);
    }

    protected void configureWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must provide the progressBar, swipeContainer and webView ids that
        // findAndSetFields looks up.
        setContentView(R.layout.activity_webview);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView() {

        // The client owns the CacheManager, so creating it loads the cache index and deletes
        // expired files.
        webViewClient = new WebViewClientImpl(this);

        mWebView.setListener(this, this);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);
        // This client intercepts resource requests so cached media can be served from disk.
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(new CustomWebChromeClient());

        configureWebViewSettings(mWebView.getSettings());
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebViewSettings(WebSettings webSettings) {

        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(true);

        // The WebView's own HTTP cache is bypassed, so media reuse between loads comes from
        // CacheManager.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Lets audio and video start without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // File access is turned on only when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            webSettings.setAllowFileAccess(true);
        }
    }

    protected void configureSwipeContainer() {
        swipeContainer.setOnRefreshListener(this::onSwipeContainerRefresh);
    }
}

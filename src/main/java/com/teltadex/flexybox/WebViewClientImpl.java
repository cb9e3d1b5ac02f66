/*
 * Web view client that serves supported media from CacheManager, reports load errors to crash
 * reporting, and sets the App Center user id from screen verification requests. Each intercepted
 * request is first checked for a screen id and then passed to the cache. A null result from the
 * cache falls back to normal network loading. Returning true from shouldOverrideUrlLoading stops
 * the page from navigating to clicked links.
 */
package com.teltadex.flexybox;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

public class WebViewClientImpl extends WebViewClient {

    private static final String LOG_TAG = "WebViewClientImpl";

    private static final String VERIFY_SCREEN_ID_URL = "/VerifySignageScreen?screenGuid";

    private static final String SCREEN_GUID_QUERY_KEY = "screenGuid";

    private final CacheManager cacheManager;

    public WebViewClientImpl(Activity activity) {
        // Creating the manager reads the index from disk and deletes entries unused for more than
        // ten days.
        cacheManager = new CacheManager(activity);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        super.onReceivedHttpError(view, request, errorResponse);

        Crashes.trackError(new Exception("WebView Error: " + errorResponse.getReasonPhrase()));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        super.onReceivedError(view, request, error);
        Crashes.trackError(new Exception(error.toString()));
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        Log.i(LOG_TAG, "Page finished loading for URL: " + url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        // This callback runs off the UI thread, and a cache miss downloads the whole file
        // synchronously here before the response is returned.
        String url = request.getUrl().toString();

        VerifyScreenID(url);

        WebResourceResponse result = cacheManager.loadUrl(url);
        if (result != null) {
            return result;
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    public void SaveCache() {
        cacheManager.saveCacheFile();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        return true;
    }

    private void VerifyScreenID(String url){
        try{
            // Example: a request to ".../VerifySignageScreen?screenGuid=abc" sets the user id to
            // "abc"; any other URL returns at once.
            if (!url.contains(VERIFY_SCREEN_ID_URL)){
                return;
            }

            Uri uri = Uri.parse(url);

            String screenGuid = uri.getQueryParameter(SCREEN_GUID_QUERY_KEY);
            if (screenGuid != null) {
                AppCenter.setUserId(screenGuid);
            }
        }
        catch (Exception e){
            Crashes.trackError(e);
        }
    }
}

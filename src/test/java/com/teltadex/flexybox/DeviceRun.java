/*
 * Drives the app under Robolectric from the command line and prints what happens, without
 * asserting anything. It starts the launch activity as the launcher would, then builds whichever
 * player screen the splash asked for. It then calls the player's WebViewClient directly, standing
 * in for the web engine: page start, page finish, then one resource request per URL. The request
 * helper builds the WebResourceRequest objects that MediaCacheTest and PlayerTest also use.
 */
package com.teltadex.flexybox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The device's part when the app is started here (the README's start command), not a test:
 * opens the app as the launcher does, then plays the web engine for the URLs in -Durls (space separated).
 * -Dtv=true makes the device a television.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to stdout, so the app's own log lines appear among the
        // printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the system property "tv" and is true only for the text "true",
        // in any case. It runs before the splash is built, because the splash picks its next
        // screen from the UI mode (see PlayerTest).
        if (Boolean.getBoolean("tv")) {
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Robolectric only records the intent the splash starts, so the next screen is read from
        // that record and built by hand.
        Intent player = shadowOf(splash).getNextStartedActivity();
        // Loading the class named in the intent builds MainActivity or TVActivity, whichever the
        // splash chose. The unchecked cast relies on that class extending SignageActivity.
        @SuppressWarnings("unchecked")
        ActivityController<SignageActivity> controller = Robolectric.buildActivity(
                (Class<SignageActivity>) app.getClassLoader().loadClass(player.getComponent().getClassName()), player);
        SignageActivity activity = controller.setup().get();
        WebView webView = activity.mWebView;
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", loaded " + page + ", progress bar " + visibility(activity));

        // Robolectric's WebView fetches nothing. Calling the installed client's callbacks here
        // plays the engine's part.
        WebViewClient engine = shadowOf(webView).getWebViewClient();
        engine.onPageStarted(webView, page, null);
        System.out.println("Page started: progress bar " + visibility(activity));
        engine.onPageFinished(webView, page);
        System.out.println("Page finished: progress bar " + visibility(activity));
        // The list is trimmed before splitting so a leading space adds no empty token: " a b "
        // gives ["a", "b"]. An unset or blank property still gives [""], which the next line
        // skips.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (url.isEmpty()) continue;
            // A null response means the client lets the engine fetch the URL itself. A response
            // with null data is a placeholder (see MediaCacheTest) and is printed as 0 bytes.
            WebResourceResponse response = engine.shouldInterceptRequest(webView, request(url, false));
            System.out.println("Requested " + url + ": " + (response == null ? "nothing (left to the network)"
                    : response.getMimeType() + ", " + (response.getData() == null ? 0 : response.getData().readAllBytes().length) + " bytes"));
        }
        // Pausing writes the cache index (MediaCacheTest shows Cache.log appearing on pause), so
        // the file list printed next includes it.
        controller.pause();
        System.out.println("App files: " + String.join(", ", app.getFilesDir().list()));
    }

    private static String visibility(SignageActivity activity) {
        return activity.progressBar.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /** A GET request as the web engine makes it, for the page itself or for one of its resources. */
    static WebResourceRequest request(String url, boolean forMainFrame) {
        // The request has no redirect, no user gesture and no headers, which is all these runs
        // need from WebResourceRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

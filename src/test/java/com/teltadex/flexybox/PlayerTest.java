/*
 * Checks the app's entry points and the player's WebView wiring under Robolectric: the splash, the
 * boot receiver, the launcher service, and the player screen. Activities are built with
 * Robolectric controllers. The WebView's client, chrome client and download listener are taken
 * from its shadow and called directly, since the simulated WebView loads nothing. The static
 * helpers player and engine are shared with MediaCacheTest. The last two tests observe App Center
 * state, partly through reflection.
 */
package com.teltadex.flexybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.channel.AbstractChannelListener;
import com.microsoft.appcenter.channel.Channel;
import com.microsoft.appcenter.crashes.ingestion.models.HandledErrorLog;
import com.microsoft.appcenter.ingestion.models.Log;
import com.microsoft.appcenter.utils.context.UserIdContext;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String nextStartedActivity() {
        // Robolectric records each started activity on the application's shadow. Each call takes
        // the oldest unread one, and null means none is left.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String launchSplash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume; the splash starts its successor during this.
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        return nextStartedActivity();
    }

    static MainActivity player() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebViewClient engine(SignageActivity activity) {
        return shadowOf(activity.mWebView).getWebViewClient();
    }

    @Test
    public void splashOpensMainActivityElseTvActivityOnTelevision() {
        assertEquals(MainActivity.class.getName(), launchSplash());
        // The first launch's intent was already consumed, so the second launch reads only what the
        // splash starts in TV mode.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(TVActivity.class.getName(), launchSplash());
    }

    @Test
    public void bootCompletedOpensSplashInNewTask() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launcherServiceOpensLaunchActivityAndIsSticky() throws InterruptedException {
        Launcher launcher = Robolectric.buildService(Launcher.class).create().get();
        // START_STICKY asks the system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, launcher.onStartCommand(new Intent(), 0, 1));
        String started = null;
        // Polls up to 100 times at 50 ms, about 5 seconds in all, and stops at the first recorded
        // start.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = nextStartedActivity();
        }
        assertEquals(SplashScreen.class.getName(), started);
    }

    @Test
    public void playerIsFullScreenAndLoadsPlayUrlWithItsSettings() {
        MainActivity activity = player();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The player loads SplashScreen.PlayUrl exactly. LOAD_NO_CACHE below turns off the
        // WebView's own HTTP cache; media caching is left to the client (see MediaCacheTest).
        assertEquals(SplashScreen.PlayUrl, shadowOf(activity.mWebView).getLastLoadedUrl());
        WebSettings settings = activity.mWebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(AppCenter.isConfigured());
    }

    @Test
    public void progressBarShowsWhilePageLoadsAndHidesOnFinishOrError() {
        MainActivity activity = player();
        WebView view = activity.mWebView;
        engine(activity).onPageStarted(view, SplashScreen.PlayUrl, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        engine(activity).onPageFinished(view, SplashScreen.PlayUrl);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        engine(activity).onPageStarted(view, SplashScreen.PlayUrl, null);
        // The error is reported for a main-frame request (true), which is the only kind the
        // AdvancedWebView stub passes on to the listener's onPageError.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host not found"; }
        };
        engine(activity).onReceivedError(view, DeviceRun.request(SplashScreen.PlayUrl, true), error);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsAndEndsIndicator() throws ReflectiveOperationException {
        MainActivity activity = player();
        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection so the refresh can be fired as a swipe would, and the test breaks if the
        // library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turning the indicator on first means the later false shows the refresh handler ended it.
        activity.swipeContainer.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeContainer)).onRefresh();
        assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());
        assertFalse(activity.swipeContainer.isRefreshing());
    }

    @Test
    public void backGoesBackInHistoryElseClosesScreen() {
        MainActivity activity = player();
        // When the WebView can go back, back navigates in history and the screen stays; when it
        // cannot, the second press finishes the activity.
        shadowOf(activity.mWebView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.mWebView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerWithToast() {
        MainActivity activity = player();
        shadowOf(activity.mWebView).getDownloadListener()
                .onDownloadStart("http://play.signage.example/report.pdf", "agent", "", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Download successfully handled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyScreenRequestMakesGuidTheUserId() {
        MainActivity activity = player();
        engine(activity).shouldInterceptRequest(activity.mWebView,
                DeviceRun.request("http://play.signage.example/api/VerifySignageScreen?screenGuid=screen-42", false));
        assertEquals("screen-42", UserIdContext.getInstance().getUserId());
    }

    @Test
    public void consoleMessageReachesCrashesAsHandledError() throws ReflectiveOperationException, InterruptedException {
        MainActivity activity = player();
        BlockingQueue<Log> logs = new LinkedBlockingQueue<>();
        // AppCenter's private mChannel is read by reflection so a listener can see each log as it
        // is prepared, before it is sent.
        Field channelField = AppCenter.class.getDeclaredField("mChannel");
        channelField.setAccessible(true);
        Channel channel = (Channel) channelField.get(AppCenter.getInstance());
        Channel.Listener listener = new AbstractChannelListener() {
            @Override
            public void onPreparingLog(Log log, String groupName) {
                logs.add(log);
            }
        };
        channel.addListener(listener);
        try {
            shadowOf(activity.mWebView).getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage("boom", "page.js", 7, ConsoleMessage.MessageLevel.ERROR));
            Log log;
            // Logs other than the expected one are skipped. The expected one is a HandledErrorLog
            // whose message joins text, line and source with " | ". Each poll waits up to 10
            // seconds, and a null result fails the test.
            do {
                log = logs.poll(10, TimeUnit.SECONDS);
                assertNotNull("the console message did not reach App Center", log);
            } while (!(log instanceof HandledErrorLog
                    && "boom | 7 | page.js".equals(((HandledErrorLog) log).getException().getMessage())));
        } finally {
            // The listener is removed so it does not stay on the App Center channel after this
            // test.
            channel.removeListener(listener);
        }
    }
}

/*
 * Reports every console message from the page to crash reporting as an exception whose text joins
 * the message, source line number and source id with " | ", then runs the default handling.
 */
package com.teltadex.flexybox;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.microsoft.appcenter.crashes.Crashes;

public class CustomWebChromeClient extends WebChromeClient {
    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        String message = consoleMessage.message() + " | " + consoleMessage.lineNumber() + " | " + consoleMessage.sourceId();

        Crashes.trackError(new Exception(message));

        return super.onConsoleMessage(consoleMessage);
    }
}

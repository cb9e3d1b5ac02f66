/*
 * Television variant of the signage screen, chosen by SplashScreen; it inherits all setup from
 * SignageActivity and adds logging at construction and on page errors.
 */
package com.teltadex.flexybox;

import android.util.Log;

public class TVActivity extends SignageActivity {

    private static final String LOG_TAG = "TVActivity";

    public TVActivity() {
        Log.i(LOG_TAG, "Started");
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        super.onPageError(errorCode, description, failingUrl);
        Log.e(LOG_TAG, "Page error: " + errorCode + ", " + description + ", " + failingUrl);
    }
}

/*
 * Non-television variant of the signage screen: SignageActivity does all the setup, and this
 * subclass adds a log line after creation and on each page error.
 */
package com.teltadex.flexybox;

import android.os.Bundle;
import android.util.Log;

public class MainActivity extends SignageActivity {

    private static final String LOG_TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate finished");
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        super.onPageError(errorCode, description, failingUrl);
        Log.e(LOG_TAG, "Page error: " + errorCode + ", " + description + ", " + failingUrl);
    }
}

/*
 * Entry activity that chooses the screen to show: on a device in television UI mode it starts
 * TVActivity, otherwise MainActivity. It then finishes so it is not left on the back stack. It
 * also holds the player URLs, of which SignageActivity loads PlayUrl.
 */
package com.teltadex.flexybox;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class SplashScreen extends Activity {

    public static final String PlayUrl = "http://play.signage.example/?IsHttp=1";
    public static final String PlayTestUrl = "http://staging.signage.example/signage-player/signage-screen/?IsHttp=1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        Intent intent;
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            intent = new Intent(this, TVActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        finish();
    }
}

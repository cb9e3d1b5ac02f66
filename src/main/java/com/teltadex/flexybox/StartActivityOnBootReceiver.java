/*
 * Starts SplashScreen whenever it receives a broadcast; FLAG_ACTIVITY_NEW_TASK is needed because a
 * receiver's context is not an activity.
 */
package com.teltadex.flexybox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartActivityOnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent splashIntent = new Intent(context, SplashScreen.class);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(splashIntent);
    }
}

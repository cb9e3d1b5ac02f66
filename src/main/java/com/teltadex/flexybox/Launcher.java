/*
 * Service that, each time it is started, looks up the launch intent of a fixed package and starts
 * that activity on a background thread. START_STICKY asks the system to recreate the service after
 * it is killed. The single-thread executor runs one launch at a time, and each launch then holds
 * its thread for up to three seconds, spacing out repeated starts.
 */
package com.teltadex.flexybox;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Launcher extends Service {

    private static final long TIMEOUT_IN_MILLISECONDS = 3000;
    private static final String PACKAGE_NAME = "com.teltadex.flexybox";
    private static final String LOG_TAG = "Launcher";
    private final ExecutorService Executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Executor.execute(this::OnStart);
        return START_STICKY;
    }

    private void OnStart() {
            PackageManager manager = getPackageManager();

            try {
                Intent launchIntent = manager.getLaunchIntentForPackage(PACKAGE_NAME);
                if (launchIntent == null) {
                    // A missing launch intent is turned into ActivityNotFoundException so both
                    // failures share one logging path.
                    throw new ActivityNotFoundException();
                }
                startActivity(launchIntent);
                synchronized(this) {
                    this.wait(TIMEOUT_IN_MILLISECONDS);
                }
            } catch (ActivityNotFoundException | InterruptedException e) {
                Log.e(LOG_TAG, "Caught exception during OnStart", e);
            }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}

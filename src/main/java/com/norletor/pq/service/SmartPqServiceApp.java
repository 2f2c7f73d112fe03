/*
 * Opens the shared implementation as soon as the process starts, so intents and binds find it
 * ready, and logs the package version once it opens; onTerminate releases it.
 */
package com.norletor.pq.service;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.Locale;

public class SmartPqServiceApp extends Application {
    public static final String TAG = "SmartPqService";

    @Override
    public void onCreate() {
        super.onCreate();
        ISmartPqServiceImpl service = SmartPqService.getImplementation(this);
        if (service != null) {
            String versionName = "<<unknown>>";
            // A failed package lookup keeps the placeholder version and startup continues.
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (Exception e) {
            }
            Log.i(TAG, String.format(Locale.ROOT, "com.norletor.pq.service version %s started", versionName));
        }
    }

    @Override
    public void onTerminate() {
        SmartPqService.releaseImplementation();
        super.onTerminate();
        Log.i(TAG, "com.norletor.pq.service terminated");
    }
}

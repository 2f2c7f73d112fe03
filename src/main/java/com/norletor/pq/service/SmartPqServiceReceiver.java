/*
 * Forwards each received broadcast to the running SmartPqService, polling every DELAY_MILLIS until
 * getInstance returns an instance. The first attempt runs inline in onReceive and later ones are
 * posted on mHandler; getInstance limits start requests to one per 3000 ms, so about fifteen polls
 * fall between two starts.
 */
package com.norletor.pq.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;

public class SmartPqServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "SmartPqService";
    private final Handler mHandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, String.format(Locale.ROOT, "Received action: %s", action));
        new OnReceiveRunnable(context, intent).run();
    }

    // Retries until the service instance is available, then forwards the intent to it
    private class OnReceiveRunnable implements Runnable {
        static final int DELAY_MILLIS = 200;
        final Context context;
        final Intent intent;

        OnReceiveRunnable(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            SmartPqService service = SmartPqService.getInstance(this.context);
            if (service != null) {
                service.handleIntent(this.context, this.intent);
            } else {
                // Reposts this same runnable, so retries go on until an instance appears.
                mHandler.postDelayed(this, DELAY_MILLIS);
            }
        }
    }
}

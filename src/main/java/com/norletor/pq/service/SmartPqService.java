/*
 * Routes picture-quality commands, delivered as intents, to one shared ISmartPqServiceImpl and
 * keeps track of the running service object. getImplementation opens the implementation on first
 * use and caches it in mImpl until releaseImplementation closes it, and every handler reaches it
 * through getImpl. getInstance starts the service when no instance is registered, while onCreate
 * and onDestroy register and clear mInst. handleIntent dispatches on the action string to handlers
 * that read extras, check them against the control's PqDatabase entry and call setControlValue,
 * reset or dump.
 */
package com.norletor.pq.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.norletor.pq.PqControl;
import com.norletor.pq.PqControlInfo;
import com.norletor.pq.PqDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class SmartPqService extends Service {
    private static final String EXTRA_ROOMCONTROL_COMMAND_DATA = "com.norletor.roomcontrol.DATA";
    private static final String INTENT_PQ_SETTINGS = "com.norletor.roomcontrol.PQ";
    /**
     * Minimum gap between two start requests from getInstance; e.g. last start at 1000 ms elapsed,
     * a request at 3500 ms (gap 2500) sends nothing, one at 4100 ms (gap 3100) starts the service
     * again.
     */
    private static final long RETRY_START_SERVICE_DELAY_MILLIS = 3000;
    public static final String TAG = "SmartPqService";
    // Values already written successfully by the REWRITE action, keyed by control key
    private static Map<String, Integer> mRewrittenValues;
    /**
     * Shared implementation, set only after open returns 0; null means not yet opened, open
     * failed, or released.
     */
    private static final AtomicReference<ISmartPqServiceImpl> mImpl = new AtomicReference<>();
    /**
     * Running service object, set in onCreate and cleared in onDestroy; getInstance reads it.
     */
    private static final AtomicReference<SmartPqService> mInst = new AtomicReference<>();
    /**
     * Elapsed-realtime of the last start request made by getInstance, 0 before the first one.
     */
    private static final AtomicLong mStarted = new AtomicLong();

    /**
     * Returns the registered service or null. When none is registered it asks the system to start
     * one, at most once per RETRY_START_SERVICE_DELAY_MILLIS; since mInst is set only in onCreate,
     * which runs later, the re-read right after startService is usually still null and callers
     * must retry.
     */
    public static synchronized SmartPqService getInstance(Context context) {
        SmartPqService instance;
        instance = mInst.get();
        if (instance == null) {
            long requestTime = SystemClock.elapsedRealtime();
            long startTime = mStarted.get();
            if (startTime == 0 || requestTime - startTime > RETRY_START_SERVICE_DELAY_MILLIS) {
                mStarted.set(requestTime);
                context.startService(new Intent(context, SmartPqService.class));
                instance = mInst.get();
            }
        }
        return instance;
    }

    /**
     * Opens the implementation on first use and caches it; a nonzero code from open is logged and
     * null is returned without caching, so the next call tries again with a new object. Each new
     * implementation also starts with an empty mRewrittenValues, so REWRITE sends every key again
     * after a reopen.
     */
    public static synchronized ISmartPqServiceImpl getImplementation(Context context) {
        ISmartPqServiceImpl current;
        current = mImpl.get();
        if (current == null) {
            current = new ISmartPqServiceImpl();
            mRewrittenValues = new HashMap<>();
            int rv = current.open(context);
            if (rv != 0) {
                Log.e(TAG, String.format(Locale.ROOT, "getImplementation: open failed: %d", rv));
                current = null;
            } else {
                mImpl.set(current);
                Log.i(TAG, "getImplementation: success");
            }
        }
        return current;
    }

    /**
     * getAndSet takes the implementation out before closing it, so two calls never close the same
     * object twice and later getImplementation calls open a new one.
     */
    public static synchronized void releaseImplementation() {
        ISmartPqServiceImpl prev = mImpl.getAndSet(null);
        if (prev != null) {
            prev.close();
        }
    }

    /**
     * Compare-and-set keeps a second instance from replacing a registered one in onCreate, and
     * lets onDestroy clear mInst only while it still holds this service.
     */
    private static boolean setInstance(SmartPqService oldVal, SmartPqService newVal) {
        return mInst.compareAndSet(oldVal, newVal);
    }

    private ISmartPqServiceImpl getImpl() {
        return getImplementation(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(null, this);
        getImpl();
    }

    @Override
    public void onDestroy() {
        setInstance(this, null);
        super.onDestroy();
    }

    /**
     * Binders receive the shared implementation itself, which is null when open failed.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return getImpl();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(this, intent);
        // START_NOT_STICKY: the system does not recreate the service after killing it; getInstance
        // starts it again on demand.
        return START_NOT_STICKY;
    }

    /**
     * Dispatches on the exact action string; a null intent or an unknown action does nothing.
     * Called from onStartCommand and directly by SmartPqServiceReceiver.
     */
    public void handleIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.i(TAG, String.format(Locale.ROOT, "onReceive: broadcast action: %s", action));
        if ("com.norletor.pq.service.SET".equals(action)) {
            handleSetAction(intent);
        } else if ("com.norletor.pq.service.RESET".equals(action)) {
            handleResetAction(intent);
        } else if ("com.norletor.pq.service.DUMP".equals(action)) {
            handleDumpAction(intent);
        } else if ("com.norletor.pq.service.ROOMCONTROL".equals(action)) {
            handleRoomControlAction(context, intent);
        } else if ("com.norletor.pq.service.REWRITE".equals(action)) {
            handleRewriteAction(intent);
        } else if ("com.norletor.pq.SET.GLOBAL.DIMMING".equals(action)) {
            handleGlobalDimmingSetAction(intent);
        }
    }

    /**
     * Hands the whole intent to the implementation; nothing happens if it is not open.
     */
    private void handleGlobalDimmingSetAction(Intent intent) {
        ISmartPqServiceImpl service = getImpl();
        if (service != null) {
            service.handleGlobalDimmingSetAction(intent);
        }
    }

    /**
     * Sets one control from the VALUE and CONTROL extras. Integer.MIN_VALUE marks a missing VALUE
     * and selects the database default; otherwise the value must lie in [min,max] inclusive, e.g.
     * with range 0..100 a value of 100 is sent and 101 is rejected.
     */
    private void handleSetAction(Intent intent) {
        int value;
        CharSequence ckey;
        ISmartPqServiceImpl service = getImpl();
        if (service == null) {
            return;
        }
        try {
            // getIntExtra returns the MIN_VALUE fallback when the extra is absent, so an explicit
            // MIN_VALUE is also treated as missing.
            value = intent.getIntExtra("VALUE", Integer.MIN_VALUE);
        } catch (Exception e) {
            Log.e(TAG, "onReceive: can't get int extra: VALUE", e);
            return;
        }
        try {
            ckey = intent.getCharSequenceExtra("CONTROL");
        } catch (Exception ex) {
            Log.e(TAG, "onReceive: can't get string extra: CONTROL", ex);
            return;
        }
        if (ckey == null) {
            Log.e(TAG, "onReceive: missing string extra: CONTROL");
            return;
        }
        PqControl control = PqControl.withKey(ckey.toString());
        if (control == null) {
            Log.e(TAG, String.format(Locale.ROOT, "onReceive: no such CONTROL: %s", ckey));
            return;
        }
        if (service == null) {
            Log.e(TAG, "onReceive: service not initialized");
            return;
        }
        PqDatabase db = service.getDatabase();
        if (db == null) {
            Log.e(TAG, "onReceive: database not loaded");
            return;
        }
        PqControlInfo ci = db.getControl(control);
        if (ci == null) {
            Log.e(TAG, String.format(Locale.ROOT, "onReceive: database does not define: %s", control.key()));
            return;
        }
        if (value == Integer.MIN_VALUE) {
            value = ci.getDefaultValue();
            if (value == Integer.MIN_VALUE) {
                Log.e(TAG, String.format(Locale.ROOT, "onReceive: database does not define default value: %s", control.key()));
                return;
            }
            Log.i(TAG, String.format(Locale.ROOT, "onReceive: using database default value %s=%s", control.key(), PqControlInfo.cv(value)));
        } else if (value < ci.getMin() || value > ci.getMax()) {
            Log.e(TAG, String.format(Locale.ROOT, "onReceive: can't set %s to %s: outside value range: [%s,%s]", control.key(), PqControlInfo.cv(value), PqControlInfo.cv(ci.getMin()), PqControlInfo.cv(ci.getMax())));
            return;
        }
        Log.i(TAG, String.format(Locale.ROOT, "onReceive: will set %s=%s from intent", control.key(), PqControlInfo.cv(value)));
        // The control is addressed by index; the returned flag is only logged and nothing is
        // retried.
        boolean rv = service.setControlValue(control.index(), value);
        Log.i(TAG, String.format(Locale.ROOT, "onReceive: setting %s=%s from intent returned %s", control.key(), PqControlInfo.cv(value), rv ? "true" : "false"));
    }

    private void handleResetAction(Intent intent) {
        Log.i(TAG, "reset PQ settings to default");
        ISmartPqServiceImpl service = getImpl();
        if (service != null) {
            service.reset();
        }
    }

    /**
     * Logs the dump string; nothing happens if the implementation is not open.
     */
    private void handleDumpAction(Intent intent) {
        ISmartPqServiceImpl service = getImpl();
        if (service != null) {
            String pqString = service.dump();
            Log.i(TAG, "dump: " + pqString);
        }
    }

    /**
     * Replies to a ROOMCONTROL request by broadcasting the dump string under INTENT_PQ_SETTINGS in
     * the EXTRA_ROOMCONTROL_COMMAND_DATA extra; nothing is sent if the implementation is not open.
     */
    private void handleRoomControlAction(Context context, Intent intent) {
        ISmartPqServiceImpl service = getImpl();
        if (service != null) {
            String pqString = service.dump();
            Log.d(TAG, "broadcast: " + pqString);
            Intent intentReturn = new Intent(INTENT_PQ_SETTINGS);
            intentReturn.putExtra(EXTRA_ROOMCONTROL_COMMAND_DATA, pqString);
            context.sendBroadcast(intentReturn);
        }
    }

    /**
     * Sends the database's current value again for each key in a comma-separated CONTROL, e.g.
     * "a,b" handles a then b. The first unknown or undefined key, or a missing database, ends the
     * whole action, leaving the keys before it already processed.
     */
    private void handleRewriteAction(Intent intent) {
        int value;
        CharSequence ckey;
        ISmartPqServiceImpl service = getImpl();
        if (service == null) {
            return;
        }
        try {
            ckey = intent.getCharSequenceExtra("CONTROL");
        } catch (Exception ex) {
            Log.e(TAG, "onReceive: can't get string extra: CONTROL", ex);
            return;
        }
        if (ckey == null) {
            Log.e(TAG, "onReceive: missing string extra: CONTROL");
            return;
        }
        List<String> listKey = Arrays.asList(ckey.toString().split(","));
        for (String key : listKey) {
            PqControl control = PqControl.withKey(key);
            if (control == null) {
                Log.e(TAG, String.format(Locale.ROOT, "onReceive: no such CONTROL: %s", key));
                return;
            }
            PqDatabase db = service.getDatabase();
            if (db == null) {
                Log.e(TAG, "onReceive: database not loaded");
                return;
            }
            PqControlInfo ci = db.getControl(control);
            if (ci == null) {
                Log.e(TAG, String.format(Locale.ROOT, "onReceive: database does not define: %s", control.key()));
                return;
            }
            value = ci.getValue();
            // A key is skipped only when its last successful rewrite used this same value; the
            // Integer from the map is unboxed for the comparison.
            if (mRewrittenValues.get(control.key()) == null || mRewrittenValues.get(control.key()) != value) {
                // setControlValue refuses an unchanged value, so the value is unset first to be sent again
                ci.setValue(Integer.MIN_VALUE);
                boolean rv = service.setControlValue(control.index(), value);
                if (!rv) {
                    // After a failed send the old value is put back so the database entry does not
                    // keep the unset marker.
                    ci.setValue(value);
                }
                Log.i(TAG, String.format(Locale.ROOT, "onReceive REWRITE_ACTION:  %s to rewrite setting %s=%s", rv ? "SUCCESS" : "FAIL", control.key(), PqControlInfo.cv(value)));
                if (rv) {
                    // Only successes are cached, so a key that failed is tried again on the next
                    // REWRITE.
                    mRewrittenValues.put(control.key(), value);
                }
            } else {
                Log.i(TAG, String.format(Locale.ROOT, "onReceive REWRITE_ACTION: skip because the action on %s=%s had been performed successfully before.", control.key(), PqControlInfo.cv(value)));
            }
        }
    }
}

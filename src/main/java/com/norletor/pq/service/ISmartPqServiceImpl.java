/*
 * Runs a binder service that keeps a database of picture-quality controls, mirrors their values
 * into a native library and reports changes to registered listeners. open() loads the JSON
 * database, opens the native layer once, reads current native values, takes BRIGHTNESS and ABC
 * from the Android brightness settings, then restores the persisted or default preset and pushes
 * all values to native. Setters check each value against the database, collect
 * ControlValueNotification entries, push them to native under mSync and then dispatch them to
 * listeners outside the lock. persist() writes the preset index, plus every control value when
 * they differ from that preset, to a private file that open() reads back. A content observer
 * carries brightness changes made elsewhere back into the database. open() must run first, because
 * several methods dereference mDb directly.
 */
package com.norletor.pq.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.norletor.pq.ISmartPqListener;
import com.norletor.pq.ISmartPqService;
import com.norletor.pq.PqControl;
import com.norletor.pq.PqControlInfo;
import com.norletor.pq.PqDatabase;
import com.norletor.pq.PqGammaTable;
import com.norletor.pq.PqPresetInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

class ISmartPqServiceImpl extends ISmartPqService.Stub
{
  /**
   * Name of the file in the app's private storage that persist() writes and open() reads back.
   */
  final static String PERSIST_FILE_NAME = "persist.pq.json";
  /**
   * Database path used by every device whose model does not match the check in getPqJsonFilePath.
   */
  final static String PQ_FILE_PATH = "/data/panelspecific/pq.json";

  /**
   * Picks one of three database files by prefix match on the ro.customer.product.model system
   * property; any value matching neither prefix gets the generic file.
   */
  static String getPqJsonFilePathDragonSpecific()
  {
    String model = SystemProperties.get("ro.customer.product.model", "");
    if (model.startsWith("K86")) {
        return "/atv/ini/pq.86.json";
    } else if (model.startsWith("K75")) {
        return "/atv/ini/pq.75.json";
    } else {
        return "/atv/ini/pq.json";
    }
  }

  /**
   * Only an exact Build.MODEL match takes the per-model lookup; every other device uses
   * PQ_FILE_PATH.
   */
  static String getPqJsonFilePath()
  {
    if (Build.MODEL.equals("iQV811"))
    {
        return getPqJsonFilePathDragonSpecific();
    }
    else
    {
        return PQ_FILE_PATH;
    }
  }

  /**
   * Value reported by getApiVersion().
   */
  final static int API_VERSION = 2;

  /**
   * Loads the JNI library behind the native methods at class initialization; if the library cannot
   * be loaded, the class fails to initialize.
   */
  static
  {
    System.loadLibrary("smartpqserviceimpl");
  }

  /**
   * Runs entirely under mSync and returns the native status, where 0 means success; callers may
   * invoke it again, because native opening is cached in mOpened and the observer is replaced.
   */
  int open(Context context)
  {
    synchronized (mSync)
    {
      mContext = context;
      // A Handler created with no arguments binds to the calling thread's Looper, so open() must
      // be called on a thread that has one; brightness observer callbacks are delivered on that
      // thread.
      mHandler = new Handler();
      String filePath = getPqJsonFilePath();
      try
      {
        // Reads the file one char at a time, capped at 1024*1024 chars, and stops at end of stream
        // (-1) or at a NUL char (0), since the test is ci <= 0; anything past the cap reaches the
        // JSON parser cut off.
        StringBuilder buf = new StringBuilder(4096);
        int len = 0;
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(filePath),
                "UTF8"))
        {
          final int maxLen = 1024 * 1024;
          while (len < maxLen)
          {
            int ci = reader.read();
            if (ci <= 0)
              break;
            char c = (char)ci;
            buf.append(c);
            ++len;
          }
        }
        // A read, parse or constructor failure jumps to the catch below and leaves mDb untouched.
        JSONObject json = new JSONObject(buf.toString());
        PqDatabase db = new PqDatabase(json);
        // A database that fails its sanity check is only logged, and mDb keeps its previous value,
        // which is null on a first open.
        if (db.isSane())
        {
          Log.i(
              "SmartPqService",
              String.format(
                  Locale.ROOT,
                  "Loaded %s: id=%s",
                  filePath,
                  db.getId()));
          mDb = db;
        }
        else
          Log.e(
              "SmartPqService",
              String.format(
                  Locale.ROOT,
                  "open: database in %s failed sanity checks",
                  filePath));
      }
      catch(Exception x)
      {
        Log.e(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "open: failed to load database in %s",
                filePath),
            x);
      }
      // The test database is the fallback, so the rest of open() always has a database; a database
      // loaded by an earlier open() is kept when a reload fails.
      if (mDb == null)
      {
        Log.w(
            "SmartPqService",
            "open: can't load PQ database from storage; using test database");
        mDb = PqDatabase.createTestDatabase();
      }
      int rv;
      // openNative runs at most once per open/close cycle, and later open() calls reuse the cached
      // code, including a nonzero failure, until close() resets mOpened to null.
      if (mOpened == null)
      {
        rv = openNative();
        Log.i(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "open: openNative returned: %d",
                rv));
        mOpened = rv;
      }
      else
      {
        rv = mOpened;
        Log.i(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "open: previous call to openNative returned: %d",
                rv));
      }
      // On a native failure, reading native values, the brightness sync, observer registration and
      // restoring persisted settings are all skipped, but mDb still holds the database.
      if (rv == 0)
      {
        // Builds interleaved [index, value] pairs for every control except BRIGHTNESS and PRESET,
        // which the native layer does not hold, and fills each value slot with MIN_VALUE so
        // untouched slots can be detected; for example, 5 controls with those 2 skipped give len
        // 3, using 6 of the 10 ints.
        PqControl[] controls = PqControl.values();
        int[] cells = new int[controls.length * 2];
        int len = 0;
        for (int ci = 0; ci < controls.length; ++ci)
        {
          if (controls[ci] == PqControl.BRIGHTNESS
               || controls[ci] == PqControl.PRESET)
            continue;
          cells[len*2] = controls[ci].index();
          cells[len*2 + 1] = Integer.MIN_VALUE;
          ++len;
        }
        if (len > 0)
        {
          // len is a pair count, not an array length; the native return code is ignored, and each
          // pair is checked below instead.
          getValuesNative(cells, len);
        }
        for (int ci = 0; ci < len; ++ci)
        {
          // Reads the index back from the array, because the native side could have changed it; an
          // index with no control or no database entry is logged and skipped.
          PqControl c = PqControl.withIndex(cells[ci*2]);
          if (c == null)
          {
            Log.e(
                "SmartPqService",
                String.format(
                    Locale.ROOT,
                    "open: getValuesNative overwrote wrong cell control: %d",
                    ci));
            continue;
          }
          PqControlInfo cinfo = mDb.getControl(c);
          if (cinfo == null)
          {
            Log.e(
                "SmartPqService",
                String.format(
                    Locale.ROOT,
                    "open: getValuesNative overwrote wrong cell control: %d",
                    ci));
            continue;
          }
          // MIN_VALUE still in the slot means the native side supplied nothing, so the database
          // value stays as loaded.
          if (cells[ci*2 + 1] == Integer.MIN_VALUE)
          {
            Log.w(
                "SmartPqService",
                 String.format(
                     Locale.ROOT,
                     "open: native layer missing value for %s",
                     cinfo.getControl().key()));
            continue;
          }
          cinfo.setValue(cells[ci*2 + 1]);
          Log.i(
              "SmartPqService",
              String.format(
                  Locale.ROOT,
                  "open: native layer current value: %s=%s",
                  cinfo.getControl().key(),
                  PqControlInfo.cv(cells[ci*2 + 1])));
        }
        // BRIGHTNESS is taken from the system setting, not from native, because the native value
        // array never includes it.
        PqControlInfo brightness = mDb.getControl(PqControl.BRIGHTNESS);
        if (brightness == null)
        {
          Log.e(
              "SmartPqService",
              "open: database does not define BRIGHTNESS");
        }
        else
        {
          ContentResolver resolver = mContext.getContentResolver();
          try
          {
            // If the setting is absent, the fallback is the database default scaled from 0..100 to
            // 0..255 with integer division; for example, default 50 gives 12750/100 = 127.
            int sv = mSystemSettingsHelper.getIntForUser(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS,
                brightness.getDefaultValue() * 255 / 100,
                SystemSettingsHelper.USER_CURRENT);
            // Maps the 0..255 setting onto [min,max]; for example, with min 0 and max 100, sv 128
            // gives 0 + round(128/255*100) = round(50.2) = 50.
            int bv = brightness.getMin() + (int)Math.round(
                ((double)sv / 255) * (brightness.getMax() - brightness.getMin()));
            brightness.setValue(bv);
            Log.i(
                "SmartPqService",
                String.format(
                    Locale.ROOT,
                    "open: BRIGHTNESS=%s",
                    PqControlInfo.cv(bv)));
          }
          catch(Exception x)
          {
            Log.e(
                "SmartPqService",
                "open: can't get SCREEN_BRIGHTNESS");
          }
          // One observer watches both SCREEN_BRIGHTNESS and SCREEN_BRIGHTNESS_MODE. Its onChange
          // re-reads both settings. A second open() replaces the observer of the first.
          if (mScreenBrightnessObserver != null)
            resolver.unregisterContentObserver(mScreenBrightnessObserver);
          mScreenBrightnessObserver = new ScreenBrightnessObserver(mHandler);
          // notifyForDescendants is false, so only this exact setting URI triggers the observer.
          resolver.registerContentObserver(
              Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
              false,
              mScreenBrightnessObserver);
          // ABC takes the raw SCREEN_BRIGHTNESS_MODE value here, while the observer and
          // setControlValueInternal clamp it to 0..1.
          PqControlInfo abc = mDb.getControl(PqControl.ABC);
          if (abc != null)
          {
            try
            {
              int mv = mSystemSettingsHelper.getIntForUser(
                  resolver,
                  Settings.System.SCREEN_BRIGHTNESS_MODE,
                  abc.getDefaultValue(),
                  SystemSettingsHelper.USER_CURRENT);
              abc.setValue(mv);
              Log.i(
                  "SmartPqService",
                  String.format(
                      Locale.ROOT,
                      "open: SCREEN_BRIGHTNESS_MODE=%s",
                      PqControlInfo.cv(mv)));
              // The mode URI is registered only when ABC is defined, so without ABC the observer
              // sees brightness changes only.
              resolver.registerContentObserver(
                  Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
                  false,
                  mScreenBrightnessObserver);
            }
            catch(Exception x)
            {
              Log.e(
                  "SmartPqService",
                  "open: can't get SCREEN_BRIGHTNESS_MODE");
            }
            
          }
        }
        // The persisted file is optional; it is read like the database but capped at 64*1024
        // chars, and it also stops at NUL or end of stream.
        PqPresetInfo persisted = null;
        try(
              InputStreamReader reader = new InputStreamReader(
                  context.openFileInput(PERSIST_FILE_NAME),
                  "UTF8"))
        {
          StringBuilder buf = new StringBuilder(1024);
          for (int i = 0; i < 64 * 1024; ++i)
          {
            int ci = reader.read();
            if (ci <= 0)
              break;
            char c = (char)ci;
            buf.append(c);
          }
          JSONObject json = new JSONObject(buf.toString());
          persisted = new PqPresetInfo(json);
        }
        catch(FileNotFoundException x)
        {
          // A missing file is the normal case before the first persist() and leaves persisted
          // null, so database defaults apply; any other error also leaves it null, after logging.
          Log.w("SmartPqService","open: no persisted settings file to load, using database defaults");
        }
        catch(Exception x)
        {
          Log.e(
              "SmartPqService",
              "open: can't load persisted settings",
              x);
        }
        // Without PRESET, neither persisted values nor defaults are applied and persistNative is
        // skipped, so open() returns the openNative result.
        PqControlInfo preset = mDb.getControl(PqControl.PRESET);
        if (preset == null)
        {
          Log.e(
              "SmartPqService",
              "open: database does not define PRESET, can't persist settings");
        }
        else
        {
          ArrayList<ControlValueNotification> notifications = new ArrayList<>();
          int ps = Integer.MIN_VALUE;
          if (persisted != null)
          {
            int pp = persisted.getIndex();
            // An out-of-range persisted index is logged and ignored, but the control values stored
            // next to it are still applied below.
            if (pp < preset.getMin() || pp > preset.getMax())
            {
              Log.e(
                  "SmartPqService",
                  String.format(
                      Locale.ROOT,
                      "open: persistence error: persisted preset %s is outside valid range [%s,%s]",
                      PqControlInfo.cv(pp),
                      PqControlInfo.cv(preset.getMin()),
                      PqControlInfo.cv(preset.getMax())));
            }
            else
            {
              ps = pp;
              preset.setValue(pp);
            }
            // Each stored value is applied to the database when the control exists there, and a
            // notification is queued regardless, so the value still reaches native.
            for (PqControl c: persisted.getControls())
            {
              int cv = persisted.getControlValue(c);
              PqControlInfo pci = mDb.getControl(c);
              if (pci != null)
                pci.setValue(cv);
              notifications.add(new ControlValueNotification(c.index(), cv));
            }
            // The file holds control values only when persist() found the preset modified; with
            // none, the preset's own values are replayed instead. For example, a file with preset
            // 2 and no controls runs setPresetInternal(2).
            if (!notifications.isEmpty())
              Log.i("SmartPqService", "open: using persisted control values");
            else if (ps != Integer.MIN_VALUE)
            {
              Log.i(
                  "SmartPqService",
                  String.format(
                      Locale.ROOT,
                      "open: using database default PRESET=%s",
                      PqControlInfo.cv(ps)));
              // preset already holds ps, so setPresetInternal sees no index change and queues
              // PRESET only if the preset defines at least one value.
              setPresetInternal(ps, notifications);
            }
          }
          else
          {
            // With no persisted file, the database default preset is applied only when it is
            // defined and within [min,max].
            int pv = preset.getDefaultValue();
            if (pv == Integer.MIN_VALUE)
              Log.w(
                  "SmartPqService",
                  "open: database does not define default PRESET");
            else if (pv < preset.getMin() || pv > preset.getMax())
            {
              Log.e(
                  "SmartPqService",
                  String.format(
                      Locale.ROOT,
                      "open: database error: PRESET: default %s is outside valid range [%s,%s]",
                      PqControlInfo.cv(pv),
                      PqControlInfo.cv(preset.getMin()),
                      PqControlInfo.cv(preset.getMax())));
            }
            else
            {
              Log.i(
                  "SmartPqService",
                  String.format(
                      Locale.ROOT,
                      "open: using database default PRESET=%s",
                      PqControlInfo.cv(pv)));
              preset.setValue(pv);
              setPresetInternal(pv, notifications);
            }
          }
          // Sends the collected values to native, gamma table first, then asks native to persist
          // them; listeners are not notified during open().
          setControlValuesInternal(notifications);
          // rv is overwritten here, so when the native layer opened and PRESET exists, open()
          // returns the persistNative code.
          rv = persistNative();
          if (rv != 0)
          {
            Log.e(
                "SmartPqService",
                String.format(
                    Locale.ROOT,
                    "persist: native function failure: %d",
                    rv));
          }
        }
      }
      return rv;
    }
  }

  /**
   * The native close and the state reset happen only when native was opened; listeners are dropped
   * so a later open() starts with none. The observer is unregistered outside mSync and even when
   * mOpened was already null.
   */
  public void close()
  {
    synchronized (mSync)
    {
      if (mOpened != null)
      {
        Log.i("SmartPqService", "close: calling closeNative");
        closeNative();
        mOpened = null;
        mDb = null;
        mListeners.clear();
      }
    }
    if (mScreenBrightnessObserver != null)
    {
      ContentResolver resolver = mContext.getContentResolver();
      resolver.unregisterContentObserver(mScreenBrightnessObserver);
      mScreenBrightnessObserver = null;
    }
    Log.i("SmartPqService", "close: service closed");
  }

  public int getApiVersion()
  {
    Log.v("SmartPqService", String.format(
        Locale.ROOT,
        "getApiVersion: version=%d",
        API_VERSION));
    return API_VERSION;
  }

  /**
   * CopyOnWriteArraySet already rejects duplicates, so the contains check only decides which
   * message is logged.
   */
  public void addListener(ISmartPqListener listener)
  {
    synchronized (mSync)
    {
      if (!mListeners.contains(listener))
      {
        mListeners.add(listener);
        Log.d("SmartPqService", "addListener: listener added");
      }
      else
        Log.w("SmartPqService", "addListener: listener already added");
    }
  }

  public void removeListener(ISmartPqListener listener)
  {
    synchronized (mSync)
    {
      if (mListeners.contains(listener))
      {
        mListeners.remove(listener);
        Log.d("SmartPqService", "removeListener: listener removed");
      }
      else
        Log.w(
            "SmartPqService",
            "removeListener: listener already removed or was never added in the first place");
    }
  }

  /**
   * Returns the live database object, which is null before open() and after close().
   */
  public PqDatabase getDatabase()
  {
    Log.v("SmartPqService", "getDatabase");
    return mDb;
  }

  /**
   * Requires a loaded database, because mDb is dereferenced without a null check.
   */
  public List<PqControlInfo> getControls()
  {
    Log.v("SmartPqService", "getControls");
    return mDb.getControls();
  }

  /**
   * Returns MIN_VALUE as a sentinel for an unknown index, a control missing from the database or
   * any exception, including a null mDb; it reads without taking mSync.
   */
  public int getControlValue(int control)
  {
    try
    {
      PqControl c = PqControl.withIndex(control);
      if (c == null)
      {
        Log.e(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "getControlValue: control=%d: no such control",
                control));
        return Integer.MIN_VALUE;
      }
      PqControlInfo ci = mDb.getControl(c);
      if (ci == null)
      {
        Log.e(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "getControlValue: %s: not defined in database",
                c.key()));
        return Integer.MIN_VALUE;
      }
      int v = ci.getValue();
      Log.d(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "getControlValue: %s=%s",
              c.key(),
              PqControlInfo.cv(v)));
      return v;
    }
    catch(Exception x)
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "getControlValue: control=%d",
              control),
          x);
      return Integer.MIN_VALUE;
    }
  }

  /**
   * A false return means the service is closed, the control is unknown, the value is out of range
   * or has no default, or nothing changed. In those cases neither the native layer nor listeners
   * are touched. The change is made under mSync; listeners are called outside it.
   */
  public boolean setControlValue(int control, int value)
  {
    ArrayList<ControlValueNotification> notifications = new ArrayList<>();
    synchronized (mSync)
    {
      // The null check sits inside the lock, so close() cannot clear mDb between the check and the
      // update.
      if (mDb == null || !setControlValueInternal(control, value, notifications))
        return false;
      // Native is updated inside the lock, so native writes happen in the same order as the
      // database updates.
      setControlValuesInternal(notifications);
    }
    dispatchNotifications(notifications);
    return true;
  }

  /**
   * Makes two passes over the notifications: the first finds the gamma table and counts the native
   * pairs, the second fills them. For example, [PRESET=1, GAMMA=2, CONTRAST=40] uploads table 2
   * and sends 2 pairs, GAMMA included. Needs a non-null mDb.
   */
  private void setControlValuesInternal(ArrayList<ControlValueNotification> notifications)
  {
    int count = 0;
    PqGammaTable gamma = null;
    for (ControlValueNotification n: notifications)
    {
      // When several GAMMA entries are queued, the last one wins; an index with no table in the
      // database means no table upload.
      if (n.control == PqControl.GAMMA.index())
        gamma = mDb.getGammaTable(n.value);
      // BRIGHTNESS lives in system settings and PRESET only selects values, so neither is sent to
      // native as a pair.
      if (n.control != PqControl.BRIGHTNESS.index()
          && n.control != PqControl.PRESET.index())
        ++count;
    }
    if (gamma != null)
    {
      setGammaTableNative(gamma.getTable());
      Log.d(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValuesInternal: did set gamma table to %d",
              gamma.getIndex()));
    }
    if (count > 0)
    {
      int[] cells = new int[count*2];
      count = 0;
      for (ControlValueNotification n: notifications)
      {
        if (n.control != PqControl.BRIGHTNESS.index()
            && n.control != PqControl.PRESET.index())
        {
          cells[count*2] = n.control;
          cells[count*2 + 1] = n.value;
          ++count;
        }
      }
      setValuesNative(cells, count);
      Log.d(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValuesInternal: did set %d controls",
              count));
    }
  }

  /**
   * Delivers each notification in list order to each listener, outside mSync. A listener that
   * throws is removed and gets nothing more from this batch; removing it mid-loop works because a
   * CopyOnWriteArraySet iterator walks a snapshot.
   */
  private void dispatchNotifications(ArrayList<ControlValueNotification> notifications)
  {
    Log.d(
        "SmartPqService",
        String.format(
            Locale.ROOT,
            "dispatchNotifications: %d notifications to %d listeners",
            notifications.size(),
            mListeners.size()));
    for (ISmartPqListener listener: mListeners)
    {
      for (ControlValueNotification n: notifications)
      {
        try
        {
          listener.onControlValueChange(n.control, n.value);
        }
        catch(Exception x)
        {
          Log.w(
              "SmartPqService",
              String.format(
                  Locale.ROOT,
                  "setControlValue: %s: a listener threw an exception and will be removed from the list",
                  PqControl.withIndex(n.control).key()),
              x);
          mListeners.remove(listener);
          break; // do not process further events for this listener
        }
      }
    }
  }

  /**
   * Validates the index, replaces MIN_VALUE with the database default and checks the result
   * against [min,max]. It then handles BRIGHTNESS, ABC, PRESET or any other control, appending to
   * the caller's list. Returns false when the list ends up empty.
   */
  private boolean setControlValueInternal(
      int control,
      int value,
      ArrayList<ControlValueNotification> notifications)
  {
    PqControl c = PqControl.withIndex(control);
    if (c == null)
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValue: control=%d: no such control",
              control));
      return false;
    }
    PqControlInfo ci = mDb.getControl(c);
    if (ci == null)
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValue: %s: not defined in database",
              c.key()));
      return false;
    }
    if (value == Integer.MIN_VALUE)
    {
      value = ci.getDefaultValue();
      if (value == Integer.MIN_VALUE)
      {
        Log.e(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "setControlValue: %s: no default value defined in database",
                c.key()));
        return false;
      }
      Log.i(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValue: %s: setting default value: %s",
              c.key(),
              PqControlInfo.cv(value)));
    }
    // The range check also covers defaults, so a default outside [min,max] is rejected like any
    // other value.
    if (value < ci.getMin() || value > ci.getMax())
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValue: %s: value=%s is outside the allowed range: [%s,%s]",
              c.key(),
              PqControlInfo.cv(value),
              PqControlInfo.cv(ci.getMin()),
              PqControlInfo.cv(ci.getMax())));
      return false;
    }
    int prev = ci.getValue();
    // BRIGHTNESS is written to both the current user and the system user, so both hold the same
    // level.
    if (c == PqControl.BRIGHTNESS)
    {
      if (value == prev)
      {
        Log.v(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "setControlValue: ignored %s=%s as value did not change",
                c.key(),
                PqControlInfo.cv(value)));
        return false;
      }
      ci.setValue(value);
      notifications.add(new ControlValueNotification(c.index(), value));
      ContentResolver resolver = mContext.getContentResolver();
      // Inverse of the mapping in open(): for min 0 and max 100, value 50 gives round(12750/100) =
      // round(127.5) = 128, and the observer maps 128 back to 50, so the settings write triggers
      // no second notification.
      int sv = (int)Math.round(
          (255.0 * (value - ci.getMin())) / (ci.getMax() - ci.getMin()));
      mSystemSettingsHelper.putIntForUser(
          resolver,
          Settings.System.SCREEN_BRIGHTNESS,
          sv,
          SystemSettingsHelper.USER_CURRENT);
      mSystemSettingsHelper.putIntForUser(
          resolver,
          Settings.System.SCREEN_BRIGHTNESS,
          sv,
          SystemSettingsHelper.USER_SYSTEM);
      Log.i(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValue: did set BRIGHTNESS=%s --> SCREEN_BRIGHTNESS=%d",
              PqControlInfo.cv(value),
              sv));
      // Setting brightness by hand turns ABC to 0 through a recursive call whose result is
      // ignored; nothing is added if ABC is undefined, already 0 or has 0 outside its range.
      setControlValueInternal(PqControl.ABC.index(), 0, notifications);
    }
    else if (c == PqControl.ABC)
    {
      if (value == prev)
      {
        Log.v(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "setControlValue: ignored %s=%s as value did not change",
                c.key(),
                PqControlInfo.cv(value)));
        return false;
      }
      ci.setValue(value);
      notifications.add(new ControlValueNotification(c.index(), value));
      ContentResolver resolver = mContext.getContentResolver();
      // The database keeps the raw ABC value, but the setting receives it clamped to 0..1; for
      // example, 2 writes 1.
      int mv = Math.min(1, Math.max(0, value));
      mSystemSettingsHelper.putIntForUser(
          resolver,
          Settings.System.SCREEN_BRIGHTNESS_MODE,
          mv,
          SystemSettingsHelper.USER_CURRENT);
      mSystemSettingsHelper.putIntForUser(
          resolver,
          Settings.System.SCREEN_BRIGHTNESS_MODE,
          mv,
          SystemSettingsHelper.USER_SYSTEM);
      Log.i(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValue: did set ABC=%s --> SCREEN_BRIGHTNESS_MODE=%d",
              PqControlInfo.cv(value),
              mv));
    }
    else if (c != PqControl.PRESET)
    {
      if (prev == value)
      {
        Log.v(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "setControlValue: ignored %s=%s as value did not change",
                c.key(),
                PqControlInfo.cv(value)));
        return false;
      }
      ci.setValue(value);
      // Uses the raw index, which equals c.index() because c came from withIndex(control).
      notifications.add(new ControlValueNotification(control, value));
      Log.i(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setControlValue: %s=%s",
              c.key(),
              PqControlInfo.cv(value)));
    }
    else // c == PqControl.PRESET
      setPresetInternal(value, notifications);
    // Because the list belongs to the caller, this reports whether anything at all was queued,
    // including by the ABC recursion or by setPresetInternal.
    if (notifications.isEmpty())
    {
      Log.d("SmartPqService", "setControlValue: nothing changed");
      return false;
    }
    return true;
  }

  /**
   * Checks that the preset exists before changing PRESET, then queues every value the preset
   * defines, even values equal to the current ones, so reselecting the current preset still
   * resends them. Preset values skip the min/max check. Returns true whenever the preset exists,
   * even if nothing was queued.
   */
  private boolean setPresetInternal(int value, ArrayList<ControlValueNotification> notifications)
  {
    PqControlInfo ci = mDb.getControl(PqControl.PRESET);
    if (ci == null)
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setPreset: %s: database does not define PRESET",
              PqControlInfo.cv(value)));
      return false;
    }
    int prev = ci.getValue();
    PqPresetInfo preset = mDb.getPreset(value);
    if (preset == null)
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setPreset: %s: no such preset defined in database",
              PqControlInfo.cv(value)));
      return false;
    }
    Log.d(
        "SmartPqService",
        String.format(
            Locale.ROOT,
            "setPreset: will set PRESET=%s (was: %s)",
            PqControlInfo.cv(value),
            PqControlInfo.cv(prev)));
    ci.setValue(value);
    int newControlCount = 0;
    for (PqControl cx: preset.getControls())
    {
      PqControlInfo cxi = mDb.getControl(cx);
      if (cxi == null)
      {
        Log.e(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "setPreset: %s: control %s: no such control defined in database",
                PqControlInfo.cv(value),
                cx.key()));
        continue;
      }
      int next = preset.getControlValue(cx);
      int cxip = cxi.getValue();
      // MIN_VALUE marks a control the preset does not set, and that control keeps its current
      // value.
      if (next == Integer.MIN_VALUE)
      {
        Log.d(
            "SmartPqService",
            String.format(
                Locale.ROOT,
                "setPreset: %s: no value for %s defined for this preset",
                PqControlInfo.cv(value),
                cx.key()));
        continue;
      }
      Log.i(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "setPreset: will set %s=%s (was: %s)",
              cx.key(),
              PqControlInfo.cv(next),
              PqControlInfo.cv(cxip)));
      cxi.setValue(next);
      notifications.add(new ControlValueNotification(cx.index(), next));
      ++newControlCount;
    }
    if (prev != value
        || newControlCount > 0)
    {
      // The PRESET notification goes to the front so that listeners
      // receive it before the individual control notifications.
      notifications.add(0, new ControlValueNotification(PqControl.PRESET.index(), value));
      Log.i(
          "SmartPqService",
          "setPreset: preset changed or at least one control value changed");
    }
    return true;
  }

  /**
   * Runs without mSync. It saves only the preset index when the current values still match that
   * preset, and otherwise saves every control except BRIGHTNESS and PRESET as well, which open()
   * reads as "restore these values" rather than "replay the preset". persistNative is skipped if
   * the file write fails.
   */
  public void persist()
  {
    if (mDb == null)
    {
      Log.e("SmartPqService", "persist: no database");
      return;
    }
    PqControlInfo preset = mDb.getControl(PqControl.PRESET);
    if (preset == null)
    {
      Log.e("SmartPqService", "persist: database does not define PRESET");
      return;
    }
    PqPresetInfo currentPreset = mDb.getPreset(preset.getValue());
    if (currentPreset == null)
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "persist: database does not define current preset=%s",
              PqControlInfo.cv(preset.getValue())));
      return;
    }
    // The snapshot is keyed by the current preset index, and control values are added only in the
    // loop below.
    PqPresetInfo cp = new PqPresetInfo(currentPreset.getIndex(), 0, 0, 0);
    if (!isPresetActive(currentPreset.getIndex()))
    {
      for (PqControlInfo ci: mDb.getControls())
      {
        switch (ci.getControl())
        {
          case BRIGHTNESS: // kept in the system settings
          case PRESET: // stored as the preset index
            continue;
          default:
            break;
        }
        cp.setControlValue(ci.getControl(), ci.getValue());
      }
    }
    try(
          OutputStreamWriter writer = new OutputStreamWriter(
              mContext.openFileOutput(
                  PERSIST_FILE_NAME,
                  Context.MODE_PRIVATE),
              "UTF8"))
    {
      writer.write(cp.writeToJSON().toString(4));
    }
    catch(Exception x)
    {
      Log.e(
          "SmartPqService",
          "persist: can't write persisted settings file",
          x);
      return;
    }
    Log.i("SmartPqService", "persist: successfully wrote " + PERSIST_FILE_NAME + ": " + cp.toString());
    int rv = persistNative();
    if (rv != 0)
    {
      Log.e(
          "SmartPqService",
          String.format(
              Locale.ROOT,
              "persist: native function failure: %d",
              rv));
    }
    else
      Log.i("SmartPqService", "persist: successfully persist native");
  }

  /**
   * Returns true when every value the preset lists equals the current database value. For example,
   * if a preset sets a control to 50 and the user moved it to 55, the result is false. A preset
   * listing no controls counts as active.
   */
  public boolean isPresetActive(int index)
  {
    if (mDb == null)
      return false;
    PqPresetInfo pi = mDb.getPreset(index);
    if (pi == null)
      return false;
    for (PqControl c: pi.getControls())
    {
      PqControlInfo dc = mDb.getControl(c);
      if (dc == null)
        return false;
      int pc = pi.getControlValue(c);
      if (dc.getValue() != pc)
        return false;
    }
    return true;
  }

  /**
   * Returns false with no database, or when any control fails its own sanity check.
   */
  public boolean areSettingsSane()
  {
    if (mDb == null)
      return false;
    int items = 0;
    for (PqControlInfo dc: mDb.getControls())
    {
      if (dc.isSane())
        continue;
      ++items;
    }
    if (items > 0)
      return false;
    return true;
  }

  /**
   * Clamps each value into its lower/upper bounds, where a MIN_VALUE bound means that side is open
   * and a MIN_VALUE value is left alone. For example, bounds 10..90 and value 95 become 90 with
   * one notification. Modifies db in place and returns the same object; notifications may be null.
   */
  static PqDatabase sanitize(PqDatabase db, ArrayList<ControlValueNotification> notifications)
  {
    for (PqControlInfo dc: db.getControls())
    {
      int lb = dc.getLower();
      int ub = dc.getUpper();
      int v = dc.getValue();
      if (v == Integer.MIN_VALUE)
        continue;
      int clamped = v;
      if (lb != Integer.MIN_VALUE && v < lb)
        clamped = lb;
      else if (ub != Integer.MIN_VALUE && v > ub)
        clamped = ub;
      if (clamped == v)
        continue;
      dc.setValue(clamped);
      if (notifications != null)
        notifications.add(new ControlValueNotification(dc.getControl().index(), clamped));
    }
    return db;
  }

  /**
   * Sends clamped values to native but does not notify listeners, update system settings or take
   * mSync; returns true only when some value was clamped.
   */
  public boolean sanitize()
  {
    if (mDb == null)
      return false;
    ArrayList<ControlValueNotification> notifications = new ArrayList<>();
    sanitize(mDb, notifications);
    if (notifications.isEmpty())
      return false;
    setControlValuesInternal(notifications);
    return true;
  }

  /**
   * Calls the public setControlValue, so each default goes through validation, native update and
   * listener dispatch. Because BRIGHTNESS forces ABC to 0, ABC is reset after it and ends at its
   * own default. rv counts defined defaults, not changes.
   */
  public boolean reset()
  {
    int rv = 0;
    if (mDb != null)
    {
      // PRESET goes first since it sets several controls at once.
      PqControlInfo preset = mDb.getControl(PqControl.PRESET);
      if (preset != null)
      {
        int dv = preset.getDefaultValue();
        if (dv != Integer.MIN_VALUE)
        {
          setControlValue(PqControl.PRESET.index(), dv);
          ++rv;
        }
      }
      PqControlInfo brightness = mDb.getControl(PqControl.BRIGHTNESS);
      if (brightness != null)
      {
        int dv = brightness.getDefaultValue();
        if (dv != Integer.MIN_VALUE)
        {
          setControlValue(PqControl.BRIGHTNESS.index(), dv);
          ++rv;
        }
      }
      PqControlInfo abc = mDb.getControl(PqControl.ABC);
      if (abc != null)
      {
        int dv = abc.getDefaultValue();
        if (dv != Integer.MIN_VALUE)
        {
          setControlValue(PqControl.ABC.index(), dv);
          ++rv;
        }
      }
    }
    // Runs even when no database is loaded; persist() then only logs and returns.
    persist();
    // Iterates a snapshot, so removing a listener that throws does not disturb the loop.
    for (ISmartPqListener listener: mListeners)
    {
      try
      {
        listener.onSettingsReset();
      }
      catch(Exception x)
      {
        mListeners.remove(listener);
        Log.w(
          "SmartPqService",
          "reset: a listener threw an exception; some notifications may be missed",
          x);
      }
    }
    return rv > 0;
  }

  /**
   * Produces comma-separated "key=value" pairs in database order; an unset value prints as the raw
   * MIN_VALUE number.
   */
  public String dump()
  {
    if (mDb == null)
      return "database not loaded";
    StringBuilder buf = new StringBuilder();
    for (PqControlInfo i: mDb.getControls())
    {
      if (buf.length() > 0)
        buf.append(", ");
      buf.append(String.format(Locale.ROOT, "%s=%d", i.getControl().key(), i.getValue()));
    }
    return buf.toString();
  }

  /**
   * Ignores the intent and always reports the action as unhandled.
   */
  public boolean handleGlobalDimmingSetAction(Intent intent)
  {
    return false;
  }

  /**
   * Runs reset() and discards its result.
   */
  public void performReset()
  {
    reset();
  }

  /**
   * open() treats a return of 0 as success.
   */
  private native static int openNative();

  private native static void closeNative();

  /**
   * cells holds interleaved [index, value] pairs; ncells is the pair count, and value slots are
   * filled in place.
   */
  private native static int getValuesNative(int[] cells, int ncells);

  /**
   * Takes the same pair layout as getValuesNative; setControlValuesInternal ignores its return
   * code.
   */
  private native static int setValuesNative(int[] cells, int ncells);

  private native static void setGammaTableNative(int[] values);

  /**
   * A return of 0 means success, as checked by open() and persist().
   */
  private native static int persistNative();

  /**
   * Immutable pair of control index and value, used both for the native pair array and for
   * listener callbacks.
   */
  private static class ControlValueNotification
  {
    public final int control;
    public final int value;

    public ControlValueNotification(int c, int v)
    {
      control = c;
      value = v;
    }
  }

  /**
   * Looks up the per-user Settings.System methods by reflection once, when the service object is
   * built. If a lookup or a call fails, it falls back to the public putInt/getInt, which take no
   * user argument.
   */
  private static class SystemSettingsHelper
  {
    /**
     * These match the platform UserHandle values for the system user and the current user.
     */
    public static final int USER_SYSTEM = 0;
    public static final int USER_CURRENT = -2;

    final Method mPutIntForUser;
    final Method mGetIntForUser;

    public SystemSettingsHelper()
    {
      Method m = null;
      try
      {
        m = Settings.System.class.getMethod(
            "putIntForUser",
            ContentResolver.class,
            String.class,
            int.class,
            int.class);
      }
      catch(Exception x)
      {
        Log.e("SmartPqService", "can't change system settings", x);
        m = null;
      }
      mPutIntForUser = m;
      try
      {
        m = Settings.System.class.getMethod(
            "getIntForUser",
            ContentResolver.class,
            String.class,
            int.class,
            int.class);
      }
      catch(Exception x)
      {
        Log.e("SmartPqService", "can't change system settings", x);
        m = null;
      }
      mGetIntForUser = m;
    }

    public void putIntForUser(
        ContentResolver cr,
        String name,
        int value,
        int userHandle)
    {
      if (mPutIntForUser != null)
      {
        try
        {
          mPutIntForUser.invoke(
              null, // static
              cr,
              name,
              value,
              userHandle);
          return;
        }
        catch(Exception x)
        {
          Log.e("SmartPqService", "can't change system settings", x);
          // fall through
        }
      }
      Settings.System.putInt(cr, name, value);
    }

    public int getIntForUser(
        ContentResolver cr,
        String name,
        int def,
        int userHandle)
    {
      if (mGetIntForUser != null)
      {
        try
        {
          Object ret = mGetIntForUser.invoke(
              null, // static
              cr,
              name,
              def,
              userHandle);
          // invoke boxes the int result, so it is unboxed through Integer.
          return (Integer)ret;
        }
        catch(Exception x)
        {
          Log.e("SmartPqService", "can't get system settings", x);
          // fall through
        }
      }
      return Settings.System.getInt(cr, name, def);
    }

  }

  /**
   * Runs on mHandler's thread without taking mSync, and reads mContext, mDb and
   * mSystemSettingsHelper from the outer service.
   */
  private class ScreenBrightnessObserver extends ContentObserver
  {
    ScreenBrightnessObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      // Forwards the older callback with a null URI; the URI is ignored anyway, because both
      // settings are always re-read.
      onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      ContentResolver resolver = mContext.getContentResolver();
      // A change queued before close() may arrive after it has cleared the database.
      PqDatabase db = mDb;
      if (db == null)
        return;
      PqControlInfo brightness = db.getControl(PqControl.BRIGHTNESS);
      if (brightness != null)
      {
        try
        {
          int sv = mSystemSettingsHelper.getIntForUser(
              resolver,
              Settings.System.SCREEN_BRIGHTNESS,
              brightness.getDefaultValue() * 255 / 100,
              SystemSettingsHelper.USER_CURRENT);
          // Same 0..255 to [min,max] mapping as in open(), so a level written by
          // setControlValueInternal maps back to the same value.
          int bv = brightness.getMin() + (int)Math.round(
              ((double)sv / 255) * (brightness.getMax() - brightness.getMin()));
          // A notification is sent only when the mapped value differs from the database, so
          // changes this service made itself are not reported twice.
          if (bv != brightness.getValue())
          {
            brightness.setValue(bv);
            ArrayList<ControlValueNotification> notifications = new ArrayList<>();
            notifications.add(new ControlValueNotification(PqControl.BRIGHTNESS.index(), bv));
            dispatchNotifications(notifications);
          }
        }
        catch(Exception x)
        {
          // ignored
        }
      }
      PqControlInfo abc = db.getControl(PqControl.ABC);
      if (abc != null)
      {
        try
        {
          int mv = mSystemSettingsHelper.getIntForUser(
              resolver,
              Settings.System.SCREEN_BRIGHTNESS_MODE,
              abc.getDefaultValue(),
              SystemSettingsHelper.USER_CURRENT);
          // Clamped to 0..1 to match what setControlValueInternal writes to the setting.
          mv = Math.min(1, Math.max(0, mv));
          if (mv != abc.getValue())
          {
            abc.setValue(mv);
            ArrayList<ControlValueNotification> notifications = new ArrayList<>();
            notifications.add(new ControlValueNotification(PqControl.ABC.index(), mv));
            dispatchNotifications(notifications);
          }
        }
        catch(Exception x)
        {
          // ignored
        }
      }
    }
  }

  /**
   * Set by open(); close() and the observer use it for the ContentResolver.
   */
  private Context mContext;
  /**
   * Null before open() and after close(); other methods check it for null or depend on it.
   */
  private PqDatabase mDb;
  /**
   * Guards open(), close(), listener add/remove and the update step of setControlValue.
   */
  private Object mSync = new Object();
  /**
   * Null until openNative runs, then its cached return code until close().
   */
  private Integer mOpened;
  private SystemSettingsHelper mSystemSettingsHelper = new SystemSettingsHelper();
  /**
   * Copy-on-write, so dispatch and reset can remove a listener that throws while iterating.
   */
  private CopyOnWriteArraySet<ISmartPqListener> mListeners = new CopyOnWriteArraySet<>();
  /**
   * Created on the thread that called open(); observer callbacks run there.
   */
  private Handler mHandler;
  /**
   * At most one is registered; open() unregisters the old one before creating a new one, and
   * close() unregisters it.
   */
  private ContentObserver mScreenBrightnessObserver;
}

/*
 * Parses one PQ database from JSON into per-control info, presets keyed by index and gamma tables
 * keyed by index, then answers lookups by control or by index. Parsing checks only the shape of
 * the JSON and that every control key is known. The range checks that decide whether the service
 * may use the database live separately in isSane, so callers construct first and validate second.
 * createTestDatabase builds a database from the embedded text.
 */
package com.norletor.pq;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PQ database: its id, each control with its range, default and bounds (see PqControlInfo),
 * the presets (see PqPresetInfo) and the gamma tables (see PqGammaTable), read from JSON:
 * {"id": "..", "controls": {"GAMMA": {"min": 0, "max": 2}, ..}, "presets": [..], "gamma": [..]}.
 */
public class PqDatabase {
    // Each GAMMA value's table holds the panel's output (0..255) at inputs 0, 1/4, 1/2, 3/4 and 1
    // for gammas 1.8, 2.2 and 2.4.
    private static final String TEST_DATABASE = "{\"id\": \"test\", \"controls\": {"
            + "\"BRIGHTNESS\": {\"min\": 0, \"max\": 100, \"default\": 50},"
            + "\"ABC\": {\"min\": 0, \"max\": 1, \"default\": 0},"
            + "\"GAMMA\": {\"min\": 0, \"max\": 2, \"default\": 1, \"lower\": 0, \"upper\": 2},"
            + "\"PRESET\": {\"min\": 0, \"max\": 1, \"default\": 0}},"
            + "\"presets\": [{\"index\": 0, \"values\": {\"GAMMA\": 1}},"
            + " {\"index\": 1, \"values\": {\"GAMMA\": 2}}],"
            + "\"gamma\": [{\"index\": 0, \"table\": [0, 21, 73, 152, 255]},"
            + " {\"index\": 1, \"table\": [0, 12, 55, 135, 255]},"
            + " {\"index\": 2, \"table\": [0, 9, 48, 128, 255]}]}";

    private final String mId;
    /**
     * The EnumMap keeps controls in declaration order, and getControls inherits that order; a
     * control missing from the JSON is simply absent from the map.
     */
    private final EnumMap<PqControl, PqControlInfo> mControls = new EnumMap<>(PqControl.class);
    private final Map<Integer, PqPresetInfo> mPresets = new HashMap<>();
    private final Map<Integer, PqGammaTable> mGammaTables = new HashMap<>();

    public PqDatabase(JSONObject json) throws JSONException {
        mId = json.getString("id");
        JSONObject controls = json.getJSONObject("controls");
        for (Iterator<String> keys = controls.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // An unknown key such as HUE throws here, so one bad control rejects the whole
            // database.
            PqControl c = PqControl.withJsonKey(key);
            mControls.put(c, new PqControlInfo(c, controls.getJSONObject(key)));
        }
        JSONArray presets = json.optJSONArray("presets");
        // presets and gamma are optional: the null check in the loop condition turns a missing
        // array into a loop that runs zero times. A repeated index overwrites the earlier entry.
        for (int i = 0; presets != null && i < presets.length(); ++i) {
            PqPresetInfo preset = new PqPresetInfo(presets.getJSONObject(i));
            mPresets.put(preset.getIndex(), preset);
        }
        JSONArray gamma = json.optJSONArray("gamma");
        for (int i = 0; gamma != null && i < gamma.length(); ++i) {
            PqGammaTable table = new PqGammaTable(gamma.getJSONObject(i));
            mGammaTables.put(table.getIndex(), table);
        }
    }

    public static PqDatabase createTestDatabase() {
        try {
            return new PqDatabase(new JSONObject(TEST_DATABASE));
        } catch (JSONException x) {
            // The embedded text is constant, so a parse failure here is a programming error and is
            // rethrown unchecked.
            throw new IllegalStateException(x);
        }
    }

    /**
     * False for a database the service can't use: one without controls, a control whose min is above
     * its max or whose default lies outside [min,max], or a preset that sets a control the database
     * lacks or a value outside that control's range.
     */
    public boolean isSane() {
        if (mControls.isEmpty()) {
            return false;
        }
        for (PqControlInfo ci : mControls.values()) {
            // For example, min 0 with max -1 fails the first test, and min 0, max 2, default 3
            // fails the second.
            if (ci.getMin() > ci.getMax() || isOutside(ci, ci.getDefaultValue())) {
                return false;
            }
        }
        for (PqPresetInfo preset : mPresets.values()) {
            for (PqControl c : preset.getControls()) {
                PqControlInfo ci = mControls.get(c);
                // A preset that names a control the database lacks (ci == null) is rejected before
                // any range check.
                if (ci == null || isOutside(ci, preset.getControlValue(c))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when value is set (not Integer.MIN_VALUE) and outside the control's [min,max]. */
    private static boolean isOutside(PqControlInfo ci, int value) {
        // An unset value always passes, so a control without a default, or a preset that skips a
        // control, never fails here. The lower and upper bounds are not checked at this level.
        return value != Integer.MIN_VALUE && (value < ci.getMin() || value > ci.getMax());
    }

    public String getId() {
        return mId;
    }

    public PqControlInfo getControl(PqControl control) {
        return mControls.get(control);
    }

    public List<PqControlInfo> getControls() {
        // Returns a new list on each call, in EnumMap order: BRIGHTNESS, ABC, GAMMA, PRESET.
        return new ArrayList<>(mControls.values());
    }

    public PqPresetInfo getPreset(int index) {
        return mPresets.get(index);
    }

    public PqGammaTable getGammaTable(int index) {
        return mGammaTables.get(index);
    }
}

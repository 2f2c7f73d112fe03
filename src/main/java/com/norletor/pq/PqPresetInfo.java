/*
 * Holds a preset's index, its resource ids and the subset of controls it sets, built in code or
 * read from JSON, and writes itself back to the same shape. PqDatabase reads presets from its JSON
 * and checks their values in isSane. getControlValue reports a control the preset skips as
 * Integer.MIN_VALUE, the same unset marker that PqControlInfo uses.
 */
package com.norletor.pq;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The control values that one preset sets, as the database's presets and the persisted file
 * persist.pq.json hold them: {"index": 1, "values": {"GAMMA": 2}} (see writeToJSON).
 */
public class PqPresetInfo {
    private final int mIndex;
    // Resource ids of the preset's name and description strings and of its icon; 0 means none.
    private final int mNameId;
    private final int mDescriptionId;
    private final int mIconId;
    private final EnumMap<PqControl, Integer> mValues = new EnumMap<>(PqControl.class);

    public PqPresetInfo(int index, int nameId, int descriptionId, int iconId) {
        mIndex = index;
        mNameId = nameId;
        mDescriptionId = descriptionId;
        mIconId = iconId;
    }

    public PqPresetInfo(JSONObject json) throws JSONException {
        // optInt without a fallback yields 0 when name, description or icon is absent, which is
        // the value for none.
        this(json.getInt("index"), json.optInt("name"), json.optInt("description"), json.optInt("icon"));
        JSONObject values = json.optJSONObject("values");
        if (values != null) {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key that names no control throws, so one unknown control rejects the preset
                // and, through PqDatabase, the whole database.
                mValues.put(PqControl.withJsonKey(key), values.getInt(key));
            }
        }
    }

    public JSONObject writeToJSON() throws JSONException {
        JSONObject values = new JSONObject();
        // Iterates in enum order. The written object always carries all four header fields, zeros
        // included, so reading it back with the JSON constructor rebuilds the same preset.
        for (PqControl c : mValues.keySet()) {
            values.put(c.key(), mValues.get(c).intValue());
        }
        JSONObject json = new JSONObject();
        json.put("index", mIndex);
        json.put("name", mNameId);
        json.put("description", mDescriptionId);
        json.put("icon", mIconId);
        json.put("values", values);
        return json;
    }

    public int getIndex() {
        return mIndex;
    }

    public Set<PqControl> getControls() {
        // This is the EnumMap's live key view rather than a copy, so it reflects later
        // setControlValue calls.
        return mValues.keySet();
    }

    /** The value this preset sets for control, or Integer.MIN_VALUE where it sets none. */
    public int getControlValue(PqControl control) {
        Integer value = mValues.get(control);
        return value == null ? Integer.MIN_VALUE : value.intValue();
    }

    public void setControlValue(PqControl control, int value) {
        mValues.put(control, value);
    }

    @Override
    public String toString() {
        return "PqPresetInfo{index=" + mIndex + ", values=" + mValues + "}";
    }
}

/*
 * Maps each picture-quality control between its integer index and its string key, which is simply
 * the constant's name. Both lookups scan the four constants and return null when nothing matches;
 * withJsonKey turns that null into a JSONException so that parsers reject a bad file as a whole.
 */
package com.norletor.pq;

import org.json.JSONException;

/**
 * The picture-quality controls. index() is the number used by the native layer and over binder;
 * key() is the name used in intents, in JSON and in log lines.
 */
public enum PqControl {
    BRIGHTNESS(1),
    ABC(2),
    GAMMA(3),
    PRESET(4);

    private final int mIndex;

    PqControl(int index) {
        mIndex = index;
    }

    public int index() {
        return mIndex;
    }

    public String key() {
        return name();
    }

    /**
     * This is a linear scan over values(), so an index that no constant carries, such as 99,
     * yields null rather than an exception.
     */
    public static PqControl withIndex(int index) {
        for (PqControl c : values()) {
            if (c.mIndex == index) {
                return c;
            }
        }
        return null;
    }

    /**
     * The match is exact and case-sensitive, so a null key also yields null.
     */
    public static PqControl withKey(String key) {
        for (PqControl c : values()) {
            if (c.key().equals(key)) {
                return c;
            }
        }
        return null;
    }

    /** withKey for a key read from JSON, where an unknown key makes the file unusable. */
    static PqControl withJsonKey(String key) throws JSONException {
        PqControl c = withKey(key);
        if (c == null) {
            throw new JSONException("unknown control: " + key);
        }
        return c;
    }
}

/*
 * Holds one control's limits and its current value, built either from a database JSON object or
 * from a Parcel sent over binder. Everything but the value is fixed at construction, and setValue
 * is the only mutation. isSane checks the value against both the hard range and any clamp bounds
 * that are set. Integer.MIN_VALUE serves as the unset marker throughout, and cv renders it for log
 * lines.
 */
package com.norletor.pq;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One control of the database: its current value, its default, the valid range [min,max] that a
 * new value must be in, and the lower/upper bounds that sanitize clamps to (Integer.MIN_VALUE means
 * unset, for the default and the bounds alike).
 */
public class PqControlInfo implements Parcelable {
    private final PqControl mControl;
    private final int mDefaultValue;
    private final int mMin;
    private final int mMax;
    private final int mLower;
    private final int mUpper;
    private int mValue;

    /** Reads {"min": .., "max": .., "default": .., "lower": .., "upper": ..}; the last three may be absent. */
    public PqControlInfo(PqControl control, JSONObject json) throws JSONException {
        mControl = control;
        // min and max are required: getInt throws JSONException when either is missing, which
        // aborts the whole database parse.
        mMin = json.getInt("min");
        mMax = json.getInt("max");
        mDefaultValue = json.optInt("default", Integer.MIN_VALUE);
        mLower = json.optInt("lower", Integer.MIN_VALUE);
        mUpper = json.optInt("upper", Integer.MIN_VALUE);
        // The value starts at the default, so a control with no default starts unset
        // (Integer.MIN_VALUE).
        mValue = mDefaultValue;
    }

    private PqControlInfo(Parcel in) {
        // The fields are read in exactly the order writeToParcel writes them; changing one side
        // alone shifts every later field.
        mControl = PqControl.withIndex(in.readInt());
        mDefaultValue = in.readInt();
        mMin = in.readInt();
        mMax = in.readInt();
        mLower = in.readInt();
        mUpper = in.readInt();
        mValue = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mControl.index());
        out.writeInt(mDefaultValue);
        out.writeInt(mMin);
        out.writeInt(mMax);
        out.writeInt(mLower);
        out.writeInt(mUpper);
        out.writeInt(mValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PqControlInfo> CREATOR = new Creator<PqControlInfo>() {
        @Override
        public PqControlInfo createFromParcel(Parcel in) {
            return new PqControlInfo(in);
        }

        @Override
        public PqControlInfo[] newArray(int size) {
            return new PqControlInfo[size];
        }
    };

    public PqControl getControl() {
        return mControl;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public int getDefaultValue() {
        return mDefaultValue;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public int getLower() {
        return mLower;
    }

    public int getUpper() {
        return mUpper;
    }

    /** True when the value is in [min,max] and within each bound that is set. */
    public boolean isSane() {
        // For the test database's GAMMA (range 0..2, bounds 0..2), a value of 7 fails at max. An
        // unset value fails whenever min is above Integer.MIN_VALUE.
        return mValue >= mMin && mValue <= mMax
                && (mLower == Integer.MIN_VALUE || mValue >= mLower)
                && (mUpper == Integer.MIN_VALUE || mValue <= mUpper);
    }

    /** A value as log lines show it. */
    public static String cv(int value) {
        return value == Integer.MIN_VALUE ? "<unset>" : Integer.toString(value);
    }
}

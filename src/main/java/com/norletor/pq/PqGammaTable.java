/*
 * Reads one gamma table from {"index": n, "table": [...]} into an int array, which PqDatabase
 * keeps under its index.
 */
package com.norletor.pq;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gamma table that goes to the native layer when GAMMA takes the value index.
 */
public class PqGammaTable {
    private final int mIndex;
    private final int[] mTable;

    public PqGammaTable(JSONObject json) throws JSONException {
        mIndex = json.getInt("index");
        JSONArray table = json.getJSONArray("table");
        // The array's length follows the JSON, with no fixed size; a non-integer entry throws from
        // getInt.
        mTable = new int[table.length()];
        for (int i = 0; i < mTable.length; ++i) {
            mTable[i] = table.getInt(i);
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public int[] getTable() {
        return mTable;
    }
}

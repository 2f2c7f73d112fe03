/*
 * Checks that PqDatabase.isSane rejects each case the service cannot use, and that an unknown
 * control key fails at parse time rather than in isSane.
 */
package com.norletor.pq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class PqDatabaseTest {
    static PqDatabase database(String controls, String presets) throws JSONException {
        // Wraps the given fragments into a full database with id "t". It has no gamma array, so
        // the optional-array path is taken.
        return new PqDatabase(new JSONObject("{\"id\": \"t\", \"controls\": {" + controls + "}, \"presets\": [" + presets + "]}"));
    }

    @Test
    public void isSaneRefusesWhatTheServiceCannotUse() throws Exception {
        String gamma = "\"GAMMA\": {\"min\": 0, \"max\": 2, \"default\": 1}";
        assertTrue(PqDatabase.createTestDatabase().isSane());
        assertTrue(database(gamma, "{\"index\": 0, \"values\": {\"GAMMA\": 2}}").isSane());
        assertFalse(database("", "").isSane());
        assertFalse(database(gamma.replace("\"default\": 1", "\"default\": 3"), "").isSane());
        assertFalse(database(gamma, "{\"index\": 0, \"values\": {\"GAMMA\": 3}}").isSane());
        // ABC is a known control but absent from this database, so ci is null in isSane.
        assertFalse(database(gamma, "{\"index\": 0, \"values\": {\"ABC\": 0}}").isSane());
        assertThrows(JSONException.class, () -> database(gamma.replace("GAMMA", "HUE"), ""));
    }
}

/*
 * Checks over HTTP that moving to the free edition is refused while any count exceeds its free
 * limit and succeeds once all fit, and that the edition and the recorded parameters follow.
 */
package com.me.rmm.license.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FreeEditionMigrationTest extends LicenseServerTest {

    /**
     * The body is parsed whatever the status, since a refusal still answers with conversion
     * details.
     */
    static JSONObject migrate() throws Exception {
        return new JSONObject(send("POST", "freeEdition", "", "X-Login-ID", "1").body());
    }

    @Test
    void migrationConvertsOnlyWithinTheFreeEditionLimits() throws Exception {
        // Eleven OpManager endpoints against the shipped monitoring limit of 10 give a shortfall
        // of 1, and the license stays Trial.
        endpoints(2, 11);
        JSONObject refused = migrate();
        assertFalse(refused.getBoolean("conversionStatus"));
        assertEquals(1, refused.getJSONObject("countDetails").getJSONObject("monitoringEndpoints").get("shortfall"));
        assertEquals("Trial Edition", get("details").get("licenseEdition"));

        // Ten is exactly the limit, and a shortfall needs managed above purchased, so this
        // conversion goes through.
        endpoints(2, 10);
        assertTrue(migrate().getBoolean("conversionStatus"));
        assertEquals("Free Edition", get("details").get("licenseEdition"));
        String params = Files.readString(home.resolve("params.properties"));
        assertTrue(params.contains("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED=true"));
        // Twelve distinct endpoints stay within the converted license's Endpoints term, so the
        // exceeded flag is false.
        assertTrue(params.contains("IS_LICENSE_LIMIT_EXCEEDED=false"));
    }
}

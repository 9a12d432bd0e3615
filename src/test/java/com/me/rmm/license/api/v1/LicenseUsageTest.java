/*
 * Tests the endpoint limits and flags that "usage" reports. Under a Free license, DC and OPM each
 * have their own limit. Under other licenses, both take the overall count. A count is reached when
 * the managed number equals it, exceeded when the number passes it, and an unlimited count is
 * never reached.
 */
package com.me.rmm.license.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LicenseUsageTest extends LicenseServerTest {

    @Test
    void freeLicenseReportsEachComponentAgainstItsOwnLimit() throws Exception {
        install("Category=\"Free\" Type=\"F\" Expiry=\"never\" Technicians=\"1\" Endpoints=\"25\"");
        endpoints(25, 11);
        JSONObject usage = get("usage");
        assertEquals("F", usage.get("licenseType"));
        // Licensed counts come back as strings and managed counts as integers.
        assertEquals("25", usage.get("licensedEndpointsCount"));
        assertEquals(36, usage.get("managedEndpointsCount"));
        assertTrue(usage.getBoolean("isEndpointLimitExceeded"));
        assertEquals("25", usage.get("licensedDCEndpointsCount"));
        assertEquals(25, usage.get("managedDCEndpointsCount"));
        // 25 of 25 is reached but not exceeded.
        assertTrue(usage.getBoolean("isDCEndpointsLicenseLimitReached"));
        assertFalse(usage.getBoolean("isDCEndpointLimitExceeded"));
        // The OPM limit is 10 even though the license allows 25 endpoints, so 11 managed exceeds
        // it.
        assertEquals("10", usage.get("licensedOPMEndpointsCount"));
        assertEquals(11, usage.get("managedOPMEndpointsCount"));
        assertTrue(usage.getBoolean("isOPMEndpointLimitExceeded"));
    }

    @Test
    void otherLicensesShareTheOverallCountReachedAtItAndExceededPastIt() throws Exception {
        install("Category=\"Professional\" Type=\"R\" Expiry=\"never\" Technicians=\"5\" Endpoints=\"3\"");
        JSONObject usage = get("usage");
        assertEquals("3", usage.get("licensedDCEndpointsCount"));
        assertEquals("3", usage.get("licensedOPMEndpointsCount"));
        // Both limits equal the overall 3, and the current managed number sits exactly at them.
        assertTrue(usage.getBoolean("isEndpointsLicenseLimitReached") && usage.getBoolean("isOPMEndpointsLicenseLimitReached"));
        assertFalse(usage.getBoolean("isEndpointLimitExceeded") || usage.getBoolean("isDCEndpointLimitExceeded"));

        // Adding endpoints pushes the managed number past 3, so the overall and DC flags turn to
        // exceeded.
        endpoints(2, 2);
        usage = get("usage");
        assertTrue(usage.getBoolean("isEndpointLimitExceeded") && usage.getBoolean("isDCEndpointLimitExceeded"));

        // With an unlimited count, no limit is ever reached.
        install("Category=\"Professional\" Type=\"R\" Expiry=\"never\" Technicians=\"5\" Endpoints=\"unlimited\"");
        usage = get("usage");
        assertFalse(usage.getBoolean("isEndpointsLicenseLimitReached") || usage.getBoolean("isDCEndpointsLicenseLimitReached"));
    }
}

/*
 * Installs license terms of each type and checks the fields GET details returns: edition label,
 * licensee, expiry display, add-ons and user and endpoint counts. The managed counts come from the
 * shipped home: one user with a login and an inventory of 3 distinct endpoints, of which 2 are DC
 * rows and 2 OpManager rows, so one endpoint is listed under both.
 */
package com.me.rmm.license.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LicenseDetailsTest extends LicenseServerTest {

    @Test
    void evaluationLicenseShowsItsDaysLeftAndUnlimitedUsers() throws Exception {
        // Expiry is set to today plus ten days so the days-left value is 10 whenever the test
        // runs.
        install("Category=\"Trial\" Type=\"T\" Expiry=\"" + LocalDate.now().plusDays(10) + "\" Technicians=\"unlimited\" Endpoints=\"50\" LanguagePack=\"true\"");
        JSONObject details = get("details");
        assertEquals("Trial Edition", details.get("licenseEdition"));
        assertEquals("RMM Server", details.get("productName"));
        assertEquals("10.0.1", details.get("buildNumber"));
        assertEquals("01 Aug 2026", details.get("installationDate"));
        // An evaluation license shows the user's name, while a registered one shows the company.
        assertEquals("Jane Doe", details.get("licensedTo"));
        assertEquals("10", details.get("evaluationDaysLeft"));
        // An evaluation shows days left instead of an expiry date.
        assertFalse(details.has("licenseExpiryDate"));
        assertTrue(details.getJSONObject("addonDetails").getBoolean("isMultiLangEnabled"));
        // An "unlimited" count comes back as the text "Unlimited", while numeric counts come back
        // as JSON numbers.
        assertEquals("{\"purchased\":\"Unlimited\",\"managed\":1}", details.getJSONObject("users").toString());
        assertEquals("{\"purchased\":50,\"managed\":3}", details.getJSONObject("endpoints").toString());
    }

    @Test
    void registeredLicenseShowsTheCompanyItsExpiryAndEndpointsOnlyWithTheEndpointService() throws Exception {
        install("Category=\"Professional\" Type=\"R\" Expiry=\"never\" AMSExpiry=\"2027-12-31\" Technicians=\"5\" Endpoints=\"100\" EndpointService=\"true\"");
        JSONObject details = get("details");
        assertEquals("Registered Edition", details.get("licenseEdition"));
        assertEquals("Example Ltd", details.get("licensedTo"));
        // The two dates use different separators: "never" is shown as "Never", and AMS expiry uses
        // "-" where the license expiry uses spaces.
        assertEquals("Never", details.get("licenseExpiryDate"));
        assertEquals("31-Dec-2027", details.get("amsExpiryDate"));
        assertEquals("{\"purchased\":5,\"managed\":1}", details.getJSONObject("users").toString());
        assertEquals("{\"purchased\":100,\"managed\":3}", details.getJSONObject("endpoints").toString());

        // Without EndpointService the endpoints entry disappears, and without AMSExpiry so does
        // amsExpiryDate.
        install("Category=\"Professional\" Type=\"R\" Expiry=\"2027-06-30\" Technicians=\"unlimited\" Endpoints=\"100\" EndpointService=\"false\"");
        details = get("details");
        assertEquals("30 Jun 2027", details.get("licenseExpiryDate"));
        assertFalse(details.has("amsExpiryDate"));
        assertFalse(details.has("endpoints"));
        assertEquals("Unlimited", details.getJSONObject("users").get("purchased"));
    }

    @Test
    void freeLicenseShowsTheFreeEditionLimitsAndNoExpiry() throws Exception {
        // On a free license the per-component purchased counts come from the free-edition
        // settings: monitoring shows 10 although Endpoints is 25.
        install("Category=\"Free\" Type=\"F\" Expiry=\"never\" Technicians=\"1\" Endpoints=\"25\"");
        JSONObject details = get("details");
        assertEquals("Free Edition", details.get("licenseEdition"));
        assertEquals("Jane Doe", details.get("licensedTo"));
        assertFalse(details.has("licenseExpiryDate") || details.has("evaluationDaysLeft"));
        assertEquals("{\"purchased\":1,\"managed\":1}", details.getJSONObject("users").toString());
        assertEquals("{\"purchased\":25,\"managed\":3}", details.getJSONObject("endpoints").toString());
        // Both components manage 2 but the overall count is 3, because the shared endpoint counts
        // once overall.
        assertEquals("{\"purchased\":25,\"managed\":2}", details.getJSONObject("managementEndpoints").toString());
        assertEquals("{\"purchased\":10,\"managed\":2}", details.getJSONObject("monitoringEndpoints").toString());
    }

    @Test
    void licenseOfNoKnownTypeShowsItsRawCategory() throws Exception {
        // Type X matches none of R, F or T, so the edition is the Category attribute unchanged.
        install("Category=\"Enterprise\" Type=\"X\" Expiry=\"never\" Technicians=\"5\" Endpoints=\"50\"");
        assertEquals("Enterprise", get("details").get("licenseEdition"));
    }
}

/*
 * Tests the license upgrade endpoint and the helpers behind it. A POST to "upgrade" checks the
 * uploaded file in a fixed order: a count shortfall answers 200 with licenseUpgradeStatus false; a
 * product that is not running answers 412; an invalid license answers 400; a missing or unknown
 * file ID answers 500. The other tests call RMMLicenseUtil's shortfall methods and
 * LicenseHandler's running-status and apply steps directly, with server state set up through the
 * inherited send, upload, products and get helpers.
 */
package com.me.rmm.license.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.rmm.ads.license.LicenseHandler;
import com.me.rmm.license.core.RMMLicenseUtil;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LicenseUpgradeTest extends LicenseServerTest {

    static final String PROFESSIONAL = "Category=\"Professional\" Type=\"R\" Expiry=\"never\" Technicians=\"5\" Endpoints=\"100\"";

    /**
     * Every response, errors included, must be a JSON object, because the body is parsed whatever
     * the status. A wrong status fails with the body as its message.
     */
    static JSONObject upgrade(String body, int status) throws Exception {
        HttpResponse<String> response = send("POST", "upgrade", body, "X-Customer-ID", "1", "X-User-Name", "admin");
        assertEquals(status, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void upgradeChecksTheCountsThenTheRunningProductsThenTheLicense() throws Exception {
        String installed = Files.readString(home.resolve("license.xml"));
        // Shortfall is managed minus purchased, so a shortfall of 1 for each count means one more
        // user and one more endpoint are managed than this file allows.
        upload(1, "Category=\"Professional\" Type=\"R\" Expiry=\"never\" Technicians=\"0\" Endpoints=\"2\"");
        JSONObject shortfall = upgrade("{\"fileID\": 1}", 200);
        assertFalse(shortfall.getBoolean("licenseUpgradeStatus"));
        assertEquals(1, shortfall.getJSONObject("countDetails").getJSONObject("users").get("shortfall"));
        assertEquals(1, shortfall.getJSONObject("countDetails").getJSONObject("endpoints").get("shortfall"));

        upload(2, PROFESSIONAL);
        products(true, false, "opmanager-license.xml");
        JSONObject serverDown = upgrade("{\"fileID\": 2}", 412);
        assertEquals("200301", serverDown.get("errorCode"));
        assertTrue(serverDown.getString("errorMsg").contains("Monitoring Central"));

        products(true, true, "opmanager-license.xml");
        assertEquals("Enter a valid license file.", upgrade("{\"fileID\": 2}", 400).get("errorMsg"));
        assertEquals(installed, Files.readString(home.resolve("license.xml")));

        String failure = "The license upgrade failed. Upload the license file again.";
        assertEquals(failure, upgrade("{}", 500).get("errorMsg"));
        // File ID 9 was never uploaded, and it fails the same way as a body without fileID.
        assertEquals(failure, upgrade("{\"fileID\": 9}", 500).get("errorMsg"));
    }

    @Test
    void shortfallOnlyWhereManagedExceedsANumericPurchasedCount() {
        RMMLicenseUtil licenseUtil = new RMMLicenseUtil();
        Map<String, Map<String, Object>> countDetailsMap = Map.of(
                "users", new HashMap<>(Map.of("purchased", "unlimited", "managed", 9)),
                "endpoints", new HashMap<>(Map.of("purchased", 4, "managed", 4)));
        // A purchased count of "unlimited" yields no shortfall even with 9 managed, and 4 managed
        // of 4 purchased is not over.
        licenseUtil.addGeneralShortfallDetails(countDetailsMap);
        assertFalse(licenseUtil.isShortfallPresent(countDetailsMap));

        countDetailsMap.get("endpoints").put("managed", 6);
        licenseUtil.addGeneralShortfallDetails(countDetailsMap);
        // 6 managed minus 4 purchased gives 2.
        assertEquals(2, countDetailsMap.get("endpoints").get("shortfall"));
        assertTrue(licenseUtil.isShortfallPresent(countDetailsMap));
    }

    @Test
    void runningStatusIsWhetherEachProductAcceptsAConnection() throws Exception {
        products(false, true, "opmanager-license.xml");
        // The list comes back in product ID order, and each RUNNING_STATUS follows the flag that
        // products was given.
        List<Map> runningStatusList = LicenseHandler.checkforRunningStatus();
        assertEquals(Map.of("PRODUCT_ID", 1L, "IS_INTEGRATED", true, "RUNNING_STATUS", false), runningStatusList.get(0));
        assertEquals(Map.of("PRODUCT_ID", 2L, "IS_INTEGRATED", true, "RUNNING_STATUS", true), runningStatusList.get(1));
    }

    @Test
    void upgradeLicenseAppliesTheFileToEachProductAndListsTheFailures() throws Exception {
        // The license path for the second product lies under a folder that does not exist, and the
        // test expects that product to fail.
        products(true, true, "no-such-folder/license.xml");
        JSONObject licenseJson = new JSONObject().put("licensePath", upload(3, PROFESSIONAL).toString());
        // upgradeLicense writes its result into licenseJson itself, adding the applied, failed and
        // failure-detail arrays.
        LicenseHandler.upgradeLicense(licenseJson);
        assertEquals("[\"DC\"]", licenseJson.getJSONArray("appliedComponents").toString());
        assertEquals("[\"OpManager\"]", licenseJson.getJSONArray("failedComponents").toString());
        assertEquals(1, licenseJson.getJSONArray("failedComponentsDetails").length());
        assertEquals("Registered Edition", get("details").get("licenseEdition"));
    }
}

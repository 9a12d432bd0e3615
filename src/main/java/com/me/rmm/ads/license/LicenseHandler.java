/*
 * Reports each configured product's integration flag and whether its server accepts a TCP
 * connection, and copies an uploaded license over each integrated product's license file. Both
 * methods reread the product list through AdsCommonUtilExtn.getIntegratedProducts and index its
 * fields as 0 tag name, 1 integrated flag, 2 host, 3 port, 4 license file under the home folder.
 * upgradeLicense gives its outcome by writing three arrays into the JSONObject it receives.
 */
package com.me.rmm.ads.license;

import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.RmmProductLoader;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** The license of each integrated product: whether its server runs, and applying a new license to it. */
public class LicenseHandler {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /** A map per integrated product: PRODUCT_ID, IS_INTEGRATED and RUNNING_STATUS. */
    public static List<Map> checkforRunningStatus() {
        List<Map> runningStatusList = new ArrayList<Map>();
        // Entries come in ascending product id order; an entry with fewer than four fields or a
        // non-numeric port throws, and no list is returned.
        for (Map.Entry<Long, String[]> product : AdsCommonUtilExtn.getIntegratedProducts().entrySet()) {
            String[] fields = product.getValue();
            Map<String, Object> statusMap = new HashMap<String, Object>();
            statusMap.put("PRODUCT_ID", product.getKey());
            // Every product is listed and probed, integrated or not; any flag text other than
            // "true", in any case, gives false.
            statusMap.put("IS_INTEGRATED", Boolean.valueOf(fields[1]));
            statusMap.put("RUNNING_STATUS", isRunning(fields[2], Integer.parseInt(fields[3])));
            runningStatusList.add(statusMap);
        }
        return runningStatusList;
    }

    /** Running means that the server accepts a connection. */
    private static boolean isRunning(String host, int port) {
        try (Socket socket = new Socket()) {
            // A refused, unresolvable or silent server ends in an IOException and counts as not
            // running; probes run one after another, so each silent product adds up to two
            // seconds.
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the uploaded license (licensePath) over each integrated product's license file, and
     * lists appliedComponents, failedComponents and failedComponentsDetails in licenseJson.
     */
    public static void upgradeLicense(JSONObject licenseJson) {
        Path licensePath = Paths.get(licenseJson.getString("licensePath"));
        JSONArray appliedComponents = new JSONArray();
        JSONArray failedComponents = new JSONArray();
        JSONArray failedComponentsDetails = new JSONArray();
        for (String[] fields : AdsCommonUtilExtn.getIntegratedProducts().values()) {
            if (!Boolean.parseBoolean(fields[1])) {
                continue;
            }
            try {
                // REPLACE_EXISTING overwrites the product's file; a missing upload or target
                // folder marks only this product failed, and the loop goes on.
                Files.copy(licensePath, new File(RmmProductLoader.getHome(), fields[4]).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                appliedComponents.put(fields[0]);
            } catch (IOException e) {
                logger.log(Level.WARNING, "License not applied to " + fields[0], e);
                failedComponents.put(fields[0]);
                // Kept parallel to failedComponents, one "tag: exception" entry per failure.
                failedComponentsDetails.put(fields[0] + ": " + e);
            }
        }
        // All three keys are written even when empty, replacing any earlier values in the caller's
        // object.
        licenseJson.put("appliedComponents", appliedComponents);
        licenseJson.put("failedComponents", failedComponents);
        licenseJson.put("failedComponentsDetails", failedComponentsDetails);
    }
}

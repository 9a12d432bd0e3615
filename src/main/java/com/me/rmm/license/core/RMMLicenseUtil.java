/*
 * Helpers for the license API: formatting license dates for display, building
 * purchased-versus-managed counts for a new license, marking shortfalls, and rewriting license.xml
 * as the free edition. The count helpers need a details map whose "countDetailsMap" already holds
 * a mutable Map; addCountDetails fills it, addShortfallDetails annotates it and
 * generateCountsResponse renames it, so the rename comes last. Two methods record flags as SyMUtil
 * parameters.
 */
package com.me.rmm.license.core;

import com.adventnet.tools.prevalent.Details;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.common.RmmProductLoader;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** License dates for display, the count and shortfall details of a license change, and the conversion. */
public class RMMLicenseUtil {

    private static Logger logger = Logger.getLogger("RmmLogger");

    public String getInstallationDate() {
        // The installation date lives in product.properties, not in the license, and is shown with
        // spaces, such as "01 Aug 2026".
        return formatDate(RmmProductLoader.getInstance().getValue("rmm_installation_date"), " ");
    }

    /**
     * A yyyy-MM-dd license date as day, month and year joined by the separator, such as
     * "30 Jun 2027" for " ". Text that is no date, such as "never", comes back as it is.
     */
    public String formatDate(String date, String separator) {
        try {
            // Only ISO yyyy-MM-dd text parses; a null date throws NullPointerException, which is
            // not caught here.
            LocalDate localDate = LocalDate.parse(date);
            // The day is zero-padded and the month is an English short name whatever the default
            // locale: "2027-12-31" with "-" gives "31-Dec-2027".
            return String.join(separator, String.format("%02d", localDate.getDayOfMonth()),
                    localDate.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), String.valueOf(localDate.getYear()));
        } catch (DateTimeParseException e) {
            return date;
        }
    }

    /** A count of the new license, "unlimited" or a number, against the managed count; any other count is no valid license. */
    private void addCountDetails(Map details, String name, String purchased, int managed) throws DCAPIException {
        // The null check runs first so matches is never called on null; "\\d+" rejects "", "-1"
        // and " 5", and each rejection is a 400 with error code 200206.
        if (purchased == null || !(purchased.equalsIgnoreCase("unlimited") || purchased.matches("\\d+"))) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, 200206L, "dc.license.enter_valid_license", new String[]{});
        }
        // purchased is kept as the raw text; the cast below fails with NullPointerException when
        // details has no countDetailsMap.
        Map<String, Object> countDetails = new HashMap<String, Object>();
        countDetails.put("purchased", purchased);
        countDetails.put("managed", managed);
        ((Map) details.get("countDetailsMap")).put(name, countDetails);
    }

    public void addUsersCountDetails(Details newLicense, Map details) throws DCAPIException {
        addCountDetails(details, "users", newLicense.getValue("Technicians"), DMUserHandler.getUsersCountWithLogin());
    }

    public void addMachinesCountDetails(Details newLicense, Map details) throws DCAPIException {
        // Endpoints are the distinct names in endpoints.csv, so an endpoint both components manage
        // counts once.
        addCountDetails(details, "endpoints", newLicense.getValue("Endpoints"),
                RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount());
    }

    /** Each entry's shortfall, where managed exceeds a numeric purchased count. */
    public void addGeneralShortfallDetails(Map<String, Map<String, Object>> countDetailsMap) {
        for (Map<String, Object> countDetails : countDetailsMap.values()) {
            // "unlimited" never matches the digit pattern, so it never gets a shortfall; purchased
            // "10" with managed 11 gives shortfall 1, and managed 10 gives none.
            String purchased = String.valueOf(countDetails.get("purchased"));
            int managed = ((Number) countDetails.get("managed")).intValue();
            // A digit string beyond int range passes the pattern but makes parseInt throw
            // NumberFormatException.
            if (purchased.matches("\\d+") && managed > Integer.parseInt(purchased)) {
                countDetails.put("shortfall", managed - Integer.parseInt(purchased));
            }
        }
    }

    public void addShortfallDetails(Map details) {
        addGeneralShortfallDetails((Map) details.get("countDetailsMap"));
    }

    public boolean isShortfallPresent(Map<String, Map<String, Object>> countDetailsMap) {
        // An empty map gives false.
        return countDetailsMap.values().stream().anyMatch(countDetails -> countDetails.containsKey("shortfall"));
    }

    /** Moves the count details to "countDetails", the key of the response. */
    public void generateCountsResponse(Map map) {
        // Without a countDetailsMap, remove yields null and null is stored under countDetails.
        map.put("countDetails", map.remove("countDetailsMap"));
    }

    /** The installed license becomes the free edition, with the free edition's users and endpoints. */
    public void convertToFreeEdition(long loginId) throws Exception {
        File licenseFile = RMMLicenseProvider.getLicenseFile();
        Document license = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(licenseFile);
        // The first ID element holds the terms RMMLicenseProvider reads; a file without one makes
        // setAttribute throw NullPointerException.
        Element terms = (Element) license.getElementsByTagName("ID").item(0);
        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
        // Type "F" makes isFreeLicense true, and dropping AMSExpiry makes getProductAMSExpiryDate
        // return null afterwards.
        terms.setAttribute("Type", "F");
        terms.setAttribute("Category", "Free");
        terms.setAttribute("Expiry", "never");
        terms.removeAttribute("AMSExpiry");
        terms.setAttribute("Technicians", String.valueOf(freeEditionHandler.getFreeEditionUsers()));
        terms.setAttribute("Endpoints", String.valueOf(freeEditionHandler.getFreeEditionEndpoints()));
        // The edited DOM is written over the same file, and RMMLicenseProvider rereads it at each
        // call, so the next request sees the free edition.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(license), new StreamResult(licenseFile));
        logger.log(Level.INFO, "License converted to the free edition by login id {0}", loginId);
    }

    public void triggerOPMFreeEditionMigration() throws IOException {
        SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "true");
    }

    public void setLicenseLimitExceededParam() throws IOException {
        // Stores "true" once distinct managed endpoints reach the Endpoints term plus one: 26
        // against 25 is true, 25 is false, "unlimited" is always false.
        SyMUtil.updateSyMParameter("IS_LICENSE_LIMIT_EXCEEDED",
                String.valueOf(RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded()));
    }
}

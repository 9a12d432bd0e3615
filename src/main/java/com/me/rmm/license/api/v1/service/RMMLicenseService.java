/*
 * Serves the RMM license REST layer. It reports the current license: edition, expiry, and
 * purchased versus managed counts for users and endpoints. It also reports endpoint usage,
 * upgrades the license from an uploaded file, and converts the installation to the free edition.
 * Reads go through RMMLicenseProvider and its license API and branch on registered, free or
 * evaluation state. An upgrade runs a fixed sequence: resolve and parse the uploaded file, check
 * counts for shortfalls, require every integrated product to be running, validate each license
 * node in the XML, then apply it and build a status response; failures surface as DCAPIException
 * carrying an HTTP status and an i18n message key.
 */
package com.me.rmm.license.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.Validation;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.rmm.ads.license.LicenseHandler;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.license.core.FreeEditionHandler;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RMMLicenseService {

   private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Maps an uploaded file ID and customer ID to the stored file path; used only when resolving
     * the license file for an upgrade.
     */
    FileAccess dcFileAccess = new FileAccess();
    RMMLicenseProvider licenseProvider = RMMLicenseProvider.getInstance();
    /**
     * Parsed details of the uploaded license file. getUploadedLicenseDetails writes it and
     * isShortFallPresent reads it, so on one instance the file must be resolved before shortfalls
     * are checked, or the counts come from a stale or null value.
     */
    private Details newLicenseFileDetails;
    RMMLicenseUtil rmmLicenseUtil = new RMMLicenseUtil();

    /**
     * Builds the general license summary as an insertion-ordered map, so keys come out in the
     * order they are added: edition, product, build, install date, licensee, expiry fields,
     * add-ons, then the per-edition counts.
     */
    public Map getLicenseDetails() throws DCAPIException {

        Map<String, Object> licenseDetails = new LinkedHashMap<String, Object>();

        licenseDetails.put("licenseEdition", this.getLicenseEditionMsg());

        licenseDetails.put("productName", licenseProvider.getProductName());

        licenseDetails.put("buildNumber", RmmProductLoader.getInstance().getValue("rmm_productversion"));

        licenseDetails.put("installationDate", rmmLicenseUtil.getInstallationDate());

        // These helpers run outside the try block below, so any exception they throw propagates
        // unchanged instead of becoming the internal-error DCAPIException.
        this.addLicensedToName(licenseDetails);

        this.addProductExpiryDate(licenseDetails);

        licenseDetails.put("addonDetails", this.getFeatureAddonsStatus());

        // Registered takes precedence over free; anything that is neither is treated as
        // evaluation, with no separate check for it.
        try {
            if(licenseProvider.getRMMLicenseAPI().isRegisteredLicense()) {
                this.addPropsForRegistered(licenseDetails);
            } else if(licenseProvider.getRMMLicenseAPI().isFreeLicense()) {
                this.addPropsForFreeEdition(licenseDetails);
            } else {
                this.addPropsForEvaluation(licenseDetails);
            }
        } catch(Exception se) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }


        return licenseDetails;
    }

    /**
     * Only the language-pack add-on is reported; the map is a HashMap, so key order is not fixed
     * if more flags are added.
     */
    public Map<String, Boolean> getFeatureAddonsStatus() {
        Map<String, Boolean> addonStatusMap = new HashMap<String, Boolean>();

        addonStatusMap.put("isMultiLangEnabled", licenseProvider.isLanguagePackEnabled());
        return addonStatusMap;
    }

    /**
     * Starts from the raw product category string and swaps in an i18n key for the first matching
     * state, checking registered, then free, then evaluation. If no state matches, the raw
     * category itself is passed to I18N as a key.
     */
    public String getLicenseEditionMsg() {
        String licenseCategory = licenseProvider.getProductCategoryString();
        String licenseCategoryMsg = licenseCategory;

        if (licenseProvider.getRMMLicenseAPI().isRegisteredLicense()) {
            licenseCategoryMsg = "dc.license.registered_version";
        } else if (licenseProvider.getRMMLicenseAPI().isFreeLicense()) {
            licenseCategoryMsg = "dc.license.free_edition";
        } else if (licenseProvider.getRMMLicenseAPI().isEvaluationLicense()) {
            licenseCategoryMsg = "dc.license.trial_version";
        }
        try {
			licenseCategoryMsg = I18N.getMsg(licenseCategoryMsg, new Object[0]);
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while getting i18n key", e);
			return licenseCategory;
		}
        return licenseCategoryMsg;
    }

    /**
     * Free and evaluation licenses show the user name; every other state, registered included,
     * shows the company name.
     */
    private void addLicensedToName(Map<String, Object> licenseDetails) {

        if (licenseProvider.getRMMLicenseAPI().isFreeLicense() || licenseProvider.getRMMLicenseAPI().isEvaluationLicense()) {
            licenseDetails.put("licensedTo", licenseProvider.getUserName());
        } else {
            licenseDetails.put("licensedTo", licenseProvider.getCompanyName());
        }
    }

    /**
     * Adds expiry fields by license state. Free adds nothing. Evaluation adds only the remaining
     * days, as a string. Other states add a formatted expiry date and, when present, a formatted
     * AMS date.
     */
    private void addProductExpiryDate(Map<String, Object> licenseDetails) {

        if (licenseProvider.getRMMLicenseAPI().isFreeLicense()) {
            return;
        }

        if (licenseProvider.getRMMLicenseAPI().isEvaluationLicense()) {
            licenseDetails.put("evaluationDaysLeft", String.valueOf(licenseProvider.getEvaluationDays()));
            return;
        }

        String licenseExpiryDate = licenseProvider.getProductExpiryDate();
        // The product expiry is formatted with a space separator, while the AMS date below uses
        // "-"; the two fields therefore use different separators.
        licenseExpiryDate = rmmLicenseUtil.formatDate(licenseExpiryDate, " ");

        // Normalises any casing of "never" to "Never", so "NEVER" or "never" both come out as
        // "Never"; any other value passes through as formatted.
        licenseExpiryDate = licenseExpiryDate.equalsIgnoreCase("never")?"Never":licenseExpiryDate;
        licenseDetails.put("licenseExpiryDate", licenseExpiryDate);
        // The AMS getter is called twice, once for the null check and once for the value; the key
        // is omitted entirely when there is no AMS date.
        if(licenseProvider.getProductAMSExpiryDate() != null) {
            String amsExpiryDate = licenseProvider.getProductAMSExpiryDate();
            amsExpiryDate = rmmLicenseUtil.formatDate(amsExpiryDate, "-");
            licenseDetails.put("amsExpiryDate", amsExpiryDate);
        }
    }


    /**
     * For the free edition, each group pairs the free-edition allowance with the current managed
     * count: users, all endpoints, management ("DC") endpoints and monitoring ("OpManager")
     * endpoints. Each pair sits under "purchased" and "managed".
     */
    private void addPropsForFreeEdition(Map<String, Object> licenseDetails) {

        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();

        Map<String, Object> userDetailsMap = new HashMap<String, Object>();
        userDetailsMap.put("purchased", freeEditionHandler.getFreeEditionUsers());
        // The managed user count is the number of users with a login, the same source used by the
        // registered and evaluation branches.
        userDetailsMap.put("managed", DMUserHandler.getUsersCountWithLogin());
        licenseDetails.put("users", userDetailsMap);

        Map<String, Object> systemDetailsMap = new HashMap<String, Object>();
        systemDetailsMap.put("purchased", freeEditionHandler.getFreeEditionEndpoints());
        systemDetailsMap.put("managed",  licenseProvider.getRMMLicenseAPI().getManagedEndpointsCount());
        licenseDetails.put("endpoints", systemDetailsMap);

        Map<String, Object> dcDetailsMap = new HashMap<String, Object>();
        dcDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputers());
        dcDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("DC"));
        licenseDetails.put("managementEndpoints", dcDetailsMap);

        Map<String, Object> opmDetailsMap = new HashMap<String, Object>();
        opmDetailsMap.put("purchased", freeEditionHandler.getFreeEditionMonitoringEndpoints());
        opmDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("OpManager"));
        licenseDetails.put("monitoringEndpoints", opmDetailsMap);
    }

    /**
     * Registered licenses always report users, but report endpoints only when the endpoint service
     * is enabled; otherwise the "endpoints" key is absent from the response.
     */
    private void addPropsForRegistered(Map<String, Object> licenseDetails) {
        Map<String, Object> userDetailsMap = new HashMap<String, Object>();
        // The technician count goes through formatCount, so a value of "Unlimited" stays a string
        // and a number such as "25" becomes the integer 25.
        userDetailsMap.put("purchased", this.formatCount(licenseProvider.getNoOfTechnicians()));
        userDetailsMap.put("managed", DMUserHandler.getUsersCountWithLogin());
        licenseDetails.put("users", userDetailsMap);

        if(licenseProvider.getRMMLicenseAPI().isEndpointServiceEnabled()) {

            Map<String, Object> endpointDetailsMap = new HashMap<String, Object>();
            endpointDetailsMap.put("purchased", this.formatCount(licenseProvider.getRMMLicenseAPI().getNoOfWorkstationEndpointLicense()));
            endpointDetailsMap.put("managed", licenseProvider.getRMMLicenseAPI().getManagedEndpointsCount());
            licenseDetails.put("endpoints", endpointDetailsMap);
        }
    }

    /**
     * Evaluation reports users as "Unlimited" and endpoints from the workstation endpoint license
     * count; per-product management and monitoring groups are reported only for the free edition.
     */
    private void addPropsForEvaluation(Map<String, Object> licenseDetails) {
        Map<String, Object> userDetailsMap = new HashMap<String, Object>();
        userDetailsMap.put("purchased", this.formatCount("Unlimited"));
        userDetailsMap.put("managed", DMUserHandler.getUsersCountWithLogin());
        licenseDetails.put("users", userDetailsMap);

        Map<String, Object> endpointDetailsMap = new HashMap<String, Object>();
        endpointDetailsMap.put("purchased", this.formatCount(licenseProvider.getRMMLicenseAPI().getNoOfWorkstationEndpointLicense()));
        endpointDetailsMap.put("managed", licenseProvider.getRMMLicenseAPI().getManagedEndpointsCount());
        licenseDetails.put("endpoints", endpointDetailsMap);
    }

    /**
     * Returns "Unlimited" for any casing of "unlimited", otherwise the parsed int: "UNLIMITED"
     * gives "Unlimited" and "50" gives 50. A non-numeric string throws NumberFormatException and a
     * null count throws NullPointerException.
     */
    private Object formatCount(String count) {
        return ((count.equalsIgnoreCase("unlimited")) ? "Unlimited" : Integer.parseInt(count));

    }

    /**
     * Applies an uploaded license. licenseUpgradeDetails must carry "fileID" and is filled in
     * place with the path, file, customer ID and count details as the steps run. A shortfall
     * returns early with counts and status false. Product or validation failures throw, and
     * anything unexpected becomes a 500 with the upgrade-failure message.
     */
    public Map<String,Object> upgradeLicense(Map<String,Object> licenseUpgradeDetails, long customerID, String userName) throws DCAPIException{
        try {
            getUploadedLicenseDetails(licenseUpgradeDetails, customerID);
            // The status starts as false so that the shortfall response, which copies this value,
            // reports the upgrade as not applied.
            licenseUpgradeDetails.put("licenseUpgradeStatus", false);
            if(isShortFallPresent(licenseUpgradeDetails, customerID, userName)) {
                return constructLicenseUpgradeResponse(licenseUpgradeDetails);
            }
            JSONObject licenseJson = new JSONObject(licenseUpgradeDetails);
            // Every integrated product must be both running and integrated before the license is
            // applied. The first one that is not aborts with 412 and error code 200301, naming the
            // product.
            List<Map> runningStatusList = LicenseHandler.checkforRunningStatus();
            for(Map statusMap: runningStatusList){
                Boolean runningStatus = (Boolean) statusMap.get("RUNNING_STATUS");
                Boolean isIntegrated = (Boolean) statusMap.get("IS_INTEGRATED");
                Long productId = (Long) statusMap.get("PRODUCT_ID");
                String productTagName = AdsCommonUtilExtn.getProductTagName(productId);
                // Unboxes the two flags directly, so an entry missing either key throws
                // NullPointerException, which the outer catch turns into the generic upgrade
                // failure.
                if(!(runningStatus && isIntegrated)) {
                    // The OpManager tag is shown to the user as "Monitoring Central" in the
                    // server-down message.
                    if(productTagName.equalsIgnoreCase("OpManager")) productTagName = "Monitoring Central";
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED, new Long(200301L), "rmm.license.server_down", new String[]{productTagName});
                }
            }

            if(!isValidLicense(licenseJson)) {
                logger.log(Level.INFO, "Invalid license file");
                throw new DCAPIException(Response.Status.BAD_REQUEST, Long.valueOf(200206L), "dc.license.enter_valid_license",new String[]{});
            }
            // Application happens only after the shortfall, running-status and XML checks all
            // pass; the limit-exceeded parameter is then refreshed against the new license.
            LicenseHandler.upgradeLicense(licenseJson);
            rmmLicenseUtil.setLicenseLimitExceededParam();

            // The response is built from licenseJson after the upgrade call, so
            // constructLicenseUpgradeResponse reads appliedComponents and failedComponents from
            // that converted map.
            return constructLicenseUpgradeResponse(CommonUtil.jsonObjectToMap(licenseJson));
        } catch (DCAPIException ex) {
            logger.log(Level.INFO, "Exception in license upgrade", ex);
            throw ex;
        } catch (Exception e){
            logger.log(Level.INFO, "Exception in license upgrade", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, new Long(200206L), "rmm.license.api_license_upgrade_failure", new String[] {});
        }
    }

    /**
     * Returns true only if every license in the file is for one of the RMM products and each one validates
     * @param licenseJson json object holding the uploaded license file path
     * @return true/false
     */
    private boolean isValidLicense(JSONObject licenseJson){
        // Only these two product names are accepted in a license node's "name" attribute; any
        // other name rejects the whole file at once.
        ArrayList<String> productNames = new ArrayList<>();
        productNames.add("ManageEngine RMM Central");
        productNames.add("AdventNet ManageEngine OpManager");
        boolean status = true;
        try {
            String appliedLicensePath = (String) licenseJson.opt("licenseFile");
            // External general and parameter entities, XInclude and entity expansion are all
            // turned off before the uploaded XML is parsed.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
            Document parse = documentBuilder.parse(appliedLicensePath);
            NodeList adventNetLicense = parse.getElementsByTagName("AdventNetLicense");
            // Each AdventNetLicense element is checked on its own. A file with no such elements
            // skips the loop and returns true.
            for(int i=0;i<adventNetLicense.getLength();i++){
                DOMSource domSource = new DOMSource(adventNetLicense.item(i));
                String productName = ((Element)domSource.getNode()).getAttribute("name");
                if(!(productNames.contains(productName))) {
                    return false;
                }
                // Takes the first Users element and its first UserInfo; if either is absent, the
                // cast or call throws and the catch below returns false.
                Element user = (Element) ((Element) domSource.getNode()).getElementsByTagName("Users").item(0);
                Element userInfo = (Element) user.getElementsByTagName("UserInfo").item(0);
                String userName = userInfo.getAttribute("Name");
                File file = new File(appliedLicensePath);
                StringBuilder strParentPath = new StringBuilder();
                // Each node gets its own temporary file name built from the upload's parent
                // directory, File.pathSeparator and the loop index, for example
                // "temp_license_0.xml" and "temp_license_1.xml" for a two-license file.
                strParentPath.append(file.getParent()).append(File.pathSeparator).append("temp_license_").append(i).append(".xml");
                // The non-short-circuit & validates every node even after one fails, but once
                // status is false it stays false.
                status = status&isValidLicense(userName, strParentPath.toString(), domSource);
            }
            return status;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while parsing the license file.", e);
            return false;
        }
    }

    /**
     * Generates a new temporary license and validates it
     * @param userName the user name to which the license is issued to.
     * @param parentPath file.getParent() + temp_license_(individual number for each license).xml
     * @param domSource the license node to write into the temporary file
     * @return true/false
     */
    private boolean isValidLicense(String userName, String parentPath, DOMSource domSource) {
       // Writes the single license node to its own file with a default identity transform, then
       // validates that file with the user name taken from the node. Any failure in writing or
       // validating is logged and yields false.
       try(FileOutputStream fileOutputStream = new FileOutputStream(parentPath)){
           TransformerFactory transformerFactory = TransformerFactory.newInstance();
           Transformer transformer = transformerFactory.newTransformer();
           StreamResult streamResult = new StreamResult(fileOutputStream);
           transformer.transform(domSource,streamResult);
           Validation instance = Validation.getInstance();
           // Validation is given "." as its first argument and false as its last, with the
           // temporary file's path in between.
           return instance.doValidation(".",userName,parentPath,false);
       } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception while generating separate license files", e);
       }
       return false;
   }

    /**
     * Resolves the uploaded file ID into a stored path for this customer and records the path, a
     * File for it and the customer ID in the details map. It then parses the file and keeps its
     * "ID" details in newLicenseFileDetails for the shortfall check.
     */
    private void getUploadedLicenseDetails(Map licenseUpgradeDetails, long customerID) throws DCAPIException{
        try {
            // String.valueOf turns a missing fileID into "null", which parseLong rejects; that
            // failure, like every other here, becomes a 500 upgrade failure.
            String fileIDString = String.valueOf(licenseUpgradeDetails.get("fileID"));
            Long fileID = Long.parseLong(fileIDString);
            String filePath = dcFileAccess.getFilePath(fileID, customerID, "License");
            // A null path means no stored file for this ID and customer. The 400 thrown here is
            // caught by the catch below and re-thrown as a 500 with the same message key.
            if(filePath == null) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, new Long(200206L), "rmm.license.api_license_upgrade_failure", new String[] {});
            }
            licenseUpgradeDetails.put("licensePath", filePath);
            File licenseFile = new File(filePath);
            licenseUpgradeDetails.put("licenseFile", licenseFile);
            licenseUpgradeDetails.put("customerID", customerID);

            InputFileParser input = new InputFileParser(filePath);
            DataClass fileData = input.getDataClass();
            this.newLicenseFileDetails = fileData.getDetails("ID");
            logger.log(Level.INFO, "license file stored path {0} ", filePath);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in retrieving uploaded license file details: ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, new Long(200206L), "rmm.license.api_license_upgrade_failure", new String[] {});
        }
    }

    /**
     * Method to construct the response map for the license upgrade
     *
     * @param licenseUpgradeDetails details collected during the license upgrade
     * @return the map which contains the response
     * @throws Exception
     */
    private Map<String, Object> constructLicenseUpgradeResponse(Map<String, Object> licenseUpgradeDetails) throws Exception {
        // Shapes the upgrade result. With count details it echoes the shortfall. Otherwise it
        // counts applied components: exactly 2 is full success, 0 is error 200212, and some
        // applied with some failed is 200300. One applied and none failed gets only the incoming
        // status.
        Map<String, Object> responseMap = new HashMap<String, Object>();
        responseMap.put("licenseUpgradeStatus", licenseUpgradeDetails.get("licenseUpgradeStatus"));
        if (licenseUpgradeDetails.containsKey("countDetails")) { // shortfall present
            responseMap.put("countDetails", licenseUpgradeDetails.get("countDetails"));
        } else {
            List successComponents = (ArrayList) licenseUpgradeDetails.get("appliedComponents");
            List failedComponents = (ArrayList) licenseUpgradeDetails.get("failedComponents");
            List failedComponentsDetails = (ArrayList) licenseUpgradeDetails.get("failedComponentsDetails");
            // Full success returns early after resetting the free-edition migration flag to
            // "false", so none of the error keys are added.
            if (successComponents.size() == 2) { // upgrade success for both components.
                responseMap.put("licenseUpgradeStatus", true);
                SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "false");
                return responseMap;
            }
            if (successComponents.size() == 0) { //both components license upgrade failed.
                responseMap.put("errorCode", "200212");
                responseMap.put("errorMsg", I18N.getMsg("dc.license.enter_valid_license", new Object[0]));
            } else if (failedComponents.size() > 0 && successComponents.size() > 0) { //upgrade failed for some components
                responseMap.put("errorCode", "200300");
                responseMap.put("errorMsg", I18N.getMsg("rmm.license.not_applied_properly", new Object[0]));
                // Only the first failed component's details are passed back, even when more than
                // one failed.
                if (failedComponentsDetails.size() > 0) {
                    responseMap.put("errorDetails", failedComponentsDetails.get(0));
                }
                SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "false");
            }
        }
        return responseMap;
    }

    /**
     * Compares the new license's user and machine counts with current usage. A fresh
     * "countDetailsMap" is put in first for the util helpers to fill. When a shortfall is found,
     * the count response is generated into the same map and true is returned.
     */
    private Boolean isShortFallPresent(Map<String,Object> licenseUpgradeDetails, long customerID, String userName) throws DCAPIException{
        try{       
            licenseUpgradeDetails.put("countDetailsMap", new HashMap());

            rmmLicenseUtil.addUsersCountDetails(newLicenseFileDetails, licenseUpgradeDetails);
            rmmLicenseUtil.addMachinesCountDetails(newLicenseFileDetails, licenseUpgradeDetails);
            rmmLicenseUtil.addShortfallDetails(licenseUpgradeDetails);

            if(rmmLicenseUtil.isShortfallPresent((Map) licenseUpgradeDetails.get("countDetailsMap"))) {
                rmmLicenseUtil.generateCountsResponse(licenseUpgradeDetails);
                return true;
            } else {
                return false;
            }
        } catch(DCAPIException dce) {
            logger.log(Level.INFO, "Exception in validating license upgrade", dce);
            throw dce;
        } catch (Exception e){
            logger.log(Level.INFO, "Exception in validating license upgrade - retrieving details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, new Long(200206L), "rmm.license.api_license_upgrade_failure", new String[] {});
        }
    }
        
    /**
     * Reports endpoint usage overall and per product ("DC" and "OpManager"). For license type "F",
     * per-product limits and reached or exceeded flags come from the free-edition allowances and
     * per-product checks. For any other type, both products mirror the overall workstation license
     * count and flags.
     */
    public Map getLicenseUsageDetails() throws DCAPIException{
        Map licenseDetails = new HashMap();
        logger.log(Level.INFO,"Getting license usage details");
        try {
            String licenseEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
            int managedEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount();
	    int managedDCEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("DC");
            int managedOPMEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("OpManager");
            boolean isEndpointsLicenseReached = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseReached();
            boolean isEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded();
	    String licenseType = RMMLicenseProvider.getInstance().getLicenseType();
            String licensedDCEndpointsCount;
            String licensedOPMEndpointsCount;
            boolean isDCEndpointsLicenseReached;
            boolean isDCEndpointLimitExceeded;
            boolean isOPMEndpointsLicenseReached;
            boolean isOPMEndpointLimitExceeded;
            // The comparison ignores case, so "f" also selects the free-edition branch; a null
            // license type throws and is reported as a 500.
            if (licenseType.equalsIgnoreCase("F")) {
                licensedDCEndpointsCount = String.valueOf(FreeEditionHandler.getInstance().getFreeEditionComputers());
                licensedOPMEndpointsCount = String.valueOf(FreeEditionHandler.getInstance().getFreeEditionMonitoringEndpoints());
                isDCEndpointsLicenseReached = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseReached("DC");
                isDCEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded("DC");
                isOPMEndpointsLicenseReached = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseReached("OpManager");
                isOPMEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded("OpManager");
            } else {
                // Outside the free edition, both products report the same licensed count, for
                // example "100" for each when the workstation license is 100.
                licensedDCEndpointsCount = licenseEndpointsCount;					
                licensedOPMEndpointsCount = licenseEndpointsCount;				  			
                isDCEndpointsLicenseReached = isEndpointsLicenseReached;
                isDCEndpointLimitExceeded = isEndpointLimitExceeded;
                isOPMEndpointsLicenseReached = isEndpointsLicenseReached;
                isOPMEndpointLimitExceeded = isEndpointLimitExceeded; 			
            }
            licenseDetails.put("licensedEndpointsCount",licenseEndpointsCount);
            licenseDetails.put("managedEndpointsCount",managedEndpointsCount);
	    licenseDetails.put("managedDCEndpointsCount",managedDCEndpointsCount);
            licenseDetails.put("managedOPMEndpointsCount",managedOPMEndpointsCount);
            licenseDetails.put("isEndpointsLicenseLimitReached",isEndpointsLicenseReached);
            licenseDetails.put("isEndpointLimitExceeded",isEndpointLimitExceeded);
	    licenseDetails.put("licenseType",licenseType);	    
            licenseDetails.put("licensedDCEndpointsCount",licensedDCEndpointsCount);
            licenseDetails.put("licensedOPMEndpointsCount",licensedOPMEndpointsCount);
            licenseDetails.put("isDCEndpointsLicenseLimitReached",isDCEndpointsLicenseReached);
            licenseDetails.put("isOPMEndpointsLicenseLimitReached",isOPMEndpointsLicenseReached);
            licenseDetails.put("isDCEndpointLimitExceeded",isDCEndpointLimitExceeded);
            licenseDetails.put("isOPMEndpointLimitExceeded",isOPMEndpointLimitExceeded);
            return licenseDetails;
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in getting the license usage details :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }
    
    /**
     * Converts to the free edition only when current usage fits the free limits. On a shortfall it
     * returns the counts with conversionStatus false and changes nothing. Otherwise it converts,
     * triggers the monitoring free-edition migration and refreshes the limit-exceeded parameter,
     * in that order.
     */
    public Map migrateToFreeEdition(long loginId) throws DCAPIException {

        Map<String,Object> responseMap = new HashMap();
        responseMap.put("conversionStatus",false);

        try{

            Map<String, Object> countDetailsMap = new HashMap<String, Object>();
            addPropsForFreeEditionMigration(countDetailsMap);
            // Shortfall is judged on endpoint counts only; no user counts are added here.
            rmmLicenseUtil.addGeneralShortfallDetails((Map) countDetailsMap);

            if(rmmLicenseUtil.isShortfallPresent((Map) countDetailsMap)) {
                // The counts are put under "countDetailsMap" before generateCountsResponse runs,
                // the same key isShortFallPresent uses for its shortfall data.
                responseMap.put("countDetailsMap" , countDetailsMap);
                rmmLicenseUtil.generateCountsResponse(responseMap);
            } else {
                rmmLicenseUtil.convertToFreeEdition(loginId);
                rmmLicenseUtil.triggerOPMFreeEditionMigration();
                rmmLicenseUtil.setLicenseLimitExceededParam();
                responseMap.put("conversionStatus",true);
            }

            return responseMap;
        } catch(DCAPIException dce) {
            throw dce;
        } catch(Exception ex){
            // Non-API failures lose their cause here: nothing is logged, and the caller gets a
            // generic internal error.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * Builds the same three endpoint groups the free-edition summary uses, with free allowance
     * against current managed count, but leaves out users.
     */
    private void addPropsForFreeEditionMigration(Map<String,Object> countDetailsMap) throws Exception {
        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();

        Map<String, Object> systemDetailsMap = new HashMap<String, Object>();
        systemDetailsMap.put("purchased", freeEditionHandler.getFreeEditionEndpoints());
        systemDetailsMap.put("managed",  RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount());
        countDetailsMap.put("endpoints", systemDetailsMap);

        Map<String, Object> dcDetailsMap = new HashMap<String, Object>();
        dcDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputers());
        dcDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("DC"));
        countDetailsMap.put("managementEndpoints", dcDetailsMap);

        Map<String, Object> opmDetailsMap = new HashMap<String, Object>();
        opmDetailsMap.put("purchased", freeEditionHandler.getFreeEditionMonitoringEndpoints());
        opmDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("OpManager"));
        countDetailsMap.put("monitoringEndpoints", opmDetailsMap);
    }
}

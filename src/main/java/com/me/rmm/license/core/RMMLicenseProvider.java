package com.me.rmm.license.core;

import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.me.rmm.common.RmmProductLoader;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * The installed license: license.xml in the home folder. Its terms are the attributes of its ID
 * element, its user those of its UserInfo element. It is read at each call, so a conversion or an
 * upgrade shows at once.
 */
public class RMMLicenseProvider {

    private static final RMMLicenseProvider INSTANCE = new RMMLicenseProvider();

    private final RMMLicenseAPI licenseAPI = new RMMLicenseAPI();

    public static RMMLicenseProvider getInstance() {
        return INSTANCE;
    }

    public RMMLicenseAPI getRMMLicenseAPI() {
        return licenseAPI;
    }

    static File getLicenseFile() {
        return new File(RmmProductLoader.getHome(), "license.xml");
    }

    private Details getDetails(String key) {
        try {
            return new InputFileParser(getLicenseFile().getPath()).getDataClass().getDetails(key);
        } catch (Exception e) {
            throw new IllegalStateException("The installed license cannot be read", e);
        }
    }

    /** A license term: an attribute of the installed license's ID element. */
    String getValue(String name) {
        return getDetails("ID").getValue(name);
    }

    public String getProductName() {
        return getValue("Product");
    }

    public String getProductCategoryString() {
        return getValue("Category");
    }

    /** R registered, F free, T evaluation. */
    public String getLicenseType() {
        return getValue("Type");
    }

    public String getUserName() {
        return getDetails("UserInfo").getValue("Name");
    }

    public String getCompanyName() {
        return getDetails("UserInfo").getValue("Company");
    }

    /** A yyyy-MM-dd date, or "never". */
    public String getProductExpiryDate() {
        return getValue("Expiry");
    }

    /** A yyyy-MM-dd date, or null when the license has none. */
    public String getProductAMSExpiryDate() {
        return getValue("AMSExpiry");
    }

    /** The days from today to the evaluation's expiry. */
    public long getEvaluationDays() {
        return ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(getProductExpiryDate()));
    }

    /** "unlimited" or a number. */
    public String getNoOfTechnicians() {
        return getValue("Technicians");
    }

    public boolean isLanguagePackEnabled() {
        return Boolean.parseBoolean(getValue("LanguagePack"));
    }
}

package com.me.rmm.license.api.v1;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.rmm.license.api.v1.service.RMMLicenseService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The license API, one method a job, each answering the service's Map as JSON. Sign-in is not
 * part of this server: the caller's customer id, user name and login id come as request headers.
 */
@Path("license")
@Produces(MediaType.APPLICATION_JSON)
public class RMMLicenseResource {

    private final RMMLicenseService licenseService = new RMMLicenseService();

    @GET
    @Path("details")
    public Map getLicenseDetails() throws DCAPIException {
        return licenseService.getLicenseDetails();
    }

    @GET
    @Path("usage")
    public Map getLicenseUsageDetails() throws DCAPIException {
        return licenseService.getLicenseUsageDetails();
    }

    /** The body names the uploaded license file: {"fileID": 1}. */
    @POST
    @Path("upgrade")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map upgradeLicense(Map<String, Object> licenseUpgradeDetails, @HeaderParam("X-Customer-ID") long customerID,
            @HeaderParam("X-User-Name") String userName) throws DCAPIException {
        return licenseService.upgradeLicense(licenseUpgradeDetails, customerID, userName);
    }

    @POST
    @Path("freeEdition")
    public Map migrateToFreeEdition(@HeaderParam("X-Login-ID") long loginId) throws DCAPIException {
        return licenseService.migrateToFreeEdition(loginId);
    }
}

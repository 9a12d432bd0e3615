package com.me.rmm.license.core;

import com.me.rmm.common.RmmProductLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The installed license's checks and the managed endpoints against it. The managed endpoints are
 * the lines of endpoints.csv in the home folder: "endpoint name,component", the component being
 * "DC" (management) or "OpManager" (monitoring); an endpoint that both manage counts once overall.
 */
public class RMMLicenseAPI {

    private RMMLicenseProvider provider() {
        return RMMLicenseProvider.getInstance();
    }

    public boolean isRegisteredLicense() {
        return "R".equalsIgnoreCase(provider().getLicenseType());
    }

    public boolean isFreeLicense() {
        return "F".equalsIgnoreCase(provider().getLicenseType());
    }

    public boolean isEvaluationLicense() {
        return "T".equalsIgnoreCase(provider().getLicenseType());
    }

    /** "unlimited" or a number. */
    public String getNoOfWorkstationEndpointLicense() {
        return provider().getValue("Endpoints");
    }

    public boolean isEndpointServiceEnabled() {
        return Boolean.parseBoolean(provider().getValue("EndpointService"));
    }

    private List<String[]> getInventory() {
        try {
            return Files.readAllLines(new File(RmmProductLoader.getHome(), "endpoints.csv").toPath()).stream()
                    .filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .map(line -> line.trim().split("\\s*,\\s*"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getManagedEndpointsCount() {
        return (int) getInventory().stream().map(fields -> fields[0]).distinct().count();
    }

    public int getManagedEndpointsCount(String component) {
        return (int) getInventory().stream().filter(fields -> fields[1].equals(component)).count();
    }

    /** A component's licensed count: on a free license its free-edition limit, else the overall one. */
    private String getLicensedEndpointsCount(String component) {
        if (!isFreeLicense()) {
            return getNoOfWorkstationEndpointLicense();
        }
        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
        return String.valueOf("DC".equals(component) ? freeEditionHandler.getFreeEditionComputers()
                : freeEditionHandler.getFreeEditionMonitoringEndpoints());
    }

    /** Whether managed is at least licensed plus margin; never for an "unlimited" license. */
    private static boolean isAtLeast(int managed, String licensed, int margin) {
        return !licensed.equalsIgnoreCase("unlimited") && managed >= Integer.parseInt(licensed) + margin;
    }

    public boolean isEndpointsLicenseReached() {
        return isAtLeast(getManagedEndpointsCount(), getNoOfWorkstationEndpointLicense(), 0);
    }

    public boolean isEndpointsLicenseExceeded() {
        return isAtLeast(getManagedEndpointsCount(), getNoOfWorkstationEndpointLicense(), 1);
    }

    public boolean isEndpointsLicenseReached(String component) {
        return isAtLeast(getManagedEndpointsCount(component), getLicensedEndpointsCount(component), 0);
    }

    public boolean isEndpointsLicenseExceeded(String component) {
        return isAtLeast(getManagedEndpointsCount(component), getLicensedEndpointsCount(component), 1);
    }
}

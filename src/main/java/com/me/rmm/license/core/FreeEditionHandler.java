/*
 * Hands out the free edition's user, endpoint, computer and monitoring endpoint limits, each
 * parsed from product.properties at every call, so an edited setting applies without a restart; a
 * missing or non-numeric key makes parseInt throw NumberFormatException.
 */
package com.me.rmm.license.core;

import com.me.rmm.common.RmmProductLoader;

/** The free edition's limits, from the product settings. */
public class FreeEditionHandler {

    private static final FreeEditionHandler INSTANCE = new FreeEditionHandler();

    public static FreeEditionHandler getInstance() {
        return INSTANCE;
    }

    private int getLimit(String key) {
        return Integer.parseInt(RmmProductLoader.getInstance().getValue(key));
    }

    public int getFreeEditionUsers() {
        return getLimit("free_edition_users");
    }

    public int getFreeEditionEndpoints() {
        return getLimit("free_edition_endpoints");
    }

    public int getFreeEditionComputers() {
        return getLimit("free_edition_computers");
    }

    public int getFreeEditionMonitoringEndpoints() {
        return getLimit("free_edition_monitoring_endpoints");
    }
}

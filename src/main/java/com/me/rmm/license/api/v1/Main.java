/*
 * Builds the API base URI from server_port in product.properties and starts a JDK HTTP server
 * hosting RMMLicenseResource and DCAPIExceptionMapper; start returns the running server so
 * callers, the tests among them, can read its port and stop it.
 */
package com.me.rmm.license.api.v1;

import com.me.rmm.common.RmmProductLoader;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.logging.Logger;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/** Starts the license API at http://localhost:<server_port>/api/v1/, the port from the product settings. */
public class Main {

    private static Logger logger = Logger.getLogger("RmmLogger");

    public static HttpServer start() {
        URI uri = URI.create("http://localhost:" + RmmProductLoader.getInstance().getValue("server_port") + "/api/v1/");
        return JdkHttpServerFactory.createHttpServer(uri, new ResourceConfig(RMMLicenseResource.class, DCAPIExceptionMapper.class));
    }

    public static void main(String[] args) {
        HttpServer server = start();
        // The port is read from the bound address, so it is right even when server_port is 0 and
        // the system chose one.
        logger.info("License API at http://localhost:" + server.getAddress().getPort() + "/api/v1/license/");
    }
}

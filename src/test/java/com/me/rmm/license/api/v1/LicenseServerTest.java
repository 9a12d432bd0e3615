/*
 * Test base that copies the shipped home folder to a temporary folder, points rmm.home at it and
 * starts one server per test class on a system-chosen port. RmmProductLoader reads rmm.home at
 * every call, so the fresh copy each test gets also redirects the running server, and files a test
 * writes don't reach the next test. Helpers write license.xml, uploads, endpoints.csv and
 * products.properties, and send requests to the license API.
 */
package com.me.rmm.license.api.v1;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Starts the server as Main does; each test gets its own copy of the shipped home. */
abstract class LicenseServerTest {

    /**
     * Shared by every test of a class; because rmm.home is one JVM-wide property, tests running in
     * parallel would redirect each other's server.
     */
    static HttpServer server;
    Path home;
    /**
     * Listeners opened by port, closed after each test.
     */
    final List<ServerSocket> listeners = new ArrayList<>();

    @BeforeAll
    static void startServer() throws IOException {
        // Only the first copy gets server_port=0, so Main.start binds a free port; the shipped
        // file must end with a newline, or its last value would absorb this text.
        Files.writeString(copyHome().resolve("product.properties"), "server_port=0\n", StandardOpenOption.APPEND);
        server = Main.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void freshHome() throws IOException {
        home = copyHome();
    }

    @AfterEach
    void closeListeners() throws IOException {
        for (ServerSocket listener : listeners) {
            listener.close();
        }
    }

    static Path copyHome() throws IOException {
        Path shipped = Paths.get("home");
        Path copy = Files.createTempDirectory("rmm-home");
        // Files.walk yields the root first and each folder before its contents, so every target
        // folder exists before its files are copied; the root maps onto the copy itself.
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(shipped.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Setting the property here is what moves the server to the new copy.
        System.setProperty("rmm.home", copy.toString());
        return copy;
    }

    static String license(String terms) {
        // The caller's terms are pasted in as raw attribute text on the ID element, so they must
        // be well-formed attributes.
        return "<License><AdventNetLicense name=\"RMM Server\"><Users><UserInfo Name=\"Jane Doe\" Company=\"Example Ltd\"/></Users>"
                + "<ID Product=\"RMM Server\" " + terms + "/></AdventNetLicense></License>";
    }

    void install(String terms) throws IOException {
        Files.writeString(home.resolve("license.xml"), license(terms));
    }

    Path upload(long fileID, String terms) throws IOException {
        // The upload goes under uploads/1/License/<fileID>, with createDirectories leaving
        // existing folders alone.
        Path directory = Files.createDirectories(home.resolve("uploads/1/License/" + fileID));
        return Files.writeString(directory.resolve("license.xml"), license(terms));
    }

    /** The inventory: distinct endpoints, so many managed by DC and so many monitored by OpManager. */
    void endpoints(int management, int monitoring) throws IOException {
        // endpoints(2, 3) writes pc-0 and pc-1 as DC and pc-2 to pc-4 as OpManager; every name is
        // distinct, so the overall count is management plus monitoring.
        StringBuilder inventory = new StringBuilder();
        for (int i = 0; i < management + monitoring; i++) {
            inventory.append("pc-").append(i).append(i < management ? ",DC\n" : ",OpManager\n");
        }
        Files.writeString(home.resolve("endpoints.csv"), inventory);
    }

    /** The integrated products, each with a server that accepts connections or not. */
    void products(boolean managementRunning, boolean monitoringRunning, String monitoringLicense) throws IOException {
        // Product 1 names license.xml, so a license upgrade overwrites the installed license;
        // product 2's target comes from the caller.
        Files.writeString(home.resolve("products.properties"), "1=DC,true,localhost," + port(managementRunning) + ",license.xml\n"
                + "2=OpManager,true,localhost," + port(monitoringRunning) + "," + monitoringLicense + "\n");
    }

    private int port(boolean running) throws IOException {
        // A running product keeps its listener open until closeListeners; a stopped one is closed
        // at once, so connecting to its port is refused.
        ServerSocket listener = new ServerSocket(0);
        listeners.add(listener);
        if (!running) {
            listener.close();
        }
        // getLocalPort still returns the bound port after close.
        return listener.getLocalPort();
    }

    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        // headers are name and value pairs, so an odd count throws ArrayIndexOutOfBoundsException;
        // every request, GET included, declares JSON content.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + "/api/v1/license/" + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JSONObject get(String path) throws Exception {
        HttpResponse<String> response = send("GET", path, "");
        // A non-200 answer fails with its status and body, so the server's error JSON shows in the
        // test report.
        if (response.statusCode() != 200) {
            throw new AssertionError(response.statusCode() + " " + response.body());
        }
        return new JSONObject(response.body());
    }
}

/*
 * Stand-in for the host framework's user handler. The users are the lines of users.csv in the home
 * folder (system property rmm.home, default "home"): "user name,login name"; a user with no login
 * name has no login. Lines starting with # are comments.
 */
package com.me.devicemanagement.framework.server.authentication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class DMUserHandler {

    public static int getUsersCountWithLogin() {
        try (Stream<String> lines = Files.lines(Paths.get(System.getProperty("rmm.home", "home"), "users.csv"))) {
            return (int) lines.filter(line -> !line.startsWith("#"))
                    .map(line -> line.split(",", -1))
                    .filter(fields -> fields.length > 1 && !fields[1].isBlank())
                    .count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Stand-in for the host framework's stored parameters: params.properties in the home folder
 * (system property rmm.home, default "home").
 */
package com.me.devicemanagement.framework.server.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class SyMUtil {

    public static synchronized void updateSyMParameter(String name, String value) throws IOException {
        File file = new File(System.getProperty("rmm.home", "home"), "params.properties");
        Properties params = new Properties();
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                params.load(reader);
            }
        }
        params.setProperty(name, value);
        try (Writer writer = new FileWriter(file)) {
            params.store(writer, "Stored parameters");
        }
    }
}

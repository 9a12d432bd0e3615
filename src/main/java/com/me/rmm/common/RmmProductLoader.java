package com.me.rmm.common;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Product settings: product.properties in the home folder. The home is named by the system
 * property rmm.home (default "home"); its files are read at each call, so an edit shows at once.
 */
public class RmmProductLoader {

    private static final RmmProductLoader INSTANCE = new RmmProductLoader();

    public static RmmProductLoader getInstance() {
        return INSTANCE;
    }

    public static File getHome() {
        return new File(System.getProperty("rmm.home", "home"));
    }

    /** A properties file of the home folder. */
    public static Properties loadProperties(String fileName) {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(new File(getHome(), fileName))) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public String getValue(String key) {
        return loadProperties("product.properties").getProperty(key);
    }
}

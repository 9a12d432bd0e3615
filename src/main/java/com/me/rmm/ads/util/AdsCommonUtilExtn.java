package com.me.rmm.ads.util;

import com.me.rmm.common.RmmProductLoader;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The integrated products: products.properties in the home folder, a line a product,
 * "product id=tag name,integrated,host,port,its license file in the home".
 */
public class AdsCommonUtilExtn {

    /** Each product's entry by its id, split into its fields. */
    public static Map<Long, String[]> getIntegratedProducts() {
        Properties products = RmmProductLoader.loadProperties("products.properties");
        Map<Long, String[]> productsById = new TreeMap<Long, String[]>();
        for (String productId : products.stringPropertyNames()) {
            productsById.put(Long.valueOf(productId), products.getProperty(productId).trim().split("\\s*,\\s*"));
        }
        return productsById;
    }

    public static String getProductTagName(Long productId) {
        return getIntegratedProducts().get(productId)[0];
    }
}

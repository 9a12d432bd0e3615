/*
 * Stand-in for the licensing library's parsed license file: the details of an element by its name.
 */
package com.adventnet.tools.prevalent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataClass {

    private final Document document;

    DataClass(Document document) {
        this.document = document;
    }

    /** The details held by the first element named key, or null when the file has none. */
    public Details getDetails(String key) {
        Element element = (Element) document.getElementsByTagName(key).item(0);
        return element == null ? null : new Details(element);
    }
}

/*
 * Stand-in for the licensing library's details of one license element: its attributes by name.
 */
package com.adventnet.tools.prevalent;

import org.w3c.dom.Element;

public class Details {

    private final Element element;

    Details(Element element) {
        this.element = element;
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getValue(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}

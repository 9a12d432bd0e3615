/*
 * Stand-in for the licensing library's parser. It reads a license XML file: AdventNetLicense
 * elements, each with Users/UserInfo (Name, Company) and an ID element whose attributes hold the
 * license terms.
 */
package com.adventnet.tools.prevalent;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class InputFileParser {

    private final DataClass dataClass;

    public InputFileParser(String path) throws Exception {
        dataClass = new DataClass(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)));
    }

    public DataClass getDataClass() {
        return dataClass;
    }
}

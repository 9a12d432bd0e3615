/*
 * Stand-in for the licensing library's verifier. The key that proves a license genuine cannot be
 * had, so this stand-in refuses every license.
 */
package com.adventnet.tools.prevalent;

public class Validation {

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    public boolean doValidation(String homeDir, String userName, String licenseFilePath, boolean showMessages) {
        return false;
    }
}

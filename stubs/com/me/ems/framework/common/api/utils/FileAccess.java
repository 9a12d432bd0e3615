/*
 * Stand-in for the host framework's uploaded files. An upload is kept in the home folder (system
 * property rmm.home, default "home") at uploads/<customer id>/<module>/<file id>/<its file name>.
 */
package com.me.ems.framework.common.api.utils;

import java.io.File;
import java.nio.file.Paths;

public class FileAccess {

    /** The path of the uploaded file, or null when there is none. */
    public String getFilePath(long fileID, long customerID, String module) {
        File[] files = Paths.get(System.getProperty("rmm.home", "home"), "uploads", String.valueOf(customerID), module,
                String.valueOf(fileID)).toFile().listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0].getPath();
    }
}

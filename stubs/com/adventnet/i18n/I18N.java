/*
 * Stand-in for the host framework's i18n library: the message of a key from the messages bundle
 * (src/main/resources/messages.properties), its arguments filled in. An unknown key throws.
 */
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class I18N {

    public static String getMsg(String key, Object[] args) {
        return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), args);
    }
}

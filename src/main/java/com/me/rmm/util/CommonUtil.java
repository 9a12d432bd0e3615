package com.me.rmm.util;

import java.util.Map;

import org.json.JSONObject;

public class CommonUtil {

    /** A Map of the JSON object; its objects become Maps and its arrays ArrayLists. */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) {
        return json.toMap();
    }
}

package com.minevel.CoreServices;

import java.util.HashMap;

/**
 * Typed reads from the parsed XML maps, whose values are Strings except for the counters the
 * parser adds itself (Integer "sid", "bgid", "mid", "agn").
 */
public class HashMapUtilities {

    /**
     * The value of key as an int: an Integer or other Number as it is, a String parsed after
     * trimming (a decimal such as "2.0" is rounded). A missing, empty or non-numeric value gives 0.
     */
    public static int getInteger(HashMap<String, Object> map, String key) {
        if (map == null) {
            return 0;
        }
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            String text = value.toString().trim();
            if (text.length() > 0) {
                try {
                    return Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    try {
                        return Math.round(Float.parseFloat(text));
                    } catch (NumberFormatException e2) {
                        DebugClass.Log("Not a number for " + key + ": " + text);
                    }
                }
            }
        }
        return 0;
    }
}

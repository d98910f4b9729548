/*
 * Hides credential values, the access key secret and the security token, behind a fixed mask;
 * maskMap copies a map entry by entry through maskValue.
 */
package org.apache.iceberg.rest.util;

import java.util.HashMap;
import java.util.Map;

public class AuthUtil {

    public static boolean isNeedMaskValue(String key) {
        // Key matching ignores case, and a null key is never masked.
        return DlfConstant.OSS_ACCESS_KEY_SECRET.equalsIgnoreCase(key) ||
                DlfConstant.OSS_SECURITY_TOKEN.equalsIgnoreCase(key);
    }

    public static String maskValue(String key, String value) {
        if (AuthUtil.isNeedMaskValue(key)) {
            return "******";
        }
        return value;
    }

    public static Map<String, String> maskMap(Map<String, String> map) {
        // Results go into a new map, leaving the caller's map unchanged.
        Map<String, String> maskMap = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            maskMap.put(entry.getKey(), AuthUtil.maskValue(entry.getKey(), entry.getValue()));
        }
        return maskMap;
    }

}

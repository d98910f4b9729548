package org.apache.iceberg.rest.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {

    private Base64Util() {}

    /** Decodes standard Base64 to UTF-8 text; null stays null. */
    public static String getFromBASE64(String s) {
        if (s == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }
}

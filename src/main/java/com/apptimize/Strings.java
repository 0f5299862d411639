/*
 * Static string helpers for building dotted keys and quoting text.
 */
package com.apptimize;

public class Strings {

    /**
     * Joins the parts that are neither null nor empty with dots.
     */
    public static String buildKey(String prefix, String scope, String name) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[]{prefix, scope, name}) {
            // Null and empty parts are skipped and dots go only between kept parts, so
            // buildKey("a", null, "c") gives "a.c".
            if (part != null && !part.isEmpty()) {
                if (key.length() > 0) {
                    key.append('.');
                }
                key.append(part);
            }
        }
        return key.toString();
    }

    public static String printable(String s) {
        // Null passes through unquoted; other text is wrapped in double quotes without escaping.
        return s == null ? null : "\"" + s + "\"";
    }
}

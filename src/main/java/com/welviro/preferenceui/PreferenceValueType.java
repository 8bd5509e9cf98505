package com.welviro.preferenceui;

import java.util.Locale;

/**
 * The type segment of a setting's URI, content://<package>/<type>/preferences/<key>, taken from
 * the runtime class of its value.
 */
public enum PreferenceValueType {
    STRING, BOOLEAN, INTEGER, LONG;

    /**
     * Boolean, Integer and Long give their own type; anything else, null included, is a string.
     */
    public static PreferenceValueType of(Object value) {
        if (value instanceof Boolean) {
            return BOOLEAN;
        }
        if (value instanceof Integer) {
            return INTEGER;
        }
        if (value instanceof Long) {
            return LONG;
        }
        return STRING;
    }

    /**
     * The segment as written in the URI: "string", "boolean", "integer" or "long".
     */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}

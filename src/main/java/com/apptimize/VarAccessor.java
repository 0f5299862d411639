/*
 * Static getters for ApptimizeVar's package-private fields, letting code outside the package read
 * a variable's name, type and defaults.
 */
package com.apptimize;

public class VarAccessor {

    public static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    public static Class<?> getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    public static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    public static String getDefaultString(ApptimizeVar<?> variable) {
        return variable.defaultString;
    }
}

/*
 * Describes a variable an app reads: its name, expected type and default value, kept in
 * package-private fields that VarAccessor exposes.
 */
package com.apptimize;

public class ApptimizeVar<T> {

    final String name;
    final Class<T> type;
    final T defaultValue;
    final String defaultString;

    /**
     * @param defaultString the default text of a text variable, else null.
     */
    public ApptimizeVar(String name, Class<T> type, T defaultValue, String defaultString) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.defaultString = defaultString;
    }
}

/*
 * Immutable stored value with its declared type and a usesDefault flag; when the flag is set, the
 * tests expect readers to serve the variable's own default.
 */
package com.apptimize;

public class ExperimentValue {

    private final boolean usesDefault;
    private final Class<?> type;
    private final Object value;

    public ExperimentValue(boolean usesDefault, Class<?> type, Object value) {
        this.usesDefault = usesDefault;
        this.type = type;
        this.value = value;
    }

    public boolean usesDefault() {
        return this.usesDefault;
    }

    public Class<?> getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }
}

/*
 * Stored value naming the variant method to run; the tests expect baseline instead when no such
 * method exists.
 */
package com.apptimize;

public class TestDescriptor extends ExperimentValue {

    private final String methodName;

    public TestDescriptor(String testName, String methodName, boolean usesDefault, Class<?> type, Object value) {
        super(usesDefault, type, value);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }
}

/*
 * Immutable pair of test name and variant name that ExperimentStore.getTestInfos builds from each
 * stored TestKey.
 */
package com.apptimize;

public class ApptimizeTestInfo {

    private final String testName;
    private final String variantName;

    public ApptimizeTestInfo(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return this.testName;
    }

    public String getVariantName() {
        return this.variantName;
    }
}

/*
 * Key made of test name plus variant name, so separately built keys with equal names address the
 * same ExperimentStore entries.
 */
package com.apptimize;

import java.util.Objects;

public class TestKey {

    final String testName;
    final String variantName;

    public TestKey(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TestKey)) {
            return false;
        }
        TestKey other = (TestKey) o;
        // Objects.equals and Objects.hash accept null names, keeping equals and hashCode
        // consistent with each other.
        return Objects.equals(this.testName, other.testName) && Objects.equals(this.variantName, other.variantName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.testName, this.variantName);
    }
}

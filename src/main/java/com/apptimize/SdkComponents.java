/*
 * Creates one TestSet and one ErrorReporter per instance and hands back those same objects on
 * every call.
 */
package com.apptimize;

public class SdkComponents {

    private final TestSet testSet = new TestSet();
    private final ErrorReporter errorReporter = new ErrorReporter();

    public TestSet getTestSet() {
        return this.testSet;
    }

    public ErrorReporter getErrorReporter() {
        return this.errorReporter;
    }
}

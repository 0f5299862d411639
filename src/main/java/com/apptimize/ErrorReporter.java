/*
 * Logs each reported code's name at error level, tagged with the class's simple name.
 */
package com.apptimize;

public class ErrorReporter {

    private static final String logTag = ErrorReporter.class.getSimpleName();

    public void report(ErrorCode code) {
        Log.error(logTag, code.name(), null);
    }
}

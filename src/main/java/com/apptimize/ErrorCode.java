/*
 * Error codes whose names ErrorReporter logs as the message.
 */
package com.apptimize;

public enum ErrorCode {
    VARIABLE_MISMATCH
}

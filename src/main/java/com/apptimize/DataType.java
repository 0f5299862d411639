/*
 * Type tags stored under "type" in tracked event history entries.
 */
package com.apptimize;

public enum DataType {
    NONE,
    DOUBLE
}

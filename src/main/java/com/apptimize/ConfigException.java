/*
 * Unchecked exception that the tests expect property validation to throw on bad input.
 */
package com.apptimize;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}

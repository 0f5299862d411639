/*
 * Base for tests; subclasses add variant methods beside the required baseline.
 */
package com.apptimize;

/**
 * A test whose variants are public methods without arguments.
 */
public abstract class ApptimizeTest {

    public abstract void baseline();
}

/*
 * Holds no state; SdkComponents creates one and the runner hands it back.
 */
package com.apptimize;

public class TestSet {
}

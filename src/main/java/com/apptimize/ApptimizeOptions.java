/*
 * Carries no settings; the runner's constructor takes an instance as an argument.
 */
package com.apptimize;

public class ApptimizeOptions {
}

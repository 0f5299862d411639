/*
 * Holds no state or behavior; the runner's constructor takes an instance.
 */
package com.apptimize;

public class EventTracker {
}

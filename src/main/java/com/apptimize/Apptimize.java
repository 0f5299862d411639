/*
 * Defines the listener ExperimentStore calls with each key after recording a run.
 */
package com.apptimize;

public class Apptimize {

    public interface OnExperimentRunListener {
        void onExperimentRun(String key);
    }
}

/*
 * Holds stored values by key, per-test variable maps by TestKey, and a history of runs and events
 * numbered in call order. recordAccess and both track methods funnel into addToHistory, and only
 * recordAccess also notifies the run listener. getTestValues hands out copies, while getValue and
 * getHistory return the stored objects themselves.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps experiment values, per-test values and the history of runs and events in memory.
 */
public class ExperimentStore {

    private final String versionName;
    private final Map<String, ExperimentValue> values = new HashMap<>();
    private final Map<TestKey, Map<String, Object>> testValues = new HashMap<>();
    private final Map<Long, Map<String, Object>> history = new LinkedHashMap<>();
    private Apptimize.OnExperimentRunListener runListener;

    public ExperimentStore(String versionName) {
        this.versionName = versionName;
    }

    public ExperimentValue getValue(String key) {
        return this.values.get(key);
    }

    public void putValue(String key, Object value) {
        // A plain value becomes a non-default ExperimentValue typed by its runtime class, so 7 is
        // stored with type Integer; a null value throws NullPointerException from getClass.
        this.values.put(key, value instanceof ExperimentValue ? (ExperimentValue) value
                : new ExperimentValue(false, value.getClass(), value));
    }

    public void putDouble(String key, double value) {
        putValue(key, value);
    }

    public void remove(String key) {
        this.values.remove(key);
    }

    public void recordAccess(String key) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("key", key);
        addToHistory(entry);
        // The listener hears the key only after its entry is already in history.
        if (this.runListener != null) {
            this.runListener.onExperimentRun(key);
        }
    }

    public void trackDouble(String key, double value) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("value", value);
        trackEvent(key, DataType.DOUBLE, entry);
    }

    public void trackEvent(String key, DataType type, Map<String, Object> metadata) {
        // Writes into the caller's map, replacing any existing key or type entries, and that same
        // map object becomes the history entry.
        metadata.put("key", key);
        metadata.put("type", type);
        addToHistory(metadata);
    }

    private void addToHistory(Map<String, Object> entry) {
        // Uses the current size as the key, so entries get 0, then 1, and so on; nothing removes
        // entries, so keys stay unique and consecutive.
        this.history.put((long) this.history.size(), entry);
    }

    public void putTestValue(TestKey key, String variable, Object value) {
        // A repeated variable name overwrites the earlier value.
        this.testValues.computeIfAbsent(key, k -> new HashMap<>()).put(variable, value);
    }

    public void putTestValues(TestKey key, Map<String, Object> variablesToValues) {
        this.testValues.computeIfAbsent(key, k -> new HashMap<>()).putAll(variablesToValues);
    }

    public Map<String, Object> getTestValues(TestKey key) {
        return new HashMap<>(this.testValues.getOrDefault(key, Collections.emptyMap()));
    }

    public void removeTest(TestKey key) {
        this.testValues.remove(key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<>();
        // Keyed by test name, so of two variants of one test only one survives, chosen by HashMap
        // iteration order.
        for (TestKey key : this.testValues.keySet()) {
            infos.put(key.testName, new ApptimizeTestInfo(key.testName, key.variantName));
        }
        return infos;
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.history;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }
}

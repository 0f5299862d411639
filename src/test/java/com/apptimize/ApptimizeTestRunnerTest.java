/*
 * Robolectric tests that pin down ApptimizeTestRunner's behavior through a real ExperimentStore:
 * which variant a stored TestDescriptor runs and when baseline runs instead, when getVariable
 * serves the default and logs a VARIABLE_MISMATCH report, how test values and events are stored,
 * and how properties are validated and read. Service refreshes and run-listener calls land in one
 * events list whose order the tests assert.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeTestRunnerTest {

    /**
     * Records which methods ran; failing throws, and checked declares a checked exception so the
     * runner's handling of such methods can be tested.
     */
    public static class SampleTest extends ApptimizeTest {
        final List<String> calls = new ArrayList<>();

        @Override
        public void baseline() {
            this.calls.add("baseline");
        }

        public void variant() {
            this.calls.add("variant");
        }

        public void failing() {
            throw new IllegalStateException("variant failed");
        }

        public void checked() throws Exception {
            this.calls.add("checked");
        }
    }

    /**
     * JUnit builds a new instance per test method, so the store, events and runner start empty in
     * every test.
     */
    private final ExperimentStore store = new ExperimentStore("2.0");
    private final SdkComponents components = new SdkComponents();
    private final List<String> events = new ArrayList<>();
    /**
     * The outer lambda is getService and the inner one is the service's refresh, which appends a
     * marker to events.
     */
    private final ServiceProvider primary = () -> () -> this.events.add("primary");
    private final ServiceProvider secondary = () -> () -> this.events.add("secondary");
    private final ApptimizeTestRunner runner = new ApptimizeTestRunner(this.store, new EventTracker(), this.components,
            RuntimeEnvironment.getApplication(), "app-id", this.primary, this.secondary, new ApptimizeOptions());
    private final SampleTest test = new SampleTest();

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Counts ErrorReporter's log lines captured by Robolectric; the counts asserted below assume
     * no earlier lines under this tag.
     */
    private int mismatchReports() {
        return ShadowLog.getLogsForTag(ErrorReporter.class.getSimpleName()).size();
    }

    @Test
    public void runTestForKeyRunsTheStoredVariantAndRecordsTheRun() {
        this.store.putValue("checkout", new TestDescriptor("checkout", "variant", false, null, null));

        // A null result means the chosen variant ran without throwing.
        assertNull(this.runner.runTestForKey("checkout", this.test));
        assertEquals(Arrays.asList("variant"), this.test.calls);
        // Entry 0 holds only the key, the shape ExperimentStore.recordAccess writes.
        assertEquals(map("key", "checkout"), this.store.getHistory().get(0L));
    }

    @Test
    public void runTestByNameReturnsTheRuntimeExceptionOfTheVariant() {
        // The variant's exception is returned rather than thrown, and baseline is not run as a
        // fallback.
        RuntimeException e = this.runner.runTestByName(this.test, "checkout", "failing");

        assertTrue(e instanceof IllegalStateException);
        assertEquals(Collections.emptyList(), this.test.calls);
    }

    @Test
    public void runTestCallsBaselineWhenNoVariantApplies() {
        // Four cases fall back to baseline: nothing stored, a stored Integer that is no
        // TestDescriptor, a descriptor naming an absent method, and one naming a method that
        // declares a checked exception.
        this.runner.runTestForKey("nothing-stored", this.test);
        this.store.putValue("not-a-test", 5);
        this.runner.runTestForKey("not-a-test", this.test);
        this.store.putValue("missing", new TestDescriptor("missing", "noSuchMethod", false, null, null));
        this.runner.runTestForKey("missing", this.test);
        this.store.putValue("checked", new TestDescriptor("checked", "checked", false, null, null));
        this.runner.runTestForKey("checked", this.test);

        assertEquals(Arrays.asList("baseline", "baseline", "baseline", "baseline"), this.test.calls);
        // None of the fallbacks records a run in history.
        assertTrue(this.store.getHistory().isEmpty());
    }

    @Test
    public void getVariableServesStoredValues() {
        this.runner.putValue("count", 7);
        this.runner.putValue("title", new ExperimentText("Hello", false, "Welcome"));

        // 7 is served over default 1; the text value is served because its default text Hello
        // matches the variable's defaultString.
        assertEquals(Integer.valueOf(7), this.runner.getVariable(new ApptimizeVar<>("count", Integer.class, 1, null)));
        assertEquals("Welcome", this.runner.getVariable(new ApptimizeVar<>("title", String.class, "Hello", "Hello")));
    }

    @Test
    public void getVariableServesTheDefaultAndReportsMismatches() {
        this.runner.putValue("defaulted", new ExperimentValue(true, Integer.class, 9));
        this.runner.putValue("text", "plain");
        this.runner.putValue("retitled", new ExperimentText("Other", false, "Welcome"));

        // No stored value and a usesDefault value both yield default 1 without a report; the
        // stored 9 is ignored.
        assertEquals(Integer.valueOf(1), this.runner.getVariable(new ApptimizeVar<>("missing", Integer.class, 1, null)));
        assertEquals(Integer.valueOf(1), this.runner.getVariable(new ApptimizeVar<>("defaulted", Integer.class, 1, null)));
        assertEquals(0, mismatchReports());
        // A String stored but asked for as Long gives the default and one report.
        assertEquals(Long.valueOf(1), this.runner.getVariable(new ApptimizeVar<>("text", Long.class, 1L, null)));
        assertEquals(1, mismatchReports());
        // Plain text stored without ExperimentText fails a text variable, giving the default and a
        // second report.
        assertEquals("Hello", this.runner.getVariable(new ApptimizeVar<>("text", String.class, "Hello", "Hello")));
        assertEquals(2, mismatchReports());
        // Default text Other differs from the variable's Hello, so the default is served and a
        // third report logged.
        assertEquals("Hello", this.runner.getVariable(new ApptimizeVar<>("retitled", String.class, "Hello", "Hello")));
        assertEquals(3, mismatchReports());
        assertEquals(ErrorCode.VARIABLE_MISMATCH.name(),
                ShadowLog.getLogsForTag(ErrorReporter.class.getSimpleName()).get(0).msg);
    }

    @Test
    public void putDoubleAndRemoveChangeWhatIsServed() {
        ApptimizeVar<Double> ratio = new ApptimizeVar<>("ratio", Double.class, 1.0, null);

        // The double is stored as Double and so equals Double.valueOf(2.5); after remove the
        // default 1.0 returns.
        this.runner.putDouble("ratio", 2.5);
        assertEquals(Double.valueOf(2.5), this.runner.getVariable(ratio));
        this.runner.remove("ratio");
        assertEquals(Double.valueOf(1.0), this.runner.getVariable(ratio));
    }

    @Test
    public void testValuesArePutReadListedAndRemoved() {
        TestKey key = new TestKey("checkout", "variant");

        this.runner.putTestValue(key, "count", 3);
        // A second, equal TestKey merges into the same map, because TestKey compares by its names.
        this.runner.putTestValues(new TestKey("checkout", "variant"), map("title", "Welcome"));
        assertEquals(map("count", 3, "title", "Welcome"), this.runner.getTestValues(key));
        assertEquals("variant", this.runner.getTestInfos().get("checkout").getVariantName());

        this.runner.removeTest(key);
        // removeTest drops the whole map, so both views become empty.
        assertTrue(this.runner.getTestValues(key).isEmpty());
        assertTrue(this.runner.getTestInfos().isEmpty());
    }

    @Test
    public void trackedEventsAreNumberedInTheHistory() {
        this.runner.trackEvent("purchase", DataType.NONE, map("item", "book"));
        this.runner.trackDouble("revenue", 4.5);

        Map<Long, Map<String, Object>> history = this.runner.getHistory();
        // Entries are numbered 0 and 1 in call order; each merges the metadata with key and type,
        // and trackDouble puts its number under value.
        assertEquals(map("key", "purchase", "type", DataType.NONE, "item", "book"), history.get(0L));
        assertEquals(map("key", "revenue", "type", DataType.DOUBLE, "value", 4.5), history.get(1L));
    }

    @Test
    public void runListenerHearsEachServedValue() {
        this.runner.setRunListener(this.events::add);
        this.runner.putValue("count", 7);

        this.runner.getVariable(new ApptimizeVar<>("count", Integer.class, 1, null));
        this.runner.getVariable(new ApptimizeVar<>("missing", Integer.class, 1, null));
        // Only the served stored value is heard; the missing variable falling back to its default
        // triggers no call.
        assertEquals(Arrays.asList("count"), this.events);
    }

    @Test
    public void versionNameComesFromTheStore() {
        assertEquals("2.0", this.runner.getVersionName());
    }

    @Test
    public void propertiesAreValidatedTrimmedAndRead() {
        // Uses whichever allowed key the set yields first; the surrounding spaces check trimming.
        String key = ApptimizeTestRunner.allowedKeys.iterator().next();
        Properties properties = new Properties();
        properties.setProperty(key, " 42 ");

        ApptimizeTestRunner.validateProperties(properties);
        assertEquals("42", ApptimizeTestRunner.readRawProperty(properties));
        assertEquals(Long.valueOf(42), ApptimizeTestRunner.readLong(properties));
        // The key is present, so readNullableBoolean gives FALSE rather than null, and readFlag
        // gives false for 42.
        assertFalse(ApptimizeTestRunner.readFlag(properties));
        assertEquals(Boolean.FALSE, ApptimizeTestRunner.readNullableBoolean(properties));
        assertEquals("42", ApptimizeTestRunner.readPlatform(properties));
        assertEquals("42", ApptimizeTestRunner.readRegion(properties));
        assertEquals("42", ApptimizeTestRunner.readAppName(properties));
    }

    @Test
    public void badPropertiesAreRejectedAndAbsentOnesGiveNothing() {
        Properties unknown = new Properties();
        unknown.setProperty("not-allowed", "1");
        Properties notANumber = new Properties();
        notANumber.setProperty(ApptimizeTestRunner.allowedKeys.iterator().next(), "many");

        for (Properties properties : Arrays.asList(unknown, notANumber)) {
            // Either validation or readLong must throw; reaching fail means neither did.
            try {
                ApptimizeTestRunner.validateProperties(properties);
                ApptimizeTestRunner.readLong(properties);
                fail("ConfigException expected");
            } catch (ConfigException expected) {
                // expected
            }
        }
        // With nothing set, readFlag still gives false while readNullableBoolean gives null,
        // telling absent from present.
        assertFalse(ApptimizeTestRunner.readFlag(new Properties()));
        assertNull(ApptimizeTestRunner.readNullableBoolean(new Properties()));
    }

    @Test
    public void refreshServicesRefreshesBothProviders() {
        this.runner.refreshServices();

        // The order shows primary is refreshed before secondary.
        assertEquals(Arrays.asList("primary", "secondary"), this.events);
    }

    @Test
    public void runnerHandsBackItsParts() {
        Context context = RuntimeEnvironment.getApplication();

        assertSame(this.store, this.runner.getStore());
        // Same objects, not copies: the runner hands back the TestSet that SdkComponents created.
        assertSame(this.components.getTestSet(), this.runner.getTestSet());
        assertSame(context, this.runner.getContext());
        assertEquals("app-id", this.runner.getAppId());
    }
}

/*
 * Runs one pass over the runner and store operations and prints each result, so the library's
 * behavior can be read from the console. One store with version 1.4.2 is shared by direct store
 * calls and the runner. Log output from ErrorReporter is copied to standard output, so mismatch
 * reports appear among the printed lines.
 */
package com.apptimize.example;

import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestRunner;
import com.apptimize.ApptimizeVar;
import com.apptimize.ConfigException;
import com.apptimize.DataType;
import com.apptimize.EventTracker;
import com.apptimize.ExperimentStore;
import com.apptimize.ExperimentText;
import com.apptimize.SdkComponents;
import com.apptimize.ServiceProvider;
import com.apptimize.TestDescriptor;
import com.apptimize.TestKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Properties;

/**
 * One short run of every job, as an app calls the library: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Baseline and greenButton print a line; brokenButton throws so runTestByName can show a
     * returned exception.
     */
    public static class CheckoutTest extends ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("  ran baseline");
        }

        public void greenButton() {
            System.out.println("  ran greenButton");
        }

        public void brokenButton() {
            throw new IllegalStateException("brokenButton failed");
        }
    }

    @Test
    public void run() {
        // Sends Robolectric's captured android.util.Log output, including VARIABLE_MISMATCH
        // reports, to standard output.
        ShadowLog.stream = System.out;
        // Each provider's service prints a line when refreshServices runs at the end.
        ServiceProvider primary = () -> () -> System.out.println("primary service refreshed");
        ServiceProvider secondary = () -> () -> System.out.println("secondary service refreshed");
        ExperimentStore store = new ExperimentStore("1.4.2");
        ApptimizeTestRunner runner = new ApptimizeTestRunner(store, new EventTracker(), new SdkComponents(),
                RuntimeEnvironment.getApplication(), "example-app", primary, secondary, new ApptimizeOptions());
        CheckoutTest test = new CheckoutTest();

        runner.setRunListener(key -> System.out.println("run listener heard: " + key));
        // The descriptor names greenButton, so that variant should run and the listener should
        // hear checkout.
        store.putValue("checkout", new TestDescriptor("checkout", "greenButton", false, null, null));
        System.out.println("runTestForKey(checkout), stored greenButton:");
        System.out.println("  returned " + runner.runTestForKey("checkout", test));
        System.out.println("runTestForKey(signup), nothing stored:");
        // Nothing is stored for signup, so the tests expect baseline to run.
        System.out.println("  returned " + runner.runTestForKey("signup", test));
        // The thrown IllegalStateException is printed as the return value instead of propagating.
        System.out.println("runTestByName(checkout, brokenButton) returned "
                + runner.runTestByName(test, "checkout", "brokenButton"));

        runner.putValue("maxItems", 12);
        runner.putValue("discount", "ten percent");
        runner.putValue("title", new ExperimentText("Hello", false, "Welcome back"));
        System.out.println("getVariable(maxItems), stored 12, default 5: "
                + runner.getVariable(new ApptimizeVar<>("maxItems", Integer.class, 5, null)));
        System.out.println("getVariable(pageSize), nothing stored, default 20: "
                + runner.getVariable(new ApptimizeVar<>("pageSize", Integer.class, 20, null)));
        // Text stored but asked for as Double: the tests expect the default 0.0 and a logged
        // mismatch report.
        System.out.println("getVariable(discount), stored as text, asked as Double, default 0.0: "
                + runner.getVariable(new ApptimizeVar<>("discount", Double.class, 0.0, null)));
        // The stored default text Hello matches the variable's, so Welcome back is served.
        System.out.println("getVariable(title), text default Hello: "
                + runner.getVariable(new ApptimizeVar<>("title", String.class, "Hello", "Hello")));

        TestKey key = new TestKey("checkout", "greenButton");
        runner.putTestValue(key, "color", "green");
        // Both calls fill the map for the same key, giving color and size together.
        runner.putTestValues(key, Collections.singletonMap("size", 14));
        System.out.println("getTestValues(checkout/greenButton): " + runner.getTestValues(key));
        System.out.println("getTestInfos: checkout -> " + runner.getTestInfos().get("checkout").getVariantName());
        runner.removeTest(key);
        // After removal both views print empty.
        System.out.println("after removeTest, getTestValues: " + runner.getTestValues(key)
                + ", getTestInfos: " + runner.getTestInfos());

        runner.trackEvent("purchase", DataType.NONE, Collections.singletonMap("item", "book"));
        runner.trackDouble("revenue", 9.99);
        // Entries print in call order, each numbered by its position.
        System.out.println("getHistory: " + runner.getHistory());
        System.out.println("getVersionName: " + runner.getVersionName());

        Properties properties = new Properties();
        properties.setProperty("unknownKey", "1");
        try {
            // An unknown key makes validation throw; nothing is printed if it does not.
            ApptimizeTestRunner.validateProperties(properties);
        } catch (ConfigException e) {
            System.out.println("validateProperties rejected a key that is not allowed: ConfigException");
        }
        Properties empty = new Properties();
        // With empty properties, readNullableBoolean gives null and readFlag false, as the tests
        // expect.
        System.out.println("with no properties: readPlatform " + ApptimizeTestRunner.readPlatform(empty)
                + ", readRegion " + ApptimizeTestRunner.readRegion(empty)
                + ", readAppName " + ApptimizeTestRunner.readAppName(empty)
                + ", readLong " + ApptimizeTestRunner.readLong(empty)
                + ", readNullableBoolean " + ApptimizeTestRunner.readNullableBoolean(empty)
                + ", readRawProperty " + ApptimizeTestRunner.readRawProperty(empty)
                + ", readFlag " + ApptimizeTestRunner.readFlag(empty));

        // Prints primary, then secondary.
        runner.refreshServices();
    }
}

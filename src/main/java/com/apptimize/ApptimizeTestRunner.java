/*
 * Runs experiment variants on a test object and reads experiment variables and configuration
 * properties. runTestForKey looks up a TestDescriptor in the ExperimentStore and hands it to
 * runTest, which finds the variant's public no-argument method by reflection and invokes it.
 * runTest falls back to the test's baseline() when that method is missing, declares checked
 * exceptions or cannot be called. getVariable returns a stored value only after type and
 * default-text checks pass, and otherwise returns the variable's default. Static helpers validate
 * and read a Properties object, many instance methods pass straight through to the shared store,
 * and all message and key strings come from the static texts table built at class load by toChars
 * and decode.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeTestRunner {

    private static final String logTag = ApptimizeTestRunner.class.getSimpleName();

    /**
     * Public, static and not final, so any code can reassign it after class load.
     */
    public static String sourceName = decode(toChars(""));

    /**
     * Fixed set of property names accepted by validateProperties; any other name makes validation
     * throw, and the set cannot be changed at runtime.
     */
    static final Set<String> allowedKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")))));

    /**
     * Lookup table used by readPlatform through resolveAlias to turn a raw property value into its
     * mapped value; a value that is not a key here is rejected with a ConfigException.
     */
    static final Map<String, String> typeAliases = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put(decode(toChars("")), decode(toChars("")));
            put(decode(toChars("")), decode(toChars("")));
            put(decode(toChars("")), decode(toChars("")));
            put(decode(toChars("")), decode(toChars("")));
        }
    });

    /**
     * Same role as typeAliases, but consulted by readRegion.
     */
    static final Map<String, String> fallbackAliases = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put(decode(toChars("")), decode(toChars("")));
            put(decode(toChars("")), decode(toChars("")));
            put(decode(toChars("")), decode(toChars("")));
            put(decode(toChars("")), decode(toChars("")));
        }
    });

    /**
     * Shared by every instance method that reads, writes or tracks experiment data; runTestForKey
     * also passes it on to runTest so variant runs get recorded.
     */
    private final ExperimentStore store;
    private final EventTracker tracker;

    private final SdkComponents components;
    private final Context context;
    private final String appId;
    private final ServiceProvider primaryProvider;
    private final ServiceProvider secondaryProvider;
    private final ApptimizeOptions options;

    // Decoded once when the class is loaded.
    private static final String[] texts = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    /**
     * Stores each collaborator as given, with no null checks, so a null argument only fails later
     * when the matching method is used.
     */
    public ApptimizeTestRunner(ExperimentStore store, EventTracker tracker, SdkComponents components, Context context, String appId, ServiceProvider primaryProvider, ServiceProvider secondaryProvider, ApptimizeOptions options) {
        this.store = store;
        this.tracker = tracker;
        this.components = components;
        this.context = context;
        this.appId = appId;
        this.primaryProvider = primaryProvider;
        this.secondaryProvider = secondaryProvider;
        this.options = options;
    }

    /**
     * Runs a specified test.
     */
    public static RuntimeException runTest(ApptimizeTest test, final TestDescriptor testDescriptor, final String key, final ExperimentStore experimentStore) {
        // Used as the method name when no descriptor is given. The method returns a
        // RuntimeException instead of throwing it, and null means the run finished or fell back to
        // baseline, so the caller decides whether to rethrow.
        String methodName = texts[41];

        try {
            if (testDescriptor != null) {
                methodName = testDescriptor.getMethodName();
            }

            Method method = null;

            try {
                // getMethod only finds public methods with no parameters, including inherited
                // ones.
                method = test.getClass().getMethod(methodName);
            } catch (final NoSuchMethodException nsme) {
                // If the method couldn't be found, retry with an alternative spelling of its name
                String remapMethodName = null;
                String msg = methodName;

                // In this branch msg keeps the original name, so the warning below names the
                // method that was asked for; in the other branch it names the remapped one.
                if (methodName.contains(texts[33])) {
                    remapMethodName = methodName.replace(texts[26], texts[40]);
                } else if (methodName.contains(texts[31])) {
                    remapMethodName = methodName.replace(texts[23], texts[20]);
                    msg = remapMethodName;
                }

                // The remapped name replaces methodName only when the lookup succeeds, so later
                // log messages show the name that was actually found.
                if (remapMethodName != null) {
                    try {
                        method = test.getClass().getMethod(remapMethodName);
                        methodName = remapMethodName;
                    } catch (NoSuchMethodException e) {
                        method = null;
                    }
                }

                if (method == null) {
                    Log.warn(logTag, texts[16] + msg + texts[14] + key + texts[36]);
                    // methodName is reassigned before baseline() runs so that, if baseline()
                    // throws, the outer catch logs this value and not the missing name.
                    methodName = texts[42];
                    test.baseline();

                    return null;
                }
            }

            if (testDescriptor != null) {
                Log.verbose(logTag, texts[25] + key + texts[27] + methodName + texts[45]);
            }

            // The test method may only declare unchecked exceptions.
            Class<?>[] exceptions = method.getExceptionTypes();

            // The loop stops at the first declared type that is not a RuntimeException subclass,
            // so a method declaring Exception, IOException or even an Error type runs baseline()
            // instead and is never invoked.
            for (Class<?> clazz : exceptions) {

                if (RuntimeException.class.isAssignableFrom(clazz)) {
                    continue;
                }

                Log.warn(logTag, texts[32] + methodName + texts[28] + key + texts[30]);
                methodName = texts[29];
                test.baseline();

                return null;
            }

            // Record the run when an actual variant was found.
            if (testDescriptor != null && experimentStore != null) {
                // Access is recorded before invocation, so a run counts even if the method then
                // throws.
                experimentStore.recordAccess(Strings.buildKey(texts[24], null, key));
            }

            // Handle cases where the method throws an exception
            try {
                // Invokes on the test instance with no arguments, matching the no-argument lookup
                // above.
                method.invoke(test);
                return null;
            } catch (final IllegalAccessException iae) {
                Log.error(logTag, texts[38] + methodName + texts[19] + key + texts[21], iae);
                methodName = texts[44];
                test.baseline();

                return null;
            } catch (final InvocationTargetException ite) {
                // The variant's own exception is wrapped by reflection, so the cause is unwrapped
                // to decide what to do.
                Throwable cause = ite.getCause();

                // A runtime failure inside the variant is returned to the caller without running
                // baseline(), whereas a checked cause below falls back to baseline().
                if (cause instanceof RuntimeException) {
                    Log.error(logTag, texts[39] + methodName + texts[35] + key + texts[37], ite);

                    return (RuntimeException) cause;
                } else {
                    Log.error(logTag, texts[34] + methodName + texts[17] + key + texts[15], ite);
                    test.baseline();

                    return null;
                }
            }
        } catch (final RuntimeException e) {
            // Catches runtime exceptions from anywhere above, including ones thrown by baseline()
            // in the fallback paths, and returns them as the result.
            Log.error(logTag, texts[22] + methodName + texts[43] + key + texts[18], e);

            return e;
        }
    }

    /**
     * Runs the associated test on the given key.
     *
     * @param experimentName The key for the test to run.
     */
    public RuntimeException runTestForKey(final String experimentName, final ApptimizeTest test) {
        // Stays null when no descriptor is stored, which makes runTest use its default method
        // name.
        TestDescriptor testDescriptor = null;

        try {
            // Builds the store key from a fixed prefix and the experiment name, so the lookup
            // depends on the caller's name being exactly the stored one.
            final String variableKey = Strings.buildKey(texts[55], null, experimentName);
            final ExperimentValue value = this.store.getValue(variableKey);

            // A missing value and a value of another type both fall through to runTest with a null
            // descriptor; only the log level differs.
            if (value == null) {
                Log.info(logTag, texts[54] + experimentName + texts[56]);
            } else if (value instanceof TestDescriptor) {
                testDescriptor = ((TestDescriptor) value);
            } else {
                Log.verbose(logTag, texts[52] + experimentName + texts[51]);
            }
        } catch (final Exception e) {
            // Any failure during lookup, checked or not, skips runTest entirely and goes straight
            // to baseline().
            Log.severe(logTag, texts[53], e);

            // A runtime exception from baseline() is returned, not thrown, keeping the same
            // contract as runTest.
            try {
                test.baseline();
            } catch (RuntimeException r) {
                return r;
            }

            return null;
        }

        return runTest(test, testDescriptor, experimentName, this.store);
    }

    public ExperimentStore getStore() {
        return this.store;
    }

    public EventTracker getTracker() {
        return this.tracker;
    }

    /**
     * Reads the test set from the shared components object, not from the store.
     */
    public TestSet getTestSet() {
        return this.components.getTestSet();
    }

    public void remove(String keyString) {
        this.store.remove(keyString);
    }

    public void putDouble(String keyString, double doubleValue) {
        this.store.putDouble(keyString, doubleValue);
    }

    public void trackDouble(String doubleEventKey, double value) {
        this.store.trackDouble(doubleEventKey, value);
    }

    public void trackEvent(String key, DataType dataType, Map<String, Object> metadata) {
        // Copies the metadata into a new HashMap so the store never holds the caller's map; a null
        // metadata map throws NullPointerException here.
        Map<String, Object> params = new HashMap<>(metadata);
        this.store.trackEvent(key, dataType, params);
    }

    /**
     * Get the result of an ApptimizeVar.
     *
     * @return value the result of type T.
     */
    public <T> T getVariable(ApptimizeVar<T> variable) {
        // Things used multiple times.
        final T defaultValue = (T) VarAccessor.getDefaultValue(variable);
        final String fullName = VarAccessor.getName(variable);
        // fullName is both the lookup key and the key whose access gets recorded further down.
        ExperimentValue experimentValue = this.store.getValue(fullName);

        // A missing value returns the default without reporting an error, unlike the three
        // mismatch cases below.
        if (experimentValue == null) {
            Log.info(logTag, texts[9] + Strings.printable(fullName) + texts[11]);

            return defaultValue;
        }

        // Check type.
        if (!experimentValue.getType().equals(VarAccessor.getType(variable))) {
            // Each mismatch check reports VARIABLE_MISMATCH and returns the default, and none of
            // them records an access.
            Log.warn(logTag, texts[10] + Strings.printable(fullName) + texts[13] + experimentValue.getType() + texts[7]);

            this.components.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return defaultValue;
        }

        // Used for text values
        final String defaultStringForVariable = VarAccessor.getDefaultString(variable);

        // A variable with a default string needs a text value with the same default string.
        if ((defaultStringForVariable != null) && !(experimentValue instanceof ExperimentText)) {
            Log.warn(logTag, texts[2] + Strings.printable(fullName) + texts[8]);
            this.components.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);

            return defaultValue;
        }

        // Reached only when the value is an ExperimentText, because the check above already
        // returned otherwise, so the cast is sound.
        if ((defaultStringForVariable != null) &&
                !(defaultStringForVariable.equals(((ExperimentText) experimentValue).getDefaultText()))) {
            Log.warn(logTag, texts[3] + Strings.printable(fullName) + texts[5] +
                    ((ExperimentText) experimentValue).getDefaultText() + texts[4]);
            this.components.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);

            return defaultValue;
        }

        // Recorded only after every check has passed, so rejected values never count as accessed.
        this.store.recordAccess(fullName);

        T result;

        // Use the default value when the stored value asks for it
        if (experimentValue.usesDefault()) {
            result = defaultValue;
        } else {
            result = (T) experimentValue.getValue();
        }

        Log.verbose(logTag, texts[6] + Strings.printable(fullName) + texts[12] +
                result);

        return result;
    }

    public void putValue(String variable, Object value) {
        this.store.putValue(variable, value);
    }

    public void putTestValue(TestKey key, String variable, Object value) {
        this.store.putTestValue(key, variable, value);
    }

    public void putTestValues(TestKey key, Map<String, Object> variablesToValues) {
        this.store.putTestValues(key, variablesToValues);
    }

    public void removeTest(TestKey key) {
        this.store.removeTest(key);
    }

    public Map<String, Object> getTestValues(TestKey key) {
        return this.store.getTestValues(key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.store.getHistory();
    }

    public String getVersionName() {
        return this.store.getVersionName();
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.store.setRunListener(listener);
    }

    public static void validateProperties(final Properties properties) {
        // propertyNames also yields keys that come from the default Properties, and trimmed values
        // for those are written into this object itself.
        for (Enumeration keys = properties.propertyNames(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            String value = properties.getProperty(key);

            // getProperty gives null for a value that is not a String. The first bad key throws,
            // so keys visited before it stay trimmed while the rest are left untouched.
            if (value == null || !allowedKeys.contains(key)) {
                throw new ConfigException(texts[60] + key);
            }

            // Trimming here lets readLong and the boolean readers parse values written with
            // surrounding spaces, as long as validation runs first.
            properties.setProperty(key, value.trim());
        }
    }

    public static String readPlatform(Properties properties) {
        // A value given directly under its own key takes precedence; only without it is the alias
        // property looked up and mapped.
        if (properties.containsKey(texts[62])) {
            return properties.getProperty(texts[63]);
        } else {
            return resolveAlias(properties, texts[64], typeAliases);
        }
    }

    public static String readRegion(Properties properties) {
        if (properties.containsKey(texts[59])) {
            return properties.getProperty(texts[58]);
        } else {
            return resolveAlias(properties, texts[57], fallbackAliases);
        }
    }

    public static String readAppName(Properties properties) {
        if (properties.containsKey(texts[50])) {
            return properties.getProperty(texts[49]);
        } else {
            return null;
        }
    }

    /**
     * Three outcomes: null when the property is absent, the mapped value when it is a known alias,
     * and a ConfigException naming the property and value otherwise.
     */
    private static String resolveAlias(Properties properties, final String propertyName, final Map<String, String> aliases) {
        if (properties.containsKey(propertyName)) {
            final String value = properties.getProperty(propertyName);

            if (aliases.containsKey(value)) {
                return aliases.get(value);
            } else {
                throw new ConfigException(texts[47] + propertyName + texts[48] + value);
            }
        } else {
            return null;
        }
    }

    public static Long readLong(Properties properties) throws ConfigException {
        // Absent gives null and an unparsable value gives ConfigException; parseLong does not
        // trim, so " 5" fails unless validateProperties ran first.
        String value = properties.getProperty(texts[0]);

        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                throw new ConfigException(texts[1]);
            }
        } else {
            return null;
        }
    }

    public static Boolean readNullableBoolean(Properties properties) {
        String value = properties.getProperty(texts[65]);

        if (value != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give
            // false, not null; null means only that the property is absent.
            return Boolean.valueOf(value);
        } else {
            return null;
        }
    }

    public static String readRawProperty(Properties properties) {
        return properties.getProperty(texts[46]);
    }

    /**
     * Like readNullableBoolean, but an absent property also reads as false.
     */
    public static boolean readFlag(Properties properties) {
        String value = properties.getProperty(texts[61]);

        if (value != null) {
            return Boolean.valueOf(value);
        } else {
            return false;
        }
    }

    public void refreshServices() {
        // If the primary refresh throws, the secondary service is not refreshed.
        this.primaryProvider.getService().refresh();
        this.secondaryProvider.getService().refresh();
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runTestByName(ApptimizeTest test, String testName, String className) {
        // Always supplies a non-null descriptor, so testName is both the method looked up and the
        // key logged and recorded.
        return runTest(test, new TestDescriptor(testName, className, false, null, null), testName, this.store);
    }

    // Turns the stored text into chars; a single char is masked with 4.
    private static char[] toChars(String s) {
        // An input of exactly one char has it XORed with 4; any other length is returned
        // unchanged.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 4;
        return chars;
    }

    // XORs each char with a repeating five-value key and interns the result.
    private static String decode(char[] chars) {
        // Works in place on the given array, so the array passed in is altered.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key repeats every five positions: index 7 gives 7 % 5 = 2, so that char is XORed
            // with 57.
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        // Interning means equal results share one String instance.
        return new String(chars).intern();
    }
}

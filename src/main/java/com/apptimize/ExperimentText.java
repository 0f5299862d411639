/*
 * Text value that also keeps the default text it was made with; its type is always String.
 */
package com.apptimize;

public class ExperimentText extends ExperimentValue {

    private final String defaultText;

    public ExperimentText(String defaultText, boolean usesDefault, String value) {
        super(usesDefault, String.class, value);
        this.defaultText = defaultText;
    }

    public String getDefaultText() {
        return this.defaultText;
    }
}

package org.ralsarix.util.function;

import java.util.Map;

/**
 * Always gives the same text, whatever the values.
 */
public class StringConstantFunction implements StringFunction {

    private final String value;

    public StringConstantFunction(String value) {
        this.value = value;
    }

    @Override
    public String evaluate(Map<String, StringFunction> values) {
        return value;
    }
}

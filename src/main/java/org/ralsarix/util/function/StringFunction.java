package org.ralsarix.util.function;

import java.util.Map;

/**
 * Computes a text from named values, each given as a function.
 */
public interface StringFunction {

    String evaluate(Map<String, StringFunction> values);
}

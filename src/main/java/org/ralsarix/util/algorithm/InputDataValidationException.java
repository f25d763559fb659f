package org.ralsarix.util.algorithm;

/**
 * The input of an algorithm is not valid, so it was not performed.
 */
public class InputDataValidationException extends AlgorithmException {

    private static final long serialVersionUID = 1L;

    public InputDataValidationException(String message) {
        super(message);
    }
}

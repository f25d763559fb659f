package org.ralsarix.util.algorithm;

/**
 * An algorithm failed; Algorithm.run records it.
 */
public class AlgorithmException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlgorithmException(String message) {
        super(message);
    }
}

/*
 * Carries one progress report from an Algorithm to its step listeners. The event source is the
 * algorithm, and the three counts are stored as given, never checked against each other. The
 * EventObject constructor throws IllegalArgumentException when the source is null.
 */
package org.ralsarix.util.algorithm;

import java.util.EventObject;

/**
 * Progress of an algorithm: steps left of the total and the estimated remaining time.
 */
public class AlgorithmStepEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int stepsLeft;
    private final int stepsTotal;
    private final long estimatedRemainingMillis;

    public AlgorithmStepEvent(Algorithm source, int stepsLeft, int stepsTotal, long estimatedRemainingMillis) {
        super(source);
        this.stepsLeft = stepsLeft;
        this.stepsTotal = stepsTotal;
        this.estimatedRemainingMillis = estimatedRemainingMillis;
    }

    public int getStepsLeft() {
        return stepsLeft;
    }

    public int getStepsTotal() {
        return stepsTotal;
    }

    public long getEstimatedRemainingMillis() {
        return estimatedRemainingMillis;
    }
}

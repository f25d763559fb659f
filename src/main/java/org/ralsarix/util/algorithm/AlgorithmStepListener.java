package org.ralsarix.util.algorithm;

import java.util.EventListener;

/**
 * Is told after each step of an algorithm.
 */
public interface AlgorithmStepListener extends EventListener {

    void algorithmStepPerformed(AlgorithmStepEvent event);
}

package org.ralsarix.util.function;

import java.io.Serializable;

/**
 * A function whose parameters are functions themselves.
 *
 * @param <R> type of the result
 */
public interface Function<R> extends Serializable {

    /**
     * Sets the function that stands for the parameter at position param.
     */
    void setParameter(int param, Function<?> function);

    /**
     * @return the number of parameters, -1 for any number
     */
    int countParameter();
}

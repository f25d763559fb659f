package org.ralsarix.util.algorithm;

import javax.swing.event.EventListenerList;

public abstract class Algorithm implements Runnable {
  private EventListenerList listeners;

  private int stepsTotal;
  private int stepsLeft;
  private AlgorithmException algorithmException;
  private long startTime;
  
  public void addAlgorithmStepListener(AlgorithmStepListener l) {
    if (listeners == null) {
      listeners = new EventListenerList();
    }
    listeners.add(AlgorithmStepListener.class, l);
  }

  public void removeAlgorithmStepListener(AlgorithmStepListener l) {
    if (listeners != null) {
      listeners.remove(AlgorithmStepListener.class, l);
    }
  }

  /**
   * start the algorithm
   * 
   * @param new_thread if true, the computation is started in a new thread
   */
  public void start(boolean new_thread) {
    if (new_thread) {
      (new Thread(this)).start();
    } else {
      run();
    }
  }

  @Override
  public final void run() {
    // preCalcSteps runs before validateInput, so it must cope with unvalidated input.
    stepsLeft = stepsTotal = preCalcSteps();
    startTime = System.currentTimeMillis();
    
    // Only AlgorithmException is recorded. Other exceptions leave run, and wasSuccessfull stays
    // true.
    try {
      validateInput();
      perform();
    } catch (AlgorithmException err) {
      algorithmException = err;
    }
  }

  /**
   * should be called after 1 internal step (usually loop body) in
   * implementations of perform()
   */
  protected void finishStep() {
    finishStep(1, stepsTotal);
  }

  protected void finishStep(int nsteps) {
    // Counts one step. The argument replaces the total; it is not a step count.
    finishStep(1, nsteps);
  }

  protected void finishSteps(int nsteps) {
    finishStep(nsteps, stepsTotal);
  }

  /**
   * 
   * @param nsteps
   *              number of steps since last recall
   * @param totalsteps
   *              number of total steps
   */
  protected void finishStep(int nsteps, int totalsteps) {
    stepsLeft = stepsLeft - nsteps;
    // A total of 0 or less keeps the current total.
    if (totalsteps > 0)
      stepsTotal = totalsteps;
    if (stepsLeft < 0) {
      // stepsize from preCalcSteps was underestimated
      stepsTotal = stepsTotal - stepsLeft;
      stepsLeft = 0;
    }

    if (listeners != null) {
      // estimate the remaining time
      double f = System.currentTimeMillis() - startTime;
      // Remaining time is elapsed × left / done. For example, 2000 ms with 30 of 40 done gives 666
      // ms. With nothing done, the double is infinite or NaN and casts to Long.MAX_VALUE or 0.
      f *= (stepsLeft / (double)(stepsTotal - stepsLeft));
      long end = (long) f;
      fireEvent(new AlgorithmStepEvent(this, stepsLeft, stepsTotal, end));
    }
  }

  protected void finishTotal() {
    // Marks all remaining steps done, so listeners see 0 left and 0 ms.
    finishSteps(stepsLeft);
  }

  protected void fireEvent(AlgorithmStepEvent evt) {
    EventListenerList l = listeners;
    if (l != null) {
      // getListeners returns a fresh array, so listeners added during this loop miss this event.
      AlgorithmStepListener[] list = l.getListeners(AlgorithmStepListener.class);
      for (AlgorithmStepListener item : list)
        item.algorithmStepPerformed(evt);
    }
  }

  public boolean wasSuccessfull() {
    return algorithmException == null;
  }

  public boolean wasInputDataValidationError() {
    return algorithmException instanceof InputDataValidationException;
  }

  public AlgorithmException getAlgorithmException() {
    return algorithmException;
  }

  protected int getStepsLeft() {
    return stepsLeft;
  }

  /**
   * This method validates the input data.
   * 
   * @throws InputDataValidationException
   *                                      thrown in case the validation was not successfull.
   */
  protected abstract void validateInput() throws InputDataValidationException;

  /**
   * This method performs the calculations which are necessary for the algorithm,
   * such as calculating some data and storing the objects. This method should not
   * be called directly, but only be started via {@link #start(boolean)}.
   * 
   * @throws AlgorithmException
   * 
   */
  protected abstract void perform() throws AlgorithmException;

  /**
   * The value returned here is used as the initial number of steps if the
   * implementation sends steps via {@link #finishStep(int)}. It is used for
   * computing the progress value for listeners. The value might be an
   * estimation.
   * 
   * @return Maximum number of steps calculated.
   */
  public abstract int preCalcSteps();
}

package org.ralsarix.util.function;

/**
 * Stellt die Funktionalit&auml;t von Funktionen mit zwei Parametern bereit.
 * 
 * @param <R>
 *            Datentyp des Ergebnisses.
 * @param <P1>
 *            Datentyp des ersten Parameters.
 * @param <P2>
 *            Datentyp des zweiten Parameters.
 * 
 */
public abstract class AbstractBinaryFunction<R, P1, P2> implements Function<R> {

	/**
	 * Die serialVersionUID
	 */
	private static final long serialVersionUID = 1235924268753285260L;

	/**
	 * Der erste Parameter der Funktion.
	 */
	protected Function<P1> function1;

	/**
	 * Der zweite Parameter der Funktion.
	 */
	protected Function<P2> function2;

	/**
	 * Both parameters stay null until setParameter fills them.
	 */
	public AbstractBinaryFunction() {
		function1 = null;
		function2 = null;
	}

	public AbstractBinaryFunction(Function<P1> op1, Function<P2> op2) {
		function1 = op1;
		function2 = op2;
	}

	/**
	 * Setzt eine Funktion stellvertretend f&uuml;r einen Funktionsparameter.
	 * 
	 * @param param
	 *            Position des Parameters.
	 * @param function
	 *            Die zu setzende Funktion.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public void setParameter(int param, Function<?> function) {
		// Positions other than 0 and 1 are ignored without error. The cast is unchecked, so a
		// function with the wrong result type only fails where its result is used.
		switch (param) {
		case 0:
			function1 = (Function<P1>) function;
			break;
		case 1:
			function2 = (Function<P2>) function;
			break;
		}
	}

	/**
	 * @return 2, da es sich hier generell um bin&auml;re Funktionen handelt.
	 */
	@Override
	public int countParameter() {
		// Fixed at 2, matching the positions 0 and 1 accepted by setParameter.
		return 2;
	}

}

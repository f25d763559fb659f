package org.ralsarix.util.function;

import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse stellt die Funktionalit&auml;t bereit, mit beliebigen
 * Funktions-Parametern umzugehen.
 * 
 * @param <P>
 *            Datentyp des Parameters
 * 
 */
public abstract class AbstractArbitraryParamsFunction<P> implements Function<P> {

	/**
	 * Die serialVersionUID
	 */
	private static final long serialVersionUID = 5669593483418821074L;

	/**
	 * Liste der Funktion-Parameter.
	 */
	protected List<Function<P>> functionParams;

	public AbstractArbitraryParamsFunction() {
		functionParams = new ArrayList<Function<P>>();
	}

	/**
	 * @param params
	 *            Liste der Funktion-Parameter.
	 */
	public AbstractArbitraryParamsFunction(Function<P>... params) {
		// The array is copied into a new list, so later changes to the array do not change the
		// parameters.
		functionParams = new ArrayList<Function<P>>(params.length);
		for (Function<P> param : params) {
			functionParams.add(param);
		}
	}

	/**
	 * @param params
	 *            Liste der Funktion-Parameter.
	 */
	public AbstractArbitraryParamsFunction(List<Function<P>> params) {
		// Copies the given list; later changes to it are not seen by this function.
		functionParams = new ArrayList<Function<P>>(params.size());
		functionParams.addAll(params);
	}

	/**
	 * Setzt eine Funktion stellvertretend f&auml;r einen Funktionsparameter.
	 * 
	 * @param param
	 *            Position des Parameters.
	 * @param function
	 *            Die zu setzende Funktion.
	 */
	@Override
	public void setParameter(int param, Function<?> function) {
		// The list is extended up to the given position, so any position from 0 upward can be set.
		while (functionParams.size() <= param) {
			functionParams.add(null);
		}
		functionParams.set(param, (Function<P>) function);
	}

	/**
	 * @return -1, da beliebig viele Parameter gesetzt werden k&ouml;nnen.
	 */
	@Override
	public int countParameter() {
		// -1 stands for an unbounded parameter count, not a real count.
		return -1;
	}

}

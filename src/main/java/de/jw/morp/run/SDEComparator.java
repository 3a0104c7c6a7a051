package de.jw.morp.run;

import java.util.Comparator;

import org.uma.jmetal.solution.Solution;

/**
 * Orders solutions by the value ISDEPlus.computeDistance stores under SDE.class. That value is
 * exp(-distance) and grows as a solution crowds the others, so the smaller value wins.
 */
public class SDEComparator<S extends Solution<?>> implements Comparator<S> {

	@Override
	public int compare(S solution1, S solution2) {
		return Double.compare((Double) solution1.getAttribute(SDE.class), (Double) solution2.getAttribute(SDE.class));
	}
}

package de.jw.morp.run;

import org.uma.jmetal.algorithm.multiobjective.nsgaiii.NSGAIII;
import org.uma.jmetal.algorithm.multiobjective.nsgaiii.NSGAIIIBuilder;
import org.uma.jmetal.solution.Solution;

/**
 * NSGA-III with a chosen number of divisions. The reference points, and with them the population
 * size, follow from it: 5 objectives and 6 divisions give 210 points and a population of 212.
 */
public class NSGAIIIVar<S extends Solution<?>> extends NSGAIII<S> {

	public NSGAIIIVar(NSGAIIIBuilder<S> builder, int numberOfDivisions) {
		super(builder.setNumberOfDivisions(numberOfDivisions));
	}
}

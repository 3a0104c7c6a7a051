/*
 * Checks ISDEPlus in two ways. It registers an observer that records each POPULATION it is
 * notified of during run, then compares those populations with getResult. It also calls
 * computeDistance directly on three hand-made point solutions, checking the returned crowding
 * values, the SDE attribute they are stored under, and that the objectives are left unchanged.
 */
package de.jw.morp.run;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblemGenerator;
import de.jw.morp.problem.Obstacle;
import de.jw.morp.problem.PathCrossover;
import de.jw.morp.problem.PathMutationRandomPoint;
import de.jw.morp.problem.PathSolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.uma.jmetal.component.termination.impl.TerminationByEvaluations;
import org.uma.jmetal.util.point.PointSolution;

class ISDEPlusTest {

	@Test
	void runReplacesTheInitialPopulation() throws Exception {
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 6, MorpProblem.PeakType.MATLABPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, false, false);
		// The budget of 10 * 20 evaluations at 10 per population matches the 20 notifications
		// asserted below.
		ISDEPlus<PathSolution> isdePlus = new ISDEPlus<>(problem, 10, 10, new PathCrossover(0.8, 2),
				new PathMutationRandomPoint(0.2, false), new TerminationByEvaluations(10 * 20));
		List<Object> populations = new ArrayList<>();
		// The observer keeps every POPULATION entry in the order the notifications arrive.
		isdePlus.getObservable().register((observable, data) -> populations.add(data.get("POPULATION")));
		isdePlus.run();

		assertEquals(20, populations.size());
		// The final result is a different list object from the first population that was observed.
		assertNotSame(populations.get(0), isdePlus.getResult());
		assertEquals(10, isdePlus.getResult().size());
	}

	@Test
	void runKeepsAnUnchangedParentOnce() throws Exception {
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 6, MorpProblem.PeakType.MATLABPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, false, false);
		// Neither operator changes anything: every offspring is its parent object.
		ISDEPlus<PathSolution> isdePlus = new ISDEPlus<>(problem, 10, 10, new PathCrossover(0, 2),
				new PathMutationRandomPoint(0, false), new TerminationByEvaluations(10 * 5));
		List<List<PathSolution>> populations = new ArrayList<>();
		isdePlus.getObservable().register((observable, data) -> populations.add((List<PathSolution>) data.get("POPULATION")));
		isdePlus.run();

		// An identity set counts distinct objects, not equal paths.
		Set<PathSolution> result = Collections.newSetFromMap(new IdentityHashMap<>());
		result.addAll(isdePlus.getResult());
		// Because every offspring is its own parent object, 10 distinct objects that include the
		// whole first population mean each parent was kept exactly once.
		assertEquals(10, result.size());
		assertTrue(result.containsAll(populations.get(0)));
	}

	@Test
	void computeDistanceComparesEachSolutionWithAllOfBetterMean() {
		// Normalised: (0, 0.75), (1, 1), (1/3, 0); their means rank them 1, 2, 0.
		List<PointSolution> population = List.of(point(1, 3), point(4, 4), point(2, 0));
		// Every constructor argument is null, since computeDistance works only on the list it is
		// given.
		ISDEPlus<PointSolution> isdePlus = new ISDEPlus<>(null, null, null, null, null, null);

		// The normalised means are 0.375, 1 and 1/6, so the third point ranks best, then the
		// first, then the second.
		double[] values = isdePlus.computeDistance(population);

		// The first is shifted to max((1/3, 0), (0, 0.75)) = (1/3, 0.75), at distance 1/3 over 2
		// objectives; the second is dominated and at distance 0; the best keeps 0.
		assertArrayEquals(new double[] {Math.exp(-1 / 6.0), 1, 0}, values, 1e-12);
		// The same value is stored on the solution under SDE.class, which is where SDEComparator
		// reads it.
		assertEquals(values[0], (Double) population.get(0).getAttribute(SDE.class));
		// Normalisation does not touch the solution's own objectives.
		assertArrayEquals(new double[] {1, 3}, population.get(0).getObjectives());
	}

	private static PointSolution point(double... objectives) {
		// Each point carries only objectives, set one by one below.
		PointSolution solution = new PointSolution(objectives.length);
		for (int i = 0; i < objectives.length; i++) {
			solution.setObjective(i, objectives[i]);
		}
		return solution;
	}
}

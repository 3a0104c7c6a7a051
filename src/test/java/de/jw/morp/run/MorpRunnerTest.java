/*
 * Runs MorpRunner end to end on a small 5 x 5 grid problem for each algorithm and checks the files
 * it writes under experiments/exrunner. assertRun starts run 3 and reads PF_3.csv and PS_3.csv
 * back. It then checks that the two files line up and that each path runs from (0,0) to (4,4). The
 * other tests check the population size NSGAIIIVar derives, that the real-map entry points throw,
 * and that MorpPrintIndicatorObserver writes a generation file only once evaluations are known.
 */
package de.jw.morp.run;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblemGenerator;
import de.jw.morp.problem.PathSolution;
import de.jw.morp.problem.MorpProblem.PeakType;
import de.jw.morp.problem.Obstacle.ObstacleType;
import de.jw.morp.run.MorpRunner.MorpAlgorithm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.uma.jmetal.algorithm.multiobjective.nsgaiii.NSGAIIIBuilder;

class MorpRunnerTest {

	/**
	 * Result folder name of the problem; both assertRun and the observer test build their read
	 * paths from it, so it must match the name the runner writes under.
	 */
	private static final String PROBLEM = "ASLETISMAC_NO_X5_Y5_PM_K2_BF";

	/**
	 * Runs once before the tests; mkdirs also creates missing parent folders and leaves an
	 * existing folder alone.
	 */
	@BeforeAll
	static void referenceFrontFolder() {
		new File("results/referenceFrontsNew2").mkdirs();
	}

	@Test
	void nsgaiiWritesPathsFromStartToEnd() throws Exception {
		// NSGA-II and ISDEPlus must leave exactly eight paths in the written front, while NSGA-III
		// and DNSGAII need only write at least one.
		assertEquals(8, assertRun(MorpAlgorithm.NSGAII, "NSGAII"));
	}

	@Test
	void nsgaiiiWritesTheNonDominatedPathsOfItsReferencePointPopulation() throws Exception {
		assertTrue(assertRun(MorpAlgorithm.NSGAIII, "NSGAIII") > 0);
		// A separate problem of the same shape feeds the builder, so the population-size check
		// does not depend on the run above.
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 5, PeakType.MATLABPEAK, ObstacleType.NOOBSTACLE, false, false);
		// Five objectives and six divisions give 210 reference points, rounded up to 212.
		assertEquals(212, new NSGAIIIVar<>(new NSGAIIIBuilder<PathSolution>(problem), 6).getMaxPopulationSize());
	}

	@Test
	void dnsgaiiWritesPathsFromStartToEnd() throws Exception {
		assertTrue(assertRun(MorpAlgorithm.DNSGAII, "DNSGAII") > 0);
	}

	@Test
	void isdePlusWritesPathsFromStartToEnd() throws Exception {
		assertEquals(8, assertRun(MorpAlgorithm.ISDEp, "ISDEPlus"));
	}

	@Test
	void theRealMapNeedsTheUndirectedGraph() {
		// The final true asks for the real map, which fails here with exactly this message;
		// runRealMap only has to throw some exception.
		Exception exception = assertThrows(Exception.class, () -> new MorpRunner<>().run("exrunner", 0, 2, 5, PeakType.MATLABPEAK,
				ObstacleType.NOOBSTACLE, false, 8, 2, 1, MorpAlgorithm.NSGAII, true));
		assertEquals("Please change implemented class of MorpGraph to DefaultUndirectedWeightedGraph!", exception.getMessage());
		assertThrows(Exception.class, () -> new MorpRunner<>().runRealMap());
	}

	@Test
	void indicatorObserverWritesAGenerationOnlyOnceItsEvaluationsAreKnown() throws Exception {
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 5, PeakType.MATLABPEAK, ObstacleType.NOOBSTACLE, false, false);
		PathSolution solution = problem.createSolution();
		problem.evaluate(solution);
		// The map must be mutable because EVALUATIONS is added after the first update.
		Map<String, Object> data = new HashMap<>(Map.of("POPULATION", List.of(solution)));
		Path dir = Paths.get("experiments/exobserver/data/NSGAII", PROBLEM, "0");
		MorpPrintIndicatorObserver observer = new MorpPrintIndicatorObserver("NSGAII", "experiments/exobserver/data", 0, 10, PROBLEM);
		// Without an EVALUATIONS entry the update writes nothing, so no generation file may
		// appear.
		observer.update(null, data);
		assertFalse(Files.exists(dir.resolve("gen0.csv")));
		data.put("EVALUATIONS", 30);
		observer.update(null, data);
		// 30 evaluations with the constructor's 10 give generation 3, and the one evaluated
		// solution gives one line.
		assertEquals(1, Files.readAllLines(dir.resolve("gen3.csv")).size());
		// Without a population size the generation counts the evaluations in steps of the frequency.
		assertDoesNotThrow(() -> new MorpPrintIndicatorObserver(5).update(null, data));
	}

	/**
	 * Runs the algorithm once on a 5 x 5 grid, checks that PF and PS agree and that every path
	 * leads from (0,0) to (4,4), and returns the number of solutions.
	 */
	private static int assertRun(MorpAlgorithm algorithm, String tag) throws Exception {
		// Run number 3 names the output files PF_3.csv and PS_3.csv read below.
		new MorpRunner<>().run("exrunner", 3, 2, 5, PeakType.MATLABPEAK, ObstacleType.NOOBSTACLE, false, 8, 2, 1, algorithm, false);
		Path dir = Paths.get("experiments/exrunner/data", tag, PROBLEM);
		List<String> front = Files.readAllLines(dir.resolve("PF_3.csv"));
		List<String> paths = Files.readAllLines(dir.resolve("PS_3.csv"));
		// Line i of the front belongs to the path on line i of the set, so both files must have
		// the same length.
		assertEquals(front.size(), paths.size());
		for (int i = 0; i < front.size(); i++) {
			// Each front line holds the five objective values of its solution.
			assertEquals(5, front.get(i).split(",").length);
			// Nodes are stored as JSON joined by ||; the pipes are escaped because a bare | is
			// regex alternation.
			String[] nodes = paths.get(i).split("\\|\\|");
			assertEquals("(0.0;0.0)", new Gson().fromJson(nodes[0], MorpNode.class).getCoordinatesAsString());
			assertEquals("(4.0;4.0)", new Gson().fromJson(nodes[nodes.length - 1], MorpNode.class).getCoordinatesAsString());
		}
		return front.size();
	}
}

/*
 * Checks ExhaustiveSearch on 4 x 4 grids. call followed by process must write a front file and a
 * set file whose lines match one to one. A repeated call skips the work while both files exist and
 * searches again once the front file is gone. MorpGraph.dfs counts simple paths for diagonal and
 * backtracking grids, and each search gets a fresh count. Output goes under
 * results/referenceFrontsNew2/<problem name>, which is deleted first so the first call really
 * searches.
 */
package de.jw.morp.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.jw.morp.problem.MorpGraph;
import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblemGenerator;
import de.jw.morp.problem.Obstacle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ExhaustiveSearchTest {

	@Test
	void searchWritesTheNonDominatedPathsOfAGrid() throws Exception {
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 4, MorpProblem.PeakType.ONEPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, false, false);
		// Without this deletion, call would find earlier files and skip the search.
		FileUtils.deleteDirectory(new File("results/referenceFrontsNew2/" + problem.getName()));
		ExhaustiveSearch search = new ExhaustiveSearch(problem, 4, 4);
		search.call();
		search.process();
		assertTrue(search.isProcessed());

		List<String> front = Files.readAllLines(Paths.get(search.getParetoFrontFile()));
		List<String> paths = Files.readAllLines(Paths.get(search.getParetoSetFile()));
		// There is one front line per non-dominated solution and one set line per front line,
		// matched by index.
		assertEquals(search.getNdsla().size(), front.size());
		assertEquals(front.size(), paths.size());
		for (int i = 0; i < front.size(); i++) {
			// Objective 1 is the length. Every monotone path from (0,0) to (3,3) takes 6 unit
			// steps and so has 7 nodes.
			assertEquals(6.0, Double.parseDouble(front.get(i).split(",")[1]));
			// The "||" separator has to be escaped in the regex; each piece is one node as JSON.
			String[] nodes = paths.get(i).split("\\|\\|");
			assertEquals(7, nodes.length);
			assertEquals("(0.0;0.0)", new Gson().fromJson(nodes[0], MorpNode.class).getCoordinatesAsString());
			assertEquals("(3.0;3.0)", new Gson().fromJson(nodes[6], MorpNode.class).getCoordinatesAsString());
		}

		// A problem whose front and set exist is not searched again, one whose folder lacks them is.
		ExhaustiveSearch again = new ExhaustiveSearch(problem, 4, 4);
		// Both files exist, so call marks the search processed without searching, which leaves the
		// archive empty.
		again.call();
		assertTrue(again.isProcessed());
		assertEquals(0, again.getNdsla().size());
		// Deleting only the front file is enough to make the next call search again and rewrite
		// it.
		Files.delete(Paths.get(search.getParetoFrontFile()));
		ExhaustiveSearch stopped = new ExhaustiveSearch(problem, 4, 4);
		stopped.call();
		assertEquals(search.getNdsla().size(), stopped.getNdsla().size());
		assertEquals(front.size(), Files.readAllLines(Paths.get(search.getParetoFrontFile())).size());
	}

	@Test
	void depthFirstSearchCountsEverySimplePath() throws Exception {
		// Central binomial (k=2), Delannoy (k=3) and self-avoiding walk (backtracking) numbers.
		assertEquals(20, countPaths(2, 4, false));
		// 20 is C(6,3), the ways to order 3 x steps and 3 y steps; 13 is the Delannoy number
		// D(2,2), paths on 3 x 3 that may also step diagonally.
		assertEquals(13, countPaths(3, 3, false));
		// 12 is the number of self-avoiding walks between opposite corners of a 3 x 3 grid.
		assertEquals(12, countPaths(2, 3, true));

		// A second search of the same graph counts and hands on only its own paths.
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 4, MorpProblem.PeakType.ONEPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, false, false);
		MorpGraph graph = problem.getGraph();
		// This first search runs on the same graph so that a count carried over would show up
		// below.
		graph.dfs(graph.getStart(), graph.getEnd(), new ExhaustiveSearch(problem, 4, 4), 1000);
		ExhaustiveSearch second = new ExhaustiveSearch(problem, 4, 4);
		// The result is 20 and not 40, so the count does not carry over from the earlier search on
		// this graph.
		assertEquals(20, graph.dfs(graph.getStart(), graph.getEnd(), second, 1000));
		assertEquals(20, second.getPathSolutions().size());
	}

	private static long countPaths(int k, int size, boolean backtracking) throws Exception {
		MorpProblem problem = MorpProblemGenerator.createProblem(k, size, MorpProblem.PeakType.ONEPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, backtracking, false);
		MorpGraph graph = problem.getGraph();
		// dfs returns the number of paths it found from start to end.
		return graph.dfs(graph.getStart(), graph.getEnd(), new ExhaustiveSearch(problem, size, size), 1000);
	}
}

/*
 * Checks the grid problem end to end. It covers the generator's CSV and GraphML files, obstacle
 * layouts and problem names, the five objective values of a hand-built three-node path (computed
 * both through the problem and through the solution), loop removal, mutation of the shortest path,
 * and a random path search that cannot reach the end. Problems come either from
 * MorpProblemGenerator.createProblem or from the MorpProblem constructor, and nodes are looked up
 * by grid coordinate. Files are written relative to the working directory.
 */
package de.jw.morp.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;
import org.jgrapht.graph.GraphWalk;
import org.junit.jupiter.api.Test;

class GridProblemTest {

	/**
	 * The expected arrays below index the objectives in this order.
	 */
	private static final List<MorpProblem.Objective> OBJECTIVES = List.of(MorpProblem.Objective.ASCENT, MorpProblem.Objective.LENGTH,
			MorpProblem.Objective.TIME, MorpProblem.Objective.SMOOTHNESS, MorpProblem.Objective.ACCIDENTS);

	@Test
	void generatorWritesTheGridFilesWithEmptyNeighbourListsForObstaclesAndTheEndCorner() throws Exception {
		// The 2 and the 4 show up in the name as K2 and X4_Y4, and the checkerboard as CH.
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 4, MorpProblem.PeakType.MATLABPEAK,
				Obstacle.ObstacleType.CHECKBOARD, false, false);
		MorpProblemGenerator generator = new MorpProblemGenerator();
		generator.writeGridToCsv(problem);
		generator.writeProblemToGraphML(problem);

		// The output folder is named after the problem.
		Path dir = Paths.get("publicout", "ASLETISMAC_CH_X4_Y4_PM_K2_BF");
		List<String> adjacency = Files.readAllLines(dir.resolve("adjacency.csv"));
		// Row 0 only lists steps to the next x or y cell. (0,1) loses (1,1), which is occupied,
		// and (0,3) has no step because (1,3) is occupied.
		assertEquals("[(0.0;1.0)|(1.0;0.0)],[(0.0;2.0)],[(0.0;3.0)|(1.0;2.0)],[]", adjacency.get(0));
		// Cell (1,1) is an obstacle, and (3,3) on the next check is the end corner.
		assertEquals("[]", adjacency.get(1).split(",")[1]);
		assertEquals("[]", adjacency.get(3).split(",")[3]);
		assertEquals("1.0,0.0,1.0,0.0", Files.readAllLines(dir.resolve("nodes.csv")).get(1));
		// Row 2 holds the cells with x = 2, so rows are x and columns are y.
		assertEquals("(2;0),(2;1),(2;2),(2;3)", Files.readAllLines(dir.resolve("positions.csv")).get(2));
		for (String file : List.of("heights.csv", "speeds.csv")) {
			// Both files have one line per grid row.
			assertEquals(4, Files.readAllLines(dir.resolve(file)).size());
		}
		String graphml = Files.readString(dir.resolve("ASLETISMAC_CH_X4_Y4_PM_K2_BF.graphml"));
		// 13 is the 16 cells minus the three checkerboard obstacles; splitting on "<node " gives
		// one more piece than there are matches.
		assertEquals(13, graphml.split("<node ").length - 1);
	}

	@Test
	void generatorEndsWithStatusOneWhenItCannotWrite() throws Exception {
		// This runs in a folder of its own. A plain file named publicout sits where the generator
		// would create its output folder, so writing has to fail.
		Path dir = Files.createDirectories(Paths.get("generatorfailure"));
		Files.deleteIfExists(dir.resolve("publicout"));
		Files.createFile(dir.resolve("publicout"));
		// A separate JVM with the same class path runs main, so its exit status can be read
		// without ending the test JVM.
		Process generator = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), MorpProblemGenerator.class.getName(), "-kn", "2", "-ms", "4", "-ele", "M", "-o", "NO")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("generator.log").toFile()).start();
		// waitFor blocks until the process ends and returns its exit status.
		assertEquals(1, generator.waitFor());
	}

	@Test
	void obstaclesKeepTheEndCornerFree() {
		// On 4 x 4 the pattern would also cover (3,3), the end corner, which is left out.
		assertEquals(Set.of(new Vector3D(1, 1, 0), new Vector3D(1, 3, 0), new Vector3D(3, 1, 0)),
				Obstacle.create(Obstacle.ObstacleType.CHECKBOARD, 4, 4).occupiedCells);
		Set<Vector3D> lake = Obstacle.create(Obstacle.ObstacleType.LAKE, 12, 12).occupiedCells;
		assertTrue(lake.contains(new Vector3D(9, 6, 0)) && lake.contains(new Vector3D(6, 6, 0)));
		// Vector3D.distance is Euclidean, so every lake cell lies within a radius of 3 around
		// (6,6).
		assertTrue(lake.stream().allMatch(cell -> cell.distance(new Vector3D(6, 6, 0)) <= 3));
		assertTrue(Obstacle.create(Obstacle.ObstacleType.NOOBSTACLE, 12, 12).occupiedCells.isEmpty());
		assertEquals(Set.of(new Vector3D(6, 6, 0)), Obstacle.create(Obstacle.ObstacleType.GENERIC, 12, 12).occupiedCells);

		MorpProblem lakeProblem = new MorpProblem(OBJECTIVES, 12, 12, List.of(Obstacle.create(Obstacle.ObstacleType.LAKE, 12, 12)),
				false, 2, MorpProblem.PeakType.ONEPEAK);
		// An occupied cell gets no graph node, so the lookup returns null.
		assertNull(lakeProblem.getGraph().getNodeFromCoordinate(6, 6));
		// The name has LA for the lake and P1 for ONEPEAK.
		assertEquals("ASLETISMAC_LA_X12_Y12_P1_K2_BF", lakeProblem.getName());
	}

	@Test
	void benchmarkObjectivesOfAPathWithOneTurn() {
		MorpProblem problem = new MorpProblem(OBJECTIVES, 3, 3, List.of(), false, 2, MorpProblem.PeakType.MATLABPEAK);
		MorpGraph graph = problem.getGraph();
		MorpNode a = graph.getNodeFromCoordinate(0, 0);
		MorpNode b = graph.getNodeFromCoordinate(1, 0);
		MorpNode c = graph.getNodeFromCoordinate(1, 1);
		// A path from (0,0) right to (1,0) and then up to (1,1) makes one right-angle turn.
		PathSolution solution = new PathSolution(new GraphWalk<>(graph, List.of(a, b, c), 1), 5);
		problem.evaluate(solution);

		// Only rises count; for example heights 0, 2, 1 give 2 + 0 = 2.
		double ascent = Math.max(0, height(b) - height(a)) + Math.max(0, height(c) - height(b));
		// (0,0) and (1,0) are HIGHWAY nodes (speed 130), (1,1) is a COUNTRY node (speed 100).
		double[] expected = {ascent, 2.0, 1 / 130.0 + 1 / 115.0, 90.0, 0.2 + 2};
		// Length 2.0 is two unit steps. The time adds 1/130 for the first edge and 1/115 for the
		// second, where 115 is the mean of 130 and 100. Smoothness 90 is the single right angle.
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], solution.getObjective(i), 1e-9, "objective " + i);
		}

		// The exhaustive search evaluates through the solution itself, with the same result.
		PathSolution same = new PathSolution(new GraphWalk<>(graph, List.of(a, b, c), 1), 5);
		// The objective mapping and type come from the problem, so both evaluation paths have to
		// agree to within 1e-9.
		same.evalme(problem.getObjectiveMapping(), problem.getType());
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], same.getObjective(i), 1e-9, "evalme objective " + i);
		}
	}

	@Test
	void deleteLoopsJumpsToTheLastOccurrenceOfANode() {
		MorpProblem problem = new MorpProblem(OBJECTIVES, 3, 3, List.of(), true, 2, MorpProblem.PeakType.ONEPEAK);
		MorpGraph graph = problem.getGraph();
		// The walk visits (1,0) twice: (0,0), (1,0), (1,1), (1,0), (2,0).
		List<MorpNode> walk = List.of(graph.getNodeFromCoordinate(0, 0), graph.getNodeFromCoordinate(1, 0),
				graph.getNodeFromCoordinate(1, 1), graph.getNodeFromCoordinate(1, 0), graph.getNodeFromCoordinate(2, 0));
		PathSolution solution = new PathSolution(new GraphWalk<>(graph, walk, 1), 5);
		// The cut runs from the first (1,0) to its last occurrence, which drops (1,1) and the
		// repeat and turns 5 nodes into 3.
		solution.deleteLoops();
		assertEquals(List.of("(0.0;0.0)", "(1.0;0.0)", "(2.0;0.0)"),
				solution.getVariables().stream().map(MorpNode::getCoordinatesAsString).collect(Collectors.toList()));
		// The variable count follows the shortened list.
		assertEquals(3, solution.getNumberOfVariables());
	}

	@Test
	void mutationLeavesAPathOfThreeNodesAsItIs() throws Exception {
		// On a 2 x 2 grid the created path has three nodes: start, one corner, end.
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 2, MorpProblem.PeakType.ONEPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, false, false);
		PathSolution solution = problem.createSolution();
		List<MorpNode> before = new ArrayList<>(solution.getVariables());
		assertEquals(3, before.size());
		// With probability 1.0 the mutation is always attempted, so an equal list shows that it
		// leaves this path unchanged.
		assertEquals(before, new PathMutationRandomPoint(1.0, false).execute(solution).getVariables());
	}

	@Test
	void randomPathGivesUpWhereTheEndIsOutOfReach() {
		// The graph is built by hand: end is added as a vertex but gets no edge, so it cannot be
		// reached from a.
		MorpGraph graph = new MorpGraph(MorpEdge.class);
		MorpNode a = new MorpNode(0, 0);
		MorpNode b = new MorpNode(1, 0);
		MorpNode end = new MorpNode(2, 0);
		for (MorpNode node : List.of(a, b, end)) {
			graph.addVertex(node);
		}
		graph.addEdge(a, b, new MorpEdge());
		graph.addEdge(b, a, new MorpEdge());
		// The search runs in another thread and is aborted after 20 seconds, so a search that
		// never gives up fails the test instead of hanging; it must return null.
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> graph.getRandomPathAssured(a, end)));
	}

	private static double height(MorpNode node) {
		return node.getProperty(MorpNode.MorpNodeProperty.HEIGHT);
	}
}

/*
 * Loads the real street map once and checks graph loading, with accident and speed data, and the
 * objectives of a hand-picked walk. It also checks that the random-point mutation changes paths
 * only in real-map mode and that the large-graph initial population holds distinct paths. The last
 * test runs a small NSGA-II and ISDEPlus experiment, lets GenerateParetoFront merge its fronts and
 * has Helper write coordinate and best-per-objective files. All tests share the static problem and
 * graph set in loadRealMap.
 */
package de.jw.morp.run.realmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.jw.morp.problem.MorpEdge;
import de.jw.morp.problem.MorpGraph;
import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.MorpNode.MorpNodeProperty;
import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblemGenerator;
import de.jw.morp.problem.Obstacle;
import de.jw.morp.problem.PathCrossover;
import de.jw.morp.problem.PathMutationRandomPoint;
import de.jw.morp.problem.PathSolution;
import de.jw.morp.run.Helper;
import de.jw.morp.run.ISDEPlus;
import de.jw.morp.run.MorpExperimentAlgorithm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.jgrapht.graph.GraphWalk;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.uma.jmetal.component.algorithm.multiobjective.nsgaii.NSGAII;
import org.uma.jmetal.component.termination.impl.TerminationByEvaluations;
import org.uma.jmetal.lab.experiment.Experiment;
import org.uma.jmetal.lab.experiment.ExperimentBuilder;
import org.uma.jmetal.lab.experiment.component.impl.ExecuteAlgorithms;
import org.uma.jmetal.lab.experiment.util.ExperimentAlgorithm;
import org.uma.jmetal.lab.experiment.util.ExperimentProblem;

/**
 * The real map on the default, directed build: resources/berlin_simple3_ele.graphml, a 6 x 5 street
 * grid (node ids 29030100 + 6 * row + column), and resources/unfaelle.csv.
 */
class RealMapTest {

	/**
	 * Set once in loadRealMap and read by every test and helper.
	 */
	private static MorpProblem problem;
	private static MorpGraph graph;

	@BeforeAll
	static void loadRealMap() throws Exception {
		// The last argument, true, loads the real map instead of a generated grid.
		problem = MorpProblemGenerator.createProblem(2, 12, MorpProblem.PeakType.ONEPEAK, Obstacle.ObstacleType.NOOBSTACLE, false, true);
		graph = problem.getGraph();
	}

	@Test
	void realMapLoadsTheStreetsAndAttachesTheAccidentsNextToANode() {
		// All thirty nodes of the 6 x 5 street grid are loaded.
		assertEquals(30, graph.vertexSet().size());
		assertEquals("28205968", graph.getStart().getId());
		assertEquals("1912156863", graph.getEnd().getId());
		assertEquals(2.0, node("29030107").getProperty(MorpNodeProperty.ACCIDENTS));
		assertEquals(1.0, node("29030115").getProperty(MorpNodeProperty.ACCIDENTS));
		assertEquals(1.0, node("29030128").getProperty(MorpNodeProperty.ACCIDENTS));
		// The accident outside Berlin and the one far from every street are dropped.
		assertEquals(4, graph.vertexSet().stream().mapToInt(node -> node.getAccSet().size()).sum());
		// The attached accident keeps its latitude, checked to within 0.001.
		assertEquals(52.5167, node("29030107").getAccSet().iterator().next().getLat(), 0.001);
		assertEquals(0.0, node("29030108").getProperty(MorpNodeProperty.HEIGHT));
		// A listed maxspeed, ['30', '50'], takes its last entry: 166.792 m at 50 km/h, in minutes.
		assertEquals(166.792 / 50 * 3.6 / 60, graph.getEdge(node("29030101"), node("29030107")).getProperty(MorpEdge.MorpEdgeProperty.TIME), 1e-9);
	}

	@Test
	void realMapObjectivesAddTheAccidentsOfEachNodeAPathEnters() {
		// Consecutive nodes must be joined by edges, because the loop below looks up each edge
		// between neighbours.
		List<MorpNode> nodes = List.of(graph.getStart(), node("29030101"), node("29030107"), node("29030113"), node("29030114"),
				node("29030115"), node("29030116"), node("29030117"), node("29030123"), graph.getEnd());
		PathSolution solution = new PathSolution(new GraphWalk<>(graph, nodes, 1), 5);
		problem.evaluate(solution);

		// Recomputes length as the sum of edge lengths and ascent as the sum of height gains only,
		// so a descent counts as zero.
		double length = 0;
		double ascent = 0;
		for (int i = 1; i < nodes.size(); i++) {
			length += graph.getEdge(nodes.get(i - 1), nodes.get(i)).getProperty(MorpEdge.MorpEdgeProperty.LENGTH);
			ascent += Math.max(0, nodes.get(i).getProperty(MorpNodeProperty.HEIGHT) - nodes.get(i - 1).getProperty(MorpNodeProperty.HEIGHT));
		}
		assertEquals(ascent, solution.getObjective(0), 1e-9);
		assertEquals(length, solution.getObjective(1), 1e-9);
		// Of the nodes on this walk, 29030107 holds 2 accidents and 29030115 holds 1, giving 3;
		// 29030128 is not on the walk.
		assertEquals(3.0, solution.getObjective(4));
	}

	@Test
	void realMapMutationSearchesAroundAPointByLongitudeAndLatitude() {
		// Both mutations fire with probability 1.0, and only the second is switched to real-map
		// mode.
		PathMutationRandomPoint gridMutation = new PathMutationRandomPoint(1.0, true);
		PathMutationRandomPoint realMapMutation = new PathMutationRandomPoint(1.0, true);
		realMapMutation.setRealMap(true);
		int changedOnGrid = 0;
		int changedOnMap = 0;
		for (int i = 0; i < 20; i++) {
			changedOnGrid += changes(gridMutation) ? 1 : 0;
			changedOnMap += changes(realMapMutation) ? 1 : 0;
		}
		// Over 20 fresh solutions the grid-mode mutation must never change a real-map path, while
		// the real-map one must change at least one.
		assertEquals(0, changedOnGrid);
		assertTrue(changedOnMap > 0);
	}

	@Test
	void largeGraphPopulationHoldsDistinctPathsFromStartToEnd() {
		PathMutationRandomPoint mutation = new PathMutationRandomPoint(1.0, true);
		mutation.setRealMap(true);
		List<PathSolution> population = new LargeGraphInitialPopulationGeneration<>(problem, 10, graph, graph.getStart(), graph.getEnd(),
				mutation).create();
		assertEquals(10, population.size());
		// A set size of 10 means no two paths are equal under PathSolution's equality.
		assertEquals(10, new HashSet<>(population).size());
		for (PathSolution solution : population) {
			// The first and last variables are the path's end points.
			assertEquals(graph.getStart(), solution.getVariable(0));
			assertEquals(graph.getEnd(), solution.getVariable(solution.getNumberOfVariables() - 1));
		}
	}

	@Test
	void paretoFrontMergesTheRunsOfEx26AndHelperWritesItsCoordinates() throws Exception {
		// Removes earlier results so the merged front holds only this experiment's runs.
		FileUtils.deleteDirectory(new File("experiments/ex26"));
		ExperimentProblem<PathSolution> experimentProblem = new ExperimentProblem<>(problem);
		List<ExperimentAlgorithm<PathSolution, List<PathSolution>>> algorithms = new ArrayList<>();
		for (int run = 0; run < 2; run++) {
			PathMutationRandomPoint mutation = new PathMutationRandomPoint(0.2, true);
			mutation.setRealMap(true);
			// Population and offspring size 8 with a budget of 8 * 3 = 24 evaluations; both
			// algorithms of a run share one mutation instance.
			algorithms.add(new MorpExperimentAlgorithm<>(new NSGAII<>(problem, 8, 8, new PathCrossover(0.8, 2), mutation,
					new TerminationByEvaluations(8 * 3)), "NSGAII", experimentProblem, run));
			algorithms.add(new MorpExperimentAlgorithm<>(new ISDEPlus<>(problem, 8, 8, new PathCrossover(0.8, 2), mutation,
					new TerminationByEvaluations(8 * 3)), "ISDEPlus", experimentProblem, run));
		}
		Experiment<PathSolution, List<PathSolution>> experiment = new ExperimentBuilder<PathSolution, List<PathSolution>>("ex26")
				.setAlgorithmList(algorithms).setProblemList(List.of(experimentProblem)).setExperimentBaseDirectory("experiments")
				.setOutputParetoFrontFileName("PF_").setOutputParetoSetFileName("PS_").build();
		new ExecuteAlgorithms<>(experiment).run();

		GenerateParetoFront.main(new String[0]);

		Path dir = Paths.get("results/referenceFrontsNew2/ASLETISMAC_REALMAP");
		List<double[]> front = read(dir.resolve("ASLETISMAC_REALMAP.pf"));
		List<String> paths = Files.readAllLines(dir.resolve("ASLETISMAC_REALMAP.ps"));
		assertEquals(front.size(), paths.size());
		List<double[]> runs = new ArrayList<>();
		for (String algorithm : List.of("NSGAII", "ISDEPlus")) {
			for (int run = 0; run < 2; run++) {
				runs.addAll(read(Paths.get("experiments/ex26/data", algorithm, "ASLETISMAC_REALMAP", "PF_" + run + ".csv")));
			}
		}
		for (double[] point : front) {
			// No point of the merged front may be dominated by a point from any run.
			assertTrue(runs.stream().noneMatch(other -> dominates(other, point)));
		}
		// Every run point must be dominated by, or equal to, some member of the merged front.
		assertTrue(runs.stream().allMatch(point -> front.stream().anyMatch(member -> dominates(member, point) || Arrays.equals(member, point))));
		for (String path : paths) {
			String[] nodes = path.split("\\|\\|");
			assertEquals("28205968", new Gson().fromJson(nodes[0], MorpNode.class).getId());
			assertEquals("1912156863", new Gson().fromJson(nodes[nodes.length - 1], MorpNode.class).getId());
		}

		// Writes two lines per path: one holds latitudes starting at 52.515, the other longitudes
		// starting at 13.395.
		Helper.getPs(true);
		List<String> coordinates = Files.readAllLines(dir.resolve("ASLETISMAC_REALMAP_coords.csv"));
		assertEquals(2 * paths.size(), coordinates.size());
		assertTrue(coordinates.get(0).startsWith("[52.515, "), coordinates.get(0));
		assertTrue(coordinates.get(1).startsWith("[13.395, "), coordinates.get(1));

		// Writes one tab-separated line per objective, for the path best in it; its value there
		// must equal the front's minimum.
		Helper.getPsMaxima(true);
		List<String> best = Files.readAllLines(Paths.get("ASLETISMAC_REALMAP_best.csv"));
		assertEquals(5, best.size());
		for (int objective = 0; objective < 5; objective++) {
			final int index = objective;
			double minimum = front.stream().mapToDouble(point -> point[index]).min().getAsDouble();
			assertEquals(minimum, Double.parseDouble(best.get(objective).split("\t")[objective]));
		}
		// Two coordinate lines for each of the five best paths give ten lines.
		assertEquals(10, Files.readAllLines(Paths.get("ASLETISMAC_REALMAP_best_coords.csv")).size());
	}

	/**
	 * The node list is copied first, since execute may change the solution in place.
	 */
	private static boolean changes(PathMutationRandomPoint mutation) {
		PathSolution solution = problem.createSolution();
		List<MorpNode> before = new ArrayList<>(solution.getVariables());
		return !before.equals(mutation.execute(solution).getVariables());
	}

	/**
	 * Pareto dominance for minimisation: a must be no worse in every objective and not identical,
	 * so (1,2) dominates (1,3) but not (1,2).
	 */
	private static boolean dominates(double[] a, double[] b) {
		return IntStream.range(0, a.length).allMatch(i -> a[i] <= b[i]) && !Arrays.equals(a, b);
	}

	private static List<double[]> read(Path file) throws Exception {
		// Each CSV line becomes a double array; a blank line would make parseDouble throw.
		return Files.readAllLines(file).stream().map(line -> List.of(line.split(",")).stream().mapToDouble(Double::parseDouble).toArray())
				.collect(Collectors.toList());
	}

	private static MorpNode node(String id) {
		// Looks a node up by its map id in the graph's OSM map.
		return graph.getOsmMap().get(id);
	}
}

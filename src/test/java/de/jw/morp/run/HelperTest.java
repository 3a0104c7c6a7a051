/*
 * Setup builds reference fronts for the 4 x 4 and 3 x 3 grids through ExhaustiveSearch. It then
 * runs NSGAII once on exhelper through MorpRunner and copies that run's PF_0 and PS_0 into
 * PF_0…PF_30 and PS_0…PS_30 for each algorithm folder of ex18 and ex25. The other problem gets no
 * run folder at all. Each test calls a static Helper method and checks the files it writes, mostly
 * relative to the working directory, or log lines captured by logOf. All tests share these
 * folders, so a test that moves a file puts it back in a finally block.
 */
package de.jw.morp.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblemGenerator;
import de.jw.morp.problem.Obstacle;
import de.jw.morp.problem.PathSolution;
import de.jw.morp.run.MorpRunner.MorpAlgorithm;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the result analyses on one grid problem (4 x 4) whose 31 runs are complete for NSGAII,
 * NSGAIII, DNSGAII and ISDEPlus in experiments ex18 and ex25, and on one (3 x 3) with no runs.
 */
class HelperTest {

	/**
	 * Both names must equal what referenceFront(4) and referenceFront(3) produce, because the
	 * folders below are looked up by them.
	 */
	private static final String DONE = "ASLETISMAC_NO_X4_Y4_P1_K2_BF";
	private static final String MISSING = "ASLETISMAC_NO_X3_Y3_P1_K2_BF";
	/**
	 * This search is kept from setup so that tests can reach its front and set files and its
	 * non-dominated solutions.
	 */
	private static ExhaustiveSearch search;

	@BeforeAll
	static void completeRuns() throws Exception {
		search = referenceFront(4);
		referenceFront(3);
		// This is the folder of the single real run that is copied below.
		Path run = Paths.get("experiments/exhelper/data/NSGAII", DONE);
		new MorpRunner<>().run("exhelper", 0, 2, 4, MorpProblem.PeakType.ONEPEAK, Obstacle.ObstacleType.NOOBSTACLE, false, 6, 2, 1,
				MorpAlgorithm.NSGAII, false);
		for (String experiment : List.of("ex18", "ex25")) {
			for (String algorithm : List.of("NSGAII", "NSGAIII", "DNSGAII", "ISDEPlus")) {
				Path dir = Paths.get("experiments", experiment, "data", algorithm, DONE);
				// Files.copy without REPLACE_EXISTING throws if the target exists, so the folder
				// is cleared first to let setup run again.
				FileUtils.deleteDirectory(dir.toFile());
				Files.createDirectories(dir);
				// The copies are numbered 0 to 30, so PF_30 and PS_30 are the last run.
				for (int i = 0; i < 31; i++) {
					Files.copy(run.resolve("PF_0.csv"), dir.resolve("PF_" + i + ".csv"));
					Files.copy(run.resolve("PS_0.csv"), dir.resolve("PS_" + i + ".csv"));
				}
			}
		}
	}

	private static ExhaustiveSearch referenceFront(int size) throws Exception {
		MorpProblem problem = MorpProblemGenerator.createProblem(2, size, MorpProblem.PeakType.ONEPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, false, false);
		// Removing earlier files forces call to search instead of skipping.
		FileUtils.deleteDirectory(new File("results/referenceFrontsNew2/" + problem.getName()));
		ExhaustiveSearch search = new ExhaustiveSearch(problem, size, size);
		search.call();
		search.process();
		return search;
	}

	@Test
	void mainWritesTheCoordinatesOfTheIsdePlusPaths() throws Exception {
		// main runs without arguments; the check below is that it converted run 30 of ISDEPlus in
		// ex25.
		Helper.main(new String[0]);
		List<String> coordinates = Files.readAllLines(Paths.get("experiments/ex25/data/ISDEPlus", DONE, "PS_30_coords.csv"));
		List<String> paths = Files.readAllLines(Paths.get("experiments/ex25/data/ISDEPlus", DONE, "PS_30.csv"));
		// Each path line gives two coordinate lines, the first starting with 0.0 and the second
		// ending with 3.0.
		assertEquals(2 * paths.size(), coordinates.size());
		assertTrue(coordinates.get(0).startsWith("[0.0, "), coordinates.get(0));
		assertTrue(coordinates.get(1).endsWith(", 3.0]"), coordinates.get(1));
	}

	@Test
	void createCoordsConvertsEveryRunOfAnAlgorithm() {
		// The result is true once all runs are converted and false for the problem that has no run
		// folder.
		assertTrue(Helper.createCoords(DONE, "NSGAIII", "ex18"));
		assertTrue(Files.exists(Paths.get("experiments/ex18/data/NSGAIII", DONE, "PS_30_coords.csv")));
		assertFalse(Helper.createCoords(MISSING, "NSGAIII", "ex18"));
	}

	@Test
	void createAllCoordsConvertsTheRunsOfEachAlgorithm() throws Exception {
		// Deleting the file first means that its existence afterwards proves createAllCoords wrote
		// it.
		Files.deleteIfExists(Paths.get("experiments/ex18/data/DNSGAII", DONE, "PS_0_coords.csv"));
		Helper.createAllCoords("ex18");
		assertTrue(Files.exists(Paths.get("experiments/ex18/data/DNSGAII", DONE, "PS_0_coords.csv")));
	}

	@Test
	void writeOutSolutionsWritesTheirCoordinates() throws Exception {
		List<PathSolution> solutions = search.getNdsla().getSolutionList();
		// The output lands in error_coords.csv in the working directory.
		Helper.writeOutSolutions(solutions);
		List<String> lines = Files.readAllLines(Paths.get("error_coords.csv"));
		assertEquals(2 * solutions.size(), lines.size());
		for (String line : lines) {
			assertTrue(line.startsWith("[0.0, ") && line.endsWith(", 3.0]"), line);
		}
	}

	@Test
	void analyseRefsCountsTheReferenceFronts() throws Exception {
		Helper.analyseRefs();
		// Each line of pfAmounts.csv is "<problem>,<number of front solutions>".
		assertTrue(Files.readAllLines(Paths.get("pfAmounts.csv")).contains(DONE + "," + search.getNdsla().size()));
		assertTrue(Files.exists(Paths.get("results/referenceFrontsNew2", DONE, DONE + "_coords.csv")));

		// Map.of has no fixed order, so a TreeMap ensures that a,1 comes before b,2.
		Map<String, Integer> map = new TreeMap<>(Map.of("b", 2, "a", 1));
		// The given name gets ".csv" appended.
		Helper.writeMapAsCSV(map, "sorted");
		assertEquals(List.of("a,1", "b,2"), Files.readAllLines(Paths.get("sorted.csv")));
	}

	@Test
	void hasAllExpDoneNeedsAll31RunsOfEachAlgorithm() throws Exception {
		assertTrue(Helper.hasAllExpDone(DONE, "ex18"));
		assertFalse(Helper.hasAllExpDone(MISSING, "ex18"));
		Path last = Paths.get("experiments/ex25/data/DNSGAII", DONE, "PF_30.csv");
		// Moving away the last front of DNSGAII makes ex25 incomplete, while NSGAII's own runs
		// stay complete. finally puts the file back for the other tests that share it.
		Files.move(last, last.resolveSibling("PF_30.moved"));
		try {
			assertFalse(Helper.hasAllExpDone(DONE, "ex25"));
			assertTrue(Helper.hasAllExpDone(DONE, "NSGAII", "ex25"));
		} finally {
			Files.move(last.resolveSibling("PF_30.moved"), last);
		}
	}

	@Test
	void checkExp16ReportsOnlyTheProblemsWithoutRuns() {
		String log = logOf(Helper::checkExp16);
		// The problem without runs is reported with all 31 runs missing for each algorithm, as in
		// "NSGAII-<problem>: Missing: 31".
		assertTrue(log.contains("NSGAII-" + MISSING + ": Missing: 31"), log);
		assertFalse(log.contains(DONE + ": Missing"), log);
	}

	@Test
	void solvedInstancesCountsTheProblemsWhoseIgdPlusIsZero() throws Exception {
		// NSGAII has only zeros, while DNSGAII has one run at 0.25, so only NSGAII counts as
		// solved, giving {NSGAII=1}.
		Files.write(Paths.get("experiments/ex18/data/NSGAII", DONE, "IGD+"), List.of("0.0", "0.0"));
		Files.write(Paths.get("experiments/ex18/data/DNSGAII", DONE, "IGD+"), List.of("0.0", "0.25"));
		String log = logOf(() -> {
			// The checked exception is wrapped because a Runnable cannot throw one.
			try {
				Helper.solvedInstances("ex18");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(log.contains("{NSGAII=1}"), log);
	}

	@Test
	void testCopiesTheFrontsOfTheFlatFolder() throws Exception {
		// The folder name contains a space.
		Path flat = Paths.get("results/referenceFronts 2");
		Files.createDirectories(flat);
		Files.copy(Paths.get(search.getParetoFrontFile()), flat.resolve(DONE + ".pf"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get(search.getParetoSetFile()), flat.resolve(DONE + ".ps"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The target is cleared so that the copy made by Helper.test is what gets compared.
		FileUtils.deleteDirectory(new File("results/exhaustive/" + DONE));
		Helper.test();
		assertEquals(Files.readAllLines(flat.resolve(DONE + ".ps")), Files.readAllLines(Paths.get("results/exhaustive", DONE, DONE + ".ps")));
	}

	private static String logOf(Runnable runnable) {
		StringWriter out = new StringWriter();
		// The pattern %m%n keeps only the message text. The name "capture" is what removeAppender
		// uses in finally.
		Appender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(), null, out, "capture", false, true);
		appender.start();
		// Appending to the root logger's configuration of the current context means that logging
		// from every class can reach the StringWriter.
		LoggerConfig root = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
		root.addAppender(appender, null, null);
		try {
			runnable.run();
		} finally {
			root.removeAppender("capture");
		}
		return out.toString();
	}
}

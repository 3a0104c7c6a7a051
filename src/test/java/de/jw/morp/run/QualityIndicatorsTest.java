/*
 * Checks MorpRunner's quality-indicator stage and the normalisation it uses. The first test builds
 * a reference front by exhaustive search on the 5 x 5 grid and runs NSGA-II and DNSGAII 31 times
 * each. It then calls calcIndicators and checks the per-run IGD and IGD+ files, the best and
 * median copies, the summary table and the R, LaTeX and HTML reports. The second test checks
 * ComputeQualityIndicatorsVariable.normalize against a reference that holds one objective
 * constant.
 */
package de.jw.morp.run;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblemGenerator;
import de.jw.morp.problem.Obstacle;
import de.jw.morp.run.MorpRunner.MorpAlgorithm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.uma.jmetal.util.front.Front;
import org.uma.jmetal.util.front.impl.ArrayFront;

class QualityIndicatorsTest {

	private static final String PROBLEM = "ASLETISMAC_NO_X5_Y5_PM_K2_BF";

	@Test
	void calcIndicatorsWritesIndicatorsAndReportsOfAGridWhereEveryPathHasTheSameLength() throws Exception {
		MorpProblem problem = MorpProblemGenerator.createProblem(2, 5, MorpProblem.PeakType.MATLABPEAK,
				Obstacle.ObstacleType.NOOBSTACLE, false, false);
		// Removes any earlier reference front for this problem before ExhaustiveSearch computes it
		// again; call and process run in that order.
		FileUtils.deleteDirectory(new File("results/referenceFrontsNew2/" + PROBLEM));
		ExhaustiveSearch search = new ExhaustiveSearch(problem, 5, 5);
		search.call();
		search.process();
		// Clears earlier results so the summary holds only the runs made below.
		FileUtils.deleteDirectory(new File("experiments/exquality"));
		for (MorpAlgorithm algorithm : List.of(MorpAlgorithm.NSGAII, MorpAlgorithm.DNSGAII)) {
			// Runs 0 to 30 give the 31 runs per algorithm that calcIndicators is told to expect.
			for (int run = 0; run < 31; run++) {
				new MorpRunner<>().run("exquality", run, 2, 5, MorpProblem.PeakType.MATLABPEAK, Obstacle.ObstacleType.NOOBSTACLE,
						false, 6, 2, 31, algorithm, false);
			}
		}

		new MorpRunner<>().calcIndicators("exquality", 31, false, 2);

		Path base = Paths.get("experiments/exquality");
		for (String algorithm : List.of("NSGAII", "DNSGAII")) {
			Path dir = base.resolve("data").resolve(algorithm).resolve(PROBLEM);
			for (String indicator : List.of("IGD", "IGD+")) {
				List<String> values = Files.readAllLines(dir.resolve(indicator));
				// One indicator value per run, and each must parse to a finite number.
				assertEquals(31, values.size());
				assertTrue(values.stream().mapToDouble(Double::parseDouble).allMatch(Double::isFinite), values.toString());
				for (String copy : List.of("BEST_", "MEDIAN_")) {
					assertTrue(Files.exists(dir.resolve(copy + indicator + "_FUN.csv")));
					assertTrue(Files.exists(dir.resolve(copy + indicator + "_VAR.csv")));
				}
			}
		}
		// One header line plus one row for each of 2 algorithms, 2 indicators and 31 runs: 1 + 124
		// = 125 lines.
		assertEquals(1 + 2 * 2 * 31, Files.readAllLines(base.resolve("QualityIndicatorSummary.csv")).size());
		String wilcoxon = Files.readString(base.resolve("R/IGD+.Wilcoxon.R"));
		// The Wilcoxon script must test at the 0.01 level, with no 0.05 anywhere in it.
		assertTrue(wilcoxon.contains("p.value <= 0.01"));
		assertFalse(wilcoxon.contains("0.05"));
		String boxplot = Files.readString(base.resolve("R/IGD.Boxplot.R"));
		assertTrue(boxplot.contains("pdf(\"IGD." + PROBLEM + ".Boxplot.pdf\")"));
		assertTrue(boxplot.contains("\"DNSGAII\", problem, indicator"));
		assertTrue(Files.exists(base.resolve("latex/exquality.tex")));
		assertTrue(Files.exists(base.resolve("html/IGD+.html")));
	}

	@Test
	void normalisationOnlyShiftsAnObjectiveThatTheReferenceHoldsConstant() {
		Front reference = front(new double[] {1, 8}, new double[] {3, 8});
		double[] minimum = {1, 8};
		double[] maximum = {3, 8};
		// The first objective maps as (x - 1) / 2, so 2 becomes 0.5 and 3 becomes 1. The second
		// has zero range and is only shifted by its minimum: 9 becomes 1 and 8 becomes 0, with no
		// division by zero.
		Front normalized = ComputeQualityIndicatorsVariable.normalize(front(new double[] {2, 9}, new double[] {3, 8}), minimum, maximum);
		assertArrayEquals(new double[] {0.5, 1}, normalized.getPoint(0).getValues());
		assertArrayEquals(new double[] {1, 0}, normalized.getPoint(1).getValues());
		// The reference's own minimum point (1, 8) maps to (0, 0).
		assertArrayEquals(new double[] {0, 0}, ComputeQualityIndicatorsVariable.normalize(reference, minimum, maximum).getPoint(0).getValues());
	}

	/**
	 * Builds an ArrayFront from rows of values; the first row's length sets the number of
	 * objectives, so every row must be that long and at least one row is needed.
	 */
	private static Front front(double[]... points) {
		Front front = new ArrayFront(points.length, points[0].length);
		for (int i = 0; i < points.length; i++) {
			for (int j = 0; j < points[i].length; j++) {
				front.getPoint(i).setValue(j, points[i][j]);
			}
		}
		return front;
	}
}

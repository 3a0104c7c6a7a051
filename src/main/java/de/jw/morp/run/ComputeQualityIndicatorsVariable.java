/*
 * For each indicator, each algorithm tag and each problem, the code loads the problem's reference
 * front and takes its per-objective minimum and maximum. It normalises the reference front and
 * every run's front with those same bounds, evaluates the indicator once per run, and writes one
 * value per line into a file named after the indicator. problemDirectory supplies the same
 * data/<tag>/<problem> layout to both this loop and writeSummaryFile. The summary only reads back
 * the files that the loop has already written, so run must finish every indicator before it calls
 * findBestIndicatorFronts and writeSummaryFile.
 */
package de.jw.morp.run;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.uma.jmetal.lab.experiment.Experiment;
import org.uma.jmetal.lab.experiment.component.impl.ComputeQualityIndicators;
import org.uma.jmetal.lab.experiment.util.ExperimentAlgorithm;
import org.uma.jmetal.lab.experiment.util.ExperimentProblem;
import org.uma.jmetal.qualityindicator.impl.GenericIndicator;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.front.Front;
import org.uma.jmetal.util.front.impl.ArrayFront;
import org.uma.jmetal.util.front.util.FrontUtils;

/**
 * jMetal's ComputeQualityIndicators with its own normalisation: an objective that the reference
 * front holds constant is only shifted by the reference minimum, where jMetal's FrontNormalizer
 * throws on the zero range. Writes the indicator files, the BEST_ and MEDIAN_ fronts and
 * QualityIndicatorSummary.csv.
 */
public class ComputeQualityIndicatorsVariable<S extends Solution<?>, Result extends List<S>> extends ComputeQualityIndicators<S, Result> {

	private static final Logger log = LogManager.getLogger(ComputeQualityIndicatorsVariable.class);

	private final Experiment<S, Result> experiment;

	public ComputeQualityIndicatorsVariable(Experiment<S, Result> experiment) {
		super(experiment);
		this.experiment = experiment;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() throws IOException {
		// jMetal keeps one list entry per run; reducing it to one entry per algorithm tag lets the
		// run loop below supply the run indices instead.
		experiment.removeDuplicatedAlgorithms();
		for (GenericIndicator<S> indicator : experiment.getIndicatorList()) {
			log.info("Computing indicator: {}", indicator.getName());
			for (ExperimentAlgorithm<?, Result> algorithm : experiment.getAlgorithmList()) {
				for (ExperimentProblem<?> problem : experiment.getProblemList()) {
					String problemDirectory = problemDirectory(algorithm, problem);
					// The bounds come from the reference front and not from the runs, so every run
					// and algorithm of one problem shares a single scale.
					Front referenceFront = new ArrayFront(experiment.getReferenceFrontDirectory() + "/" + problem.getReferenceFront(), ",");
					double[] minimum = FrontUtils.getMinimumValues(referenceFront);
					double[] maximum = FrontUtils.getMaximumValues(referenceFront);
					// The indicator's reference set must use the same bounds as the run fronts. It
					// has to be set before evaluate is called for this problem.
					indicator.setReferenceParetoFront(normalize(referenceFront, minimum, maximum));

					StringBuilder values = new StringBuilder();
					for (int run = 0; run < experiment.getIndependentRuns(); run++) {
						// The run file is <PF name><run>.csv, the same name that
						// MorpExperimentAlgorithm writes, for example PF_3.csv for run 3.
						Front front = new ArrayFront(problemDirectory + "/" + experiment.getOutputParetoFrontFileName() + run + ".csv", ",");
						// The double cast passes the list of point solutions to the S-typed
						// indicator; generic erasure means nothing checks this at runtime.
						double value = indicator.evaluate((List<S>) (List<?>) FrontUtils.convertFrontToSolutionList(normalize(front, minimum, maximum)));
						log.info("{}: {}", indicator.getName(), value);
						// Values go in run order, so line i holds run i; writeSummaryFile uses
						// that line index as the ExecutionId.
						values.append(value).append("\n");
					}
					// The indicator file is rewritten as a whole for each algorithm and problem
					// pair.
					Files.writeString(Paths.get(problemDirectory, indicator.getName()), values);
				}
			}
		}
		// The best and median fronts are picked from the indicator files written above.
		findBestIndicatorFronts(experiment);
		writeSummaryFile();
	}

	/**
	 * Maps each objective from [minimum, maximum] to [0, 1]; where both are equal it subtracts the
	 * minimum only.
	 */
	static Front normalize(Front front, double[] minimum, double[] maximum) {
		// The code reads from the input front and writes only into the copy, so callers keep their
		// fronts unnormalised.
		Front normalized = new ArrayFront(front);
		for (int i = 0; i < normalized.getNumberOfPoints(); i++) {
			// Example: with minimum 2 and maximum 6, a value of 5 becomes 3/4 = 0.75 and 7 becomes
			// 1.25, since values outside the reference range are not clamped. With minimum and
			// maximum both 4, a value of 5 becomes 1.
			for (int j = 0; j < minimum.length; j++) {
				double range = maximum[j] - minimum[j];
				double value = front.getPoint(i).getValue(j) - minimum[j];
				normalized.getPoint(i).setValue(j, range == 0 ? value : value / range);
			}
		}
		return normalized;
	}

	private String problemDirectory(ExperimentAlgorithm<?, Result> algorithm, ExperimentProblem<?> problem) {
		// This layout must match the directory that MorpExperimentAlgorithm writes PF and PS files
		// into.
		return experiment.getExperimentBaseDirectory() + "/data/" + algorithm.getAlgorithmTag() + "/" + problem.getTag();
	}

	private void writeSummaryFile() throws IOException {
		// The summary is rewritten from scratch in the experiment base directory.
		try (FileWriter os = new FileWriter(new File(experiment.getExperimentBaseDirectory(), "QualityIndicatorSummary.csv"))) {
			os.write("Algorithm,Problem,IndicatorName,ExecutionId,IndicatorValue\n");
			for (GenericIndicator<S> indicator : experiment.getIndicatorList()) {
				for (ExperimentAlgorithm<?, Result> algorithm : experiment.getAlgorithmList()) {
					for (ExperimentProblem<?> problem : experiment.getProblemList()) {
						// Files.readAllLines throws if an indicator file is absent, so each
						// algorithm and problem pair needs its file from the loop in run.
						List<String> values = Files.readAllLines(Paths.get(problemDirectory(algorithm, problem), indicator.getName()), StandardCharsets.UTF_8);
						for (int i = 0; i < values.size(); i++) {
							os.write(algorithm.getAlgorithmTag() + "," + problem.getTag() + "," + indicator.getName() + "," + i + "," + values.get(i) + "\n");
						}
					}
				}
			}
		}
	}
}

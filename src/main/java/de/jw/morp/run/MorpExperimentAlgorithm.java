/*
 * Builds the PF and PS paths from the experiment base directory, the algorithm tag, the problem
 * tag and the run id, then runs the wrapped algorithm. Its result goes to
 * VariableSolutionListOutput with "||" for the set file and "," for the front file. A failure
 * while running or writing is logged and not rethrown, so an experiment with several runs goes on
 * and this run's files may be absent.
 */
package de.jw.morp.run;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.uma.jmetal.algorithm.Algorithm;
import org.uma.jmetal.lab.experiment.Experiment;
import org.uma.jmetal.lab.experiment.util.ExperimentAlgorithm;
import org.uma.jmetal.lab.experiment.util.ExperimentProblem;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.fileoutput.impl.DefaultFileOutputContext;

/**
 * Runs one algorithm once and writes <base>/data/<algorithm>/<problem>/PF_<run>.csv (objectives,
 * ",") and PS_<run>.csv (one path a line, its nodes joined by "||"). Unlike jMetal's writer, every
 * path keeps its own length.
 */
public class MorpExperimentAlgorithm<S extends Solution<?>, Result extends List<S>> extends ExperimentAlgorithm<S, Result> {

	private static final Logger log = LogManager.getLogger(MorpExperimentAlgorithm.class);

	public MorpExperimentAlgorithm(Algorithm<Result> algorithm, String algorithmTag, ExperimentProblem<S> problem, int runId) {
		super(algorithm, algorithmTag, problem, runId);
	}

	public MorpExperimentAlgorithm(Algorithm<Result> algorithm, ExperimentProblem<S> problem, int runId) {
		super(algorithm, problem, runId);
	}

	@Override
	public void runAlgorithm(Experiment<?, ?> experimentData) {
		String outputDirectoryName = experimentData.getExperimentBaseDirectory() + "/data/" + getAlgorithmTag() + "/" + getProblemTag();
		// The directory must exist before the file contexts open their files; mkdirs returns false
		// when it already exists, and that result is ignored.
		new File(outputDirectoryName).mkdirs();

		// For example, run 3 with front name PF_ gives <base>/data/<tag>/<problem>/PF_3.csv, which
		// is the name ComputeQualityIndicatorsVariable reads.
		String funFile = outputDirectoryName + "/" + experimentData.getOutputParetoFrontFileName() + getRunId() + ".csv";
		String varFile = outputDirectoryName + "/" + experimentData.getOutputParetoSetFileName() + getRunId() + ".csv";
		log.info("Running algorithm: {}, problem: {}, run: {}, funFile: {}", getAlgorithmTag(), getProblemTag(), getRunId(), funFile);

		try {
			// getResult is only read after run returns, so it holds the final population.
			getAlgorithm().run();
			new VariableSolutionListOutput(getAlgorithm().getResult())
					.setVarFileOutputContext(new DefaultFileOutputContext(varFile, "||"))
					.setFunFileOutputContext(new DefaultFileOutputContext(funFile, ","))
					.print();
		} catch (Exception exception) {
			// Only Exceptions are caught; Errors still propagate out of the run.
			log.warn("Execution failed: " + funFile + " has not been created.", exception);
		}
	}
}

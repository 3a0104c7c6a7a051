/*
 * The inherited run writes every R script first; each indicator's <base>/R/<indicator>.Wilcoxon.R
 * is then read back and rewritten in place with the threshold text replaced.
 */
package de.jw.morp.run;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.uma.jmetal.lab.experiment.Experiment;
import org.uma.jmetal.lab.experiment.component.impl.GenerateWilcoxonTestTablesWithR;
import org.uma.jmetal.qualityindicator.impl.GenericIndicator;
import org.uma.jmetal.solution.Solution;

/**
 * jMetal's GenerateWilcoxonTestTablesWithR, whose R scripts test at the significance level p
 * instead of the fixed 0.05.
 */
public class GenerateWilcoxonTestTablesWithRVariableP<Result extends List<? extends Solution<?>>> extends GenerateWilcoxonTestTablesWithR<Result> {

	private final Experiment<?, Result> experiment;
	private final double p;

	public GenerateWilcoxonTestTablesWithRVariableP(Experiment<?, Result> experiment, double p) {
		super(experiment);
		this.experiment = experiment;
		this.p = p;
	}

	@Override
	public void run() throws IOException {
		// This must come first, because the files edited below only exist after it.
		super.run();
		for (GenericIndicator<?> indicator : experiment.getIndicatorList()) {
			Path script = Paths.get(experiment.getExperimentBaseDirectory(), "R", indicator.getName() + ".Wilcoxon.R");
			// This is a plain text replace, so only the exact text "p.value <= 0.05" changes. p is
			// printed by Java's double formatting, for example 0.01 or 1.0E-4, both of which R
			// reads as numbers.
			Files.writeString(script, Files.readString(script).replace("p.value <= 0.05", "p.value <= " + p));
		}
	}
}

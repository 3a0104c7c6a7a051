/*
 * Writes one R boxplot script per indicator. First it builds two fragments once from the algorithm
 * list: the quoted tag list for names=, and one scan call per algorithm that reads
 * ../data/<tag>/<problem>/<indicator>. Each script defines qIndicator with those fragments, then
 * opens a device per problem, draws, and closes it. Because the scan paths are relative, the data
 * is only found when R runs inside the R directory.
 */
package de.jw.morp.run;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.uma.jmetal.lab.experiment.Experiment;
import org.uma.jmetal.lab.experiment.component.ExperimentComponent;
import org.uma.jmetal.lab.experiment.util.ExperimentAlgorithm;
import org.uma.jmetal.lab.experiment.util.ExperimentProblem;
import org.uma.jmetal.qualityindicator.impl.GenericIndicator;
import org.uma.jmetal.solution.Solution;

/**
 * Writes for each indicator the R script <experiment>/R/<indicator>.Boxplot.R, which draws the
 * boxplot of all algorithms for each problem into a file of its own,
 * <indicator>.<problem>.Boxplot.pdf. Run it from the R directory: Rscript IGD.Boxplot.R
 */
public class GenerateBoxplotsWithRMultipleFiles<Result extends List<? extends Solution<?>>> implements ExperimentComponent {

	/**
	 * The constant's lower-case name serves as both the R device function and the file extension,
	 * so PDF gives pdf("….Boxplot.pdf").
	 */
	public enum OUTPUT {
		PDF
	}

	private final Experiment<?, Result> experiment;
	private final OUTPUT output;

	public GenerateBoxplotsWithRMultipleFiles(Experiment<?, Result> experiment, OUTPUT output) {
		this.experiment = experiment;
		this.output = output;
		// Duplicates are removed here, so each tag appears exactly once in names and samples.
		experiment.removeDuplicatedAlgorithms();
	}

	@Override
	public void run() throws IOException {
		File rDirectory = new File(experiment.getExperimentBaseDirectory(), "R");
		rDirectory.mkdirs();
		String device = output.name().toLowerCase();
		StringBuilder names = new StringBuilder();
		StringBuilder samples = new StringBuilder();
		for (ExperimentAlgorithm<?, Result> algorithm : experiment.getAlgorithmList()) {
			String tag = algorithm.getAlgorithmTag();
			// A separator goes only before each tag after the first, for example tags A and B give
			// "A", "B".
			names.append(names.length() == 0 ? "" : ", ").append('"').append(tag).append('"');
			// Every scan line ends with a comma because names= follows as boxplot's next argument.
			samples.append("  scan(paste(\"../data\", \"").append(tag).append("\", problem, indicator, sep=\"/\")),\n");
		}
		for (GenericIndicator<?> indicator : experiment.getIndicatorList()) {
			try (FileWriter os = new FileWriter(new File(rDirectory, indicator.getName() + ".Boxplot.R"))) {
				os.write("qIndicator <- function(indicator, problem)\n{\n");
				os.write(" boxplot(\n" + samples + "  names=c(" + names + "), notch=FALSE)\n");
				os.write(" title(main=paste(indicator, problem, sep=\":\"))\n}\n");
				os.write("indicator<-\"" + indicator.getName() + "\"\n");
				for (ExperimentProblem<?> problem : experiment.getProblemList()) {
					// The file name is <indicator>.<problem>.Boxplot.<device>, one per problem.
					os.write(device + "(\"" + indicator.getName() + "." + problem.getTag() + ".Boxplot." + device + "\")\n");
					os.write("qIndicator(indicator, \"" + problem.getTag() + "\")\n");
					// Closing the device after each plot gives each problem its own file;
					// invisible keeps R from printing the return value.
					os.write("invisible(dev.off())\n");
				}
			}
		}
	}
}

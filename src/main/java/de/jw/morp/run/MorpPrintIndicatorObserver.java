/*
 * Observes the algorithm's data map and, on each update, writes the current population's
 * objectives as a CSV file. Each file goes to dir/algoname/problemname/run/genN.csv, where N is
 * the evaluation count divided by the population size. If the population or the evaluation count
 * is missing from the map, a warning is logged and no file is written.
 */
package de.jw.morp.run;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.uma.jmetal.qualityindicator.impl.GenericIndicator;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.JMetalLogger;
import org.uma.jmetal.util.fileoutput.SolutionListOutput;
import org.uma.jmetal.util.observable.Observable;
import org.uma.jmetal.util.observer.Observer;

public class MorpPrintIndicatorObserver implements Observer<Map<String,Object>>  {

    private int run;
    private String dir;
    private String algoname;
    private List<GenericIndicator> indicators ;
    private Integer frequency;
    private Integer popSize;

    private String problemname;

    /**
     * Sets only the frequency; the path fields stay unset unless the five-argument constructor
     * follows.
     */
    public MorpPrintIndicatorObserver(Integer frequency) {
        this.frequency = frequency;
    }

    /**
     * Constructor
     */
    public MorpPrintIndicatorObserver(String algoname, String dir, int run, int popSize, String problemname) {
        // Uses a frequency of 1, which only matters when no population size is given.
        this(1);
        this.algoname = algoname;
        this.dir = dir;
        this.run = run;
        this.popSize = popSize;
        this.problemname = problemname;
    }

    @Override public void update(Observable<Map<String,Object>> observable, Map<String,Object> data) {
        // Reads the "POPULATION" and "EVALUATIONS" entries of the map through unchecked casts.
        List<Solution<?>> solutions = (List<Solution<?>>) data.get("POPULATION");
        Integer evaluations = (Integer) data.get("EVALUATIONS");
        // Integer division, e.g. 300 evaluations with popSize 100 gives gen3.csv. popSize is only
        // set by the five-argument constructor; without it the divisor is the frequency.
        Integer gen = evaluations == null ? null : evaluations / (popSize != null ? popSize : frequency);
        String folder = this.dir + "/" + this.algoname + "/" + this.problemname + "/" + this.run;
        File f = new File(folder);
        // The folders, parents included, are created even on the warning branch.
        f.mkdirs();
        String file = folder + "/" + "gen" + gen + ".csv";

        if (solutions != null && evaluations != null) {
                // Writes one comma-separated line of objectives per solution; an update that
                // yields the same generation number writes to the same file name.
                new SolutionListOutput(solutions).printObjectivesToFile(file, ",");
        } else {
            JMetalLogger.logger.warning(
                    this.getClass().getName() +
                            ": The algorithm has not registered yet any info related to the EVALUATIONS and POPULATIONS keys");
        }
    }

    public String getName() {
        return "Print Indicators observer";
    }

    @Override
    public String toString() {
        return this.getName();
    }
}

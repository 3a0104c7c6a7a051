/*
 * Reads the command line with Apache Commons CLI and fills in defaults for the optional values. It
 * maps the elevation, obstacle and algorithm strings to enum values and stops with status 1 on any
 * unknown string. It then hands off to a MorpRunner, which either computes indicators when the
 * computeQuality flag is set or runs the optimisation with all parsed settings. All parsing and
 * checks happen before the mode is chosen, so the indicator mode also needs valid values for every
 * required option.
 */
package de.jw.morp.run;

import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.Obstacle;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command line entry point that performs the optimization or computes quality indicators.
 */
public class Main {
    private static final Logger LOG = LogManager.getLogger(Main.class);

    /**
     * Parses the options, then either computes indicators or runs the optimisation. It ends with
     * exit status 0 unless parsing, option checks, the indicators or the optimisation fail.
     */
    public static void main(String[] args) {
        Options options = new Options();

        // Add an option that requires a value
        Option exName = new Option("ex", "experimentname", true, "Experiment name like ex123");
        // A missing required option makes parser.parse throw a ParseException, which is handled
        // below.
        exName.setRequired(true);
        options.addOption(exName);

        Option runid = new Option("r", "runid", true, "run Id");
        runid.setRequired(true);
        options.addOption(runid);

        Option kneigh = new Option("kn", "kneighbourhood", true, "k-neighbourhood 2 or 3");
        options.addOption(kneigh);

        Option mapsize = new Option("ms", "mapsize", true, "mapsize in x and y");
        options.addOption(mapsize);

        Option peak = new Option("ele", "elevationfunction", true, "elevation function, M, 1, 2, 3");
        options.addOption(peak);

        Option obstacle = new Option("o", "obstacletype", true, "The type of obstacle: NO,CH,LA");
        options.addOption(obstacle);

        Option algoOption = new Option("algo", "algorithm", true, "The algorithm to run: NSGAII,DNSGAII,NSGAIII");
        options.addOption(algoOption);

        Option populationsize = new Option("p", "populationsize", true, "Population size");
        populationsize.setRequired(true);
        options.addOption(populationsize);

        Option gens = new Option("g", "generations", true, "Number of Generations");
        gens.setRequired(true);
        options.addOption(gens);

        // A value-less flag; only its presence is read later, through hasOption.
        Option backtracking = new Option("b", "backtracking", false, "Allow backtracking");
        options.addOption(backtracking);

        Option independentRuns = new Option("ir", "independentRuns", true, "Specify number of independent runs if not 31");
        options.addOption(independentRuns);

        Option realMapOption = new Option("real", "realMap", false, "Work on the real map example");
        options.addOption(realMapOption);

        Option computeQuality = new Option("cq", "computeQuality", false, "Compute indicators");
        options.addOption(computeQuality);


        // Parse the command line arguments
        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        // Starts as null only so the compiler accepts the later reads; after a failed parse the
        // process has already exited.
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("benchmark", options);

            // Prints the parser message and the usage text, then exits with status 1.
            System.exit(1);
        }

        // Retrieve the values of the options
        String experimentName = cmd.getOptionValue("experimentname");
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and nothing here
        // catches it.
        int run = Integer.parseInt(cmd.getOptionValue("runid"));
        // Defaults: neighbourhood 2, map size 12, elevation 1, obstacle NO, algorithm NSGAII.
        String kNeighO = Optional.ofNullable(cmd.getOptionValue("kneighbourhood")).orElse("2");
        int kNeigh = Integer.parseInt(kNeighO);
        String mapsO = Optional.ofNullable(cmd.getOptionValue("mapsize")).orElse("12");
        int mapS = Integer.parseInt(mapsO);
        int pops = Integer.parseInt(cmd.getOptionValue("populationsize"));
        int gen = Integer.parseInt(cmd.getOptionValue("generations"));
        String indeRuns = cmd.getOptionValue("independentRuns");
        // Without the option, 31 independent runs are assumed.
        int ir  = Integer.parseInt(indeRuns == null ? "31" : indeRuns);

        String peakO = Optional.ofNullable(cmd.getOptionValue("elevationfunction")).orElse("1");
        // Each default branch below exits, so no null enum value ever reaches the runner.
        MorpProblem.PeakType peakType = null;
        // The match is exact and case-sensitive, so "m" is rejected while "M" is accepted.
        switch (peakO) {
            case "M":
                peakType = MorpProblem.PeakType.MATLABPEAK;
                break;
            case "1":
                peakType = MorpProblem.PeakType.ONEPEAK;
                break;
            case "2":
                peakType = MorpProblem.PeakType.TWOPEAK;
                break;
            case "3":
                peakType = MorpProblem.PeakType.THREEPEAK;
                break;
            default:
                System.out.println("Peak function must be either M,1,2, or 3");
                System.exit(1);
                break;
        }

        Obstacle.ObstacleType obstacleType = null;

        String obsO = Optional.ofNullable(cmd.getOptionValue("obstacletype")).orElse("NO");
        switch (obsO) {
            case "CH":
                obstacleType = Obstacle.ObstacleType.CHECKBOARD;
                break;
            case "LA":
                obstacleType = Obstacle.ObstacleType.LAKE;
                break;
            case "NO":
                obstacleType = Obstacle.ObstacleType.NOOBSTACLE;
                break;
            default:
                System.out.println("Obstacle function must be either NO,CH, or LA");
                System.exit(1);
                break;
        }

        MorpRunner.MorpAlgorithm morpAlgorithm = null;
        String algoO = Optional.ofNullable(cmd.getOptionValue("algorithm")).orElse("NSGAII");
        switch (algoO) {
            case "NSGAII":
                morpAlgorithm = MorpRunner.MorpAlgorithm.NSGAII;
                break;
            case "NSGAIII":
                morpAlgorithm = MorpRunner.MorpAlgorithm.NSGAIII;
                break;
            case "DNSGAII":
                morpAlgorithm = MorpRunner.MorpAlgorithm.DNSGAII;
                break;
            // "ISDEP" selects the ISDEp algorithm.
            case "ISDEP":
                morpAlgorithm = MorpRunner.MorpAlgorithm.ISDEp;
                break;
            default:
                System.out.println("Algorithm must be either NSGAII,NSGAIII, or DNSGAII");
                System.exit(1);
                break;
        }

        MorpRunner r = new MorpRunner<>();

        // The indicator path only uses the experiment name, the number of runs and the
        // generations.
        if (cmd.hasOption("computeQuality")) {
            r.calcIndicators(experimentName, ir, cmd.hasOption("intermediateResults"), gen);
        }else {
            try {
                // An exception is printed and ends the process with status 1.
                r.run(experimentName, run, kNeigh, mapS, peakType, obstacleType, cmd.hasOption("backtracking"), pops, gen, ir, morpAlgorithm, cmd.hasOption("real"));
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }

        System.out.println("Java done");
        // Reached only after either mode finishes without exiting early.
        System.exit(0);
    }
}

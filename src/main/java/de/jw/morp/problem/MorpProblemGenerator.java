/*
 * Builds one grid benchmark from command-line settings and writes it to disk. main parses and
 * validates the options, maps the elevation and obstacle codes onto enum values, calls
 * createProblem, and passes the result to writeGridToCsv and then writeProblemToGraphML. Both
 * writers put their output in the same publicout/<problem name>/ folder. createProblem fixes five
 * objectives, makes the grid square, and sets the end node on the problem and then the start node
 * on its graph. An exception while building or writing ends the process with status 1; success
 * prints a line and exits with status 0.
 */
package de.jw.morp.problem;

import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.AttributeType;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.graphml.GraphMLExporter;
import org.uma.jmetal.lab.experiment.util.ExperimentProblem;

/**
 * Holds no state of its own; main creates an instance only to call the two writer methods.
 */
public class MorpProblemGenerator {

    private static final Logger LOG =
            LogManager.getLogger(MorpProblemGenerator.class);

    /**
     * The kn, ms, ele and o options each take a value and are required, so parsing fails if any is
     * absent; -b is a flag without a value. For example, -kn 3 -ms 20 -ele M -o LA -b asks for a
     * 20 by 20 grid with k-neighbourhood 3, MATLABPEAK elevation, a lake obstacle and backtracking
     * allowed.
     */
    public static void main(String[] args) {

        Options options = new Options();

        Option kneigh = new Option("kn", "kneighbourhood", true, "k-neighbourhood 2 or 3");
        kneigh.setRequired(true);
        options.addOption(kneigh);

        Option mapsize = new Option("ms", "mapsize", true, "mapsize in x and y");
        mapsize.setRequired(true);
        options.addOption(mapsize);

        Option peak =
                new Option(
                        "ele", "elevationfunction", true, "elevation function, M, 1, 2, 3");
        peak.setRequired(true);
        options.addOption(peak);

        Option obstacle =
                new Option("o", "obstacletype", true, "The type of obstacle: NO,CH,LA");
        obstacle.setRequired(true);
        options.addOption(obstacle);

        Option backtracking = new Option("b", "backtracking", false, "Allow backtracking");
        options.addOption(backtracking);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd = null;

        // A parse error, such as a missing required option, prints the message and the usage text
        // and exits with status 1, so cmd is non-null after this block.
        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("java -jar asletismac_benchmark_generator.jar", options);

            System.exit(1);
        }

        String kNeighO = Optional.ofNullable(cmd.getOptionValue("kneighbourhood")).orElse("2");
        // parseInt throws NumberFormatException for a non-numeric value, and this call is outside
        // any try, so such input ends main with an uncaught exception.
        int kNeigh = Integer.parseInt(kNeighO);
        String mapsO = Optional.ofNullable(cmd.getOptionValue("mapsize")).orElse("12");
        int mapS = Integer.parseInt(mapsO);
        String peakO = Optional.ofNullable(cmd.getOptionValue("elevationfunction")).orElse("1");
        MorpProblem.PeakType peakType = null;

        // The code must match exactly and is case-sensitive; any other value prints a message and
        // exits with status 1, so peakType is set whenever execution continues past this switch.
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

        // Matching here is case-sensitive, unlike Obstacle.ObstacleType.fromString, which ignores
        // case; the GENERIC type cannot be chosen from the command line.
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

        // generate the benchmark
        MorpProblemGenerator r = new MorpProblemGenerator();
        // A failure while building or writing is printed and ends the process with status 1.
        try {
            // main always passes false for realMap, so the command line only reaches the synthetic
            // grid branch of createProblem.
            MorpProblem morpProblem =
                    createProblem(
                            kNeigh,
                            mapS,
                            peakType,
                            obstacleType,
                            cmd.hasOption("backtracking"),
                            false);
            r.writeGridToCsv(morpProblem);
            r.writeProblemToGraphML(morpProblem);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.out.println("Java done");
        System.exit(0);
    }

    /**
     * If realMap is true, the graph is loaded from the fixed GraphML file, and its start and end
     * come from the map's "start" and "end" entries. kNeighbourhood, mapSize, peakType,
     * obstacleType and backtracking are passed to the constructor only in the synthetic grid
     * branch.
     */
    public static MorpProblem createProblem(
            int kNeighbourhood,
            int mapSize,
            MorpProblem.PeakType peakType,
            Obstacle.ObstacleType obstacleType,
            boolean backtracking,
            boolean realMap)
            throws Exception {
        List<ExperimentProblem<PathSolution>> problemList = new ArrayList<>();

        List<MorpProblem.Objective> objectives =
                List.of(
                        MorpProblem.Objective.ASCENT,
                        MorpProblem.Objective.LENGTH,
                        MorpProblem.Objective.TIME,
                        MorpProblem.Objective.SMOOTHNESS,
                        MorpProblem.Objective.ACCIDENTS);

        int k = kNeighbourhood;
        // The grid is square. A mapSize of 12 gives coordinates 0 to 11 on both axes and puts the
        // end node at (11, 11), the corner opposite the (0, 0) start.
        int xSize = mapSize;
        int ySize = xSize;
        int xEnd = xSize - 1;
        int yEnd = xEnd;

        // Obstacle.create takes the cell (xSize - 1, ySize - 1) out of its lake and checkerboard
        // layouts; that is the same cell used as the end node below.
        Obstacle obstacle = Obstacle.create(obstacleType, xSize, ySize);

        MorpProblem problem;

        // In each branch the end node is set right after construction; the start node follows once
        // the problem type is known.
        if (!realMap) {
            problem =
                    new MorpProblem(objectives, xSize, ySize, List.of(obstacle), backtracking, k, peakType);
            problem.setEndNode(problem.getGraph().getNodeFromCoordinate(xEnd, yEnd));
        } else {
            problem = new MorpProblem(objectives, "berlin_simple3_ele.graphml");
            problem.setEndNode(problem.getGraph().getStartAndEndNodeOsm().get("end"));
        }

        MorpNode start = null;

        // The start is picked from the problem's reported type, not from realMap: a BENCHMARK
        // starts at grid cell (0, 0) and a REALMAP at the map's "start" node.
        if (problem.getType() == MorpProblem.ProblemType.BENCHMARK) {
            start = problem.getGraph().getNodeFromCoordinate(0, 0);
        } else if (problem.getType() == MorpProblem.ProblemType.REALMAP) {
            start = problem.getGraph().getStartAndEndNodeOsm().get("start");
        }

        problem.getGraph().setStart(start);

        ExperimentProblem<PathSolution> experimentProblem = new ExperimentProblem<>(problem);
        experimentProblem.setReferenceFront(problem.getName() + "/" + problem.getName() + ".pf");
        problemList.add(experimentProblem);

        return problem;
    }

    /**
     * Writes five CSV files of the same shape under publicout/<problem name>/, with one row per x
     * and one column per y, so cell (x, y) is row x, column y in every file. Rows are filled only
     * for a BENCHMARK problem; for any other type the files are created but receive no rows.
     */
    public void writeGridToCsv(MorpProblem problem) throws IOException {
        String publdir = "publicout/";
        File outdir = new File(publdir + problem.getName());
        outdir.mkdirs();

        // No quote character is set, so fields are written raw; that is why positions and
        // neighbour lists below use ';' and '|' rather than commas.
        ICSVWriter heightsWriter =
                new CSVWriterBuilder(
                        new FileWriter(
                                Paths.get(outdir.getAbsolutePath(), "heights.csv")
                                        .toFile()))
                        .withSeparator(',')
                        .withQuoteChar(ICSVWriter.NO_QUOTE_CHARACTER)
                        .build();
        ICSVWriter speedsWriter =
                new CSVWriterBuilder(
                        new FileWriter(
                                Paths.get(outdir.getAbsolutePath(), "speeds.csv")
                                        .toFile()))
                        .withSeparator(',')
                        .withQuoteChar(ICSVWriter.NO_QUOTE_CHARACTER)
                        .build();
        ICSVWriter obstacleWriter =
                new CSVWriterBuilder(
                        new FileWriter(
                                Paths.get(outdir.getAbsolutePath(), "nodes.csv")
                                        .toFile()))
                        .withSeparator(',')
                        .withQuoteChar(ICSVWriter.NO_QUOTE_CHARACTER)
                        .build();
        ICSVWriter positionWriter =
                new CSVWriterBuilder(
                        new FileWriter(
                                Paths.get(outdir.getAbsolutePath(), "positions.csv")
                                        .toFile()))
                        .withSeparator(',')
                        .withQuoteChar(ICSVWriter.NO_QUOTE_CHARACTER)
                        .build();
        ICSVWriter neighbourWriter =
                new CSVWriterBuilder(
                        new FileWriter(
                                Paths.get(outdir.getAbsolutePath(), "adjacency.csv")
                                        .toFile()))
                        .withSeparator(',')
                        .withQuoteChar(ICSVWriter.NO_QUOTE_CHARACTER)
                        .build();

        List<String[]> heights = new ArrayList<>();
        List<String[]> speeds = new ArrayList<>();
        List<String[]> obstacles = new ArrayList<>();
        List<String[]> positions = new ArrayList<>();
        List<String[]> neighbours = new ArrayList<>();

        // Value written for cells that have no graph node: 0.0 as the speed and 0.0 in nodes.csv.
        Double obstacleValue = 0d;

        // Indexed as heightGrid[x][y]; a height is written for every cell, including blocked
        // cells.
        double[][] heightGrid = problem.getHeightGrid(problem.xSize, problem.ySize);

        if (problem.getType().equals(MorpProblem.ProblemType.BENCHMARK)) {
            for (int x = 0; x < problem.xSize; x++) {
                String[] heightLine = new String[problem.ySize];
                String[] speedLine = new String[problem.ySize];
                String[] obsLine = new String[problem.ySize];
                String[] positionLine = new String[problem.ySize];
                String[] neighbourLine = new String[problem.ySize];

                for (int y = 0; y < problem.ySize; y++) {
                    heightLine[y] = String.valueOf(heightGrid[x][y]);
                    // For example, x 2 and y 5 give "(2;5)".
                    positionLine[y] = "(" + x + ";" + y + ")";

                    MorpNode morpNode = problem.getGraph().getNodeFromCoordinate(x, y);

                    // A null node means the cell is not in the graph. Such a cell gets speed 0.0,
                    // 0.0 in nodes.csv and an empty neighbour list, while a cell with a node gets
                    // 1.0 in nodes.csv.
                    if (morpNode == null) {
                        speedLine[y] = obstacleValue.toString();
                        obsLine[y] = obstacleValue.toString();
                        neighbourLine[y] = "[]";
                    } else {
                        speedLine[y] = String.valueOf(morpNode.getNodeType().getSpeed());
                        obsLine[y] = String.valueOf(1.0);
                        // Neighbours are the targets of the node's outgoing edges, each written
                        // with getCoordinatesAsString and followed by '|'.
                        Set<MorpEdge> edgeSet = problem.getGraph().outgoingEdgesOf(morpNode);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("[");
                        for (MorpEdge me : edgeSet) {
                            MorpNode node = problem.getGraph().getEdgeTarget(me);
                            String coords = node.getCoordinatesAsString() + "|";
                            stringBuilder.append(coords);
                        }
                        // Drops the '|' after the last neighbour. For example, two targets give
                        // "[t1|t2]"; a node without outgoing edges gives "[]".
                        if (!edgeSet.isEmpty()) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                        stringBuilder.append("]");
                        neighbourLine[y] = stringBuilder.toString();
                    }
                }
                heights.add(heightLine);
                speeds.add(speedLine);
                obstacles.add(obsLine);
                positions.add(positionLine);
                neighbours.add(neighbourLine);
            }
        }

        // All rows are buffered first and written in one call per file. Closing afterwards pushes
        // them to disk.
        heightsWriter.writeAll(heights);
        speedsWriter.writeAll(speeds);
        obstacleWriter.writeAll(obstacles);
        positionWriter.writeAll(positions);
        neighbourWriter.writeAll(neighbours);

        heightsWriter.close();
        speedsWriter.close();
        obstacleWriter.close();
        positionWriter.close();
        neighbourWriter.close();
    }

    /**
     * Exports the whole graph to publicout/<name>/<name>.graphml, next to the CSV files. Each node
     * carries its coordinates, height and speed as double attributes.
     */
    public void writeProblemToGraphML(MorpProblem problem) {
        GraphMLExporter<MorpNode, MorpEdge> graphMLExporter = new GraphMLExporter<>();
        // The map keys here are the same names registered below, which declares them as typed node
        // keys in the GraphML output.
        Function<MorpNode, Map<String, Attribute>> vertexAttributeProvider =
                morpNode -> {
                    Map<String, Attribute> result = new HashMap<>();
                    result.put("xCoordinate", new DefaultAttribute(morpNode.getX(), AttributeType.DOUBLE));
                    result.put("yCoordinate", new DefaultAttribute(morpNode.getY(), AttributeType.DOUBLE));
                    result.put("height", new DefaultAttribute(morpNode.getProperty(MorpNode.MorpNodeProperty.HEIGHT), AttributeType.DOUBLE));
                    result.put("speed", new DefaultAttribute(morpNode.getNodeType().getSpeed(), AttributeType.DOUBLE));

                    return result;
                };

        graphMLExporter.setVertexAttributeProvider(vertexAttributeProvider);
        graphMLExporter.registerAttribute(
                "xCoordinate", GraphMLExporter.AttributeCategory.NODE, AttributeType.DOUBLE);
        graphMLExporter.registerAttribute(
                "yCoordinate", GraphMLExporter.AttributeCategory.NODE, AttributeType.DOUBLE);

        graphMLExporter.registerAttribute("height", GraphMLExporter.AttributeCategory.NODE,
                AttributeType.DOUBLE);
        graphMLExporter.registerAttribute("speed", GraphMLExporter.AttributeCategory.NODE,
                AttributeType.DOUBLE);

        // Creating the folder here as well lets this method run on its own, without writeGridToCsv
        // having run first.
        String publdir = "publicout/";
        File outdir = new File(publdir + problem.getName());
        outdir.mkdirs();

        graphMLExporter.exportGraph(problem.getGraph(), Paths.get(outdir.getAbsolutePath(), problem.getName()+ ".graphml").toFile());
    }
}

/*
 * Turns experiment output and reference fronts on disk into coordinate CSV files, checks how many
 * runs exist, and counts solved instances. Each method picks its roots from whether "/var/results"
 * exists, else it uses relative folders. A solution-set (.ps) line is one path of JSON nodes
 * joined by "||", and line j of the matching objective (.pf) file holds that path's
 * comma-separated objective values. Coordinate outputs write two lines per path, the x (or lat)
 * list and then the y (or lon) list, in List.toString form. Runs are indexed 0 to 30.
 */
package de.jw.morp.run;

import com.google.gson.Gson;

import de.jw.morp.problem.MorpGraph;
import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.PathSolution;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.graph.GraphWalk;

public class Helper {

    private final static Logger LOG = LogManager.getLogger(Helper.class);

    /**
     * Only the ISDEPlus per-run conversion for folder "ex25" is started from here.
     */
    public static void main(String[] args) throws IOException {

        writeAlgoPathsToFile("ex25");


    }

    /**
     * Works on solutions already in memory, so no parsing is needed. Each solution gives two
     * lines: nodes (1,2) and (3,4) give "[1, 3]" and then "[2, 4]".
     */
    public static void writeOutSolutions(List<PathSolution> solutionList) {

        List<List<String>> xvalsList = new ArrayList<>();
        List<List<String>> yvalsList = new ArrayList<>();

        for (PathSolution line : solutionList) {
            List<String> xvals = new ArrayList<>();
            List<String> yvals = new ArrayList<>();
            for (MorpNode morpNode : line.getVariables()) {
                xvals.add(String.valueOf(morpNode.getX()));
                yvals.add(String.valueOf(morpNode.getY()));
            }

            xvalsList.add(xvals);
            yvalsList.add(yvals);
        }


        // The name is resolved against the working directory, and FileWriter replaces any existing
        // file.
        File out = new File("error_coords.csv");
        try {
            FileWriter fileWriter = new FileWriter(out);
            for (int i = 0; i < xvalsList.size(); i++) {

                List<String> coordsX = xvalsList.get(i);
                List<String> coordsY = yvalsList.get(i);
                fileWriter.write(coordsX.toString() + System.lineSeparator());
                fileWriter.write(coordsY.toString() + System.lineSeparator());
            }
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts the reference .ps of one fixed instance. realMap picks latitude and longitude
     * instead of grid x and y.
     */
    public static void getPs(boolean realMap) {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/ex18";
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/ex18";
            refFronts = "results/referenceFrontsNew2";
        }

        String exp = "ASLETISMAC_REALMAP";


        File ps = new File(refFronts+ "/" + exp + "/"+ exp + ".ps");
        writePathToFile(realMap, ps);

    }

    /**
     * Lists the instances that have a non-empty reference .pf. For each algorithm and run 0 to 30,
     * it converts each existing PS_<i>.csv into PS_<i>_coords.csv in the same folder, and skips
     * missing runs without a message.
     */
    private static void writeAlgoPathsToFile(String expFolderName) {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/" + expFolderName;
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/" + expFolderName;
            refFronts = "results/referenceFrontsNew2";
        }
        File file = new File(refFronts);

        // File.list returns null when refFronts is not a readable directory, and Arrays.asList
        // below then throws. So the folder must exist.
        String[] directories = file.list(new FilenameFilter() {
          @Override
          public boolean accept(File current, String name) {
            boolean isDir = new File(current, name).isDirectory();
            if (isDir) {
              // A directory counts only if it holds "<name>/<name>.pf", for example "X/X.pf".
              Path path = Paths.get(current.getAbsolutePath(), name, name+".pf");
              if (!path.toFile().exists()) {
                return false;
              } else {
                try {
                  long size = Files.size(path);
                  if(size <= 0) {
                    return false;
                  } else {
                    return true;
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            } else {
              return false;
            }
            // Reached only after Files.size failed, so an unreadable .pf also excludes the
            // instance.
            return false;
          }
        });
        List<String> referenceNames = Arrays.asList(directories);

        System.out.println(referenceNames.size() + " valid instances");
        List<String> algos = List.of("ISDEPlus");

            Map<String, List<String>> nonExistentExps = new HashMap<>();


            for(String instance : referenceNames) {
                for (String algo : algos) {
                    for(int i = 0; i < 31; i++) {

                        File f = new File(expPath + "/data/" + algo + "/"+instance + "/PS_" + i + ".csv");
                        if(f.exists()) {
                            // false selects grid x/y values, not lat/lon.
                            writePathToFile(false, f);
                        }


                    }
                }
            }

    }

    /**
     * Each line of the input becomes one path: it is split into node JSON strings, each is parsed
     * with Gson, and the chosen pair of coordinates is collected. The output file sits next to the
     * input, named after it without its last extension plus "_coords.csv", so PS_3.csv gives
     * PS_3_coords.csv.
     */
    private static void writePathToFile(boolean realMap, File ps) {

        System.out.println("Processing file: " + ps.getAbsolutePath());
        List<List<String>> xvalsList = new ArrayList<>();
        List<List<String>> yvalsList = new ArrayList<>();

        try {
            List<String> lines = Files.readAllLines(ps.toPath());
            for (String line : lines) {
                List<String> xvals = new ArrayList<>();
                List<String> yvals = new ArrayList<>();
                // The bars are escaped because "|" is regex alternation. Unescaped, the pattern
                // would match the empty string and split between every character.
                String[] nodes = line.split("\\|\\|");
                for (String node : nodes) {
                    MorpNode morpNode = new Gson().fromJson(node, MorpNode.class);
                    if(!realMap) {
                        xvals.add(String.valueOf(morpNode.getX()));
                        yvals.add(String.valueOf(morpNode.getY()));
                    } else {
                        // Latitude goes into the x row and longitude into the y row, so readers of
                        // realMap output must take that order.
                        xvals.add(String.valueOf(morpNode.getLat()));
                        yvals.add(String.valueOf(morpNode.getLon()));
                    }

                }

                xvalsList.add(xvals);
                yvalsList.add(yvals);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here means a failed read writes no output file at all, not an empty one.
            return;
        }


        final String dir = ps.getParent();
        // The name must contain a dot: lastIndexOf gives -1 otherwise, and substring(0, -1)
        // throws. For "ASLETISMAC_REALMAP.ps" this gives "ASLETISMAC_REALMAP".
        final String exp = ps.getName().substring(0, ps.getName().lastIndexOf("."));
        Path p = Paths.get(dir, exp + "_coords.csv");
        File out = p.toFile();
        try {
            FileWriter fileWriter = new FileWriter(out);
            for (int i = 0; i < xvalsList.size(); i++) {

                List<String> coordsX = xvalsList.get(i);
                List<String> coordsY = yvalsList.get(i);
                fileWriter.write(coordsX.toString() + System.lineSeparator());
                fileWriter.write(coordsY.toString() + System.lineSeparator());
            }
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds every reference path of the fixed instance on the loaded graph and attaches its
     * five objective values from the .pf. It then keeps the solution with the lowest value in each
     * objective and writes their objectives and their coordinates to the working directory.
     */
    public static void getPsMaxima(boolean realMap) {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/ex18";
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/ex18";
            refFronts = "results/referenceFrontsNew2";
        }

        String exp = "ASLETISMAC_REALMAP";



        // Five objectives, matching the five values read per .pf line and the loops below.
        List<MorpProblem.Objective> objectives = List.of(MorpProblem.Objective.ASCENT, MorpProblem.Objective.LENGTH,
                MorpProblem.Objective.TIME, MorpProblem.Objective.SMOOTHNESS, MorpProblem.Objective.ACCIDENTS);
        final MorpProblem problem = new MorpProblem(objectives, "berlin_simple3_ele.graphml");


        final MorpGraph graph = problem.getGraph();
        // Logs the vertex and edge counts of the loaded graph.
        LOG.info(graph.vertexSet().size());
        LOG.info(graph.edgeSet().size());

        File varFile = new File(refFronts + "/" + exp + "/" + exp + ".ps");
        File funFile = new File(refFronts + "/" + exp + "/" + exp + ".pf");


        List<PathSolution> pathSolutions = new ArrayList<>();

        try {

            final List<String> funLines = Files.readAllLines(funFile.toPath());
            // The two files must line up by index. A .ps shorter than the .pf makes
            // varLines.get(j) throw.
            final List<String> varLines = Files.readAllLines(varFile.toPath());

            // For all lines
            final int amountofLines = funLines.size();


            for(int j = 0; j < amountofLines; j++) {
                String funline = funLines.get(j);
                String varline = varLines.get(j);

                List<MorpNode> nodeList = new ArrayList<>();
                List<String> nodeIds = new ArrayList<>();
                String[] morpStrings = varline.split("\\|\\|");
                for (String nodeString : morpStrings) {
                    // Only the id is kept from the parsed JSON. The node object itself is looked
                    // up in the graph's map below, so the walk is built from the graph's own
                    // vertex instances.
                    nodeIds.add(new Gson().fromJson(nodeString, MorpNode.class).getId());
                }

                for (String id : nodeIds) {
                    nodeList.add(graph.getOsmMap().get(id));
                }

                // The walk gets weight 1, and the solution has one objective slot per entry in
                // objectives.
                PathSolution ps = new PathSolution(new GraphWalk<>(graph, nodeList, 1), objectives.size());
                // Fields are read in the order of the objectives list. A line with fewer than five
                // fields throws, and extra fields are ignored.
                String[] objs = funline.split(",");
                for (int k = 0; k < objectives.size(); k++) {
                    ps.setObjective(k, Double.parseDouble(objs[k]));
                }

                pathSolutions.add(ps);

            }




        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        List<PathSolution> theBests = new ArrayList<PathSolution>();
        // Each pass re-sorts the whole list ascending by objective k and takes the head, so it
        // picks the minimum. For example, ASCENT values 5, 3 and 8 select the path with 3. One
        // path can be picked for several objectives, and an empty list makes get(0) throw.
        for (int k = 0; k < objectives.size(); k++) {
              final int finalK = k;
              Collections.sort(pathSolutions, Comparator.comparingDouble(o -> o.getObjective(finalK)));
              theBests.add(pathSolutions.get(0));
        }


        // theBests follows the order of the objectives list: entry 0 is best in ASCENT, entry 4
        // best in ACCIDENTS.
        VariableSolutionListOutput listOutput = new VariableSolutionListOutput(theBests);
        listOutput.printObjectivesToFile(exp + "_best.csv");



        List<List<String>> xvalsList = new ArrayList<>();
        List<List<String>> yvalsList = new ArrayList<>();

        for (PathSolution line : theBests) {
            List<String> xvals = new ArrayList<>();
            List<String> yvals = new ArrayList<>();
            for (MorpNode morpNode : line.getVariables()) {
                if(!realMap) {
                    xvals.add(String.valueOf(morpNode.getX()));
                    yvals.add(String.valueOf(morpNode.getY()));
                } else {
                    xvals.add(String.valueOf(morpNode.getLat()));
                    yvals.add(String.valueOf(morpNode.getLon()));
                }
            }

            xvalsList.add(xvals);
            yvalsList.add(yvals);
        }


        // Written to the working directory, not next to the reference files.
        File out = new File(exp + "_best_coords.csv");
        try {
            FileWriter fileWriter = new FileWriter(out);
            for (int i = 0; i < xvalsList.size(); i++) {

                List<String> coordsX = xvalsList.get(i);
                List<String> coordsY = yvalsList.get(i);
                fileWriter.write(coordsX.toString() + System.lineSeparator());
                fileWriter.write(coordsY.toString() + System.lineSeparator());
            }
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    /**
     * For every reference instance directory, it converts the .ps to coordinates and counts the
     * lines of the .pf. It writes one count per instance, sorted by name, to pfAmounts.csv. An
     * instance whose .pf cannot be read is missing from the CSV, though its conversion has already
     * run.
     */
    public static void analyseRefs() {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/ex18";
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/ex25";
            refFronts = "results/referenceFrontsNew2";
        }
        File file = new File(refFronts);

        String[] directories = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        List<String> referenceNames = Arrays.asList(directories);

        // TreeMap keeps the keys sorted, so the CSV lists instances alphabetically.
        TreeMap<String, Integer> pfAmounts = new TreeMap<>();

        for (String exp : referenceNames) {

            File pf = new File(refFronts+ "/" + exp + "/"+ exp + ".pf");
            File ps = new File(refFronts+ "/" + exp + "/"+ exp + ".ps");

            writePathToFile(false, ps);


            try {
                final int noOfSolutions = Files.readAllLines(pf.toPath()).size();
                pfAmounts.put(exp, noOfSolutions);
            } catch (IOException e) {
                e.printStackTrace();
            }



        }

        writeMapAsCSV(pfAmounts, "pfAmounts");


    }

    /**
     * Writes one "key,value" line per entry in the map's iteration order, and appends ".csv" to
     * fileName.
     */
    public static void writeMapAsCSV(Map<String, Integer> map, String fileName) {


        File out = new File(fileName + ".csv");
        try {
            FileWriter fileWriter = new FileWriter(out);
            for (Map.Entry<String, Integer> entry : map.entrySet()) {

                fileWriter.write(entry.getKey() + "," +entry.getValue() + System.lineSeparator());
            }
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Checks PF_<i>.csv for every run, algorithm and reference instance, and logs each missing
     * file together with summary counts.
     */
    public static void checkExp16() {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/ex18";
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/ex18";
            refFronts = "results/referenceFrontsNew2";
        }

        File file = new File(refFronts);

        String[] directories = file.list(new FilenameFilter() {
          @Override
          public boolean accept(File current, String name) {
            return new File(current, name).isDirectory();
          }
        });
        List<String> referenceNames = Arrays.asList(directories);


        List<String> algos = List.of("NSGAII", "NSGAIII", "DNSGAII");

        List<String> list = new ArrayList<>();
        List<String> list2 = new ArrayList<>();
        List<String> list3 = new ArrayList<>();

        int count = 0;

        Set<String> uncompleted = new HashSet<>();

        for(int i = 0; i < 31; i++) {
            for (String algo : algos) {
                for (String exp : referenceNames) {

                    // This check looks for PF_<i>.csv files, as the runs write them.
                    File f = new File(expPath + "/data/" + algo + "/"+exp + "/PF_" + i + ".csv");
                    if(!f.exists()) {
                        LOG.info("{} is not here", f.getAbsolutePath());
                        uncompleted.add(algo + exp);
                        // list gets one entry per missing run, so the frequency of "algo-instance"
                        // counts missing runs out of 31.
                        list.add(algo + "-" +exp);
                        list2.add(exp);
                        count++;
                    } else {
                        // Counted per instance across all three algorithms, so a frequency can
                        // reach 93.
                        list3.add(exp);
                    }

                }
            }
        }
        Set<String> unique = new HashSet<>(list);
        Set<String> unique2 = new HashSet<>(list2);
        Set<String> unique3 = new HashSet<>(list3);
        int sum = 0;
        int sum3 = 0;
        for (String key : unique) {
            final int freq = Collections.frequency(list, key);
            // A frequency of 31 means the combination has no run at all. Lower values mean it is
            // partly done, and those are counted in sum3.
            if(freq == 31) {
                LOG.info(key + ": Missing: " + freq);
                sum += freq;
            }
            if(freq < 31) sum3++;
        }
        int sum2 = 0;
        for (String key : unique2) {
            final int freq = Collections.frequency(list2, key);
            LOG.info(key + ": Missing: " + freq);
            sum2 += freq;
        }
        LOG.info(count);
        // Dividing by 31 turns missing runs back into combinations: two combinations with no runs
        // give sum 62, which logs 2.
        LOG.info("Not completed at all: {}, only partially: {}",sum/31, sum3);
        LOG.info(sum2);
        // The factor 3 matches the three algorithms checked above.
        double totalAmount = 3 * referenceNames.size();
        LOG.info("Not taking into account: {} of {}", unique.size(), totalAmount);

    }

    /**
     * True only if all three algorithms have all 31 PF files for the instance. It stops at the
     * first algorithm that lacks one.
     */
    public static boolean hasAllExpDone(String instance, String expFolderName) {
        List<String> algos = List.of("NSGAII", "NSGAIII", "DNSGAII");
        for(String algo : algos) {
            boolean isDone = hasAllExpDone(instance, algo, expFolderName);
            if(!isDone) return false;
        }
        return true;
    }

    /**
     * Returns false at the first missing PF_<i>.csv, so its cost grows with how far the runs got.
     */
    public static boolean hasAllExpDone(String instance, String algo, String expFolderName) {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/" + expFolderName;
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/" + expFolderName;
            refFronts = "results/referenceFrontsNew2";
        }

        File file = new File(refFronts);

        String[] directories = file.list(new FilenameFilter() {
          @Override
          public boolean accept(File current, String name) {
            return new File(current, name).isDirectory();
          }
        });
        List<String> referenceNames = Arrays.asList(directories);

        for(int i = 0; i < 31; i++) {
            File f = new File(expPath + "/data/" + algo + "/" + instance + "/PF_" + i + ".csv");
            if(!f.exists()) return false;
        }
        return true;
    }

    /**
     * For each valid instance and each of four algorithms, it reads the IGD+ file and counts the
     * instance as solved when every line is exactly "0.0". It logs the counts per algorithm and
     * returns true on every path that does not throw.
     */
    public static boolean solvedInstances(String expFolderName) throws IOException {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/" + expFolderName;
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/" + expFolderName;
            refFronts = "results/referenceFrontsNew2";
        }
        File file =  new File(refFronts);

        String[] directories = file.list(new FilenameFilter() {
          @Override
          public boolean accept(File current, String name) {
            boolean isDir = new File(current, name).isDirectory();
            if (isDir) {
              Path path = Paths.get(current.getAbsolutePath(), name, name+".pf");
              if (!path.toFile().exists()) {
                return false;
              } else {
                try {
                  long size = Files.size(path);
                  if(size <= 0) {
                    return false;
                  } else {
                    return true;
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            } else {
              return false;
            }
            return false;
          }
        });
        List<String> referenceNames = Arrays.asList(directories);

        System.out.println(referenceNames.size() + " valid instances");
        List<String> algos = List.of("NSGAII", "NSGAIII", "DNSGAII", "ISDEPlus");
        HashMap<String, Integer> solvedCounts = new HashMap<>();


        for(String instance : referenceNames) {
            for (String algo : algos) {
                    File f = new File(expPath + "/data/" + algo + "/" + instance + "/IGD+");
                    if(!f.exists()) continue;

                    // igd is zero -> solved
                    AtomicBoolean foundCompletely = new AtomicBoolean(true);
                    // AtomicBoolean lets the lambda change the flag, because captured locals must
                    // be effectively final. The comparison is on exact text, so "0" or "0.00"
                    // would count as unsolved. An empty file leaves the flag true.
                    Files.readAllLines(f.toPath()).forEach(s -> { if(!s.equals("0.0")) foundCompletely.set(false); } );

                    if(foundCompletely.get()) {
                        // An algorithm that solves no instance never gets an entry in the logged
                        // map.
                        int i = solvedCounts.getOrDefault(algo, 0);
                        i++;
                        solvedCounts.put(algo, i);
                    }

            }
        }

        LOG.info(solvedCounts);

        return true;
    }

    /**
     * Takes instance names from the subdirectories of the NSGAII data folder, not the reference
     * fronts. An instance with results only for other algorithms is therefore skipped.
     */
    public static void createAllCoords(String expName) {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/" + expName;
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/" + expName;
            refFronts = "results/referenceFrontsNew2";
        }
        File file = new File(expPath + "/data/NSGAII");
        String[] directories = file.list(new FilenameFilter() {
          @Override
          public boolean accept(File current, String name) {
            return new File(current, name).isDirectory();
          }
        });
        List<String> referenceNames = Arrays.asList(directories);

        List<String> algos = List.of("NSGAII", "NSGAIII", "DNSGAII");

        for(String instance : referenceNames) {
            for (String algo : algos) {
                    createCoords(instance, algo, expName);
            }
        }
    }

    /**
     * Converts PS_<i>.csv for runs 0 to 30 while the matching PF_<i>.csv exists. It returns false
     * at the first gap, after the earlier runs have already been written. A missing PS file only
     * prints a stack trace inside writePathToFile.
     */
    public static boolean createCoords(String instance, String algo, String expFolderName) {
        String expPath;
        String refFronts;
        if(new File("/var/results").exists()) {
            expPath = "/var/results/experiments/" + expFolderName;
            refFronts = "/var/results/morpreffronts/exhaustive";
        } else {
            expPath = "experiments/" + expFolderName;
            refFronts = "results/referenceFrontsNew2";
        }
        for(int i = 0; i < 31; i++) {
            File f = new File(expPath + "/data/" + algo + "/" + instance + "/PF_" + i + ".csv");
            if(!f.exists()) return false;

            File ps = new File(expPath + "/data/" + algo + "/" + instance + "/PS_" + i + ".csv");
            writePathToFile(false, ps);

        }
        return true;
    }


    /**
     * Searches the source folder to depth 999 for regular files ending in "pf" and copies each
     * one, with the .ps of the same base name, into results/exhaustive/<base>/.
     */
    public static void test() {
        String sDir = "results/referenceFronts 2";

        try {
            List<Path> paths;
            // try-with-resources closes the stream, which holds open directory handles while it
            // walks the tree.
            try (Stream<Path> found = Files.find(Paths.get(sDir), 999,
                    (p, bfa) -> bfa.isRegularFile() && p.toFile().getName().endsWith("pf"))) {
                paths = found.collect(Collectors.toList());
            }
            paths.forEach(path -> {
                final String name = path.toFile().getName();
                // Takes the text before the first dot, so "A.B.pf" gives "A".
                final String fileWOExt = name.split("\\.")[0];
                System.out.println(path.toFile().getName());
                try {
                    File dest = new File("results/exhaustive/" + fileWOExt +"/");
                    dest.mkdirs();
                    // Files.copy without options throws if the target exists. The catch then skips
                    // the .ps copy for this file and moves on to the next path.
                    Files.copy(path, new File("results/exhaustive/"+fileWOExt + "/" + name).toPath());
                    // The .ps is looked up directly in the source folder, whatever subfolder the
                    // .pf was found in.
                    Files.copy(new File(sDir+ "/"+fileWOExt +".ps").toPath(),
                            new File("results/exhaustive/" + fileWOExt + "/" + fileWOExt + ".ps").toPath());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}

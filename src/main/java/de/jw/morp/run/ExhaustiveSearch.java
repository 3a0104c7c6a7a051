/*
 * Runs the graph's depth-first path search on generated grid problems and writes the non-dominated
 * paths as reference fronts. main builds one search per combination of k, peak type, obstacle
 * type, backtracking flag and grid size, runs them on a thread pool and polls the futures until
 * each is done and processed. call skips a package whose result files exist; otherwise startSearch
 * searches, filters the collected solutions through a non-dominated archive and writes the front
 * and set files. process rewrites those files and sets the flag the polling loop waits for.
 */
package de.jw.morp.run;

import com.google.common.base.Stopwatch;

import de.jw.morp.problem.MorpEdge;
import de.jw.morp.problem.MorpGraph;
import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblem.Objective;
import de.jw.morp.problem.MorpProblem.ProblemType;
import de.jw.morp.problem.Obstacle;
import de.jw.morp.problem.Obstacle.ObstacleType;
import de.jw.morp.problem.PathSolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.graph.GraphWalk;
import org.uma.jmetal.util.archive.impl.NonDominatedSolutionListArchive;
import org.uma.jmetal.util.fileoutput.SolutionListOutput;

public class ExhaustiveSearch implements Callable<ExhaustiveSearch> {
    private static final Logger log = LogManager.getLogger(ExhaustiveSearch.class);
    private String savePath;
    /**
     * Path counts read in startSearch at index grid size minus one, one table per combination of k
     * and backtracking; the value goes to dfs as goal and is logged as the number possible. For a
     * 3 by 3 grid with k 2 and no backtracking, goal is k2noBacktracking[2] = 6.
     */
    long[] k3noBacktracking = new long[]{1, 3, 13, 63, 321, 1683, 8989, 48639, 265729, 1462563, 8097453, 45046719, 251595969, 1409933619, 7923848253L, 44642381823L, 252055236609L, 1425834724419L};
    long[] k2backtracking = new long[]{1, 2, 12, 184, 8512, 1262816, 575780564, 789360053252L, 3266598486981642L};
    long[] k3backtracking = new long[]{1, 5, 235, 96371, 447544629, 22132498074021L};
    long[] k2noBacktracking = new long[]{1, 2, 6, 20, 70, 252, 924, 3432, 12870, 48620, 184756, 705432, 2704156, 10400600, 40116600, 155117520, 601080390, 2333606220L, 9075135300L, 35345263800L, 137846528820L, 538257874440L, 2104098963720L};
    public final String ID;
    /**
     * call sets hasBeenCalled and, after startSearch returns, hasFinished; process needs both and
     * sets processed only once both result files exist. A package skipped in call gets all three
     * at once.
     */
    private boolean hasBeenCalled;
    private boolean hasFinished;
    private boolean processed;
    private String paretoFrontFile;
    private String paretoSetFile;
    private int counter = 0;
    private boolean testMode = false;
    MorpProblem problem;
    /**
     * Receives every collected path after the search and keeps the non-dominated ones, which are
     * what the result files contain.
     */
    NonDominatedSolutionListArchive<PathSolution> ndsla = new NonDominatedSolutionListArchive<>();
    int xSize;
    int ySize;
    private List<PathSolution> graphWalks = new ArrayList<>();
    /**
     * Filled by createAndPutToArchive and emptied at the end of startSearch.
     */
    List<PathSolution> pathSolutions = Collections.synchronizedList(new ArrayList<>());

    public String getParetoFrontFile() {
        return paretoFrontFile;
    }

    public String getParetoSetFile() {
        return paretoSetFile;
    }

    public int getCounter() {
        return counter;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;

        // Test results go to /var/results/test when /var/results exists, otherwise to the relative
        // results/test.
        if (new File("/var/results").exists()) {
            savePath = "/var/results/test";
        } else {
            savePath = "results/test";
        }
    }

    public  MorpProblem getProblem() {
        return problem;
    }

    public NonDominatedSolutionListArchive<PathSolution> getNdsla() {
        return ndsla;
    }

    public static void main(String[] args) throws ExecutionException, InterruptedException {

        // The pool size comes from numberOfCores; the processor count is only logged.
        int numberOfCores = 1;
        int proc = Runtime.getRuntime().availableProcessors();
        log.info(proc);
        boolean testrun = false;
        boolean doNotContinue = false;

        ExecutorService service;
        List<ExhaustiveSearch> searches = new ArrayList<>();

        List<ObstacleType> obstacleTypeList = List.of(ObstacleType.LAKE, ObstacleType.NOOBSTACLE, ObstacleType.CHECKBOARD);

        for (int k = 2; k <= 3; k++) {
            for (MorpProblem.PeakType peakType : List.of(MorpProblem.PeakType.MATLABPEAK, MorpProblem.PeakType.ONEPEAK, MorpProblem.PeakType.TWOPEAK, MorpProblem.PeakType.THREEPEAK)) {
                for (ObstacleType obstacleType : obstacleTypeList) {
                    boolean backtracking = false;

                    // The body runs twice, first without and then with backtracking, since the
                    // flag is toggled at the end and the loop repeats only while it is true. When
                    // doNotContinue is set, all loops end after the first pass.
                    loop:
                    do {

                        List<Objective> objectives = List.of(Objective.ASCENT, Objective.LENGTH, Objective.TIME, Objective.SMOOTHNESS, Objective.ACCIDENTS);
                        int endSize = -1;
                        // Both branches give the same endSize per k and backtracking; testrun only
                        // raises the first grid size from 3 to 5. Each endSize keeps xSize − 1
                        // inside the table startSearch reads: k 2 with backtracking reads up to
                        // index 7 of 9 entries, k 3 without up to 15 of 18, k 2 without up to 21
                        // of 23, k 3 with up to 4 of 6.
                        if (testrun) {
                            if (backtracking && k == 2) {
                                endSize = 9;
                            } else if (!backtracking && k == 3) {
                                endSize = 17;
                            } else if (!backtracking && k == 2) {
                                endSize = 23;
                            } else if (backtracking && k == 3) {
                                endSize = 6;
                            }
                        } else {
                            if (backtracking && k == 2) {
                                endSize = 9;
                            } else if (!backtracking && k == 3) {
                                endSize = 17;
                            } else if (!backtracking && k == 2) {
                                endSize = 23;
                            } else if (backtracking && k == 3) {
                                endSize = 6;
                            }
                        }

                        assert endSize != -1;

                        for (int i = testrun ? 5 : 3; i < endSize; i++) {
                            int xSize = i;
                            int ySize = xSize;

                            // Grids are square and the end node is the corner opposite the start
                            // at (0, 0) that startSearch sets for benchmark problems.
                            int xEnd = xSize - 1;
                            int yEnd = xEnd;

                            Obstacle obstacle = Obstacle.create(obstacleType, xSize, ySize);
                            MorpProblem problem = new MorpProblem(objectives, xSize, ySize, List.of(obstacle), backtracking, k, peakType);
                            problem.setEndNode(problem.getGraph().getNodeFromCoordinate(xEnd, yEnd));

                            ExhaustiveSearch es = new ExhaustiveSearch(problem, xSize, ySize);

                            searches.add(es);
                        }
                        if (doNotContinue) {
                            break loop;
                        }
                        backtracking = !backtracking;
                    } while (backtracking);
                    if (doNotContinue) {
                        break;
                    }
                }
                if (doNotContinue) {
                    break;
                }
            }
            if (doNotContinue) {
                break;
            }
        }

        // Daemon workers, so a failed package that ends main ends the program too.
        service = Executors.newFixedThreadPool(numberOfCores, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        List<Future<ExhaustiveSearch>> futureList = new ArrayList<>();
        HashMap<Future<ExhaustiveSearch>, String> futureMap = new HashMap<>();

        for (ExhaustiveSearch eaC : searches) {
            Future<ExhaustiveSearch> f = service.submit(eaC);
            futureList.add(f);
            // Maps each future back to its package ID; the polling loop collects the IDs of
            // futures not yet done.
            futureMap.put(f, eaC.ID);
        }

        // Warte auf Tasks
        boolean done = false;
        int waitCounter = 20;
        // Every 4 seconds all futures are checked: a finished one is fetched and processed on this
        // thread, and done stays true only if every future has finished and every search reports
        // processed. get rethrows a failure in call as ExecutionException, which ends main.
        while (!done) {
            Thread.sleep(4000);
            done = true;
            int doneCount = 0;
            int notDoneCount = 0;
            ArrayList<String> names = new ArrayList<>();
            for (Future<ExhaustiveSearch> eaResultFuture : futureList) {
                if (eaResultFuture.isDone()) {
                    doneCount = doneCount + 1;
                    ExhaustiveSearch eaC = eaResultFuture.get();
                    if (!eaC.isProcessed()) {
                        eaC.process();
                    }
                    if (!eaC.isProcessed()) {
                        done = false;
                    } // else wird nicht gesetzt, da es ja eventuell schon durch ein anderes Paket auf false steht.
                } else {
                    names.add(futureMap.get(eaResultFuture));
                    notDoneCount = notDoneCount + 1;
                    done = false;
                }
            }
            if (done) {
                log.info("Done, nice!");
            } else {
                log.info("Not done yet, waiting... - Work Packages left: " + notDoneCount + " / " + futureList.size());
            }
        }
        log.info("Shutting down!");
        service.shutdown();
        // Waits at most 5 seconds for the pool; its threads are daemons either way.
        service.awaitTermination(5000, TimeUnit.MILLISECONDS);
    }

    public long startSearch() {
        // The result files written at the end, not this folder, mark a package as done.
        new File(savePath + "/referenceFrontsNew2/" + problem.getName() + "/").mkdirs();
        Stopwatch stopwatch = Stopwatch.createStarted();
        MorpGraph graph = problem.getGraph();
        MorpNode start = null;

        // The start is the corner (0, 0) for benchmarks and the "start" entry of
        // getStartAndEndNodeOsm for real maps; for any other type it stays null.
        if (getProblem().getType() == ProblemType.BENCHMARK) {
            start = graph.getNodeFromCoordinate(0, 0);
        } else if (getProblem().getType() == ProblemType.REALMAP) {
            start = graph.getStartAndEndNodeOsm().get("start");
        }
        graph.setStart(start);
        int k = problem.getkNeighbourhood();

        long goal = 0;

        // A k other than 2 or 3 leaves goal at 0, which is then replaced by 1000; a grid size
        // beyond a table's length makes the lookup throw.
        if (problem.isBacktracking()) {
            if (k == 2) {
                goal = k2backtracking[xSize - 1];
            } else if (k == 3) {
                goal = k3backtracking[xSize - 1];
            }
        } else {
            if (k == 2) {
                goal = k2noBacktracking[xSize - 1];
            } else if (k == 3) {
                goal = k3noBacktracking[xSize - 1];
            }
        }
        if (getProblem().getType() == ProblemType.BENCHMARK) {
            assert (goal > 0);
        }

        if (goal == 0) {
            goal = 1000;
        }
        log.info("Suche startet. Graph hat {} Knoten und {} Kanten", graph.vertexSet().size(), graph.edgeSet().size());
        long amount = graph.dfs(start, graph.getEnd(), this, goal);
        log.info("{} Paths were found", amount);

        // Only the archive's contents are written: objectives comma-separated to the .pf file,
        // node lists separated by || to the .ps file.
        pathSolutions.forEach(pathSolution -> ndsla.add(pathSolution));
        SolutionListOutput slo = new VariableSolutionListOutput(ndsla.getSolutionList());

        slo.printObjectivesToFile(paretoFrontFile, ",");
        slo.printVariablesToFile(paretoSetFile, "||");
        log.info("{} is finished after {} min containing {} ND Solutions of {} possibile.", ID, stopwatch.elapsed(TimeUnit.MINUTES), ndsla.size(), goal);

        // Clearing drops the full path list once the archive holds the non-dominated subset; the
        // returned count still reports how many paths dfs found.
        pathSolutions.clear();
        return amount;
    }

    public ExhaustiveSearch(MorpProblem problem, int xSize, int ySize) {
        this.problem = problem;
        // The problem name serves as package ID and names both the result folder and the two files
        // inside it.
        this.ID = this.problem.getName();
        this.xSize = xSize;
        this.ySize = ySize;
        if (new File("/var/results").exists()) {
            savePath = "/var/results" + (this.testMode ? "/test" : "");
        } else {
            savePath = "results" + (this.testMode ? "/test" : "");
        }
        this.paretoFrontFile = savePath + "/referenceFrontsNew2/" + this.problem.getName() + "/" + this.problem.getName() + ".pf";
        this.paretoSetFile = savePath + "/referenceFrontsNew2/" + this.problem.getName() + "/" + this.problem.getName() + ".ps";
    }

    public List<PathSolution> getPathSolutions() {
        return pathSolutions;
    }

    /**
     * Each path is evaluated at once with the problem's objective mapping and type but stored
     * unfiltered; dominance is applied only when startSearch moves pathSolutions into ndsla.
     */
    public void createAndPutToArchive(GraphWalk<MorpNode, MorpEdge> path) {
        PathSolution ps = new PathSolution(path, problem.getNumberOfObjectives());
        ps.evalme(problem.getObjectiveMapping(), problem.getType());

        pathSolutions.add(ps);
    }


    @Override
    public ExhaustiveSearch call() throws Exception {
        // A package whose result files already exist is marked processed, so the main loop does
        // not wait on it. hasBeenCalled prevents a second search on the same object.
        if (thisPackageHasBeenDoneBefore()) {
            hasBeenCalled = true;
            processed = true;
            hasFinished = true;
            log.info("The work package with the ID " + problem.getName() + " has already been computed. Skipping.");
        } else {
            if (!hasBeenCalled) {
                hasBeenCalled = true;
                startSearch();

                hasFinished = true;
            }
        }
        return this;
    }

    /**
     * Checks that both result files exist, so a package stopped before writing them runs again.
     */
    private boolean thisPackageHasBeenDoneBefore() {
        File folder = new File(savePath + "/referenceFrontsNew2/" + problem.getName() + "/");
        if (folder.isDirectory() && new File(paretoFrontFile).exists() && new File(paretoSetFile).exists()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isProcessed() {
        return processed;
    }

    public void process() {
        // Acts once per package and only after call finished a search; a package skipped in call
        // is already processed, so nothing happens for it.
        if (hasBeenCalled && hasFinished && !processed) {
            log.info("Processed the Results of EAController with ID: " + problem.getName());

            // This referenceFronts folder is separate from referenceFrontsNew2, where both files
            // are written.
            String path = savePath + "/referenceFronts/";

            File experimentDirectory = new File(path);
            if (!experimentDirectory.exists()) {
                experimentDirectory.mkdirs();
                log.info("Creating " + path);
            }
            try {
                SolutionListOutput slo = new VariableSolutionListOutput(ndsla.getSolutionList());

                // The files written at the end of startSearch are written again from the same
                // archive.
                slo.printObjectivesToFile(paretoFrontFile, ",");
                slo.printVariablesToFile(paretoSetFile, "||");
            } catch (Exception e) {
                log.info("Some IO Exception. Couldnt write..");
                e.printStackTrace();
            }

            File theFile1 = new File(paretoFrontFile);
            File theFile2 = new File(paretoSetFile);
            // processed stays false if writing failed, so the polling loop in main calls process
            // again on its next round.
            if (theFile1.exists() && theFile2.exists()) {
                processed = true;
            }
        }
    }
}

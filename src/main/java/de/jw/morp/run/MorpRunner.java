/*
 * Builds and runs jMetal experiments for the multi-objective path problem MorpProblem, on either a
 * square grid benchmark or a real map loaded from a graphml file, and then derives quality
 * indicators and reports from the stored results. run builds one problem and the one algorithm
 * chosen by MorpAlgorithm, wraps both in experiment objects and executes them through
 * ExecuteAlgorithms. calcIndicators runs nothing; it rebuilds the problems from result directory
 * names, registers one placeholder entry per algorithm and run so the indicator components can
 * find each stored front, and then calls computeQualitiyIndicators. runRealMap executes NSGAII,
 * NSGAIII and DNSGAII on the real map and computes indicators in the same call. The fields expPath
 * and refFronts are set at the start of run, calcIndicators and runRealMap, and the experiment
 * builders read them.
 */
package de.jw.morp.run;

import de.jw.morp.problem.MorpGraph;
import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.MorpProblem.Objective;
import de.jw.morp.problem.MorpProblem.PeakType;
import de.jw.morp.problem.MorpProblem.ProblemType;
import de.jw.morp.problem.Obstacle;
import de.jw.morp.problem.Obstacle.ObstacleType;
import de.jw.morp.problem.PathCrossover;
import de.jw.morp.problem.PathMutationRandomPoint;
import de.jw.morp.problem.PathSolution;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.DefaultUndirectedWeightedGraph;
import org.uma.jmetal.algorithm.Algorithm;
import org.uma.jmetal.algorithm.multiobjective.nsgaii.DNSGAII;
import org.uma.jmetal.algorithm.multiobjective.nsgaiii.NSGAIIIBuilder;
import org.uma.jmetal.auto.algorithm.ComponentBasedEvolutionaryAlgorithm;
import org.uma.jmetal.component.algorithm.multiobjective.nsgaii.NSGAII;
import org.uma.jmetal.component.termination.impl.TerminationByEvaluations;
import org.uma.jmetal.lab.experiment.Experiment;
import org.uma.jmetal.lab.experiment.ExperimentBuilder;
import org.uma.jmetal.lab.experiment.component.impl.ExecuteAlgorithms;
import org.uma.jmetal.lab.experiment.component.impl.GenerateHtmlPages;
import org.uma.jmetal.lab.experiment.component.impl.GenerateLatexTablesWithStatistics;
import org.uma.jmetal.lab.experiment.util.ExperimentAlgorithm;
import org.uma.jmetal.lab.experiment.util.ExperimentProblem;
import org.uma.jmetal.lab.visualization.StudyVisualizer;
import org.uma.jmetal.operator.crossover.CrossoverOperator;
import org.uma.jmetal.operator.mutation.MutationOperator;
import org.uma.jmetal.operator.selection.impl.BinaryTournamentSelection;
import org.uma.jmetal.qualityindicator.impl.GenericIndicator;
import org.uma.jmetal.qualityindicator.impl.InvertedGenerationalDistance;
import org.uma.jmetal.qualityindicator.impl.InvertedGenerationalDistancePlus;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.comparator.DominanceComparator;
import org.uma.jmetal.util.comparator.RankingAndCrowdingDistanceComparator;
import org.uma.jmetal.util.comparator.RankingAndDirScoreDistanceComparator;
import org.uma.jmetal.util.evaluator.impl.SequentialSolutionListEvaluator;
import org.uma.jmetal.util.fileinput.VectorFileUtils;
import org.uma.jmetal.util.observer.impl.EvaluationObserver;

/**
 * S is used only by calcIndicators, whose placeholder algorithms and problems are typed
 * generically; run and runRealMap fix the solution type to PathSolution.
 */
public class MorpRunner<S extends Solution<?>> {

	private static final Logger log = LogManager.getLogger(MorpRunner.class);

	/**
	 * Selects the single algorithm that run builds, through an if chain over the constants; ISDEp
	 * leads to an ISDEPlus instance tagged "ISDEPlus".
	 */
	public enum MorpAlgorithm {
		NSGAII, DNSGAII, NSGAIII, ISDEp;
	}
	
	/**
	 * Base directory of all experiments; calcIndicators looks for algorithm result directories
	 * under expPath/experimentName/data.
	 */
	private String expPath;
	/**
	 * Reference front directory; each problem's front is named relative to it as name/name.pf.
	 */
	private String refFronts;
	
	/**
	 * Runs one algorithm on one problem: a mapSize by mapSize grid with kNeighbourhood, peakType,
	 * obstacleType and backtracking, or the real map when realMap is true. The evaluation budget
	 * is populationSize * gens, and runId is stored with the algorithm. Throws Exception when the
	 * graph class does not fit the map type.
	 */
	public void run(String experimentName, int runId, int kNeighbourhood, int mapSize, PeakType peakType, ObstacleType obstacleType, boolean backtracking, int populationSize,
					int gens,int independentRuns, MorpAlgorithm morpAlgorithm, boolean realMap) throws Exception {
		
		expPath = "experiments";
		refFronts = "results/referenceFrontsNew2";
		// The existence check only logs "yes" or "no"; the path resolves against the working
		// directory, and DNSGAII later reads this same file.
		File test = getFileFromResourcesFolder("W5D_1000.dat");
		if(test.exists()) log.info("yes"); else log.info("no");
		
		String paretoFrontFileName = "PF_";
		String paretoSetFileName = "PS_";
		List<ExperimentAlgorithm<PathSolution, List<PathSolution>>> algorithmList = new ArrayList<>();
		List<ExperimentProblem<PathSolution>> problemList = new ArrayList<>();

		File file = new File(refFronts);
		// File.list returns null when refFronts is no directory; the list is then empty.
		String[] directories = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File current, String name) {
				return new File(current, name).isDirectory();
			}
		});
		List<String> dir = directories == null ? List.of() : Arrays.asList(directories);
		// Only logged here; the experiment itself is given availableProcessors() - 1 cores further
		// down.
		int proc = Runtime.getRuntime().availableProcessors();
		log.info(proc);

		// Five objectives; NSGAIIIVar below receives objectives.size() + 1, which is 6 for this
		// list.
		List<Objective> objectives = List.of(Objective.ASCENT, Objective.LENGTH, Objective.TIME, Objective.SMOOTHNESS, Objective.ACCIDENTS);
		
		int k = kNeighbourhood;
		int xSize = mapSize;
		// The grid is square, and the goal is the opposite corner from the start: mapSize 10 gives
		// an end node at (9, 9).
		int ySize = xSize;
		int xEnd = xSize - 1;
		int yEnd = xEnd;
		

		// Built from the obstacle type and map size before the map type is known; only the grid
		// problem receives it.
		Obstacle obstacle = Obstacle.create(obstacleType, xSize, ySize);
		MorpProblem problem;
		if(!realMap) {
			problem = new MorpProblem(objectives, xSize, ySize, List.of(obstacle), backtracking, k, peakType);
			Class<? extends MorpGraph> clazz = problem.getGraph().getClass();
			// The grid problem needs a directed graph, checked against the runtime class with
			// isAssignableFrom, so a mismatch stops the method before any algorithm is built.
			if(!DefaultDirectedWeightedGraph.class.isAssignableFrom(clazz)) {
				throw new Exception("Please change implemented class of MorpGraph to DefaultDirectedWeightedGraph!");
			}
			problem.setEndNode(problem.getGraph().getNodeFromCoordinate(xEnd, yEnd));
		}else {
			
			// The real map is read from the graphml resource and must be backed by an undirected
			// graph, the reverse of the grid case.
			problem = new MorpProblem(objectives,"berlin_simple3_ele.graphml");
			MorpGraph graph = problem.getGraph();
			Class<? extends MorpGraph> clazz = graph.getClass();
			if(!DefaultUndirectedWeightedGraph.class.isAssignableFrom(clazz)) {
				throw new Exception("Please change implemented class of MorpGraph to DefaultUndirectedWeightedGraph!");
			}
			// On the real map, the end node comes from the entry keyed "end" of the OSM start and
			// end node map.
			problem.setEndNode(problem.getGraph().getStartAndEndNodeOsm().get("end"));
		}

		// The start node depends on the problem type: (0, 0) for the benchmark grid and the
		// "start" entry for the real map. For any other type it stays null and setStart receives
		// null.
		MorpNode start = null;
		if(problem.getType() == ProblemType.BENCHMARK) {
			start = problem.getGraph().getNodeFromCoordinate(0, 0);
		} else if(problem.getType() == ProblemType.REALMAP) {
			start = problem.getGraph().getStartAndEndNodeOsm().get("start");
		}
		problem.getGraph().setStart(start);
		
		ExperimentProblem<PathSolution> experimentProblem = new ExperimentProblem<>(problem);
		// The reference front path is relative to refFronts; a problem named P gets "P/P.pf".
		experimentProblem.setReferenceFront(problem.getName() + "/" + problem.getName() + ".pf");
		problemList.add(experimentProblem);		
		
		log.info("Problems: {}", problemList.size());
			// A single crossover and mutation instance is created per call; the mutation takes 0.2
			// and the problem's backtracking flag.
			CrossoverOperator<PathSolution> crossoverOperator = new PathCrossover(0.8, 2);
			MutationOperator<PathSolution> mutationOperator = new PathMutationRandomPoint(0.2, problem.isBacktracking());
			// The real map is searched by longitude and latitude, the grid by its coordinates.
			((PathMutationRandomPoint) mutationOperator).setRealMap(realMap);

			// Different algorithms ------------------------------------
			

			if (morpAlgorithm.equals(MorpAlgorithm.NSGAII)) {
				// Parent and offspring populations are both populationSize, and the run ends after
				// populationSize * gens evaluations; 100 and 500 give 50,000 evaluations.
				NSGAII<PathSolution> nsgaii = new NSGAII<>(
						problem,
						populationSize,
						populationSize,
						crossoverOperator,
						mutationOperator,
						new TerminationByEvaluations(populationSize * gens));
				// The EvaluationObserver receives the algorithm's evaluation updates while it
				// runs.
				nsgaii.getObservable().register(new EvaluationObserver());

				// The tag "NSGAII" and runId label this run in the experiment output.
				MorpExperimentAlgorithm<PathSolution, List<PathSolution>> algorithmNSGAII = new MorpExperimentAlgorithm<>(
						nsgaii, "NSGAII", experimentProblem, runId);
				algorithmList.add(algorithmNSGAII);
			} else

			if (morpAlgorithm.equals(MorpAlgorithm.NSGAIII)) {
				// Unlike NSGAII, this builder limits the run by gens iterations rather than by an
				// evaluation count, and it selects by binary tournament on ranking and crowding
				// distance.
				NSGAIIIBuilder<PathSolution> nsgaiiiBuilder = new NSGAIIIBuilder<PathSolution>(problem)
						.setPopulationSize(populationSize)
						.setMaxIterations(gens)
						.setCrossoverOperator(crossoverOperator)
						.setMutationOperator(mutationOperator)
						.setSelectionOperator(new BinaryTournamentSelection<PathSolution>(new RankingAndCrowdingDistanceComparator<PathSolution>()));

				// No tag string is passed to this MorpExperimentAlgorithm constructor, unlike the
				// other three algorithms.
				Algorithm<List<PathSolution>> nsgaiii = new NSGAIIIVar<PathSolution>(nsgaiiiBuilder, objectives.size()+1);
				
				MorpExperimentAlgorithm<PathSolution, List<PathSolution>> algorithmNSGAIII = new MorpExperimentAlgorithm<>(
						nsgaiii, experimentProblem, runId);
				algorithmList.add(algorithmNSGAIII);
			} else if (morpAlgorithm.equals(MorpAlgorithm.DNSGAII)) {
				// The evaluation limit is again populationSize * gens. Tournament selection uses
				// ranking and DirScore distance, and a sequential evaluator evaluates solutions
				// one at a time.
				DNSGAII<PathSolution> dnsgaii = new DNSGAII<PathSolution>(problem,
						populationSize * gens,
						populationSize,
						populationSize,
						populationSize,
						crossoverOperator,
						mutationOperator,
						new BinaryTournamentSelection<PathSolution>(new RankingAndDirScoreDistanceComparator<PathSolution>()),
						new DominanceComparator<PathSolution>(),
						new SequentialSolutionListEvaluator<PathSolution>());
				// Reference vectors come from resources/W5D_1000.dat relative to the working
				// directory, so the run depends on that file being present there.
				File ref = getFileFromResourcesFolder("W5D_1000.dat");
				double[][] referenceVectors = VectorFileUtils.readVectors(ref.getPath());
				dnsgaii.setReferenceVectors(referenceVectors);
				
				MorpExperimentAlgorithm<PathSolution, List<PathSolution>> algorithmDNSGAII = new MorpExperimentAlgorithm<>(
						dnsgaii, "DNSGAII", experimentProblem, runId);
				algorithmList.add(algorithmDNSGAII);
			} else
			if (morpAlgorithm.equals(MorpAlgorithm.ISDEp)) {

				// Built like NSGAII, with the same population sizes and the same populationSize *
				// gens evaluation limit.
				ISDEPlus<PathSolution> isdePlus = new ISDEPlus<>(
						problem, 
						populationSize, 
						populationSize, 
						crossoverOperator, 
						mutationOperator, 
						new TerminationByEvaluations(populationSize * gens));

				isdePlus.getObservable().register(new EvaluationObserver());
				MorpExperimentAlgorithm<PathSolution, List<PathSolution>> algorithmISDEPlus = 
						new MorpExperimentAlgorithm<PathSolution, List<PathSolution>>(isdePlus, "ISDEPlus", experimentProblem, runId);
				algorithmList.add(algorithmISDEPlus);
			}
		
		// Both IGD+ and IGD are registered, so the experiment computes both per run.
		List<GenericIndicator<PathSolution>> indicatorList = new ArrayList<>();
		InvertedGenerationalDistancePlus<PathSolution> invertedGenerationalDistancePlus =
				new InvertedGenerationalDistancePlus<PathSolution>();
		indicatorList.add(invertedGenerationalDistancePlus);
		InvertedGenerationalDistance<PathSolution> invertedGenerationalDistance =
				new InvertedGenerationalDistance<PathSolution>();
		indicatorList.add(invertedGenerationalDistance);

		// The builder takes the algorithm list, which holds one entry carrying runId, together
		// with the indicators and refFronts. With 8 processors, 7 cores are requested.
		Experiment<PathSolution, List<PathSolution>> exp =
				new ExperimentBuilder<PathSolution, List<PathSolution>>(experimentName)
						.setAlgorithmList(algorithmList)
						.setIndependentRuns(independentRuns)
						.setExperimentBaseDirectory(expPath)
						.setOutputParetoFrontFileName(paretoFrontFileName)
						.setOutputParetoSetFileName(paretoSetFileName)
						.setReferenceFrontDirectory(refFronts)
						.setIndicatorList(indicatorList)
						.setProblemList(problemList)
						.setNumberOfCores(Runtime.getRuntime().availableProcessors()-1)
						.build();

		ExecuteAlgorithms<PathSolution, List<PathSolution>> executeAlgorithms =
				new ExecuteAlgorithms<>(exp);
		// Executes the registered algorithms and writes their fronts under expPath; indicators are
		// not computed in this method.
		executeAlgorithms.run();
	}
	
	/**
	 * Computes indicators for results already on disk; algorithm names are taken from the
	 * subdirectories of expPath/experimentName/data. Returns true once computation completes.
	 */
	public boolean calcIndicators(String experimentName, 
			int independentRuns, boolean inter, int gens) {
		
		expPath = "experiments";
		refFronts = "results/referenceFrontsNew2";
		String paretoFrontFileName = "PF_";
		String paretoSetFileName = "PS_";
		List<ExperimentAlgorithm<S, List<S>>> algorithmList = new ArrayList<>();
		List<ExperimentProblem<S>> problemList = new ArrayList<>();

		File file = new File(refFronts);
		String[] directories = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File current, String name) {
				return new File(current, name).isDirectory();
			}
		});
		// Each subdirectory of data is one algorithm, and its own subdirectories are the problems
		// it has results for.
		File fileAlgos = new File(expPath+"/"+experimentName+"/data");
		String[] algos = fileAlgos.list(new FilenameFilter() {
			@Override
			public boolean accept(File current, String name) {
				return new File(current, name).isDirectory();
			}
		});
		Set<String> experimentsDone = new HashSet<String>();
		
		// keep only the problems every algorithm has results for
		for(String algo : algos) {
			File fileExps = new File(expPath+"/"+experimentName+"/data/"+algo);
			List<String> exps = Arrays.asList(fileExps.list(new FilenameFilter() {
				@Override
				public boolean accept(File current, String name) {
					return new File(current, name).isDirectory();
				}
			}));
			// The first algorithm's problem list seeds the set, and each later list narrows it by
			// intersection.
			if(algo.equals(algos[0])) {
				experimentsDone.addAll(exps);
			}else {
				experimentsDone.retainAll(exps);
			}
		}
		// Fixed at 1 to match setNumberOfCores(1) below; it is only logged.
		int proc = 1;
		log.info(proc);

		List<Objective> objectives = List.of(Objective.ASCENT, Objective.LENGTH, Objective.TIME, Objective.SMOOTHNESS, Objective.ACCIDENTS);
		List<MorpProblem> problems = new ArrayList<>(); 
		for(String exp : experimentsDone) {
			// Grid directory names carry the settings as named groups: a two-letter obstacle type,
			// X and Y sizes, one elevation character after _P, a neighbourhood of 2 or 3 after _K
			// and one backtracking character after _B. For example, X10_Y12 yields xsize 10 and
			// ysize 12. find() accepts the pattern anywhere in the name.
			String patternString1 = "((ASLETISMAC_)(?<type>[A-Z]{2})(_)(X)(?<xsize>[0-9]+)(_Y)(?<ysize>[0-9]+)(_P)(?<elevation>.{1})(_K)(?<neighbourhood>[2-3]{1})(_B)(?<backtracking>.{1}))";
			String patternString2 = "(ASLETISMAC_REALMAP)";

			Pattern pattern = Pattern.compile(patternString1);
			Matcher matcher = pattern.matcher(exp);
			Pattern patternR = Pattern.compile(patternString2);
			Matcher matcherR = patternR.matcher(exp);
			// The grid pattern is tried first; the real-map branch applies only when it fails.
			if(matcher.find()) {
				
				ObstacleType obstacleType = ObstacleType.fromString(matcher.group("type"));
				
				int xsize = Integer.parseInt(matcher.group("xsize"));
				// Skips maps outside 3 to 14 and lake maps below 5: xsize 4 with LAKE is skipped,
				// while xsize 4 with another obstacle type is kept.
				if(xsize > 14 || xsize < 3 || (xsize < 5 && obstacleType.equals(ObstacleType.LAKE)) ) {
					continue;
				}
				int ysize = Integer.parseInt(matcher.group("ysize"));
				String elevationS = matcher.group("elevation");
				PeakType peakType = PeakType.fromString(elevationS);
				int neighbourhood = Integer.parseInt(matcher.group("neighbourhood"));
				String backtrackingS = matcher.group("backtracking");
				// Only the exact character T turns on backtracking; any other character means
				// false.
				boolean backtracking = backtrackingS.equals("T");
				
				// The problem is rebuilt from the parsed settings so that its name can be checked
				// against the stored results per algorithm.
				MorpProblem morpProblem = new MorpProblem(objectives, xsize, ysize, List.of(Obstacle.create(obstacleType, xsize, ysize)), backtracking, neighbourhood, peakType);
				// doit ends true only if Helper.hasAllExpDone holds for every algorithm; the first
				// failure breaks out with doit false. With no algorithms it stays false.
				boolean doit = false;
				for (String algo : algos) {
					doit = false;
					if(!Helper.hasAllExpDone(morpProblem.getName(), algo, experimentName)) {
						break;
					}
					doit = true;
				}
				if(doit) {
					problems.add(morpProblem);
					// Raw ExperimentProblem, because MorpProblem has a concrete solution type
					// while this method is generic in S.
					ExperimentProblem<S> experimentProblem = new ExperimentProblem(morpProblem);
					experimentProblem.setReferenceFront(morpProblem.getName() + "/" + morpProblem.getName() + ".pf");
					problemList.add(experimentProblem);
					
					for (String algo : algos) {
						// A placeholder that is only named after the algorithm; all its components
						// are null, and this method never executes it.
						Algorithm<List<S>> algorithm = new ComponentBasedEvolutionaryAlgorithm<>(
								algo, 
								null, 
								null, 
								null,
								null,
								null, 
								null);
						// One entry per run id from 0 to independentRuns - 1, so 3 algorithms and
						// 31 runs give 93 entries for each problem.
						for (int runId = 0; runId < independentRuns; runId++) {
							MorpExperimentAlgorithm<S, List<S>> experimentAlgorithm = new MorpExperimentAlgorithm<>(
									algorithm, algo, experimentProblem, runId);
							algorithmList.add(experimentAlgorithm);
						}
					}
				}
			} else if (matcherR.find()) {
				MorpProblem morpProblem = new MorpProblem(objectives,"berlin_simple3_ele.graphml");
				problems.add(morpProblem);
				ExperimentProblem<S> experimentProblem = new ExperimentProblem(morpProblem);
				experimentProblem.setReferenceFront(morpProblem.getName() + "/" + morpProblem.getName() + ".pf");
				problemList.add(experimentProblem);
				for (String algo : algos) {
					Algorithm<List<S>> algorithm = new ComponentBasedEvolutionaryAlgorithm<>(
							algo, 
							null, 
							null, 
							null,
							null,
							null, 
							null);
					for (int runId = 0; runId < independentRuns; runId++) {
						MorpExperimentAlgorithm<S, List<S>> experimentAlgorithm = new MorpExperimentAlgorithm<>(
								algorithm, algo, experimentProblem, runId);
						algorithmList.add(experimentAlgorithm);
					}
				}
			}
		}
		List<GenericIndicator<S>> indicatorList = new ArrayList<>();
		InvertedGenerationalDistancePlus<S> invertedGenerationalDistancePlus =
				new InvertedGenerationalDistancePlus<S>();
		indicatorList.add(invertedGenerationalDistancePlus);
		InvertedGenerationalDistance<S> invertedGenerationalDistance =
				new InvertedGenerationalDistance<S>();
		indicatorList.add(invertedGenerationalDistance);

		Experiment<S, List<S>> exp =
				new ExperimentBuilder<S, List<S>>(experimentName)
						.setAlgorithmList(algorithmList)
						.setIndependentRuns(independentRuns)
						.setExperimentBaseDirectory(expPath)
						.setOutputParetoFrontFileName(paretoFrontFileName)
						.setOutputParetoSetFileName(paretoSetFileName)
						.setReferenceFrontDirectory(refFronts)
						.setIndicatorList(indicatorList)
						.setProblemList(problemList)
						.setNumberOfCores(1)
						.build();
		
		// Indicators, tables, boxplots and pages are produced from the experiment built above on a
		// single core.
		computeQualitiyIndicators(exp, inter, gens);
		
		// An IOException during indicator computation is thrown on, so true means it finished.
		return true;
	}
	
	/**
	 * Passes only the experiment; the other parameters are null or 0, and the long form builds
	 * everything from exp.
	 */
	public void computeQualitiyIndicators(Experiment exp, boolean inter, int gens) {
		computeQualitiyIndicators(null, null, null, null, null, 0, exp, inter, gens);
	}
	
	/**
	 * Runs the reporting steps in order: indicator computation, Wilcoxon tables at p = 0.01, LaTeX
	 * statistics, PDF boxplots and HTML pages. The later steps use the indicator values written
	 * first, and any IOException is rethrown as UncheckedIOException.
	 */
	public void computeQualitiyIndicators(String experimentName, String paretoFrontFileName, String paretoSetFileName, 
			List<ExperimentAlgorithm<PathSolution, List<PathSolution>>> algorithmList, 
			List<ExperimentProblem<PathSolution>> problemList, int independentRuns, Experiment exp, boolean inter, int gens) {
		
		// Both flags are fixed locals; with recalcIndicators false, the reports would rely on
		// indicator files already on disk.
		boolean doIndicators = true;
		boolean recalcIndicators = true;
		if (doIndicators) {
			try {
				if (recalcIndicators) {
				ComputeQualityIndicatorsVariable<PathSolution, List<PathSolution>> computeQualityIndicators =
						new ComputeQualityIndicatorsVariable<>(exp);
					computeQualityIndicators.run();
				}
 
				new GenerateWilcoxonTestTablesWithRVariableP<>(exp, 0.01).run();

				new GenerateLatexTablesWithStatistics(exp).run();

				new GenerateBoxplotsWithRMultipleFiles<>(exp, GenerateBoxplotsWithRMultipleFiles.OUTPUT.PDF).run();

				new GenerateHtmlPages(exp, StudyVisualizer.TYPE_OF_FRONT_TO_SHOW.NONE).run();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
	
	/**
	 * Runs a fixed real-map study named ex12345RealMap with 31 runs and a population of 212, then
	 * computes indicators in the same call.
	 */
	public void runRealMap() throws Exception {
		
		expPath = "experiments";
		refFronts = "results/referenceFrontsNew2";

		int independentRuns = 31;
		String experimentName = "ex12345RealMap";
		String paretoFrontFileName = "PF_";
		String paretoSetFileName = "PS_";
		List<ExperimentAlgorithm<PathSolution, List<PathSolution>>> algorithmList = new ArrayList<>();
		List<ExperimentProblem<PathSolution>> problemList = new ArrayList<>();

		int proc = Runtime.getRuntime().availableProcessors();
		log.info(proc);

		List<Objective> objectives = List.of(Objective.ASCENT, Objective.LENGTH, Objective.TIME, Objective.SMOOTHNESS, Objective.ACCIDENTS);
		MorpProblem realMapProblem = new MorpProblem(objectives,"berlin_simple3_ele.graphml");
		MorpGraph graph = realMapProblem.getGraph();
		Class<? extends MorpGraph> clazz = graph.getClass();
		if(!DefaultUndirectedWeightedGraph.class.isAssignableFrom(clazz)) {
			throw new Exception("Please change implemented class of MorpGraph to DefaultUndirectedWeightedGraph!");
		}
		realMapProblem.setEndNode(realMapProblem.getGraph().getStartAndEndNodeOsm().get("end"));
		MorpNode start = null;
		if(realMapProblem.getType() == ProblemType.BENCHMARK) {
			start = realMapProblem.getGraph().getNodeFromCoordinate(0, 0);
		} else if(realMapProblem.getType() == ProblemType.REALMAP) {
			start = realMapProblem.getGraph().getStartAndEndNodeOsm().get("start");
		}
		realMapProblem.getGraph().setStart(start);
		ExperimentProblem<PathSolution> realMapExperimentProblem = new ExperimentProblem<>(realMapProblem);
		realMapExperimentProblem.setReferenceFront(realMapProblem.getName() + "/" + realMapProblem.getName() + ".pf");
		problemList.add(realMapExperimentProblem);		
		
		int[] populationSizes = {212};
		log.info("Problems: {}", problemList.size());
		// Each pass over run id, problem and population size adds three algorithms, so 31 runs × 1
		// problem × 1 size gives 93 entries.
		for (int runId = 0; runId < independentRuns; runId++) {

			for (ExperimentProblem<PathSolution> experimentProblem : problemList) {
				
				for (int populationSize : populationSizes) {

					// Different algorithms ---------------------------------------------------------------
					int gens = (populationSize == 100) ? 100 : 500;
					MorpProblem problem = (MorpProblem) experimentProblem.getProblem();
					// New operators are made for each run id; the three algorithms of one run
					// share them.
					CrossoverOperator<PathSolution> crossoverOperator = new PathCrossover(0.8, 2);
					MutationOperator<PathSolution> mutationOperator = new PathMutationRandomPoint(0.2, problem.isBacktracking());
					((PathMutationRandomPoint)mutationOperator).setRealMap(true);

					// NSGAII
					NSGAII<PathSolution> nsgaii = new NSGAII<>(
							problem,
							populationSize,
							populationSize,
							crossoverOperator,
							mutationOperator,
							new TerminationByEvaluations(populationSize * gens));
					MorpExperimentAlgorithm<PathSolution, List<PathSolution>> algorithmNSGAII = new MorpExperimentAlgorithm<>(
							nsgaii, "NSGAII", experimentProblem, runId);
					algorithmList.add(algorithmNSGAII);
					// The observer is registered after wrapping, because it needs the algorithm
					// tag; it also receives the data path, runId, population size and problem
					// name.
					nsgaii.getObservable().register(new MorpPrintIndicatorObserver(algorithmNSGAII.getAlgorithmTag(), expPath+"/"+experimentName+"/data", runId, populationSize, problem.getName()));

					// NSGAIII
					NSGAIIIBuilder<PathSolution> nsgaiiiBuilder = new NSGAIIIBuilder<PathSolution>(problem)
							.setPopulationSize(populationSize)
							.setMaxIterations(gens)
							.setCrossoverOperator(crossoverOperator)
							.setMutationOperator(mutationOperator)
							.setSelectionOperator(new BinaryTournamentSelection<PathSolution>(new RankingAndCrowdingDistanceComparator<PathSolution>()));

					Algorithm<List<PathSolution>> nsgaiii = new NSGAIIIVar<PathSolution>(nsgaiiiBuilder, objectives.size()+1);
					MorpExperimentAlgorithm<PathSolution, List<PathSolution>> algorithmNSGAIII = new MorpExperimentAlgorithm<>(
							nsgaiii, experimentProblem, runId);
					algorithmList.add(algorithmNSGAIII);

					// DNSGAII
					DNSGAII<PathSolution> dnsgaii = new DNSGAII<PathSolution>(problem,
							populationSize * gens,
							populationSize,
							populationSize,
							populationSize,
							crossoverOperator,
							mutationOperator,
							new BinaryTournamentSelection<PathSolution>(new RankingAndDirScoreDistanceComparator<PathSolution>()),
							new DominanceComparator<PathSolution>(),
							new SequentialSolutionListEvaluator<PathSolution>());
					// Unlike run, this loads the reference vectors through the class loader rather
					// than from the resources folder path.
					File ref = getFileFromResources("W5D_1000.dat");
					double[][] referenceVectors = VectorFileUtils.readVectors(ref.getPath());
					dnsgaii.setReferenceVectors(referenceVectors);

					MorpExperimentAlgorithm<PathSolution, List<PathSolution>> algorithmDNSGAII = new MorpExperimentAlgorithm<>(
							dnsgaii, "DNSGAII", experimentProblem, runId);
					algorithmList.add(algorithmDNSGAII);
				}
			}
		}

			List<GenericIndicator<PathSolution>> indicatorList = new ArrayList<>();
			InvertedGenerationalDistancePlus<PathSolution> invertedGenerationalDistancePlus =
					new InvertedGenerationalDistancePlus<PathSolution>();
			indicatorList.add(invertedGenerationalDistancePlus);
			InvertedGenerationalDistance<PathSolution> invertedGenerationalDistance =
					new InvertedGenerationalDistance<PathSolution>();
			indicatorList.add(invertedGenerationalDistance);

			// independentRuns is 31 here, while each algorithm entry already carries its own runId
			// from the loop above.
			Experiment<PathSolution, List<PathSolution>> exp =
					new ExperimentBuilder<PathSolution, List<PathSolution>>(experimentName)
							.setAlgorithmList(algorithmList)
							.setIndependentRuns(independentRuns)
							.setExperimentBaseDirectory(expPath)
							.setOutputParetoFrontFileName(paretoFrontFileName)
							.setOutputParetoSetFileName(paretoSetFileName)
							.setReferenceFrontDirectory(refFronts)
							.setIndicatorList(indicatorList)
							.setProblemList(problemList)
							.setNumberOfCores(Runtime.getRuntime().availableProcessors()-1)
							.build();

			ExecuteAlgorithms<PathSolution, List<PathSolution>> executeAlgorithms =
					new ExecuteAlgorithms<>(exp);
			// All 93 runs execute before any indicator is computed.
			executeAlgorithms.run();


			/*
			 * Compute quality indicators
			 */
			boolean doIndicators = true;
			boolean recalcIndicators = true;
			// Same reporting sequence as computeQualitiyIndicators, but without the HTML pages.
			// IOException propagates through the throws clause here instead of being wrapped.
			if (doIndicators) {
				if (recalcIndicators) {
				ComputeQualityIndicatorsVariable<PathSolution, List<PathSolution>> computeQualityIndicators =
						new ComputeQualityIndicatorsVariable<>(exp);
					computeQualityIndicators.run();
				}
   	 
				new GenerateWilcoxonTestTablesWithRVariableP<>(exp, 0.01).run();
 
				new GenerateLatexTablesWithStatistics(exp).run();
 
				new GenerateBoxplotsWithRMultipleFiles<>(exp, GenerateBoxplotsWithRMultipleFiles.OUTPUT.PDF).run();
			}
	}

	// get a file from the resources folder
	public File getFileFromResources(String fileName) {
		// The class-loader lookup throws IllegalArgumentException when no resource has this name.
		ClassLoader classLoader = getClass().getClassLoader();
		URL resource = classLoader.getResource(fileName);
		if (resource == null) {
			throw new IllegalArgumentException("file is not found!");
		} else {
			// Only a resource that is a plain file on disk, not a jar entry, gives a usable file.
			// The URI decodes escapes such as %20.
			return new File(URI.create(resource.toString()));
		}
	}
	/**
	 * Resolves against the working directory and does not check existence, so the returned File
	 * may not exist; run logs this for W5D_1000.dat.
	 */
	public File getFileFromResourcesFolder(String fileName) {
		return new File("resources/"+fileName);
	}
	
}

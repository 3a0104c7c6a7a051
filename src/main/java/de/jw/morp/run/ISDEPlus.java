/*
 * Runs an evolutionary multi-objective algorithm on jMetal's component-based base class, with its
 * own generation loop in run. Each generation, binary tournaments fill a mating pool, and the base
 * class's reproduction and evaluation turn it into offspring, which are pooled with the parents.
 * computeDistance gives each pooled solution a density value computed on normalised copies,
 * getRanks turns those values into distinct integer ranks, and the lowest ranks survive. Both
 * results are also stored on the solutions as attributes, keyed by SDE.class and by the
 * algorithm's class. getRanks expects the value array that computeDistance returned for the same
 * list in the same order.
 */
package de.jw.morp.run;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import de.jw.morp.problem.MorpProblem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.rank.Min;
import org.uma.jmetal.auto.algorithm.ComponentBasedEvolutionaryAlgorithm;
import org.uma.jmetal.component.densityestimator.impl.CrowdingDistanceDensityEstimator;
import org.uma.jmetal.component.densityestimator.DensityEstimator;
import org.uma.jmetal.component.evaluation.Evaluation;
import org.uma.jmetal.component.evaluation.impl.SequentialEvaluation;
import org.uma.jmetal.component.initialsolutioncreation.InitialSolutionsCreation;
import org.uma.jmetal.component.initialsolutioncreation.impl.RandomSolutionsCreation;
import org.uma.jmetal.component.ranking.Ranking;
import org.uma.jmetal.component.ranking.impl.FastNonDominatedSortRanking;
import org.uma.jmetal.component.replacement.Replacement;
import org.uma.jmetal.component.replacement.impl.RankingAndDensityEstimatorReplacement;
import org.uma.jmetal.component.selection.MatingPoolSelection;
import org.uma.jmetal.component.selection.impl.NaryTournamentMatingPoolSelection;
import org.uma.jmetal.component.termination.Termination;
import org.uma.jmetal.component.variation.impl.CrossoverAndMutationVariation;
import org.uma.jmetal.operator.crossover.CrossoverOperator;
import org.uma.jmetal.operator.mutation.MutationOperator;
import org.uma.jmetal.operator.selection.SelectionOperator;
import org.uma.jmetal.operator.selection.impl.BinaryTournamentSelection;
import org.uma.jmetal.problem.Problem;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.comparator.MultiComparator;
import org.uma.jmetal.util.comparator.ObjectiveComparator;
import org.uma.jmetal.util.observable.impl.DefaultObservable;

public class ISDEPlus<S extends Solution<?>> extends ComponentBasedEvolutionaryAlgorithm<S> {

  /**
   * Constructor
   */
  public ISDEPlus(Evaluation<S> evaluation,
                   InitialSolutionsCreation<S> initialPopulationCreation,
                   Termination termination,
                   MatingPoolSelection<S> selection,
                   CrossoverAndMutationVariation<S> variation,
                   RankingAndDensityEstimatorReplacement<S> replacement) {
    // Takes ready-made components and passes the name NSGA-II to the base class.
    super("NSGA-II", evaluation, initialPopulationCreation, termination, selection, variation, replacement);
  }

  /**
   * Constructor
   */
  @SuppressWarnings("unchecked")
  public ISDEPlus(Problem<S> problem, int populationSize, int offspringPopulationSize,
                   CrossoverOperator<S> crossoverOperator, MutationOperator<S> mutationOperator,
                   Termination termination, Ranking<S> ranking) {

    // Fills the base-class fields directly; name must be set before the observable is built from
    // it.
    name = "NSGA-II";
    this.problem = problem;
    this.observable = new DefaultObservable<>(name);
    attributes = new HashMap<>();

    DensityEstimator<S> densityEstimator = new CrowdingDistanceDensityEstimator<>() ;
    createInitialPopulation = new RandomSolutionsCreation<>(problem, populationSize) ;
    // Replacement ranks first and then uses crowding distance, removing the surplus in one shot.
    replacement = new RankingAndDensityEstimatorReplacement<>(ranking, densityEstimator, Replacement.RemovalPolicy.oneShot) ;
    variation = new CrossoverAndMutationVariation<>(offspringPopulationSize, crossoverOperator, mutationOperator);
    // variation must already exist here, because the tournament's pool size is read from it;
    // tournaments have size 2 and compare with SDEComparator alone.
    selection = new NaryTournamentMatingPoolSelection<>(2, variation.getMatingPoolSize(), new MultiComparator(Arrays.asList(new SDEComparator<S>()))) ;
    this.termination = termination;

    evaluation = new SequentialEvaluation<>(problem);
    archive = null;
  }

  /**
   * Constructor
   */
  public ISDEPlus(Problem<S> problem, int populationSize, int offspringPopulationSize,
                   CrossoverOperator<S> crossoverOperator, MutationOperator<S> mutationOperator,
                   Termination termination) {
    // Uses fast non-dominated sorting as the default ranking.
    this(problem, populationSize, offspringPopulationSize, crossoverOperator, mutationOperator, termination, new FastNonDominatedSortRanking<>());
  }

    @Override
    public void run() {

        // This operator, built from SDEComparator, fills the mating pool in every generation of
        // this loop.
        BinaryTournamentSelection<S> sBinaryTournamentSelection = new BinaryTournamentSelection<>(new SDEComparator<S>());
        this.population = createInitialPopulation();
        this.population = evaluatePopulation(this.population);
        // Stores the density value and rank on every initial solution before the first tournament;
        // the returned rank list is not needed here.
        getRanks(this.population, computeDistance(this.population));
        this.initProgress();
        while (!isStoppingConditionReached()) {
            List<S> matingPopulation = this.select(this.population, sBinaryTournamentSelection);
            List<S> offspringPopulation = reproduction(matingPopulation);
            offspringPopulation = this.evaluatePopulation(offspringPopulation);
            List<S> toChooseFrom = new ArrayList<>(this.population);
            // An unchanged parent comes back as the same object; it stands in toChooseFrom once.
            for (S offspring : offspringPopulation) {
                if (toChooseFrom.stream().noneMatch(solution -> solution == offspring)) {
                    toChooseFrom.add(offspring);
                }
            }
            double[] distances = computeDistance(toChooseFrom);
            // The next population is the population-size solutions of lowest rank.
            List<Integer> ranks = getRanks(toChooseFrom, distances);
            // Sorts candidate indices by rank and keeps the first population-size ones, so the
            // size stays constant; for ranks [2, 0, 3, 1] and a population of 2, indices 1 and 3
            // survive, in that order.
            this.population = IntStream.range(0, toChooseFrom.size()).boxed().sorted(Comparator.comparing(ranks::get))
                    .limit(this.population.size()).map(toChooseFrom::get).collect(Collectors.toList());
            this.updateProgress();
        }
    }

  /**
   * Calls the operator once per mating-pool slot, each call independent, so one solution can be
   * picked several times; the population size only sets the list's initial capacity.
   */
  protected List<S> select(List<S> population, SelectionOperator<List<S>, S> selectionOperator) {
    List<S> matingPopulation = new ArrayList<>(population.size());
    for (int i = 0; i < this.variation.getMatingPoolSize(); i++) {
      S solution = selectionOperator.execute(population);
      matingPopulation.add(solution);
    }

    return matingPopulation;
  }

  /**
   * The tree keys keep the values in ascending order, and the linked value lists keep equal values
   * in list order, so ranks run from 0 to n-1 with 0 for the smallest value; values [0.9, 0.0,
   * 0.9, 0.5] give [2, 0, 3, 1]. values needs at least pop.size() entries.
   */
  public List<Integer> getRanks(List<S> pop, double[] values) {
    ListMultimap<Double, S> solutionsByValue = MultimapBuilder.treeKeys().linkedListValues().build();
    int count = 0;

    for(int i = 0; i< pop.size(); i++) {
        S solution = pop.get(i);
        double val = values[i];
        solutionsByValue.put(val, solution);
    }

    List<Integer> ranks  = new ArrayList<Integer>();
    for (Double value : solutionsByValue.keySet()) {

        List<S> sols = solutionsByValue.get(value);
        for (S sol : sols) {
            // count runs across all keys, so every entry gets a distinct rank; an object listed
            // twice would read back only its later rank at both positions.
            sol.setAttribute(this.getClass(), count++);

        }
    }

    for(S sol : pop){
        // Read back in pop order, so ranks.get(i) belongs to pop.get(i).
        ranks.add((Integer)sol.getAttribute(this.getClass()));
    }

    return ranks;
  }

    // This method normalises an input solution using the max and min values of the objectives
    private List<S> normaliseSolutions(List<S> res) {
        int objectives = res.get(0).getNumberOfObjectives();
        double[] mins = new double[objectives];
        double[] maxs = new double[objectives];

        // get the minimum and maximum value for each objective
        for (int i = 0; i < objectives; i++) {
            ObjectiveComparator objectiveComparator = new ObjectiveComparator(i);
            List<Solution> front = new ArrayList<>(res);
            // After sorting on objective i, the first and last solutions supply that objective's
            // min and max.
            front.sort(objectiveComparator);
            double minObjective = front.get(0).getObjective(i);
            double maxObjective = front.get(front.size() - 1).getObjective(i);
            mins[i] = minObjective;
            maxs[i] = maxObjective;
        }

        // normalise the objectives of all solutions in the front.
        for (int i = 0; i < objectives; i++) {
            for (int j = 0; j < res.size(); j++) {
                S pathSolution = res.get(j);
                // Maps each objective from its own [min, max] range onto 0 to 1 via
                // MorpProblem.map; a NaN result is stored as 1.
                double nValue = MorpProblem.map(pathSolution.getObjective(i), mins[i], maxs[i], 0,1);
                if (Double.isNaN(nValue)) {
                    nValue = 1;
                }
                pathSolution.setObjective(i, nValue);
            }

        }
        return res;
    }

    /**
     * Gives each solution exp(-d), where d is its smallest shifted distance to the solutions
     * before it in ascending order of mean normalised objective. The solution with the lowest mean
     * has none before it and keeps 0. Lower values mean greater distance, so after getRanks the
     * lowest-mean solution and then the most distant ones come first. An empty population fails at
     * get(0).
     */
    public double [ ] computeDistance(List<S> population){

        double[] DistanceValue = new double[population.size()];
        int N = population.size();
        int M = population.get(0).getNumberOfObjectives();

        // create a copy of the population
        List<S> copy = new ArrayList<>(population.size());

        for (int i = 0; i< population.size(); i++)
        {
            // Normalising copies leaves the population's own objectives unchanged.
            copy.add(i, (S) population.get(i).copy());
        }

        List <S> normalisedPop = normaliseSolutions(copy);      // normalise the copied population

        // calculate the mean of objectives for each solution
        List<Double> means = new ArrayList<>();
        Mean mean = new Mean();

        for (S solution : normalisedPop)
        {
            means.add(mean.evaluate(solution.getObjectives()));
        }

        // Positions of the solutions in ascending order of their means, ties in list order:
        // ranks.get(j) is the solution of rank j.
        List<Integer> ranks = IntStream.range(0, N).boxed().sorted(Comparator.comparingDouble(means::get)).collect(Collectors.toList());

        // measure the diversity of solutions with SDE
        for (int j = 1; j < N; j++)
        {
            List<S> first = new ArrayList<>();

            // collect the solutions to compare the current solution with
            for (int i = 0 ; i <= j-1; i++)
            {
                first.add(normalisedPop.get(ranks.get(i)));
            }

            S secondSol = normalisedPop.get(ranks.get(j));
            List<S> second = new ArrayList<>();

            // pair the current solution with each collected solution
            for (int i = 0; i <= j-1; i++)
            {
                second.add(secondSol);
            }

            double [][] maxes = new double[first.size()][M];

            for (int i = 0; i < first.size(); i++)
            {
                for (int k =0; k < M; k++)
                {
                    // Each earlier objective below the current one is raised to the current value,
                    // so only objectives where the earlier solution is larger add to the distance.
                    maxes[i][k] = Math.max(first.get(i).getObjective(k), second.get(i).getObjective(k));
                }
            }

            double [] DistanceArray = new double[j];

            for (int i =0; i < j ; i++)
            {
                // The loop below overwrites all j entries, and j is at least 1, so Min only ever
                // sees finite numbers.
                DistanceArray[i] = Double.POSITIVE_INFINITY;
            }

            for (int i =0; i < j; i++)
            {
                EuclideanDistance euclideanDistance = new EuclideanDistance();
                double ed = euclideanDistance.compute(maxes[i],normalisedPop.get(ranks.get(j)).getObjectives());
                // Example with M = 2: current (0.2, 0.6) and earlier (0.5, 0.4) give shifted (0.5,
                // 0.6), distance 0.3, stored as 0.15; an earlier solution that is nowhere larger
                // gives 0.
                DistanceArray[i] = ed / M;
            }

            Min min = new Min();
            double Distance = min.evaluate(DistanceArray);
            // exp(-Distance) lies in (0, 1]; 0.15 gives about 0.861, and 0 gives 1, the highest
            // value and therefore the last ranks.
            DistanceValue[ranks.get(j)] = Math.exp(-Distance);

        }

        // Set the diversity distances as the attributes to the population
        for (int i = 0; i < DistanceValue.length; i++)
        {
            // The values are set on the original solutions, not on the normalised copies.
            population.get(i).setAttribute(SDE.class, DistanceValue[i]);
        }

        return DistanceValue;
    }
}

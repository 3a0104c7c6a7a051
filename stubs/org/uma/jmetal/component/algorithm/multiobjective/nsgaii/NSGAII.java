/*
 * STAND-IN. No served jMetal jar holds a component-based NSGA-II under this name with this
 * constructor; MorpRunner imports it here. This small replacement is written from its callers on
 * jMetal 5.10's ComponentBasedEvolutionaryAlgorithm: random initial population, binary tournament
 * on non-dominated rank and then crowding distance, crossover and mutation, and ranking and
 * crowding replacement of parents plus offspring.
 */
package org.uma.jmetal.component.algorithm.multiobjective.nsgaii;

import java.util.HashMap;

import org.uma.jmetal.auto.algorithm.ComponentBasedEvolutionaryAlgorithm;
import org.uma.jmetal.component.densityestimator.DensityEstimator;
import org.uma.jmetal.component.densityestimator.impl.CrowdingDistanceDensityEstimator;
import org.uma.jmetal.component.evaluation.impl.SequentialEvaluation;
import org.uma.jmetal.component.initialsolutioncreation.impl.RandomSolutionsCreation;
import org.uma.jmetal.component.ranking.Ranking;
import org.uma.jmetal.component.ranking.impl.FastNonDominatedSortRanking;
import org.uma.jmetal.component.replacement.Replacement;
import org.uma.jmetal.component.replacement.impl.RankingAndDensityEstimatorReplacement;
import org.uma.jmetal.component.selection.impl.NaryTournamentMatingPoolSelection;
import org.uma.jmetal.component.termination.Termination;
import org.uma.jmetal.component.variation.impl.CrossoverAndMutationVariation;
import org.uma.jmetal.operator.crossover.CrossoverOperator;
import org.uma.jmetal.operator.mutation.MutationOperator;
import org.uma.jmetal.problem.Problem;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.Preference;
import org.uma.jmetal.util.observable.impl.DefaultObservable;

@SuppressWarnings("serial")
public class NSGAII<S extends Solution<?>> extends ComponentBasedEvolutionaryAlgorithm<S> {

  public NSGAII(Problem<S> problem, int populationSize, int offspringPopulationSize,
      CrossoverOperator<S> crossoverOperator, MutationOperator<S> mutationOperator,
      Termination termination) {
    name = "NSGA-II";
    this.problem = problem;
    this.observable = new DefaultObservable<>(name);
    attributes = new HashMap<>();

    Ranking<S> ranking = new FastNonDominatedSortRanking<>();
    DensityEstimator<S> densityEstimator = new CrowdingDistanceDensityEstimator<>();
    Preference<S> preferenceForReplacement = new Preference<>(ranking, densityEstimator);

    createInitialPopulation = new RandomSolutionsCreation<>(problem, populationSize);
    replacement = new RankingAndDensityEstimatorReplacement<>(preferenceForReplacement, Replacement.RemovalPolicy.oneShot);
    variation = new CrossoverAndMutationVariation<>(offspringPopulationSize, crossoverOperator, mutationOperator);
    // The tournament ranks the population itself where the replacement has not done so yet.
    selection = new NaryTournamentMatingPoolSelection<>(2, variation.getMatingPoolSize(),
        new Preference<>(ranking, densityEstimator, preferenceForReplacement));
    this.termination = termination;
    evaluation = new SequentialEvaluation<>(problem);
  }
}

/*
 * Creates the initial population for a large graph. It computes one start-to-end path with
 * getCHPath, mutates it, then adds mutated copies of it to a set until the requested number of
 * distinct solutions exists. Because the set removes duplicates, the operator must be able to
 * produce enough different paths, or the loop never ends.
 */
package de.jw.morp.run.realmap;

import de.jw.morp.problem.MorpEdge;
import de.jw.morp.problem.MorpGraph;
import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.PathSolution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.uma.jmetal.component.initialsolutioncreation.InitialSolutionsCreation;
import org.uma.jmetal.operator.mutation.MutationOperator;
import org.uma.jmetal.problem.Problem;

public class LargeGraphInitialPopulationGeneration<S extends PathSolution>
implements InitialSolutionsCreation<PathSolution>{
  private final Problem<S> problem;
  private final int numberOfSolutionsToCreate;
  private final Graph<MorpNode, MorpEdge> graph;
  private final MorpNode start;
  private final MorpNode end;
  private final MutationOperator<S> mutationOperator;
  
  public LargeGraphInitialPopulationGeneration(Problem<S> problem, int numberOfSolutionsToCreate,
                                    Graph<MorpNode, MorpEdge> graph, MorpNode start, MorpNode end, MutationOperator<S> mutationOperator) {
        this.problem = problem;
        this.graph = graph;
        this.start = start;
        this.end = end;
        this.mutationOperator = mutationOperator;
        this.numberOfSolutionsToCreate = numberOfSolutionsToCreate;
    }
  

  @Override
  @SuppressWarnings("unchecked")
  public List<PathSolution> create() {
    Set<PathSolution> solutionList = new HashSet<>(this.numberOfSolutionsToCreate);

    // The graph must actually be a MorpGraph for this cast to work.
    GraphPath<MorpNode, MorpEdge> firstPath = ((MorpGraph) graph).getCHPath(start,end);

    PathSolution pathSolution = new PathSolution(firstPath, problem.getNumberOfObjectives());
    // The return value is discarded here, so the base path changes only if the operator modifies
    // its argument in place.
    mutationOperator.execute((S) pathSolution);

    while (solutionList.size() < numberOfSolutionsToCreate) {
      solutionList.add(mutationOperator.execute((S) pathSolution.copy()));
    }

    // The order of the list follows HashSet iteration, not the order in which solutions were
    // created.
    return new ArrayList<>(solutionList);
  }
}

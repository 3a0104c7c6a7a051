/*
 * Holds one candidate route as a jgrapht walk and mirrors its vertices into the solution's
 * variable list, so both views show the same node sequence. Every path change goes through
 * setPath, which verifies the walk, resizes the variables and copies the vertices in order;
 * deleteLoops and copy build new walks and hand them to that route. evalme sums per-edge and
 * per-turn costs of the current path in calcObjective and stores them at the objective indices
 * given by a mapping.
 */
package de.jw.morp.problem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import de.jw.morp.problem.MorpProblem.Objective;
import de.jw.morp.problem.MorpProblem.ProblemType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.GraphPath;
import org.jgrapht.graph.GraphWalk;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.solution.sequencesolution.SequenceSolution;

public class PathSolution extends DynamicAbstractSolution<MorpNode> implements SequenceSolution<MorpNode> {

    private static final Logger log = LogManager.getLogger(PathSolution.class);
    private GraphPath<MorpNode, MorpEdge> path;

    public GraphPath<MorpNode, MorpEdge> getPath() {
        return path;
    }

    public PathSolution(GraphPath<MorpNode, MorpEdge> path, int numberOfObjectives) {
        super(path.getVertexList().size(), numberOfObjectives);
        this.setPath(path);
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public Solution<MorpNode> copy() {
        // The copy gets a new walk over a copied vertex list with weight 1, so later path changes
        // on one solution leave the other alone; objective values are copied index by index.
        Solution<MorpNode> copy = new PathSolution(
                new GraphWalk<>(this.getGraph(), new ArrayList<>(path.getVertexList()), 1), this.getNumberOfObjectives());
        for (int i = 0; i < this.getNumberOfObjectives(); i++) {
            copy.setObjective(i, this.getObjective(i));
        }
        return copy;
    }

    public MorpGraph getGraph() {
        return (MorpGraph) path.getGraph();
    }

    public void deleteLoops() {
        List<MorpNode> subList = Collections.synchronizedList(new ArrayList<>(path.getVertexList()));
        List<MorpNode> end = Collections.synchronizedList(new ArrayList<>());

        // After a node is added, i jumps to that node's last occurrence, cutting everything
        // between its first and last visit. For A B C B D: A is added, B is added and i jumps to
        // the second B, then D is added, giving A B D.
        for (int i = 0; i < subList.size(); i = subList.lastIndexOf(subList.get(i)), i++) {
            end.add(subList.get(i));
        }

        GraphWalk<MorpNode, MorpEdge> pathWOLoops = new GraphWalk<>(getGraph(), end, 1);
        this.setPath(pathWOLoops);
    }

    public void verifyPath() {
        ((GraphWalk<MorpNode, MorpEdge>) path).verify();
    }

    public void setPath(GraphPath<MorpNode, MorpEdge> path) {
        ((GraphWalk<MorpNode, MorpEdge>) path).verify();
        this.path = path;
        this.setNewVariableSize(path.getVertexList().size());

        // Variable i is set to vertex i after the resize, keeping getVariables and
        // getNumberOfVariables in step with the path.
        for (int i = 0; i < path.getVertexList().size(); i++) {
            this.setVariable(i, path.getVertexList().get(i));
        }
    }

    @Override
    public int getNumberOfVariables() {
        return this.getVariables().size();
    }

    /**
     * Only objectives that calcObjective put into its map are written; a path that never climbs
     * yields no ASCENT entry, so that objective keeps its former value.
     */
    public void evalme(HashMap<Objective, Integer> objectiveMapping, ProblemType type) {
        HashMap<Objective, Double> results = this.calcObjective(new ArrayList<>(objectiveMapping.keySet()), type);
        for (Objective objective : results.keySet()) {
            double objectiveValue = results.get(objective);
            this.setObjective(objectiveMapping.get(objective), objectiveValue);
        }
    }

    private HashMap<Objective, Double> calcObjective(List<Objective> objectives, ProblemType type) {
        HashMap<Objective, Double> result = new HashMap<>();

        for (MorpEdge me : path.getEdgeList()) {
            MorpNode source = getGraph().getEdgeSource(me);
            MorpNode target = getGraph().getEdgeTarget(me);
            double length = me.getProperty(MorpEdge.MorpEdgeProperty.LENGTH);

            // Only positive height changes add up: heights 10, 15, 12, 20 give 5 + 8 = 13.
            if (objectives.contains(Objective.ASCENT)) {
                double tempAscent = target.getProperty(MorpNode.MorpNodeProperty.HEIGHT)
                        - source.getProperty(MorpNode.MorpNodeProperty.HEIGHT);
                if (tempAscent > 0) {
                    result.put(Objective.ASCENT, result.getOrDefault(Objective.ASCENT, 0.0) + tempAscent);
                }
            }

            if (objectives.contains(Objective.LENGTH)) {
                result.put(Objective.LENGTH, result.getOrDefault(Objective.LENGTH, 0.0) + length);
            }

            if (objectives.contains(Objective.TIME)) {
                double time = me.getProperty(MorpEdge.MorpEdgeProperty.TIME);
                result.put(Objective.TIME, result.getOrDefault(Objective.TIME, 0.0) + time);
            }

            if (objectives.contains(Objective.ACCIDENTS)) {
                double toBeAdded;
                // Wechsel des Knotentyps + 2
                if (source.getNodeType() != target.getNodeType()) {
                    toBeAdded = 2;
                    // Stadt -> Stadt + 3
                } else if (source.getNodeType() == MorpNode.MorpNodeType.CITY
                        && target.getNodeType() == MorpNode.MorpNodeType.CITY) {
                    toBeAdded = 3;
                    // Land -> Land + 1
                } else if (source.getNodeType() == MorpNode.MorpNodeType.COUNTRY
                        && target.getNodeType() == MorpNode.MorpNodeType.COUNTRY) {
                    toBeAdded = 1;
                    // sonst + 0.2
                } else {
                    toBeAdded = 0.2;
                }
                result.put(Objective.ACCIDENTS, result.getOrDefault(Objective.ACCIDENTS, 0.0) + toBeAdded);
            }
        }

        // Only BENCHMARK problems get a SMOOTHNESS value. getLength is the edge count, so i runs
        // over the inner vertices and adds each one's angle between predecessor and successor; a
        // two-node path adds no entry.
        if (objectives.contains(Objective.SMOOTHNESS)) {
            // Smoothness nur im Benchmarkfall
            if ((type != ProblemType.REALMAP)) {
                if (type == ProblemType.BENCHMARK) {
                    MorpNode pred = path.getStartVertex();
                    List<MorpNode> nodeList = path.getVertexList();
                    for (int i = 1; i < path.getLength(); i++) {
                        MorpNode o = nodeList.get(i);
                        double degrees = o.angleBetweenNodes(pred, nodeList.get(i + 1));
                        result.put(Objective.SMOOTHNESS, result.getOrDefault(Objective.SMOOTHNESS, 0.0) + degrees);
                        pred = o;
                    }
                }
            }
        }

        return result;
    }
}

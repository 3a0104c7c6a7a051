/*
 * Crosses two paths into two children by swapping segments between the nodes they share. execute
 * runs the operator with the set probability and otherwise returns the parents. doCrossover calls
 * deleteLoops on both parents, collects their common nodes in mom's order and draws interior
 * common nodes as cut points. It then gives each child segments from dad and mom in turn. Both
 * children end with dad's last node and have deleteLoops called on them.
 */
package de.jw.morp.problem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.graph.GraphWalk;
import org.uma.jmetal.operator.crossover.CrossoverOperator;
import org.uma.jmetal.util.JMetalException;
import org.uma.jmetal.util.pseudorandom.JMetalRandom;

public class PathCrossover implements CrossoverOperator<PathSolution> {

    private final JMetalRandom randomNumberGenerator;

    private static final Logger log = LogManager.getLogger(PathCrossover.class);

    private double probability;

    /**
     * Upper limit on cut points per crossover; fewer are used when the parents share fewer
     * interior nodes.
     */
    private int crossovers;

    public PathCrossover(double prob, int crossovers) {
        this.randomNumberGenerator = JMetalRandom.getInstance();

        this.probability = prob;
        this.crossovers = crossovers;
    }


    @Override
    public List<PathSolution> execute(List<PathSolution> source) {
        if (getNumberOfRequiredParents() != source.size()) {
            throw new JMetalException(
                    "Point Crossover requires + "
                            + this.getNumberOfRequiredParents()
                            + " parents, but got "
                            + source.size());
        }

        // The parents are crossed with probability prob; otherwise the input list itself is
        // returned as the children.
        if (randomNumberGenerator.nextDouble() < probability) {
            return doCrossover(source);
        }
        return source;
    }

    private List<PathSolution> doCrossover(List<PathSolution> source) {

        PathSolution mom = source.get(0);
        mom.deleteLoops();
        PathSolution dad = source.get(1);
        dad.deleteLoops();

        List<MorpNode> momsCoordinates = mom.getVariables();
        List<MorpNode> dadsCoordinates = dad.getVariables();

        List<MorpNode> copyNodes = new LinkedList<>(momsCoordinates);
        copyNodes.retainAll(
                dadsCoordinates); // does not work when objects are not equal (same object twice)
        List<MorpNode> commonNodes = new LinkedList<>(copyNodes);

        assert commonNodes.size() >= 2;

        // The first and last common nodes are never cut points, so at most size - 2 cuts are
        // possible. With common nodes [S, a, b, E] and crossovers 5, crossoverCount becomes 2.
        int crossoverCount = crossovers;
        if (commonNodes.size() - 2 < crossoverCount)
            crossoverCount = commonNodes.size() - 2;

        // no crossover point, reproduction
        if (commonNodes.size() < 3) {
            return source;
        }

        // minus begin and end node:
        List<MorpNode> nodesToBeChoosenFrom = commonNodes.subList(1, commonNodes.size() - 1);

        // Orders cut points by their position in commonNodes, so iteration follows path order. A
        // node drawn twice adds nothing, and the loop keeps drawing until it has enough distinct
        // points.
        TreeSet<MorpNode> crossoverPointsSet =
                new TreeSet<>(
                        new Comparator<MorpNode>() {
                            @Override
                            public int compare(MorpNode o1, MorpNode o2) {
                                return commonNodes.indexOf(o1) - commonNodes.indexOf(o2);
                            }
                        });

        // draw k points to do crossover
        while (crossoverPointsSet.size() < crossoverCount) {

            crossoverPointsSet.add(
                    nodesToBeChoosenFrom.get(
                            randomNumberGenerator.nextInt(0, nodesToBeChoosenFrom.size() - 1)));
        }

        List<MorpNode> crossoverPoints = new ArrayList<>(crossoverPointsSet);
        // Adding the last common node as a final cut makes sure the stretch before it is also
        // handed out.
        crossoverPoints.add(commonNodes.get(commonNodes.size() - 1));

        boolean swap = false;

        List<MorpNode> girlsNodes = new LinkedList<>();
        List<MorpNode> boysNodes = new LinkedList<>();

        int oldIndexGirl = -1;
        int oldIndexBoy = -1;

        // At each cut, each child takes one parent's slice from the previous cut's index (0 for
        // the first cut) up to, but not including, this cut's index. The boy starts with dad and
        // the girl with mom, and the parents switch at every cut. With cuts [a, E], the boy is dad
        // up to a, then mom from a up to E, then E.
        for (MorpNode mn : crossoverPoints) {
            int indexGirl = momsCoordinates.lastIndexOf(mn);
            int indexBoy = dadsCoordinates.lastIndexOf(mn);

            // A cut that comes before the previous cut in either parent is skipped, and the
            // previous indices are kept. The catch handles the AssertionError when assertions are
            // enabled; the check after it handles the same case when they are disabled.
            try {
                assert oldIndexBoy < indexBoy;
                assert oldIndexGirl < indexGirl;
            } catch (AssertionError error) {
                continue;
            }

            if (oldIndexBoy > indexBoy || oldIndexGirl > indexGirl) {
                continue;
            }

            if (!swap) {
                boysNodes.addAll(
                        dadsCoordinates.subList(oldIndexBoy == -1 ? 0 : oldIndexBoy, indexBoy));
                girlsNodes.addAll(
                        momsCoordinates.subList(oldIndexGirl == -1 ? 0 : oldIndexGirl, indexGirl));

            } else {
                boysNodes.addAll(
                        momsCoordinates.subList(oldIndexGirl == -1 ? 0 : oldIndexGirl, indexGirl));
                girlsNodes.addAll(
                        dadsCoordinates.subList(oldIndexBoy == -1 ? 0 : oldIndexBoy, indexBoy));
            }
            swap = !swap;
            oldIndexBoy = indexBoy;
            oldIndexGirl = indexGirl;
        }

        // Each slice stops before its cut's index, so neither child has the final node yet; both
        // children receive dad's last node.
        boysNodes.add(dadsCoordinates.get(dadsCoordinates.size() - 1));
        girlsNodes.add(dadsCoordinates.get(dadsCoordinates.size() - 1));

        List<PathSolution> result = new ArrayList<>();
        PathSolution girl =
                new PathSolution(
                        new GraphWalk<>(mom.getGraph(), girlsNodes, 1.0d), mom.getNumberOfObjectives());
        girl.deleteLoops();

        PathSolution boy =
                new PathSolution(
                        new GraphWalk<>(dad.getGraph(), boysNodes, 1.0d), dad.getNumberOfObjectives());
        boy.deleteLoops();


        result.add(girl);

        result.add(boy);

        return result;
    }

    @Override
    public double getCrossoverProbability() {
        return this.probability;
    }

    @Override
    public int getNumberOfRequiredParents() {
        return 2;
    }

    @Override
    public int getNumberOfGeneratedChildren() {
        return 2;
    }
}

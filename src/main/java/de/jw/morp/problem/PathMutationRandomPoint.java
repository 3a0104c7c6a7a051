/*
 * Mutates a path solution in place by swapping a random stretch of its loop-free node list for a
 * detour through a nearby node that is not yet on the path. execute draws against the probability
 * and calls doMutation. doMutation picks the stretch, searches the graph's R-tree around a node
 * inside it, and asks the graph for random paths from the stretch's first node to a candidate and
 * from the candidate to its last node. Both paths are spliced between the kept prefix and suffix
 * and become the solution's new path.
 */
package de.jw.morp.problem;

import com.github.davidmoten.rtree2.Entry;
import com.github.davidmoten.rtree2.geometry.Geometries;
import com.github.davidmoten.rtree2.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.GraphPath;
import org.jgrapht.graph.GraphWalk;
import org.uma.jmetal.operator.mutation.MutationOperator;
import org.uma.jmetal.util.pseudorandom.JMetalRandom;

public class PathMutationRandomPoint implements MutationOperator<PathSolution> {
    private static final Logger log = LogManager.getLogger(PathMutationRandomPoint.class);
    private double probability;
    private JMetalRandom randomGenerator;
    /**
     * When false, candidates must lie down-right of the stretch's first node and up-left of its
     * last; when true, every node the R-tree search returns is a candidate.
     */
    private boolean backtracking;

    public void setRealMap(boolean realMap) {
        this.realMap = realMap;
    }

    /**
     * Selects the geographic R-tree and a lon/lat search with radius 0.01 instead of the x/y tree
     * with radius 2.
     */
    private boolean realMap = false;

    public PathMutationRandomPoint(double prob, boolean backtracking) {
        this.probability = prob;
        this.randomGenerator = JMetalRandom.getInstance();
        this.backtracking = backtracking;
    }

    @Override
    public PathSolution execute(PathSolution source) {
        if (this.randomGenerator.nextDouble() < this.probability) {
            return doMutation(source);
        }

        return source;
    }

    private PathSolution doMutation(PathSolution source) {
        // Runs before the variables are read, so even an unchanged return leaves the source
        // without loops.
        source.deleteLoops();

        MorpGraph graph = source.getGraph();
        List<MorpNode> result = new LinkedList<>();
        List<MorpNode> variables = source.getVariables();
        // A path of three nodes or fewer has no segment to replace, so it stays as it is.
        if (variables.size() <= 3) {
            return source;
        }

        // start and end bound the replaced stretch, and start is at least 1, so the first node is
        // always kept. For 8 nodes pfadAbstand is 4, start is drawn with bounds 1 and 4 and end
        // with bounds start+1 and start+3, so start 4 lets end reach index 7, the last node.
        int pfadAbstand = variables.size() / 2;
        int start = this.randomGenerator.nextInt(1, variables.size() - pfadAbstand);
        int end = this.randomGenerator.nextInt(start + 1, start + pfadAbstand - 1);
        MorpNode o1 = variables.get(start);
        MorpNode o2 = variables.get(end);
        // The search centre comes from indices start to end−1; with 4 nodes end is start+1, the
        // bound is 0 and the centre is o1 itself.
        MorpNode randomPoint2 = variables.subList(start, end).get(this.randomGenerator.nextInt(0, end - start - 1));

        List<MorpNode> neighbourHood = new ArrayList<>();

        Iterable<Entry<MorpNode, Point>> it;
        if (!realMap) {
            it = graph.getrTree().search(Geometries.point(randomPoint2.getX(), randomPoint2.getY()), 2);
        } else {

            it = graph.getrTree(true).search(Geometries.pointGeographic(randomPoint2.getLon(), randomPoint2.getLat()),
                    0.01);
        }
        Iterator<Entry<MorpNode, Point>> iterator = it.iterator();
        iterator.forEachRemaining(entry -> {
            MorpNode mn = entry.value();
            if (!this.backtracking) {
                if (mn.isDownRightOf(o1) && mn.isUpLeftOf(o2)) {
                    neighbourHood.add(entry.value());
                }
            } else {
                neighbourHood.add(entry.value());
            }
        });

        // Nodes already on the path are removed, so the detour's middle node is always new to the
        // path.
        List<MorpNode> neighbourCopy = new ArrayList<>(neighbourHood);
        neighbourCopy.retainAll(variables);
        neighbourHood.removeAll(neighbourCopy);

        if (neighbourHood.size() == 0) {
            return source;
        }

        GraphPath<MorpNode, MorpEdge> gp1 = null;
        GraphPath<MorpNode, MorpEdge> gp2 = null;

        Collections.shuffle(neighbourHood);

        // The loop stops at the first shuffled candidate for which both partial paths exist; if
        // none works, gp1 or gp2 is null afterwards.
        for (MorpNode randomPoint : neighbourHood) {
            // Weg teil 1 und 2 zurückgeben
            gp1 = graph.getRandomPathAssured(o1, randomPoint);
            gp2 = graph.getRandomPathAssured(randomPoint, o2);
            if (gp1 != null && gp2 != null) {
                break;
            }
        }

        if (gp1 == null || gp2 == null) {
            // dann alles beim alten lassen
            return source;
        }
        ((GraphWalk<MorpNode, MorpEdge>) gp1).verify();
        ((GraphWalk<MorpNode, MorpEdge>) gp2).verify();

        // Prefix up to start−1, then gp1 from o1, then gp2 without its first node (the candidate,
        // already ending gp1), then the suffix after o2.
        result.addAll(variables.subList(0, start));
        result.addAll(gp1.getVertexList());
        // erstes und letztes element sind die gleichen
        result.addAll(gp2.getVertexList().subList(1, gp2.getVertexList().size()));
        result.addAll(variables.subList(end + 1, variables.size()));

        source.setPath(new GraphWalk<MorpNode, MorpEdge>(graph, result, 1));
        // The detour may revisit nodes kept in the prefix or suffix; deleteLoops cuts those cycles
        // out.
        source.deleteLoops();
        return source;
    }

    public double getMutationProbability() {
        return probability;
    }

}

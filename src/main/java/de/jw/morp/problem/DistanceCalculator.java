/*
 * Contract for a numeric distance between two paths of MorpNode and MorpEdge.
 */
package de.jw.morp.problem;

import org.jgrapht.GraphPath;

public interface DistanceCalculator {

	double calculateDistance(GraphPath<MorpNode, MorpEdge> path1, GraphPath<MorpNode, MorpEdge> path2);
}

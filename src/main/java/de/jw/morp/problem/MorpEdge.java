/*
 * Graph edge carrying an optional id and a map of numeric SPEED, LENGTH and TIME values, which
 * MorpEdgeProvider fills in during import.
 */
package de.jw.morp.problem;

import java.util.HashMap;

import org.jgrapht.graph.DefaultWeightedEdge;

public class MorpEdge extends DefaultWeightedEdge {

	private String id;

	public enum MorpEdgeProperty {
		SPEED,
		LENGTH,
		TIME
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private HashMap<MorpEdgeProperty, Double> edgePropertyMap;

	public MorpEdge() {
		edgePropertyMap = new HashMap<>();
	}

	/**
	 * The stored value is unboxed, so reading a property that was never set throws
	 * NullPointerException.
	 */
	public double getProperty(MorpEdgeProperty mep) {
		return edgePropertyMap.get(mep);
	}

	public Double setProperty(MorpEdgeProperty mep, double value) {
		return edgePropertyMap.put(mep, value);
	}
}

/*
 * Graph vertex holding planar x, y, z coordinates, geographic lat/lon, an optional id and type, a
 * map of numeric properties and a concurrent set of attached accidents. getDistanceTo is Euclidean
 * over x, y, z and feeds angleBetweenNodes, which turns three consecutive nodes into a turning
 * angle. equals and hashCode are not overridden, so graph membership, hash sets and the equals
 * checks in MorpGraph compare by object identity. Two nodes with the same coordinates or id are
 * therefore distinct.
 */
package de.jw.morp.problem;

import com.google.gson.Gson;

import de.jw.morp.run.realmap.Accident;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class MorpNode {

	/**
	 * Both tests include equality, so a node with the same x and y as other is both down-right and
	 * up-left of it.
	 */
	public boolean isDownRightOf(MorpNode other) {
		return (this.getX() >= other.getX() && this.getY() >= other.getY());
	}

	public boolean isUpLeftOf(MorpNode other) {
		return (this.getX() <= other.getX() && this.getY() <= other.getY());
	}

	public enum MorpNodeProperty {
		HEIGHT,
		ACCIDENTS
	}

	public enum MorpNodeType {
		HIGHWAY(130),
		CITY(50),
		COUNTRY(100);

		private final int speed;

		MorpNodeType(int speed) {
			this.speed = speed;
		}

		public int getSpeed() {
			return speed;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A new random value per instance that no accessor reads; it shows up only in the JSON from
	 * toString.
	 */
	private String uuid = UUID.randomUUID().toString();

	private String id;

	private MorpNodeType nodeType;
	private HashMap<MorpNodeProperty, Double> propertyMap;
	private double x;
	private double y;
	private double z;
	private double lat;
	private double lon;

	public MorpNodeType getNodeType() {
		return nodeType;
	}

	public void setNodeType(MorpNodeType nodeType) {
		this.nodeType = nodeType;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public MorpNode(String id) {
		propertyMap = new HashMap<>();
		this.id = id;
	}

	public MorpNode(double x, double y) {
		this(x, y, 0);
	}

	public MorpNode(double x, double y, double z) {
		propertyMap = new HashMap<>();
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Returns null for a property that was never set, unlike MorpEdge.getProperty.
	 */
	public Double getProperty(MorpNodeProperty mnp) {
		return propertyMap.get(mnp);
	}

	public Double setProperty(MorpNodeProperty mnp, double value) {
		return propertyMap.put(mnp, value);
	}

	public double getDistanceTo(MorpNode other) {
		Vector3D thisNode = new Vector3D(x, y, z);
		Vector3D thatNode = new Vector3D(other.x, other.y, other.z);
		return Math.abs(thatNode.distance(thisNode));
	}

	/**
	 * Angle at this node between the previous and the next node (law of cosines), in degrees.
	 * A rounded 180 becomes 0, 45 and 135 are swapped.
	 *
	 * @param pred vorheriger Knoten
	 * @param next nächster Knoten
	 * @return der Winkel in Grad
	 */
	public double angleBetweenNodes(MorpNode pred, MorpNode next) {
		double distanceToPred = getDistanceTo(pred);
		double distanceToNext = getDistanceTo(next);
		double distancePredToNext = pred.getDistanceTo(next);

		double value = (Math.pow(distanceToPred, 2) + Math.pow(distanceToNext, 2) - Math.pow(distancePredToNext, 2))
				/ (2 * distanceToPred * distanceToNext);
		// Rounding the cosine to two decimals keeps floating error such as 1.0000000002 inside
		// acos's range of -1 to 1, where acos would otherwise return NaN.
		double valRounded = (Math.round(value * 100.0) / 100.0);
		double angleRadians = Math.acos(valRounded);

		double degrees = Math.toDegrees(angleRadians);
		// Example: pred (0,0), this (1,0), next (2,0) give distances 1, 1, 2, a cosine of (1 + 1 -
		// 4) / 2 = -1 and 180 degrees, which is returned as 0. With next at (1,1) the cosine is 0
		// and the result is 90. If pred or next lies on this node, the division is 0/0 and NaN is
		// returned.
		long rounded = Math.round(degrees);
		double finalDegrees = 0;
		if (rounded == 180) {
			finalDegrees = 0.0;
		} else if (rounded == 45) {
			finalDegrees = 135.0;
		} else if (rounded == 135) {
			finalDegrees = 45.0;
		} else
			finalDegrees = degrees;

		return finalDegrees;
	}

	/**
	 * A missing property counts as 0.0, so the first call simply sets the value.
	 */
	public void addToProperty(MorpNodeProperty mnp, double value) {
		propertyMap.put(mnp, propertyMap.getOrDefault(mnp, 0.0) + value);
	}

	/**
	 * A concurrent set, so accidents may be added from several threads.
	 */
	private Set<Accident> accSet = ConcurrentHashMap.newKeySet();

	public Set<Accident> getAccSet() {
		return accSet;
	}

	public void setAccSet(Set<Accident> accSet) {
		this.accSet = accSet;
	}

	public void addAcc(Accident a) {
		this.getAccSet().add(a);
	}

	@Override
	public String toString() {
		// Gson serializes every field, including the property map and the accident set.
		return new Gson().toJson(this);
	}

	public String getCoordinatesAsString() {
		return "(" + this.getX() + ";" + this.getY() + ")";
	}

}

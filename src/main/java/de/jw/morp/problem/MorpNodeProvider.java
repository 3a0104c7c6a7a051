/*
 * Builds a MorpNode for each imported vertex. xcoord and ycoord become lon and lat, and projected
 * with SphericalMercator they also become x and y. z is fixed at 0, so getDistanceTo measures in
 * the projected plane. Both attributes are required, and a missing elevation stores a HEIGHT of 0.
 */
package de.jw.morp.problem;

import de.jw.morp.run.realmap.SphericalMercator;

import java.util.Map;

import org.jgrapht.io.Attribute;
import org.jgrapht.io.AttributeType;
import org.jgrapht.io.DefaultAttribute;
import org.jgrapht.io.VertexProvider;

public class MorpNodeProvider implements VertexProvider<MorpNode> {

	@Override
	public MorpNode buildVertex(String id, Map<String, Attribute> attributes) {
		MorpNode o = new MorpNode(id);
		SphericalMercator sm = new SphericalMercator();
		o.setLon(Double.parseDouble(attributes.get("xcoord").getValue()));
		o.setLat(Double.parseDouble(attributes.get("ycoord").getValue()));
		o.setY(sm.yAxisProjection(Double.parseDouble(attributes.get("ycoord").getValue())));
		o.setX(sm.xAxisProjection(Double.parseDouble(attributes.get("xcoord").getValue())));
		o.setZ(0);
		o.addToProperty(MorpNode.MorpNodeProperty.HEIGHT, Double.parseDouble(attributes.getOrDefault("elevation", new DefaultAttribute("0", AttributeType.STRING)).getValue()));
		return o;
	}
}

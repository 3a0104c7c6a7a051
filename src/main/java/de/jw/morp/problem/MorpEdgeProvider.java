/*
 * Builds a MorpEdge for each imported edge from its attribute strings, recording LENGTH and a
 * travel TIME derived from the maxspeed attribute. The length attribute is required, and SPEED is
 * stored only when maxspeed is a plain number.
 */
package de.jw.morp.problem;

import static de.jw.morp.problem.MorpEdge.MorpEdgeProperty.LENGTH;
import static de.jw.morp.problem.MorpEdge.MorpEdgeProperty.SPEED;
import static de.jw.morp.problem.MorpEdge.MorpEdgeProperty.TIME;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.jgrapht.io.Attribute;
import org.jgrapht.io.AttributeType;
import org.jgrapht.io.DefaultAttribute;
import org.jgrapht.io.EdgeProvider;

public class MorpEdgeProvider implements EdgeProvider<MorpNode, MorpEdge> {

	@Override
	public MorpEdge buildEdge(MorpNode from, MorpNode to, String label, Map<String, Attribute> attributes) {
		MorpEdge me = new MorpEdge();
		double length = Double.parseDouble(attributes.get("length").getValue());
		me.setProperty(LENGTH, length);
		Double defaultSpeed = 50.0;
		// Speed choice: with no maxspeed the speed is 50, and a number is used as it is. "none"
		// gives 130. A bracketed list such as "['30', '50']" is stripped to "30,50" and its last
		// entry 50 is used, or 70 if that entry is not numeric. Any other text, including a list
		// that mentions none, gives 130.
		if (attributes.containsKey("maxspeed")) {
			String speedvalue = attributes.get("maxspeed").getValue();
			if (!NumberUtils.isNumber(speedvalue)) {
				if (speedvalue.equals("none")) {
					me.setProperty(TIME, length / 130);
				} else if (speedvalue.contains("[") && !speedvalue.contains("none")) {
					String[] speeds = speedvalue.replace("[", "").replace("]", "").replace("'", "").replace(" ", "").split(",");
					if (NumberUtils.isNumber(speeds[speeds.length - 1])) {
						me.setProperty(TIME, length / Double.parseDouble(speeds[speeds.length - 1]));
					} else me.setProperty(TIME, length / 70);

				} else me.setProperty(TIME, length / 130);
			} else {
				String speed = attributes.getOrDefault("maxspeed", new DefaultAttribute(defaultSpeed.toString(), AttributeType.STRING)).getValue();
				me.setProperty(SPEED, Double.parseDouble(speed));
				me.setProperty(TIME, length / Double.parseDouble(speed));
			}
		} else {
			me.setProperty(TIME, length / defaultSpeed);
		}

		// length / (km/h) * 3.6 -> seconds, / 60 -> minutes
		me.setProperty(TIME, me.getProperty(TIME) * 3.6 / 60);

		return me;
	}
}

package de.jw.morp.run.realmap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Turns the accident coordinates of the accident atlas (ETRS89 / UTM zone 32N, EPSG:25832, in
 * metres) into WGS84 degrees.
 */
public class CoordinateTransform {

	private static final CRSFactory FACTORY = new CRSFactory();
	private static final CoordinateReferenceSystem UTM32N = FACTORY.createFromParameters("EPSG:25832",
			"+proj=utm +zone=32 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs");
	private static final CoordinateReferenceSystem WGS84 = FACTORY.createFromParameters("EPSG:4326",
			"+proj=longlat +datum=WGS84 +no_defs");

	/**
	 * @param x LINREFX, easting in metres
	 * @param y LINREFY, northing in metres
	 * @return x = latitude, y = longitude
	 */
	public static Coordinate unfallTransform(double x, double y) {
		ProjCoordinate result = new ProjCoordinate();
		new BasicCoordinateTransform(UTM32N, WGS84).transform(new ProjCoordinate(x, y), result);
		return new Coordinate(result.y, result.x);
	}
}

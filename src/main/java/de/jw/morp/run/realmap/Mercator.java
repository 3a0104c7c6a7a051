package de.jw.morp.run.realmap;

abstract class Mercator {
	/**
	 * WGS84 semi-major and semi-minor axes, in metres.
	 */
	final static double RADIUS_MAJOR = 6378137.0;
    final static double RADIUS_MINOR = 6356752.3142;

    /**transform longitude to the projected x coordinate */
    public abstract double xAxisProjection(double lon);
	
    /**transform latitude to the projected y coordinate */
    public abstract double yAxisProjection(double lat);
}

package com.renrirel.knownuggetssdk.views.signature.model;

/**
 * Represents a point in 2D space
 */
public class Point {

	public final float x;
	public final float y;
	public final long timestamp;

	public Point(float x, float y, long timestamp) {
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}

	/**
	 * Straight-line Euclidean distance between the two points, in the same units as x and y.
	 */
	private float distanceTo(Point point) {
		return (float) Math.sqrt(Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));
	}

    /**
     * Velocity of this point from another point
     * @param point Other point
     */
	public float velocityFrom(Point point) {
		// Divides by the time gap, so equal timestamps give infinity or NaN, and an earlier point
		// gives a negative speed.
		return distanceTo(point) / (this.timestamp - point.timestamp);
	}

}

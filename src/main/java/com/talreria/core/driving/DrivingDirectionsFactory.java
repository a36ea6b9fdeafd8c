/*
 * Gives callers the route lookup through its interface; the implementation class stays
 * package-private.
 */
package com.talreria.core.driving;

public class DrivingDirectionsFactory {

	public static DrivingDirections createDrivingDirections() {
		return new DrivingDirectionsImpl();
	}
}

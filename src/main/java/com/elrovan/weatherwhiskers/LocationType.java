package com.elrovan.weatherwhiskers;

/**
 * CURRENT is the device's own position; SAVED is a location the user added.
 */
public enum LocationType {
	CURRENT, SAVED
}

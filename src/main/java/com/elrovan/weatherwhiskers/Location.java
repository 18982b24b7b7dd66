package com.elrovan.weatherwhiskers;

/**
 * A place to show weather for: a saved name, or the device's position when it has coordinates.
 */
public class Location {
	private String name;
	private double latitude;
	private double longitude;
	private boolean geolocation = false;
	private LocationType locationType = LocationType.SAVED;

	public Location(String name) {
		this.name = name;
	}

	public Location(String name, double latitude, double longitude) {
		this.name = name;
		setLatLon(latitude, longitude);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		geolocation = true;
	}

	public boolean hasGeolocation() {
		return geolocation;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}
}

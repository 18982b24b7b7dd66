package com.elrovan.weatherwhiskers;

/**
 * One day of the forecast; date in seconds, timeZoneOffset in minutes, temperatures in Fahrenheit.
 */
public class Forecast {
	private long date;
	private int timeZoneOffset;
	private int high;
	private int low;
	private int temperature;
	private String conditions;
	private String currentConditions;

	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public int getTimeZoneOffset() { return timeZoneOffset; }
	public void setTimeZoneOffset(int timeZoneOffset) { this.timeZoneOffset = timeZoneOffset; }
	public int getHigh() { return high; }
	public void setHigh(int high) { this.high = high; }
	public int getLow() { return low; }
	public void setLow(int low) { this.low = low; }
	public int getTemperature() { return temperature; }
	public void setTemperature(int temperature) { this.temperature = temperature; }
	public String getConditions() { return conditions; }
	public void setConditions(String conditions) { this.conditions = conditions; }
	public String getCurrentConditions() { return currentConditions; }
	public void setCurrentConditions(String currentConditions) { this.currentConditions = currentConditions; }
}

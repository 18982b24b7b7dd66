package com.elrovan.weatherwhiskers;

/**
 * One hour of the hourly strip; the widget glyph comes from the hourly conditions table.
 */
public class Hours {
	private long date;
	private String hour;
	private int temp;
	private String condition;
	private String windDirection;
	private String windSpeed;
	private String humidity;
	private String qpf;
	private String snow;
	private String pop;
	private String conditionWidget;

	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public String getHour() { return hour; }
	public void setHour(String hour) { this.hour = hour; }
	public int getTemp() { return temp; }
	public void setTemp(int temp) { this.temp = temp; }
	public String getCondition() { return condition; }
	public void setCondition(String condition) { this.condition = condition; }
	public void setWindDirection(String windDirection) { this.windDirection = windDirection; }
	public void setWindSpeed(String windSpeed) { this.windSpeed = windSpeed; }
	public void setHumidity(String humidity) { this.humidity = humidity; }
	public void setQpf(String qpf) { this.qpf = qpf; }
	public void setSnow(String snow) { this.snow = snow; }
	public void setPop(String pop) { this.pop = pop; }
	public String getConditionWidget() { return conditionWidget; }

	/**
	 * hour is the local hour of day ("0" to "23"); 6:00 to 17:59 counts as day.
	 */
	public void setConditionWidget(String condition, String pop, String hour) {
		int h = Integer.parseInt(hour.trim());
		String dayOrNight = (h >= 6 && h < 18) ? "day" : "night";
		conditionWidget = HourlyConditions.getCondition(condition, Integer.parseInt(pop.trim()), dayOrNight).getConditionWidget();
	}
}

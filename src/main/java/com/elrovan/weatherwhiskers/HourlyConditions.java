/*
 * Holds one weather condition rule: a name, an icon key, an inclusive precipitation-probability
 * range and a day, night or "both" tag. getCondition maps a forecast condition name to one rule
 * from the application's hourlyConditions list. It first normalizes the name, then returns the
 * first rule whose name matches while ignoring case, whose range holds pop and whose tag is "both"
 * or equals the given one. With no match it returns the list's last entry, so the list must be
 * non-empty and its order sets priority.
 */
package com.elrovan.weatherwhiskers;

import java.util.Iterator;

public class HourlyConditions {
	private String conditionName;
	//Parameter used for getting the icon
	private String conditionWidget;
	private int conditionPopHigh;
	private int conditionPopLow;
	private String dayOrNight;
	
	public String getConditionName() {
		return conditionName;
	}
	public void setConditionName(String conditionName) {
		this.conditionName = conditionName;
	}
	public String getConditionWidget() {
		return conditionWidget;
	}
	public void setConditionWidget(String conditionWidget) {
		this.conditionWidget = conditionWidget;
	}
	public int getConditionPopHigh() {
		return conditionPopHigh;
	}
	public void setConditionPopHigh(int conditionPopHigh) {
		this.conditionPopHigh = conditionPopHigh;
	}
	public int getConditionPopLow() {
		return conditionPopLow;
	}
	public void setConditionPopLow(int conditionPopLow) {
		this.conditionPopLow = conditionPopLow;
	}
	public String getDayOrNight() {
		return dayOrNight;
	}
	public void setDayOrNight(String dayOrNight) {
		this.dayOrNight = dayOrNight;
	}

	public static HourlyConditions getCondition(String name, int pop, String dayOrNight){
		
		//Following is to check for a light or heavy condition, and strips the wording.
		//Otherwise, a condition may not be met later in the code.
		if(name.contains("Light ")) {
			name = name.replace("Light ", "");
		} else if(name.contains("Heavy ")) {
			name = name.replace("Heavy ", "");
		}

		// Order matters: "Thunderstorms and Rain" becomes "Thunderstorms", "Rain and Snow" becomes
		// "Snow", and "Freezing Rain" is tested before plain "Rain"; a name matching none, such as
		// "Partly Cloudy", is kept whole.
		if(name.contains("Thunderstorms") || name.contains("Thunderstorm")) {
			name = "Thunderstorms";
		} else if (name.contains("Snow") || name.contains("Flurries")) {
			name = "Snow";
		} else if (name.contains("Freezing Rain")) {
			name = "Freezing Rain";
		} else if (name.contains("Rain")){
			name = "Rain";
		} else if (name.contains("Hail")){
			name = "Hail";
		} else if (name.contains("Sleet")){
			name = "Sleet";
		}
		
		Iterator<HourlyConditions> conditionIterator = WeatherWhiskersApplication.hourlyConditions.iterator();
		HourlyConditions conditions;
		
		while(conditionIterator.hasNext())
		{
			conditions = conditionIterator.next();

			// For example, name "Rain", pop 40 and "night" match a rule named "rain" with range 30
			// to 60 and tag "both".
			if( name.equalsIgnoreCase(conditions.getConditionName()) &&
				(conditions.getConditionPopLow() <= pop && pop <= conditions.getConditionPopHigh()) &&
					(conditions.getDayOrNight().equalsIgnoreCase("both") || dayOrNight.equalsIgnoreCase(conditions.getDayOrNight()))
				)
			{
				return conditions;
			} 
		}
		
		// Fallback when no rule matches; the last entry of the list serves as the default.
		conditions = WeatherWhiskersApplication.hourlyConditions.get(WeatherWhiskersApplication.hourlyConditions.size() - 1);
		return conditions;
	}
}

package com.elrovan.weatherwhiskers;

/**
 * One weather alert of the forecast answer.
 */
public class Alert {
	private String phenomena;
	private String significance;
	private String message;
	private String from;
	private String to;

	public void setPhenomena(String phenomena) { this.phenomena = phenomena; }
	public void setSignificance(String significance) { this.significance = significance; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public void setFrom(String from) { this.from = from; }
	public void setTo(String to) { this.to = to; }
}

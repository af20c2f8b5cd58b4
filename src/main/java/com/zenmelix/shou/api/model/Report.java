/*
 * Carries one report reason; the constants give the reason strings this code defines.
 */
package com.zenmelix.shou.api.model;

public class Report {

	/**
	 * On playback
	 */
	public static final String PLAYBACK = "playback";
	/**
	 * Hateful
	 */
	public static final String HATEFUL = "hateful";
	/**
	 * Violent
	 */
	public static final String VIOLENT = "violent";
	/**
	 * Sexual
	 */
	public static final String SEXUAL = "sexual";
	/**
	 * Harmful
	 */
	public static final String HARMFUL = "HARMFUL";
	/**
	 * Misleading
	 */
	public static final String MISLEADING = "misleading";

	/**
	 * A free string; nothing here limits it to the constants above.
	 */
	public String reason;

	public Report() {}

	public Report(String reason) {
		this.reason = reason;
	}
}

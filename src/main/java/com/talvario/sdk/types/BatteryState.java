package com.talvario.sdk.types;

/**
 * Exactly three states, and no constant stands for an unknown reading.
 */
public enum BatteryState {
	/**
	 * Full battery
	 */
	OK,

	/**
	 * Battery has fallen below the warning level
	 */
	LOW,

	/**
	 * Battery Saver mode
	 */
	POWER_SAVE
}

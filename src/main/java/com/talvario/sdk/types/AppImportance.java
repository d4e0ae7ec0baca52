package com.talvario.sdk.types;

/**
 * Mirrors the importance levels of ActivityManager.RunningAppProcessInfo.
 */
public enum AppImportance {
	/**
	 * @see ActivityManager.RunningAppProcessInfo#IMPORTANCE_FOREGROUND
	 */
	FOREGROUND,

	/**
	 * @see ActivityManager.RunningAppProcessInfo#IMPORTANCE_FOREGROUND_SERVICE
	 */
	FOREGROUND_SERVICE,

	/**
	 * @see ActivityManager.RunningAppProcessInfo#IMPORTANCE_VISIBLE
	 */
	VISIBLE,

	/**
	 * @see ActivityManager.RunningAppProcessInfo#IMPORTANCE_CACHED
	 */
	CACHED,

	/**
	 * @see ActivityManager.RunningAppProcessInfo#IMPORTANCE_TOP_SLEEPING
	 */
	TOP_SLEEPING,

	/**
	 * @see ActivityManager.RunningAppProcessInfo#IMPORTANCE_SERVICE
	 */
	SERVICE,

	/**
	 * All other importance levels
	 */
	OTHER,

	/**
	 * @see ActivityManager.RunningAppProcessInfo#IMPORTANCE_PERCEPTIBLE
	 */
	PERCEPTIBLE,

	/**
	 * If we can't find an appropriate value in the list
	 */
	NOT_FOUND;

	/**
	 * Helper method which converts the integer importance value to an enum
	 */
	public static AppImportance getAppImportance(int importanceKey) {
		// Declaration order does not follow these keys, so comparing ordinals does not rank
		// importance.
		switch (importanceKey) {
			case 125: {
				return FOREGROUND_SERVICE;
			}
			case 100: {
				return FOREGROUND;
			}
			// Both keys map to the same constant, as do 150 and 325 below.
			case 130:
			case 230: {
				return PERCEPTIBLE;
			}
			case 200: {
				return VISIBLE;
			}
			case 150:
			case 325: {
				return TOP_SLEEPING;
			}
			case 300: {
				return SERVICE;
			}
			case 400: {
				return CACHED;
			}
			// Any unlisted key gives OTHER, so NOT_FOUND is never returned here.
			default : {
				return OTHER;
			}
		}
	}
}

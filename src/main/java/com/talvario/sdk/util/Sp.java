/*
 * Holds two process-wide SharedPreferences instances in static fields, one for the main SDK file
 * and one for a persisted file, each opened lazily from a Context or injected through a setter.
 * The no-argument get() works only after get(Context) or set has filled the main instance, and
 * every put, delete, load and save helper goes through it, so they all act on the main file. Put
 * helpers compare with the stored value and write only on a change, reporting whether they wrote.
 * The other static readers take any SharedPreferences and parse stored strings, falling back to
 * caller defaults.
 */
package com.talvario.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.CLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper around shared preferences.
 *
 */
public class Sp {

	public static final String TAG = "Sp";

	public static final String SDK_PREF_FILE = "CMT_prefs";
    public static final String PERSISTED_PREFS_FILE = "cmt_sdk_persisted";

    public static SharedPreferences _sdkPrefsPersisted;
	public static SharedPreferences _sdkPrefs;

	/**
	 * Replaces the cached main instance even after get(Context) filled it; passing null makes the
	 * next get(Context) reopen the file and the next get() throw.
	 */
	public static synchronized void set(SharedPreferences prefs) {
		if (_sdkPrefs != null) {
			CLog.w(TAG, "Replacing shared preferences");
		}
		_sdkPrefs = prefs;
	}

    public static synchronized void setPersisted(SharedPreferences prefs) {
        if (_sdkPrefsPersisted != null) {
            CLog.w(TAG, "Replacing persisted shared preferences");
        }
        _sdkPrefsPersisted = prefs;
    }

    /**
     * On the first call opens the file in private mode through the application context; later
     * calls return the cached instance and ignore the argument.
     */
    public static synchronized SharedPreferences get(Context context) {
		if (_sdkPrefs == null) {
			_sdkPrefs = context.getApplicationContext().getSharedPreferences(SDK_PREF_FILE, Context.MODE_PRIVATE);
		}
		return _sdkPrefs;
	}

    /**
     * Same lazy pattern as get(Context) but for the persisted file, cached in its own field, so
     * the two files are held independently.
     */
    public static synchronized SharedPreferences getPersisted(Context context) {
        if (_sdkPrefsPersisted == null) {
            _sdkPrefsPersisted = context.getApplicationContext().getSharedPreferences(PERSISTED_PREFS_FILE, Context.MODE_PRIVATE);
        }
        return _sdkPrefsPersisted;
    }

    /**
     * Throws IllegalArgumentException when neither get(Context) nor set has supplied an instance,
     * so each helper below that calls it shares this precondition.
     */
    public static synchronized SharedPreferences get() {
		if (_sdkPrefs == null) {
			throw new IllegalArgumentException("Must use get(Context) at least once before using this method.");
		}
		return _sdkPrefs;
	}

    /**
     * No-op when the key is absent; otherwise the removal goes through apply, which updates memory
     * at once and writes to disk in the background.
     */
    public static void deleteSharedPreference(String key, String tag) {
        final SharedPreferences prefs = get();
        if (prefs.contains(key)) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Returns false without writing when the stored string equals value, including both being
     * null. Stored "a" with value "a" gives false; stored "a" with value "b" writes and gives
     * true.
     */
    public static boolean putSharedPreference(String key, String value, String tag) {
        final SharedPreferences prefs = get();
        if (prefs.contains(key)) {
            try {
                // If the key holds a non-string value, getString throws ClassCastException, which
                // is logged below and then overwritten with the string.
                final String inPref = prefs.getString(key, null);
                if (inPref != null && inPref.equals(value)) {
                    return false;
                } else if (inPref == null && value == null) {
                    return false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (string) [" + key + "," + value + "]");
            }
        }

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
        return true;
    }

    public static boolean putSharedPreference(String key, float value, String tag) {
        final SharedPreferences prefs = get();
        if (prefs.contains(key)) {
            try {
                // The default passed here is never used because contains already proved the key
                // exists; a non-float entry throws, is logged and is replaced.
                final Float inPref = prefs.getFloat(key, value);
                if (inPref == value) {
                    return false;   // already in shared pref, don't write a new one
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (long) [" + key + "," + value + "]");
            }
        }

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(key, value);
        edit.apply();
        return true;
    }

    public static boolean putSharedPreference(String key, long value, String tag) {
        final SharedPreferences prefs = get();
        if (prefs.contains(key)) {
            try {
                final Long inPref = prefs.getLong(key, value);
                // The boxed Long is unboxed for ==, so equal values compare by value, not by
                // object identity.
                if (inPref == value) {
                    return false;   // already in shared pref, don't write a new one
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (long) [" + key + "," + value + "]");
            }
        }

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.apply();
        return true;
    }

    public static boolean putSharedPreference(String key, boolean value, String tag) {
        final SharedPreferences prefs = get();
        if (prefs.contains(key)) {
            try {
                final boolean inPref = prefs.getBoolean(key, value);
                if (inPref == value) {
                    return false;   // already in shared pref, don't write a new one
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (boolean) [" + key + "," + value + "]");
            }
        }

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
        return true;
    }

    public static boolean putSharedPreferenceInt(String key, int value, String tag) {
        final SharedPreferences prefs = get();
        if (prefs.contains(key)) {
            try {
                final int inPref = prefs.getInt(key, value);
                if (inPref == value) {
                    return false;   // already in shared pref, don't write a new one
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (int) [" + key + "," + value + "]");
            }
        }

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
        return true;
    }

    /**
     * Only queues the removal on the caller's editor, which the caller must apply or commit;
     * presence is checked in the instance from get(), not in the editor's own source.
     */
    public static void deleteSharedPreference(SharedPreferences.Editor editor, String key, String tag) {
        final SharedPreferences prefs = get();
        if (prefs.contains(key)) {
            editor.remove(key);
        }
    }

    /**
     * Returns def when sp is null or reading fails, for example with a ClassCastException because
     * the key holds a non-boolean; the failure is logged.
     */
    public static boolean getBooleanPreference(SharedPreferences sp,
											   String key, boolean def) {
		boolean p = def;
		try {
			if (sp != null) {
				p = sp.getBoolean(key, def);
			}
		} catch (Exception e) {
			CLog.e(TAG, "getBooleanPreference", e);
		}
		return p;
	}

	/**
	 * Reads a string and parses it. When the key is absent, the string defaultVal is parsed, so
	 * defaultVal "1" yields 1.0; defaultFloat is used only for a null string or a parse failure
	 * such as "abc".
	 */
	public static float getPreferenceAsFloat(SharedPreferences sp,
			float defaultFloat, String key, String defaultVal) {
		float p = defaultFloat;
		try {
			if (sp != null) {
				String storedValue = sp.getString(key, defaultVal);
				// Float.parseFloat(null) throws NullPointerException, which the catch below would
				// not handle, hence this check.
				if (storedValue != null) {
					p = Float.parseFloat(storedValue);
				}
			}
		} catch (NumberFormatException e) {
		}
		return p;
	}

	public static int getPreferenceAsInteger(SharedPreferences sp,
			int defaultInt, String key, String defaultVal) {
		int p = defaultInt;
		try {
			if (sp != null) {
				String storedValue = sp.getString(key, defaultVal);
				// A null string makes parseInt throw NumberFormatException, so a missing key with
				// a null defaultVal returns defaultInt.
				p = Integer.parseInt(storedValue);
			}
		} catch (NumberFormatException e) {
		}
		return p;
	}

	/* parsed values below zero are returned as zero */
	public static int getPreferenceAsPositiveInteger(SharedPreferences sp,
			int defaultInt, String key, String defaultVal) {
		int p = defaultInt;
		if (sp != null) {
			try {
				String storedValue = sp.getString(key, defaultVal);
				p = Integer.parseInt(storedValue);
			} catch (NumberFormatException e) {
			}
			// The clamp applies only when sp is non-null: stored "-5" gives 0, but a null sp
			// returns defaultInt as is, even if negative.
			return Math.max(0, p);
		}
		return p;
	}

	public static Short getPreferenceAsShort(SharedPreferences sp,
			Short defaultVal, String key, String defaultPrefVal) {
		Short p = defaultVal;
		try {
			if (sp != null) {
				String storedValue = sp.getString(key, defaultPrefVal);
				// A missing key with a null defaultPrefVal returns null rather than defaultVal;
				// out-of-range text such as "70000" fails parseShort and returns defaultVal.
				if (storedValue == null) {
					return null;
				}
				p = Short.parseShort(storedValue);
			}
		} catch (NumberFormatException e) {
		}
		return p;
	}

	public static long getPreferenceAsLong(SharedPreferences sp, long defaultVal,
			String key, String defaultPrefVal) {
		long p = defaultVal;
		try {
			if (sp != null) {
				String storedValue = sp.getString(key, defaultPrefVal);
				p = Long.parseLong(storedValue);
			}
		} catch (NumberFormatException e) {
		}
		return p;
	}

    /**
     * Deserializes JSON with the shared Gson instance. An absent key returns null and leaves
     * storage alone; any failure, such as malformed JSON, is logged, the key is removed and null
     * is returned, so the next load sees an absent key.
     */
    public static <T> T load(String key, Class<T> clazz, String tag) {
        try {
            final String json = get().getString(key, null);
            if (json == null) {
                return null;
            }
            final T data = GsonHelper.getGson().fromJson(json, clazz);
            return data;
        } catch (Exception e) {
            CLog.e(tag, "load", e);
        }
        get().edit().remove(key).apply();
        return null;
    }

    /**
     * Serializes into a fresh editor and applies it; a failure is logged and nothing is written.
     */
    public static <T> void save(String key, T data, Class<T> clazz, String tag) {
        try {
            final SharedPreferences.Editor editor = get().edit();
            save(editor, key, data, clazz, tag);
            editor.apply();
        } catch (Exception e) {
            CLog.e(tag, "save", e);
        }
    }

    /**
     * Only puts the JSON string on the given editor, so several saves can share one apply; the
     * caller must apply or commit it.
     */
    public static <T> void save(SharedPreferences.Editor editor, String key, T data, Class<T> clazz, String tag) {
        try {
            final String jsonStr = GsonHelper.getGson().toJson(data, clazz);
            editor.putString(key, jsonStr);
        } catch (Exception e) {
            CLog.e(tag, "save", e);
        }
    }

    /**
     * Splits on commas and keeps the entries that parse as shorts, logging the rest. Entries are
     * not trimmed, so "1, 2,x" yields [1] because " 2" and "x" fail. A null sp or missing key
     * gives null; an empty string gives an empty list.
     */
    public static List<Short> getCsvPreferenceAsListOfShorts(SharedPreferences sp,
															 String key) {
		List<Short> sshorts = null;
		if (sp != null) {
			String val = sp.getString(key, null);
			if (val == null) {
				return null;
			}
			try {
				String[] strs = val.split(",");
				sshorts = new ArrayList<Short>();
				for (int i = 0; i < strs.length; i++) {
					try {
						short s = Short.parseShort(strs[i]);
						sshorts.add(s);
					} catch (NumberFormatException e) {
						CLog.e(TAG, "Failed to parse " + strs[i], null);
					}
				}
			} catch (Exception e) {
				CLog.e(TAG, "Failed to parse key=" + key
						+ " value=" + val, null);
				return null;
			}
		}
		return sshorts;
	}

	/**
	 * Trims the whole value and each entry, and the set drops duplicates: " a, b,a " gives {a, b}.
	 * An empty string gives a set holding one empty string; a null sp or missing key gives null.
	 */
	public static Set<String> getCsvPreferenceAsSetOfStrings(
			SharedPreferences sp, String key) {
		Set<String> sstrs = null;
		if (sp != null) {
			String val = sp.getString(key, null);
			if (val == null) {
				return null;
			}
			val = val.trim();
			String csvvals[] = val.split(",");
			sstrs = new HashSet<String>();
			for (int i = 0; i < csvvals.length; i++) {
				sstrs.add(csvvals[i].trim());
			}
		}
		return sstrs;
	}
}

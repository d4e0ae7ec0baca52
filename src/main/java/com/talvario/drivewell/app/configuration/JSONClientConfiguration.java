/*
 * Keeps a configuration as one JSON object whose DATA section holds the values and whose KEY-TYPES
 * section records a class name per key, alongside the config type and last synch time. Values go
 * in through the typed put methods, the copying factory or the data-only constructor, which infers
 * each key's type from its value. They come out through the typed getters and getKeyPreferredType.
 * toJSONString writes the whole base object, and the single-String constructor reads that exact
 * layout back, so the two round-trip. JSON failures are rethrown as unchecked RuntimeExceptions.
 */
package com.talvario.drivewell.app.configuration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link ClientConfiguration} that stores all data as a JSONObject (for simplicity), and
 * provides serialization/deserialization methods.
 */

public class JSONClientConfiguration implements ClientConfiguration {

    /**
     * Top-level keys of the serialized form; KEY-TYPES maps each data key to a fully qualified
     * class name such as java.lang.Integer.
     */
    public static final String BASE_KEY_DATA = "DATA";
    public static final String BASE_KEY_LAST_SYNCH = "LAST-SYNC";
    public static final String BASE_KEY_CONFIG_TYPE = "CONFIG-TYPE";
    public static final String BASE_KEY_KEY_TYPES = "KEY-TYPES";

    /**
     * mConfigData and mKeyTypeMap are the same instances nested inside mBaseObject, so put calls
     * show up in toJSONString without rebuilding it; mType and mLastSynch mirror CONFIG-TYPE and
     * LAST-SYNC, which only the constructors write into mBaseObject.
     */
    public ConfigType mType;
    public JSONObject mBaseObject;
    public long mLastSynch;
    public JSONObject mConfigData;
    public JSONObject mKeyTypeMap;

    public static JSONClientConfiguration fromConfig(ClientConfiguration fromConfig)
    {
        // Copies key by key, using each key's preferred type to choose the matching getter and put
        // method so the declared type survives; config type and synch time carry over unchanged.
        JSONClientConfiguration newConfig = new JSONClientConfiguration(fromConfig.getConfigType(), fromConfig.getSynchTime());
        for (String key : fromConfig.getAllKeys())
        {
            if (fromConfig.getKeyPreferredType(key) == String.class)
            {
                newConfig.putString(key, fromConfig.getString(key));
            }
            else if (fromConfig.getKeyPreferredType(key) == Integer.class)
            {
                newConfig.putInt(key, fromConfig.getInteger(key));
            }
            else if (fromConfig.getKeyPreferredType(key) == Boolean.class)
            {
                newConfig.putBoolean(key, fromConfig.getBoolean(key));
            }
            else if (fromConfig.getKeyPreferredType(key) == JSONObject.class)
            {
                newConfig.putJSON(key, fromConfig.getJSON(key));
            }
            else
            {
                // Any other preferred type, for example Long, aborts the whole copy with no
                // partial result returned.
                throw new IllegalArgumentException("Unsupported JSONClientConfiguration key type: "
                        + "key = " + key + " type = " + fromConfig.getKeyPreferredType(key).toString());
            }
        }
        return newConfig;
    }

    public JSONClientConfiguration(ConfigType type)
    {
        // Stamps the synch time with the current wall-clock time in milliseconds.
        this(type, System.currentTimeMillis());
    }

    /**
     * Creates a new empty JSONClientConfiguration
     */
    public JSONClientConfiguration(ConfigType type, long synchTime)
    {
        try {
            mBaseObject = new JSONObject();

            mConfigData = new JSONObject();
            // Stored by reference, so later writes to mConfigData land inside mBaseObject and are
            // serialized.
            mBaseObject.put(BASE_KEY_DATA, mConfigData);

            mBaseObject.put(BASE_KEY_LAST_SYNCH, synchTime);
            mBaseObject.put(BASE_KEY_CONFIG_TYPE, type.name());
            mKeyTypeMap = new JSONObject();
            mBaseObject.put(BASE_KEY_KEY_TYPES, mKeyTypeMap);
            mType = type;
            mLastSynch = synchTime;
        } catch (JSONException e)
        {
            // put only fails here on invalid input such as a null key; the checked JSONException
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructs a new JSONClientConfiguration from a JSON string, i.e. in the format
     * { DATA: { key -> value }, LAST-SYNC: long, CONFIG-TYPE: string, KEY-TYPES: { key -> obj-type }}
     *
     * @param jsonString The JSON string to parse
     */
    public JSONClientConfiguration(String jsonString)
    {
        try {
            mBaseObject = new JSONObject(jsonString);
            // Each of the four base keys must be present; a missing one throws JSONException,
            // wrapped below.
            mLastSynch = mBaseObject.getLong(BASE_KEY_LAST_SYNCH);
            // A CONFIG-TYPE name that is not a ConfigType constant makes valueOf throw
            // IllegalArgumentException, which is not caught here.
            mType = ConfigType.valueOf(mBaseObject.getString(BASE_KEY_CONFIG_TYPE));
            // getJSONObject returns the nested instances themselves, so later puts also update
            // mBaseObject.
            mConfigData = mBaseObject.getJSONObject(BASE_KEY_DATA);
            mKeyTypeMap = mBaseObject.getJSONObject(BASE_KEY_KEY_TYPES);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructs a new JSONClientConfiguration from a JSON string representing ONLY the DATA field.
     * This constructor will analyze the data to determine value types.
     *
     * @param dataJson The JSON string
     * @param type The ConfigType corresponding to this configuration
     * @param synchTime The time that the configuration was last synched
     */
    public JSONClientConfiguration(String dataJson, ConfigType type, long synchTime)
    {
        try {
            mBaseObject = new JSONObject();
            mType = type;
            mLastSynch = synchTime;
            // dataJson must be a JSON object; its values are kept exactly as parsed, and only
            // their types are inferred below.
            mConfigData = new JSONObject(dataJson);
            mKeyTypeMap = new JSONObject();
            mBaseObject.put(BASE_KEY_LAST_SYNCH, synchTime);
            mBaseObject.put(BASE_KEY_CONFIG_TYPE, type.name());
            mBaseObject.put(BASE_KEY_DATA, mConfigData);
            mBaseObject.put(BASE_KEY_KEY_TYPES, mKeyTypeMap);
            Iterator<String> dataKeys = mConfigData.keys();
            while (dataKeys.hasNext())
            {
                String key = dataKeys.next();
                Object value = mConfigData.get(key);
                // Only String, JSONObject, Integer and Boolean values are accepted; a decimal, an
                // array or JSON null reaches the final branch and throws.
                if (value instanceof String)
                {
                    String oneValue = (String) value;
                    try {
                        // A string that parses as an int is typed Integer: "42" becomes Integer,
                        // while "2147483648" overflows int, fails the parse and falls through to
                        // the Boolean and String checks.
                        Integer.parseInt(oneValue);
                        mKeyTypeMap.put(key, Integer.class.getName());
                    } catch (NumberFormatException e)
                    {
                        // The check ignores case, so "TRUE" and "False" are typed Boolean; "yes"
                        // or "4.5" end up as String.
                        if ("true".equalsIgnoreCase(oneValue) || "false".equalsIgnoreCase(oneValue))
                        {
                            mKeyTypeMap.put(key, Boolean.class.getName());
                        }
                        else
                        {
                            mKeyTypeMap.put(key, String.class.getName());
                        }
                    }
                }
                else if (value instanceof JSONObject)
                {
                    mKeyTypeMap.put(key, JSONObject.class.getName());
                }
                else if (value instanceof Integer)
                {
                    mKeyTypeMap.put(key, Integer.class.getName());
                }
                else if (value instanceof Boolean)
                {
                    mKeyTypeMap.put(key, Boolean.class.getName());
                }
                else
                {
                    // default case
                    throw new RuntimeException("Unsupported config key: " + key + " type: " + value.getClass().getName());
                }
            }
        } catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> getAllKeys() {
        // Builds a fresh list, so callers can change it without affecting the stored keys.
        Iterator<String> iter = mConfigData.keys();
        List<String> retval = new LinkedList<>();
        while (iter.hasNext())
        {
            retval.add(iter.next());
        }
        return retval;
    }

    @Override
    public Class getKeyPreferredType(String key) {
        try {
            // A key with no type entry makes getString throw; Class.forName then resolves the
            // stored name, e.g. "java.lang.Boolean" to Boolean.class.
            String retval = mKeyTypeMap.getString(key);
            return Class.forName(retval);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean hasKey(String key) {
        // Checks the data section only, so a key can be present here and still lack a type entry.
        return mConfigData.has(key);
    }

    @Override
    public String getString(String key)
    {
        try {
            // org.json getters convert where they can, so a key typed Integer from the string "42"
            // reads back through getInteger; a missing or unconvertible value throws.
            return mConfigData.getString(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public JSONObject getJSON(String key)
    {
        try {
            return mConfigData.getJSONObject(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getInteger(String key)
    {
        try {
            return mConfigData.getInt(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Boolean getBoolean(String key)
    {
        try {
            return mConfigData.getBoolean(key);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ConfigType getConfigType()
    {
        return mType;
    }

    @Override
    public long getSynchTime() {
        return mLastSynch;
    }

    /**
     * Parses the given JSON string and stores it as a JSONObject value, recording its type in the type map.
     * @param key The configuration key
     * @param value The JSON string to parse
     * @return This configuration
     */
    public JSONClientConfiguration putJSON(String key, String value)
    {
        try {
            // Text that is not a valid JSON object throws before anything is stored.
            return putJSON(key, new JSONObject(value));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONClientConfiguration putJSON(String key, JSONObject value)
    {
        try {
            // The type entry is written before the value, and putting an existing key under
            // another type replaces both its type and its value.
            mKeyTypeMap.put(key, JSONObject.class.getName());
            mConfigData.put(key, value);
            return this; // simplify chaining
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONClientConfiguration putString(String key, String value)
    {
        try {
            mKeyTypeMap.put(key, String.class.getName());
            mConfigData.put(key, value);
            return this; // simplify chaining
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONClientConfiguration putInt(String key, int value)
    {
        try {
            mKeyTypeMap.put(key, Integer.class.getName());
            mConfigData.put(key, value);
            return this; // simplify chaining
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONClientConfiguration putBoolean(String key, boolean value)
    {
        try {
            mKeyTypeMap.put(key, Boolean.class.getName());
            mConfigData.put(key, value);
            return this; // simplify chaining
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String toJSONString()
    {
        // Serializes data, type map, config type and synch time together, the layout that the
        // single-String constructor expects.
        return mBaseObject.toString();
    }

    @Override
    public String toString()
    {
        return toJSONString();
    }
}

package com.talvario.drivewell.app.configuration;

import java.util.List;

import org.json.JSONObject;

/**
 * A set of typed configuration values of one {@link ConfigType}. Each key records its preferred
 * value type (String, Integer, Boolean or JSONObject); the getters read a key as that type.
 */
public interface ClientConfiguration {

    List<String> getAllKeys();

    Class getKeyPreferredType(String key);

    boolean hasKey(String key);

    String getString(String key);

    JSONObject getJSON(String key);

    Integer getInteger(String key);

    Boolean getBoolean(String key);

    ConfigType getConfigType();

    // the time the configuration was last synched, in ms
    long getSynchTime();
}

/*
 * Settings are held as strings. The typed getOrDefault methods return def when a key is absent,
 * and put changes values that save then writes back.
 */
package com.oe.common.services;

/**
 * Persistent local key/value settings.
 */
public interface IPropertyService {

    /**
     * Writes the settings back to where they were read from.
     */
    void save();

    boolean isValue(String key, String value);

    boolean isTrue(String key);

    void put(String key, String value);

    /**
     * Returns null when the key is absent.
     */
    String get(String key);

    String getOrDefault(String key, String def);

    int getOrDefault(String key, int def);

    double getOrDefault(String key, double def);
}

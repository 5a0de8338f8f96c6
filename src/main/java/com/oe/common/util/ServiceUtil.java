/*
 * Static map from class to implementation that any thread may fill and read.
 */
package com.oe.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of services, keyed by class.
 */
public class ServiceUtil {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void put(Class<T> key, T impl) {
        // A second put under the same key replaces the first. ConcurrentHashMap rejects null keys
        // and values with NullPointerException.
        services.put(key, impl);
    }

    /**
     * Returns null when nothing is registered under key.
     */
    public static <T> T get(Class<T> key) {
        // Lookup uses the exact key class, not its subtypes.
        return key.cast(services.get(key));
    }
}

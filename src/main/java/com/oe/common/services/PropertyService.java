/*
 * Wraps one properties file in Apache Commons Configuration behind IPropertyService. The
 * constructor chooses the file, binds a file-based builder to it and loads it once. After that,
 * every getter and put works on the in-memory Configuration, and save asks the builder to write
 * back. When the load succeeds, config is the builder's own object, so values set with put reach
 * the file on save. The typed getOrDefault overloads return the caller's default on any parse
 * failure instead of throwing.
 */
package com.oe.common.services;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyService implements IPropertyService {

    private static final Logger log = LoggerFactory.getLogger(PropertyService.class);
    /**
     * Target of every read and write: the builder's configuration after a successful load,
     * otherwise a separate empty PropertiesConfiguration.
     */
    private Configuration config;
    private FileBasedConfigurationBuilder<FileBasedConfiguration> builder;

    public PropertyService(String fullPath) {

        // Fall back to the build output's client.properties when the given file does not exist
        if (!Files.exists(Paths.get(fullPath))) {
            // The fallback path is used even if that file is missing too; in that case the load
            // below fails, the failure is logged and the configuration starts out empty.
            fullPath = System.getProperty("user.dir") + File.separator + "target/classes/client.properties";
        }

        Parameters params = new Parameters();
        // The builder keeps the chosen file name; save later writes to that same location.
        builder =
                new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(params.properties().setFileName(fullPath));

        quietLoad(fullPath);

    }

    @Override
    public void save() {
        try {
            builder.save();
        } catch (ConfigurationException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Logs a ConfigurationException instead of throwing it, so a missing or malformed file never
     * makes the constructor fail.
     */
    private void quietLoad(String path) {
        try {
            config = builder.getConfiguration();
        } catch (ConfigurationException e) {
            log.error(e.getMessage(), e);
            // An empty configuration stands in, so gets find no value and puts are kept in memory.
            config = new PropertiesConfiguration();
        }

    }

    @Override
    public boolean isValue(String key, String value) {
        String v = (String) config.getProperty(key);
        // A missing key gives false rather than an exception, and the match is case-sensitive.
        return v != null && v.equals(value);
    }

    @Override
    public boolean isTrue(String key) {
        // Boolean.parseBoolean gives true only for "true" in any case; a missing key (null) or
        // "yes" gives false.
        return Boolean.parseBoolean((String) config.getProperty(key));
    }

    @Override
    public void put(String key, String value) {
        config.setProperty(key, value);
    }

    @Override
    public String get(String key) {
        return (String) config.getProperty(key);
    }

    @Override
    public String getOrDefault(String key, String def) {
        // Only a missing key yields def; a key stored with an empty value returns "".
        return get(key) == null ? def : get(key);
    }

    @Override
    public int getOrDefault(String key, int def) {
        int value;
        try {
            // Integer.parseInt throws on null, "12a" and " 5", so each of these returns def.
            value = Integer.parseInt(get(key));
        } catch (Exception ex) {
            value = def;
        }
        return value;
    }

    @Override
    public double getOrDefault(String key, double def) {
        double value;
        try {
            // Double.parseDouble throws NullPointerException on null, which the broad catch turns
            // into def; it trims whitespace, so " 2.5" gives 2.5.
            value = Double.parseDouble(get(key));
        } catch (Exception ex) {
            value = def;
        }
        return value;
    }


}

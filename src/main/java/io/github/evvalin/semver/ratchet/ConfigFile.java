/*
 * Locates a semver-ratchet.yaml by walking from the working directory up to the filesystem root.
 * It reads the file with a minimal line-based key: value parser and turns the keys trunkName,
 * defaultBump, gitPath and verifyMindepth into an immutable ConfigFile. loadConfigFile runs
 * findConfigFile, then parseYaml, then field extraction. It keeps the first successful result in a
 * shared static cache guarded by double-checked locking, and clearCache resets that cache so the
 * next load searches and parses again.
 */
package io.github.evvalin.semver.ratchet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration loaded from semver-ratchet.yaml file found in the project
 * hierarchy.
 * The parser is lightweight and does not require any additional libraries.
 */
public class ConfigFile {

    /**
     * Each field is null when its key is absent; verifyMinDepth is also null when its text is not
     * a valid integer.
     */
    private final String trunkName;
    private final String defaultBump;
    private final Integer verifyMinDepth;
    private final String gitPath;

    /**
     * Volatile so the unlocked first check in loadConfigFile sees a fully built instance. Only a
     * non-null result is stored, so a missing or keyless file is searched for again on every call.
     */
    private static volatile ConfigFile cachedConfig = null;

    public ConfigFile(String trunkName, String defaultBump, Integer verifyMinDepth, String gitPath) {
        this.trunkName = trunkName;
        this.defaultBump = defaultBump;
        this.verifyMinDepth = verifyMinDepth;
        this.gitPath = gitPath;
    }

    
    public String getTrunkName() {
        return trunkName;
    }

    public String getDefaultBump() {
        return defaultBump;
    }

    public Integer getVerifyMinDepth() {
        return verifyMinDepth;
    }

    public String getGitPath() {
        return gitPath;
    }

    /**
     * Finds the semver-ratchet.yaml file starting from the current directory
     * and moving up the directory tree to the filesystem root.
     * @return the File object for the config file, or null if not found
     */
    private static File findConfigFile() {
        // Made absolute so getParentFile climbs real ancestor directories rather than the
        // components of a relative path.
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();

        while (true) {
            File candidate = new File(dir, "semver-ratchet.yaml");

            if (candidate.isFile()) {
                return candidate;
            }
            
            File parent = dir.getParentFile();

            if (parent == null || parent.equals(dir)) {
                return null;
            }

            dir = parent;
        }
    }

    /**
     * Parse YAML content into a map of key-value pairs.
     * Uses simple string splitting without external dependencies.
     * @param content the raw YAML content
     * @return a map containing the parsed configuration values
     */
    private static Map<String, String> parseYaml(String content) {
        Map<String, String> config = new HashMap<>();
        // Splits on \n only; the trim below drops a trailing \r from CRLF files and also discards
        // indentation, so nested keys land in the same flat map.
        String[] lines = content.split("\n");

        for (String line : lines) {
            String trimmed = line.trim();

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            // Only the first colon separates key from value, so "a: b:c" gives key a and value
            // b:c; a repeated key overwrites the earlier one.
            int idx = trimmed.indexOf(':');

            if (idx < 0) {
                continue;
            }

            String key = trimmed.substring(0, idx).trim();
            String value = trimmed.substring(idx + 1).trim();

            // Strip quotes if present
            if ((value.startsWith("\"") && value.endsWith("\"")) || 
                (value.startsWith("'") && value.endsWith("'"))) {
                // One matching pair is removed, so 'main' becomes main, while a value that opens
                // with " and closes with ' is kept as is.
                value = value.substring(1, value.length() - 1);
            }

            config.put(key, value);
        }

        return config;
    }

    /**
     * Loads the configuration file if it exists. Results are cached
     * to avoid re-reading for subsequent calls to loadConfigFile().
     * @return ConfigFile instance if found, otherwise null.
     */
    public static ConfigFile loadConfigFile() {

        if (cachedConfig != null) {
            return cachedConfig;
        }

        synchronized(ConfigFile.class) {

            // Re-checked under the lock so threads racing past the first check parse the file only
            // once.
            if (cachedConfig != null) {
                return cachedConfig;
            }

            File configFile = findConfigFile();

            if (configFile == null) {
                return null;
            }

            try {
                String content = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
                Map<String, String> raw = parseYaml(content);

                String trunkName = raw.get("trunkName");
                String defaultBump = raw.get("defaultBump");
                String gitPath = raw.get("gitPath");
                Integer verifyMinDepth = null;
                // Read from the key spelled verifyMindepth; a value such as ten leaves
                // verifyMinDepth null.
                String depthStr = raw.get("verifyMindepth");

                if (depthStr != null) {
                    try {
                        verifyMinDepth = Integer.parseInt(depthStr);
                    } catch (NumberFormatException ignored) {
                        // Invalid value — leave as null
                    }
                }

                // Return null if no relevant keys found
                if (trunkName == null && defaultBump == null && verifyMinDepth == null && gitPath == null) {
                    return null;
                }

                // The cache is set only here, once at least one recognised key was found.
                cachedConfig = new ConfigFile(trunkName, defaultBump, verifyMinDepth, gitPath);
                return cachedConfig;

            } catch (IOException e) {
                // File read errors are non-fatal
                return null;
            }
        }
    }

    /**
     * Clears the cached configuration, forcing a re-read on the next call.
     */
    public static void clearCache() {
        // Uses the same monitor as loadConfigFile, so a reset waits for a load in progress to
        // finish.
        synchronized(ConfigFile.class) {
            cachedConfig = null;
        }
    }
}

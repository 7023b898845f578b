// Stand-in for liblinphone's LpConfig, written for this project: the core's configuration, an
// INI file of [section] and key=value lines. The user file is read and written back; the factory
// file only gives defaults.
package org.linphone.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the configuration in memory, reading factory defaults and then the user file, with user
 * values winning on lookup; only the user sections are written back. Unlike liblinphone, where
 * setters change memory and only sync() writes the file, each setString, setInt or setBool here
 * rewrites the whole file at once.
 */
public class LpConfig {
    private final String userPath;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> defaults = new LinkedHashMap<>();

    LpConfig(String userPath, String factoryPath) throws IOException {
        this.userPath = userPath;
        read(factoryPath, defaults);
        read(userPath, sections);
    }

    private static void read(String path, Map<String, Map<String, String>> into) throws IOException {
        if (path == null || !new File(path).exists()) {
            return;
        }
        Map<String, String> section = null;
        for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = into.computeIfAbsent(line.substring(1, line.length() - 1), k -> new LinkedHashMap<>());
            } else if (section != null && !line.startsWith("#") && line.contains("=")) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public String getString(String section, String key, String defaultValue) {
        for (Map<String, Map<String, String>> source : Arrays.asList(sections, defaults)) {
            Map<String, String> s = source.get(section);
            if (s != null && s.containsKey(key)) {
                return s.get(key);
            }
        }
        return defaultValue;
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        return getInt(section, key, defaultValue ? 1 : 0) != 0;
    }

    public void setString(String section, String key, String value) {
        put(section, key, value);
        sync();
    }

    /** Sets a value without writing the file; the caller syncs once it has set them all. */
    void put(String section, String key, Object value) {
        sections.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, String.valueOf(value));
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    public void setBool(String section, String key, boolean value) {
        setInt(section, key, value ? 1 : 0);
    }

    /** Drops every section whose name starts with the prefix, such as all proxy_N sections. */
    void removeSections(String prefix) {
        sections.keySet().removeIf(name -> name.startsWith(prefix));
    }

    public void sync() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
            sb.append('[').append(section.getKey()).append("]\n");
            for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            sb.append('\n');
        }
        try {
            Files.write(new File(userPath).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.e("LpConfig", "Cannot write " + userPath, e);
        }
    }
}

/*
 * Reads the user's ~/.gradle/gradle.properties into one shared static Properties cache, reloaded
 * at most every 5 seconds, and answers checks from it: whether a named script is disabled, whether
 * a project name passes regex exclude and include lists, and whether logging is on.
 * invokeWhenEnabled runs a callback only when its script is not disabled. Every check reaches the
 * cache through the synchronized loader, so callers need no setup call first.
 */
package com.github.taldalix.gradle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class GradleUtils {

    protected GradleUtils() {
    }

    private static final Properties GRADLE_PROPERTIES = new Properties();

    private synchronized static Properties getGradleProperties() {
        // The load time is stored as a Long inside the same Properties, so the file is read again
        // at most once every 5 seconds. While the file is missing, every key takes its default.
        Long timestamp = (Long) GRADLE_PROPERTIES.getOrDefault("timestamp", 0L);
        //每 5 秒更新一次
        if (System.currentTimeMillis() - timestamp < 5_000) return GRADLE_PROPERTIES;
        try (FileInputStream inputStream = getGradlePropertiesFileInputStream()) {
            // Clearing before loading drops keys removed from the file since the last read, and
            // also drops the old timestamp until it is put back below.
            GRADLE_PROPERTIES.clear();
            // A null stream means the file could not be opened, so the cache stays empty yet still
            // gets a fresh timestamp.
            if (inputStream != null) GRADLE_PROPERTIES.load(inputStream);
            GRADLE_PROPERTIES.put("timestamp", System.currentTimeMillis());
            return GRADLE_PROPERTIES;
        } catch (IOException e) {
            // Read or close failures reach callers unchecked, so the public checks declare no
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }

    private static FileInputStream getGradlePropertiesFileInputStream() {
        try {
            return new FileInputStream(System.getProperty("user.home") + "/.gradle/gradle.properties");
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static boolean isScriptDisabled(String scriptName) {
        Properties gradleProperties = getGradleProperties();
        String state = gradleProperties.getProperty(disabledKey(scriptName));
        if ("false".equals(state)) return false;

        // Any value other than "false" disables the script. The key "init.d.disabled" disables
        // every script unless its value or that script's own key is "false".
        return state != null || !"false".equals(gradleProperties.getProperty(disabledKey("init.d"), "false"));
    }

    private static String disabledKey(String scriptName) {
        return scriptName + ".disabled";
    }

    public static boolean isProjectEnabled(String projectName) {
        Properties gradleProperties = getGradleProperties();
        // Exclusion is checked first, so a name matching both lists is disabled.
        boolean isExcluded = match(gradleProperties, "acme.project.excluded", projectName);
        log("isExcluded: %s", isExcluded);
        if (isExcluded) return false;
        boolean isInclude = match(gradleProperties, "acme.project.included", projectName);
        log("isInclude: %s", isInclude);
        if (isInclude) return true;
        // Fallback when neither list matches: "acmedev-core" is enabled, "core" is not.
        boolean defaultMatched = Pattern.compile("^acmedev").asPredicate().test(projectName);
        log("defaultMatched: %s", defaultMatched);
        return defaultMatched;
    }

    private static boolean match(Properties gradleProperties, String key, String projectName) {
        String patterns = gradleProperties.getProperty(key, "");
        if (patterns.isEmpty()) return false;
        // Entries are trimmed and compiled as regexes; asPredicate uses find, so "web" matches
        // "acmedev-web", and an empty entry from ",," matches every name.
        return Stream.of(patterns.split(",")).map(String::trim)
                .anyMatch(item -> Pattern.compile(item).asPredicate().test(projectName));
    }

    public static void invokeWhenEnabled(String projectName, String scriptName, Runnable runnable) {
        log("%s: started", projectName);
        boolean scriptDisabled = GradleUtils.isScriptDisabled(scriptName);
        log("%s: disabled -> %s", projectName, scriptDisabled);
        if (!scriptDisabled) runnable.run();
        log("%s: finished", projectName);
    }

    public static boolean isLoggerEnabled() {
        String loggerEnabled = getGradleProperties().getProperty("acme.log.enabled", "false");
        // Only the exact text "true" enables logging, so "TRUE" or "yes" leave it off.
        return "true".equals(loggerEnabled);
    }

    private static void log(String message, Object... args) {
        if (!isLoggerEnabled()) return;
        System.out.printf(message, args);
        System.out.println();
    }

}

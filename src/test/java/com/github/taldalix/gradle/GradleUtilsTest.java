/*
 * Tests GradleUtils against a gradle.properties file that it writes under a temporary home, with
 * user.home pointed there before every test. The Order groups run as load stages: group 1 sees no
 * file, group 2 reads the first properties, and group 3 appends new values and waits until they
 * are read. Group 4 checks behaviour under those appended values. The invoke helper captures what
 * invokeWhenEnabled prints to System.out.
 */
package com.github.taldalix.gradle;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.nio.file.*;

import static org.junit.jupiter.api.Assertions.*;

// GradleUtils keeps one static cache for the whole JVM, read at the first call and again at most
// every 5 s: the order below is the order of those loads.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GradleUtilsTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void writeProperties() throws IOException {
        Files.createDirectories(home.resolve(".gradle"));
        append("off.disabled=yes\non.disabled=false\ninit.d.disabled=false\n"
                + "acme.project.included=^keep, other\nacme.project.excluded=skip$\n");
    }

    @BeforeEach
    void pointUserHome() {
        // Reset before each test because the first test points user.home elsewhere.
        System.setProperty("user.home", home.toString());
    }

    @Test
    @Order(1)
    void missingFileGivesDefaults() throws Exception {
        // A directory that does not exist, so the first load finds no file and GradleUtils falls
        // back to its defaults.
        System.setProperty("user.home", home.resolve("none").toString());
        assertFalse(GradleUtils.isScriptDisabled("off"));
        assertTrue(GradleUtils.isProjectEnabled("acmedevapp"));
        // Waits past the 5 s window so the next call reloads from the real home.
        Thread.sleep(5_100);
    }

    @Test
    @Order(2)
    void scriptDisabledByItsKey() {
        assertTrue(GradleUtils.isScriptDisabled("off"));
        assertFalse(GradleUtils.isScriptDisabled("on"));
        assertFalse(GradleUtils.isScriptDisabled("nokey"));
    }

    @Test
    @Order(2)
    void projectChosenByListsAndDefault() {
        assertTrue(GradleUtils.isProjectEnabled("keepme"));
        assertTrue(GradleUtils.isProjectEnabled("myotherlib"));
        assertTrue(GradleUtils.isProjectEnabled("acmedevapp"));
        assertFalse(GradleUtils.isProjectEnabled("app"));
        // keepskip matches both ^keep and skip$, and the exclusion wins.
        assertFalse(GradleUtils.isProjectEnabled("keepskip"));
    }

    @Test
    @Order(2)
    void invokeRunsActionOnlyWhenScriptEnabled() {
        StringBuilder ran = new StringBuilder();
        assertEquals("", invoke("on", () -> ran.append("on")));
        invoke("off", () -> ran.append("off"));
        assertEquals("on", ran.toString());
    }

    @Test
    @Order(3)
    void fileChangeReadAfterFiveSeconds() throws Exception {
        assertFalse(GradleUtils.isLoggerEnabled());
        // Later lines repeat earlier keys, and the Order(4) tests expect these new values to
        // apply.
        append("acme.log.enabled=true\ninit.d.disabled=\n"
                + "acme.project.included=x, ,\nacme.project.excluded=\n");
        // Still false because the cache was read less than 5 s ago.
        assertFalse(GradleUtils.isLoggerEnabled());
        Thread.sleep(5_100);
        assertTrue(GradleUtils.isLoggerEnabled());
    }

    @Test
    @Order(4)
    void traceLinesWhenLogEnabled() {
        assertEquals("p: started\np: disabled -> false\np: finished\n", invoke("on", () -> { }));
    }

    @Test
    @Order(4)
    void initDisabledYieldsToScriptsOwnFalse() {
        // With init.d.disabled blank, a script without its own key now counts as disabled.
        assertTrue(GradleUtils.isScriptDisabled("nokey"));
        assertFalse(GradleUtils.isScriptDisabled("on"));
    }

    @Test
    @Order(4)
    void emptyListMatchesNoneAndBlankItemMatchesAll() {
        // The empty excluded list matches nothing, and the blank item in "x, ," lets app in.
        assertTrue(GradleUtils.isProjectEnabled("app"));
    }

    private static void append(String properties) throws IOException {
        // CREATE makes the file on the first call, and APPEND keeps earlier lines.
        Files.write(home.resolve(".gradle/gradle.properties"), properties.getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String invoke(String scriptName, Runnable runnable) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            GradleUtils.invokeWhenEnabled("p", scriptName, runnable);
        } finally {
            // Restoring in finally keeps a throwing action from leaving System.out redirected.
            System.setOut(stdout);
        }
        return out.toString();
    }
}

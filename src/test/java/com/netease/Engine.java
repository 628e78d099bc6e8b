/*
 * Lets tests drive the library as its native caller would, and check what that caller was told.
 * That check goes through one log file that every test shares, so each test must clear it before
 * it starts.
 */
package com.netease;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Plays the native engine in tests: calls InsightARManager's private methods as JNI does, and reads
 * the lines that reached the engine stand-in (the file AR_STUB_LOG names).
 */
public final class Engine {
    /**
     * Read once when the class loads; if AR_STUB_LOG is unset, Paths.get throws and every use of
     * Engine fails.
     */
    private static final Path LOG = Paths.get(System.getenv("AR_STUB_LOG"));

    private Engine() {
    }

    public static void clearLog() throws Exception {
        // Truncates rather than deletes, and creates the file if it is missing.
        Files.write(LOG, new byte[0]);
    }

    public static List<String> log() throws Exception {
        return Files.exists(LOG) ? Files.readAllLines(LOG) : Collections.emptyList();
    }

    /** Waits up to five seconds for a line that starts with prefix, and returns the first. */
    public static String await(String prefix) throws Exception {
        // 100 passes of 50 ms give the five seconds; each pass rereads the whole file, so lines
        // appended meanwhile are seen.
        for (int i = 0; i < 100; i++) {
            for (String line : log()) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + log());
    }

    /** Calls the method of that name on target, or on the class target for a static one. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Takes the first declared method with that name, with no choice between overloads by
        // argument type and no inherited methods; an exception thrown inside it comes out wrapped
        // in InvocationTargetException.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return (T) method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

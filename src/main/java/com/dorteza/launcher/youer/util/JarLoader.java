/*
 * Keeps the Instrumentation that the JVM hands to an agent entry point in a static field, so that
 * loadJar can later append jars to the system class loader's search.
 */
package com.dorteza.launcher.youer.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.jar.JarFile;

public final class JarLoader {

    /**
     * Stays null until agentmain or premain runs, so loadJar fails with a NullPointerException if
     * it is called earlier.
     */
    private static Instrumentation instrumentation;

    private JarLoader() {
    }

    /**
     * The JVM calls this before Main, through the launcher jar's Launcher-Agent-Class attribute.
     */
    public static void agentmain(String args, Instrumentation instrumentation) {
        JarLoader.instrumentation = instrumentation;
    }

    /**
     * The same through -javaagent, as the tests start it.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        agentmain(args, instrumentation);
    }

    /**
     * Appends the jar to the system class loader's search, so its classes load from the class path.
     */
    public static void loadJar(Path jar) {
        try {
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked one, so callers need no throws clause.
            throw new UncheckedIOException("Cannot load " + jar, e);
        }
    }
}

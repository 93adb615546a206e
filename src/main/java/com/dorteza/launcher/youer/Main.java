/*
 * Starts the server by joining the JVM's input arguments with the program arguments and handing
 * them, with the legacyClassPath entries split on the platform path separator, to
 * ModuleConflictResolver.resolve. It then calls BootstrapLauncher.main by reflection.
 */
package com.dorteza.launcher.youer;

import com.dorteza.launcher.youer.feature.ModuleConflictResolver;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class Main {

    public static final boolean DEBUG = Boolean.getBoolean("launcher.debug");

    private static final String BOOTSTRAP_LAUNCHER = "cpw.mods.bootstraplauncher.BootstrapLauncher";

    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        // The JVM's own arguments come first: -DlibraryDirectory= and the fml.*LayerLibraries
        // properties stand there.
        List<String> arguments = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
        arguments.addAll(List.of(args));
        // An empty property gives an empty list, because splitting an empty string would give one
        // empty entry.
        String legacyClassPath = System.getProperty("legacyClassPath", "");
        ModuleConflictResolver.resolve(arguments,
                legacyClassPath.isEmpty() ? List.of() : List.of(legacyClassPath.split(File.pathSeparator)));

        // The server's own launcher reads the rewritten legacyClassPath property.
        try {
            // Only the program arguments go on, not the JVM ones. The cast to Object passes the
            // array as the one argument instead of spreading it as varargs.
            Class.forName(BOOTSTRAP_LAUNCHER).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            // Rethrows the launcher's own failure instead of the reflective wrapper.
            throw e.getCause();
        }
    }
}

/*
 * Runs the built launcher jar in a child JVM inside a temporary server directory. The directory
 * holds two library jars and a mod jar that share a module name, a module jar compiled from the
 * BootstrapLauncher source under stubs, and an agent jar built from Probe. The test checks, from
 * the child's printed lines, which legacyClassPath entries survive, which arguments reach
 * BootstrapLauncher, and that the dropped jar's class still loads.
 */
package com.dorteza.launcher.youer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.spi.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LaunchTest {

    /**
     * Resolved against the test's working directory, so the launcher jar must already be built
     * there.
     */
    private static final Path LAUNCHER = Path.of("target/launcher.jar").toAbsolutePath();
    private static final Path STAND_IN = Path.of("stubs/cpw/mods/bootstraplauncher/BootstrapLauncher.java").toAbsolutePath();

    @Test
    void collidingBootstrapJarLeavesTheLegacyClassPathAndLoadsFromTheClassPath(@TempDir Path server) throws Exception {
        Jars.jar(server.resolve("libraries/shared-1.0.jar"), "shared/Shared");
        Jars.jar(server.resolve("libraries/other-1.0.jar"), "other/Other");
        // shared-1.0.jar and shared-2.0.jar both give the automatic name "shared", so the library
        // collides with the mod. other-1.0.jar collides with nothing.
        Jars.jar(server.resolve("mods/shared-2.0.jar"), "shared/Shared");

        tool("javac", "-d", server.resolve("host").toString(), STAND_IN.toString());
        Path host = server.resolve("host.jar");
        // On the module path with ALL-MODULE-PATH added, this jar puts BootstrapLauncher where
        // Main's Class.forName can find it.
        tool("jar", "--create", "--file", host.toString(), "-C", server.resolve("host").toString(), ".");
        String probeClass = Probe.class.getName().replace('.', '/') + ".class";
        // The agent jar holds Probe's class bytes from the test class path and a manifest whose
        // Premain-Class names it.
        Path probe = Jars.write(server.resolve("probe.jar"), Jars.zip(Map.of(
                "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nPremain-Class: " + Probe.class.getName() + "\n")
                        .getBytes(StandardCharsets.UTF_8),
                probeClass, ClassLoader.getSystemResourceAsStream(probeClass).readAllBytes())));

        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The text after "=" becomes Probe's class name. The legacyClassPath entries are relative,
        // so they resolve against the server directory set below.
        Process process = new ProcessBuilder(java, "-javaagent:" + probe + "=shared.Shared",
                "-p", host.toString(), "--add-modules", "ALL-MODULE-PATH",
                "-DlegacyClassPath=libraries/shared-1.0.jar" + File.pathSeparator + "libraries/other-1.0.jar",
                "-jar", LAUNCHER.toString(), "--launchTarget", "forgeserver")
                .directory(server.toFile())
                .redirectErrorStream(true)
                .start();
        // All output is read before waitFor, so the child can't block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        // Only other-1.0.jar stays in the property. Only the program arguments arrive, not
        // -javaagent or -D. At exit, shared.Shared still loads through the system class loader.
        assertEquals(List.of("legacyClassPath libraries/other-1.0.jar", "argument --launchTarget",
                "argument forgeserver", "loaded shared.Shared"), output.lines().toList());
    }

    private static void tool(String name, String... args) {
        // Runs javac or jar inside this JVM and requires exit code 0, with the tool name as the
        // failure message.
        assertEquals(0, ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, args), name);
    }

    /**
     * An agent for the child JVM: at its exit, prints whether the class named by the agent's
     * argument loads from the system class loader.
     */
    public static final class Probe extends Thread {

        private final String className;

        public Probe(String className) {
            this.className = className;
        }

        /**
         * The JVM takes this one-argument premain because no two-argument form exists. The hook
         * runs at exit, after BootstrapLauncher.main has returned.
         */
        public static void premain(String className) {
            Runtime.getRuntime().addShutdownHook(new Probe(className));
        }

        @Override
        public void run() {
            try {
                // initialize false checks loading only and runs no static initializer.
                Class.forName(className, false, ClassLoader.getSystemClassLoader());
                System.out.println("loaded " + className);
            } catch (ClassNotFoundException e) {
                System.out.println("not loaded " + className);
            }
        }
    }
}

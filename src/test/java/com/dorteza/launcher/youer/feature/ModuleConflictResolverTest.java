/*
 * Calls ModuleConflictResolver.resolve in this JVM with argument lists that imitate Main's and
 * with legacyClassPath set to jars built under a temporary directory. Each test then reads back
 * which file names the property still holds. assertLoads checks that a dropped jar's class can
 * still be found through the system class loader. Because the property and that loader are shared
 * by all tests, each test uses its own package names.
 */
package com.dorteza.launcher.youer.feature;

import com.dorteza.launcher.youer.Jars;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ModuleConflictResolverTest {

    @TempDir
    Path dir;

    @Test
    void bootstrapModuleNamedLikeAReadModModuleIsDropped() throws IOException {
        Path shared = Jars.jar(dir.resolve("boot/shared-1.0.jar"), "name/Boot");
        Path unique = Jars.jar(dir.resolve("boot/unique.jar"), "unique/Unique");
        Path mod = Jars.jar(dir.resolve("mods/shared-2.0.jar"), "name/mod/Mod");

        // With no game-layer arguments, nothing is dropped.
        assertEquals(List.of("shared-1.0.jar", "unique.jar"), resolve(List.of(shared, unique)));
        assertEquals(List.of("unique.jar"), resolve(List.of(unique), game(mod)));
        // shared-1.0.jar goes because its automatic name "shared" matches mods/shared-2.0.jar.
        assertEquals(List.of("unique.jar"), resolve(List.of(shared, unique), game(mod)));
        assertLoads("name.Boot");
    }

    @Test
    void bootstrapModuleSupplyingAPackageThatTheReaderAlreadyReadsIsDropped() throws IOException {
        Path own = Jars.module(dir.resolve("boot/own.jar"), "own", List.of("exports pkg.own"), "pkg/own/Own");
        Path twice = Jars.jar(dir.resolve("boot/twice.jar"), "pkg/twice/Twice");
        Path qualified = Jars.module(dir.resolve("boot/qualified.jar"), "qualified",
                List.of("exports pkg.own to elsewhere"), "pkg/own/Qualified");
        Path reader = Jars.jar(dir.resolve("mods/reader.jar"), "pkg/own/Reader");
        Path other = Jars.module(dir.resolve("mods/other.jar"), "other", List.of("exports pkg.twice"), "pkg/twice/Other");

        // own exports pkg.own, which the game jar reader also holds. twice, being automatic,
        // supplies pkg.twice, which other also holds. qualified exports pkg.own only to elsewhere,
        // so it reaches no game module and stays.
        assertEquals(List.of("qualified.jar"), resolve(List.of(own, twice, qualified), game(reader, other)));
        assertLoads("pkg.own.Own");
        assertLoads("pkg.twice.Twice");
    }

    @Test
    void collidingBootstrapModuleStaysOnlyWhileAnotherModuleRequiresIt() throws IOException {
        Path needed = Jars.jar(dir.resolve("boot/needed.jar"), "needed/Needed");
        Path optional = Jars.jar(dir.resolve("boot/optional.jar"), "optional/Optional");
        Path user = Jars.module(dir.resolve("boot/user.jar"), "user",
                List.of("requires needed", "requires static optional"), "user/User");

        // needed.jar and optional.jar both collide by name with mods jars. needed stays because
        // user requires it plainly. optional goes because user requires it only as static.
        assertEquals(List.of("needed.jar", "user.jar"), resolve(List.of(needed, optional, user),
                game(Jars.jar(dir.resolve("mods/needed.jar"), "needed/mod/Mod"),
                        Jars.jar(dir.resolve("mods/optional.jar"), "optional/mod/Mod"))));
        assertLoads("optional.Optional");
    }

    @Test
    void modLayerComesFromTheUniversalJarAndTheLayerLibraries() throws IOException {
        Path libraries = dir.resolve("libraries");
        Jars.jar(libraries.resolve("net/neoforged/neoforge/1.0/neoforge-1.0-universal.jar"), "versioned/Mod");
        Jars.jar(libraries.resolve("old/neoforge-0.9-universal.jar"), "walked/Mod");
        Jars.jar(libraries.resolve("relative.jar"), "relative/Mod");
        List<Path> boot = List.of(Jars.jar(dir.resolve("boot/versioned.jar"), "versioned/Boot"),
                Jars.jar(dir.resolve("boot/walked.jar"), "walked/Boot"),
                Jars.jar(dir.resolve("boot/relative.jar"), "relative/Boot"));
        // Library paths below, such as relative.jar, are taken relative to this directory.
        String libraryDirectory = "-DlibraryDirectory=" + libraries;

        // "--fml.neoForgeVersion 1.0" is one element. With it, only the universal jar at
        // net/neoforged/neoforge/1.0 counts, so only versioned.jar goes.
        assertEquals(List.of("walked.jar", "relative.jar"),
                resolve(boot, libraryDirectory, "--fml.neoForgeVersion 1.0"));
        // Without a version, the expected list has both universal jars counting, so versioned.jar
        // and walked.jar go.
        assertEquals(List.of("relative.jar"), resolve(boot, libraryDirectory));
        // The game library relative.jar, named relative to libraryDirectory, now takes
        // relative.jar from the bootstrap list as well.
        assertEquals(List.of("walked.jar"),
                resolve(boot, libraryDirectory, "--fml.neoForgeVersion 1.0", "-Dfml.gameLayerLibraries=relative.jar"));
        assertLoads("versioned.Boot");

        // A plugin-layer reader sees the bootstrap module behind the same-named game module.
        Path plugged = Jars.module(dir.resolve("boot/plugged.jar"), "plugged", List.of("exports plugin"), "plugin/Boot");
        Path plugin = Jars.module(dir.resolve("plugin/plugin.jar"), "plugin", List.of("requires static plugged"),
                "plugin/Plugin");
        Path game = Jars.module(dir.resolve("mods/plugged.jar"), "plugged", List.of(), "game/Game");
        // Despite the plugin-layer module's "requires static plugged", plugged.jar is dropped, and
        // its class still loads below.
        assertEquals(List.of(), resolve(List.of(plugged), game(game), "-Dfml.pluginLayerLibraries=" + plugin));
        assertLoads("plugin.Boot");
    }

    @Test
    void jarInJarModulesCountWhenListedAndAtMostFiveLevelsDeep() throws IOException {
        byte[] nested = Jars.zip(Jars.classes("depth6/Mod"));
        for (int depth = 5; depth >= 1; depth--) {
            Map<String, byte[]> entries = jarJar(nested, "level" + (depth + 1) + ".jar");
            entries.putAll(Jars.classes("depth" + depth + "/Mod"));
            entries.put("META-INF/jarjar/unlisted.jar", Jars.zip(Jars.classes("unlisted/Mod")));
            nested = Jars.zip(entries);
        }
        // mods/outer.jar holds level1.jar (depth1), which holds level2.jar, and so on down to
        // level6.jar (depth6). Each level also holds an unlisted.jar that metadata.json does not
        // name.
        Path mod = Jars.write(dir.resolve("mods/outer.jar"), Jars.zip(jarJar(nested, "level1.jar")));

        // five.jar goes because depth5 sits five levels deep. six.jar stays because depth6 is six
        // levels deep. unlisted.jar stays, although a nested file of that name would give the same
        // module name, because unlisted jars are never read.
        assertEquals(List.of("six.jar", "unlisted.jar"), resolve(List.of(
                Jars.jar(dir.resolve("boot/five.jar"), "depth5/Boot"),
                Jars.jar(dir.resolve("boot/six.jar"), "depth6/Boot"),
                Jars.jar(dir.resolve("boot/unlisted.jar"), "unlisted/Boot")), game(mod)));
        assertLoads("depth5.Boot");
    }

    @Test
    void filesThatAreNoJarsArePassedOver() throws IOException {
        Path text = Files.writeString(dir.resolve("text.jar"), "not a jar");
        Path boot = Jars.jar(dir.resolve("boot/passed.jar"), "passed/Boot");
        Path mod = Jars.jar(dir.resolve("mods/passed.jar"), "passed/Mod");

        // The text file is listed on both sides and stays without an exception. passed.jar goes
        // because it matches mods/passed.jar.
        assertEquals(List.of("text.jar"), resolve(List.of(text, boot), game(text, mod)));
    }

    private static Map<String, byte[]> jarJar(byte[] jar, String fileName) {
        String path = "META-INF/jarjar/" + fileName;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/jarjar/metadata.json",
                ("{\"jars\": [{\"path\": \"" + path + "\"}]}").getBytes(StandardCharsets.UTF_8));
        entries.put(path, jar);
        return entries;
    }

    private static String game(Path... jars) {
        // Game-layer jars are joined with commas, as the resolver reads them.
        return "-Dfml.gameLayerLibraries=" + String.join(",", Stream.of(jars).map(Path::toString).toList());
    }

    /**
     * Resolves as Main does, with the legacyClassPath property set to these entries, and returns the
     * file names that the property holds afterwards.
     */
    private static List<String> resolve(List<Path> legacyClassPath, String... args) {
        List<String> entries = legacyClassPath.stream().map(Path::toString).toList();
        // The property is set first because resolve rewrites it. The same entries are also passed
        // directly, as Main does.
        System.setProperty("legacyClassPath", String.join(File.pathSeparator, entries));
        ModuleConflictResolver.resolve(List.of(args), entries);
        List<String> kept = new ArrayList<>();
        for (String entry : System.getProperty("legacyClassPath").split(File.pathSeparator)) {
            // Splitting an empty property gives one empty entry, so that case counts as nothing
            // kept.
            if (!entry.isEmpty()) {
                kept.add(Path.of(entry).getFileName().toString());
            }
        }
        return kept;
    }

    private static void assertLoads(String className) {
        // initialize false only checks that the class can be found and loaded.
        assertDoesNotThrow(() -> Class.forName(className, false, ClassLoader.getSystemClassLoader()));
    }
}

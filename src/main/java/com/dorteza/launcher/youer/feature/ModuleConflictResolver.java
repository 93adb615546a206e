/*
 * Finds jars on the bootstrap legacy class path whose modules collide with modules that mod-layer
 * or plugin-layer modules read, and removes those jars from the class path. resolve builds three
 * Layer objects: boot, plugin with boot as parent, and game with plugin and boot as parents. For
 * each game and plugin module it gathers the modules that module reads. A bootstrap module is
 * flagged when it shares a module name or a supplied package with a non-bootstrap module in that
 * read set. Flagged modules that some other module still mandatorily requires are kept, and the
 * rest go to JarLoader.loadJar and are left out of the rewritten legacyClassPath system property.
 */
package com.dorteza.launcher.youer.feature;

import com.dorteza.launcher.youer.Main;
import com.dorteza.launcher.youer.util.JarLoader;
import com.dorteza.launcher.youer.util.JarModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ModuleConflictResolver {

    private static final String JARJAR_PREFIX = "META-INF/jarjar/";
    private static final String JARJAR_METADATA = "META-INF/jarjar/metadata.json";
    /**
     * Pulls every "path" string value out of the metadata text without parsing the JSON, so a
     * "path" key at any nesting depth matches; for example "path": "META-INF/jarjar/a.jar" yields
     * META-INF/jarjar/a.jar.
     */
    private static final Pattern JARJAR_PATH = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]+)\"");
    private static final String LEGACY_CLASS_PATH = "legacyClassPath";
    /**
     * Jars named directly by a mod's metadata are depth 1, so modules are read up to five levels
     * below the mod file.
     */
    private static final int MAX_NESTED_DEPTH = 5;
    /**
     * A 64 MiB cap on any single entry buffered in memory, checked against both the declared entry
     * size and the bytes actually read.
     */
    private static final long MAX_NESTED_BYTES = 64 * 1024 * 1024;

    private ModuleConflictResolver() {
    }

    /**
     * args are launcher arguments scanned for -D properties and the NeoForge version flag; the
     * only effects are the JarLoader.loadJar calls and a possible rewrite of the legacyClassPath
     * system property, and the passed list itself is not modified.
     */
    public static void resolve(List<String> args, List<String> legacyClassPath) {
        List<JarModule> boot = legacyModules(legacyClassPath);
        List<JarModule> game = gameModules(modFiles(args));
        // With no bootstrap modules, nothing can collide.
        if (boot.isEmpty()) {
            return;
        }

        // Parent order decides lookups: the game layer searches its own modules, then the plugin
        // layer (and through it boot), then boot again, and the first name match wins, so a game
        // module shadows a same-named plugin or boot module.
        Layer bootLayer = new Layer(boot, List.of());
        Layer pluginLayer = new Layer(pluginModules(args), List.of(bootLayer));
        Layer gameLayer = new Layer(game, List.of(pluginLayer, bootLayer));

        // Membership in this set decides which side of a collision is the bootstrap one.
        Set<JarModule> legacy = new LinkedHashSet<>(boot);
        Set<JarModule> conflicting = new LinkedHashSet<>();
        for (JarModule reader : game) {
            collect(reader, gameLayer, legacy, conflicting);
        }
        // Plugin readers are checked against the plugin layer, so they see only plugin and boot
        // modules; boot modules are never used as readers, so collisions among boot modules alone
        // are never marked.
        for (JarModule reader : pluginLayer.modules()) {
            collect(reader, pluginLayer, legacy, conflicting);
        }
        if (conflicting.isEmpty()) {
            return;
        }

        Set<Path> dropped = new LinkedHashSet<>();
        for (JarModule module : conflicting) {
            // Dropping a module that some other reader still resolves to would leave that
            // requirement unsatisfied, so such modules stay.
            if (isRequired(module, bootLayer, pluginLayer, gameLayer)) {
                if (Main.DEBUG) {
                    System.out.println("[ModuleConflict] module '" + module.name() + "' of "
                            + module.source() + " collides with a module of the mod layer and is required by"
                            + " another module, it stays a module of the bootstrap layer");
                }
                continue;
            }
            dropped.add(module.source());
            JarLoader.loadJar(module.source());
        }
        if (dropped.isEmpty()) {
            return;
        }

        // Only the returned file names are used here, for debug output.
        List<String> fileNames = removeFromLegacyClassPath(legacyClassPath, dropped);
        if (Main.DEBUG) {
            for (String fileName : fileNames) {
                System.out.println("[ModuleConflict] " + fileName + " is no longer a module of the bootstrap"
                        + " layer, the copy the mods ship is used instead");
            }
        }
    }

    /**
     * Compares normalized absolute paths, so "./libs/a.jar" and the same file given as an absolute
     * path both match; the property is rewritten with File.pathSeparator only when at least one
     * entry is removed.
     */
    private static List<String> removeFromLegacyClassPath(List<String> legacyClassPath, Set<Path> dropped) {
        Set<Path> sources = new LinkedHashSet<>();
        for (Path path : dropped) {
            sources.add(path.toAbsolutePath().normalize());
        }
        List<String> kept = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (String entry : legacyClassPath) {
            if (sources.contains(Path.of(entry).toAbsolutePath().normalize())) {
                removed.add(Path.of(entry).getFileName().toString());
                continue;
            }
            kept.add(entry);
        }
        if (!removed.isEmpty()) {
            System.setProperty(LEGACY_CLASS_PATH, String.join(File.pathSeparator, kept));
        }
        return removed;
    }

    /**
     * A reader counts only when resolving the name from the reader's own layer lands on this exact
     * module. Example: boot module X named "a" collides with a game module also named "a". A game
     * reader requiring "a" resolves to the game copy first and does not keep X. A boot reader
     * requiring "a" resolves to X and keeps it. Only mandatoryRequires are consulted here, not
     * requires.
     */
    private static boolean isRequired(JarModule module, Layer bootLayer, Layer pluginLayer, Layer gameLayer) {
        for (Layer layer : List.of(bootLayer, pluginLayer, gameLayer)) {
            for (JarModule reader : layer.modules()) {
                if (reader == module) {
                    continue;
                }
                for (String required : reader.mandatoryRequires()) {
                    Located located = layer.locate(required);
                    if (located != null && located.module() == module) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * byName and byPackage start with the reader's own name and packages, so a read module with
     * the reader's name or supplying one of its packages collides with the reader itself;
     * putIfAbsent keeps the first holder, and each later module is compared with that holder.
     */
    private static void collect(JarModule reader, Layer layer, Set<JarModule> legacy, Set<JarModule> conflicting) {
        Map<String, JarModule> byName = new HashMap<>();
        byName.put(reader.name(), reader);
        Map<String, JarModule> byPackage = new HashMap<>();
        for (String pkg : reader.packages()) {
            byPackage.put(pkg, reader);
        }
        for (JarModule module : reads(reader, layer)) {
            JarModule sameName = byName.putIfAbsent(module.name(), module);
            if (sameName != null) {
                mark(sameName, module, legacy, conflicting);
            }
            // Only packages returned by suppliedTo for this reader's name are compared. If the
            // reader reads boot module B and game module G, and both supply package p, then
            // whichever comes first in the read set holds p, and mark flags B.
            for (String pkg : module.suppliedTo(reader.name())) {
                JarModule samePackage = byPackage.putIfAbsent(pkg, module);
                if (samePackage != null) {
                    mark(samePackage, module, legacy, conflicting);
                }
            }
        }
    }

    // Modules the reader can see; automatic modules read every module of their layer and its parents
    private static Set<JarModule> reads(JarModule reader, Layer layer) {
        // Required names that no layer in the chain provides are skipped silently.
        Set<JarModule> reads = new LinkedHashSet<>();
        for (String required : reader.requires()) {
            Located located = layer.locate(required);
            if (located == null) {
                continue;
            }
            reads.add(located.module());
            // Reading one automatic module also reads every other automatic module visible from
            // the layer where it was found, matching the module system's rule for automatic
            // modules.
            if (located.module().automatic()) {
                for (JarModule other : located.layer().automaticModules()) {
                    if (other != located.module()) {
                        reads.add(other);
                    }
                }
            }
        }
        // all() includes parent layers, so an automatic game module reads plugin and boot modules
        // too; the set removes the duplicates all() returns.
        if (reader.automatic()) {
            for (JarModule module : layer.all()) {
                if (module != reader) {
                    reads.add(module);
                }
            }
        }
        return reads;
    }

    // Only a collision between a bootstrap module and a non-bootstrap module marks the bootstrap one
    private static void mark(JarModule first, JarModule second, Set<JarModule> legacy, Set<JarModule> conflicting) {
        boolean firstLegacy = legacy.contains(first);
        boolean secondLegacy = legacy.contains(second);
        // When both modules or neither are bootstrap ones, nothing is marked: two mods sharing a
        // package are not handled here.
        if (firstLegacy && !secondLegacy) {
            conflicting.add(first);
        } else if (secondLegacy && !firstLegacy) {
            conflicting.add(second);
        }
    }

    /**
     * Entries that are not regular files, such as directories or missing paths, and jars for which
     * JarModule.of returns null are skipped.
     */
    private static List<JarModule> legacyModules(List<String> legacyClassPath) {
        List<JarModule> modules = new ArrayList<>();
        for (String entry : legacyClassPath) {
            Path path = Path.of(entry);
            if (!Files.isRegularFile(path)) {
                continue;
            }
            JarModule module = JarModule.of(path);
            if (module != null) {
                modules.add(module);
            }
        }
        return modules;
    }

    /**
     * Each mod contributes its own module and its nested jars; nested jars are scanned even when
     * the outer jar yields no module.
     */
    private static List<JarModule> gameModules(Set<Path> modFiles) {
        List<JarModule> modules = new ArrayList<>();
        for (Path mod : modFiles) {
            JarModule module = JarModule.of(mod);
            if (module != null) {
                modules.add(module);
            }
            collectNestedModules(mod, modules);
        }
        return modules;
    }

    /**
     * Only jars listed in the metadata and present as entries are read. An IOException, for
     * example from a file that is not a zip, ends the scan of this mod, and modules added before
     * it stay.
     */
    private static void collectNestedModules(Path mod, List<JarModule> modules) {
        try (ZipFile zip = new ZipFile(mod.toFile())) {
            ZipEntry metadata = zip.getEntry(JARJAR_METADATA);
            if (metadata == null) {
                return;
            }
            byte[] bytes = read(zip, metadata);
            if (bytes == null) {
                return;
            }
            for (String path : declaredJars(new String(bytes, StandardCharsets.UTF_8))) {
                ZipEntry entry = zip.getEntry(path);
                if (entry == null) {
                    continue;
                }
                byte[] jar = read(zip, entry);
                if (jar != null) {
                    collectNestedModules(jar, path, modules, 1);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The nested jar's module is named after the entry's file name and is added before the depth
     * check, so a depth-5 jar still contributes its module but none of its children.
     */
    private static void collectNestedModules(byte[] jar, String entryName, List<JarModule> modules, int depth) {
        JarModule module = JarModule.ofNested(jar, Path.of(entryName).getFileName().toString());
        if (module != null) {
            modules.add(module);
        }
        if (depth >= MAX_NESTED_DEPTH) {
            return;
        }
        Set<String> declared = new LinkedHashSet<>();
        Map<String, byte[]> jars = new HashMap<>();
        try (ZipInputStream nested = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry entry;
            while ((entry = nested.getNextEntry()) != null) {
                if (JARJAR_METADATA.equals(entry.getName())) {
                    byte[] bytes = read(nested);
                    if (bytes != null) {
                        declared.addAll(declaredJars(new String(bytes, StandardCharsets.UTF_8)));
                    }
                } else if (isNestedJar(entry.getName())) {
                    byte[] bytes = read(nested);
                    if (bytes != null) {
                        jars.put(entry.getName(), bytes);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // Only buffered jars that are also declared are recursed into; HashMap iteration order
        // means nested modules are added in no fixed order.
        for (Map.Entry<String, byte[]> entry : jars.entrySet()) {
            if (declared.contains(entry.getKey())) {
                collectNestedModules(entry.getValue(), entry.getKey(), modules, depth + 1);
            }
        }
    }

    /**
     * Values not ending in ".jar" are ignored, and repeated paths collapse to one.
     */
    private static Set<String> declaredJars(String metadata) {
        Set<String> paths = new LinkedHashSet<>();
        Matcher matcher = JARJAR_PATH.matcher(metadata);
        while (matcher.find()) {
            String path = matcher.group(1);
            if (path.endsWith(".jar")) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Inside nested jars only entries under META-INF/jarjar/ are buffered, whereas the outer
     * ZipFile lookup accepts any declared path.
     */
    private static boolean isNestedJar(String entryName) {
        return entryName.startsWith(JARJAR_PREFIX) && entryName.endsWith(".jar");
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) {
        // getSize returns -1 when the size is unknown, which passes this check; the stream read
        // then enforces the cap.
        if (entry.getSize() > MAX_NESTED_BYTES) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null as soon as the running total passes the cap, for example at 64 MiB plus one
     * byte. On a ZipInputStream it reads only the current entry, and the stream is left open for
     * the caller.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long read = 0;
        int chunk;
        while ((chunk = in.read(buffer)) != -1) {
            read += chunk;
            if (read > MAX_NESTED_BYTES) {
                return null;
            }
            out.write(buffer, 0, chunk);
        }
        return out.toByteArray();
    }

    /**
     * "mods" is resolved against the working directory; order is mods directory, universal jars,
     * then game-layer libraries, and the set drops paths that compare equal.
     */
    private static Set<Path> modFiles(List<String> args) {
        Set<Path> files = new LinkedHashSet<>();
        File[] mods = new File("mods").listFiles((dir, name) -> name.endsWith(".jar"));
        if (mods != null) {
            for (File mod : mods) {
                files.add(mod.toPath());
            }
        }
        files.addAll(universalJars(args));
        files.addAll(layerLibraries(args, "fml.gameLayerLibraries"));
        return files;
    }

    /**
     * Same gathering as gameModules, but fed only by the fml.pluginLayerLibraries property.
     */
    private static List<JarModule> pluginModules(List<String> args) {
        List<JarModule> modules = new ArrayList<>();
        for (Path path : layerLibraries(args, "fml.pluginLayerLibraries")) {
            JarModule module = JarModule.of(path);
            if (module != null) {
                modules.add(module);
            }
            collectNestedModules(path, modules);
        }
        return modules;
    }

    /**
     * With version V, only libraries/net/neoforged/neoforge/V/neoforge-V-universal.jar is used
     * when it exists; otherwise the library directory is walked eight levels deep for any file
     * ending in -universal.jar, and a walk error yields an empty list.
     */
    private static List<Path> universalJars(List<String> args) {
        String libraryDirectory = property(args, "libraryDirectory", "libraries");
        // The prefix ends in a space, so it matches only an argument holding both the flag and its
        // value in one string.
        String version = argumentValue(args, "--fml.neoForgeVersion ");
        if (version != null) {
            Path jar = Path.of(libraryDirectory, "net/neoforged/neoforge", version,
                    "neoforge-" + version + "-universal.jar");
            if (Files.isRegularFile(jar)) {
                return List.of(jar);
            }
        }
        Path root = Path.of(libraryDirectory);
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.walk(root, 8)) {
            return stream
                    .filter(path -> path.getFileName().toString().endsWith("-universal.jar"))
                    .filter(Files::isRegularFile)
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * The property is a comma-separated list; each name is tried as given, then under the library
     * directory, and names that exist in neither place are dropped, as are blank ones such as the
     * middle of "a.jar,,b.jar".
     */
    private static List<Path> layerLibraries(List<String> args, String key) {
        String libraryDirectory = property(args, "libraryDirectory", "libraries");
        List<Path> paths = new ArrayList<>();
        for (String name : property(args, key, "").split(",")) {
            if (name.isBlank()) {
                continue;
            }
            Path path = Path.of(name);
            if (!Files.isRegularFile(path)) {
                path = Path.of(libraryDirectory, name);
            }
            if (Files.isRegularFile(path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * The first argument with the prefix and a non-empty trimmed value wins; matches with empty
     * values are passed over.
     */
    private static String argumentValue(List<String> args, String prefix) {
        for (String arg : args) {
            if (arg.startsWith(prefix)) {
                String value = arg.substring(prefix.length()).trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The first -Dkey= argument wins, and its value is returned untrimmed and may be empty.
     */
    private static String property(List<String> args, String key, String defaultValue) {
        String prefix = "-D" + key + "=";
        for (String arg : args) {
            if (arg.startsWith(prefix)) {
                return arg.substring(prefix.length());
            }
        }
        return defaultValue;
    }

    /**
     * A layer plus the layers its lookups fall back to, searched in list order.
     */
    private static final class Layer {

        private final List<JarModule> modules;
        private final List<Layer> parents;

        private Layer(List<JarModule> modules, List<Layer> parents) {
            this.modules = modules;
            this.parents = parents;
        }

        private List<JarModule> modules() {
            return modules;
        }

        /**
         * Parent modules are appended recursively, so from the game layer the boot modules appear
         * twice, once through the plugin layer and once directly.
         */
        private List<JarModule> all() {
            List<JarModule> all = new ArrayList<>(modules);
            for (Layer parent : parents) {
                all.addAll(parent.all());
            }
            return all;
        }

        private List<JarModule> automaticModules() {
            List<JarModule> automatic = new ArrayList<>();
            for (JarModule module : all()) {
                if (module.automatic()) {
                    automatic.add(module);
                }
            }
            return automatic;
        }

        /**
         * Depth-first search: the layer's own modules first, then each parent in order, returning
         * the first module whose name matches.
         */
        private Located locate(String name) {
            for (JarModule module : modules) {
                if (module.name().equals(name)) {
                    return new Located(module, this);
                }
            }
            for (Layer parent : parents) {
                Located located = parent.locate(name);
                if (located != null) {
                    return located;
                }
            }
            return null;
        }
    }

    /**
     * Keeps the layer where the module was found so reads can gather the automatic modules visible
     * from that layer.
     */
    private record Located(JarModule module, Layer layer) {
    }
}

/*
 * Wraps the descriptor that the module system reads from a jar, together with the path it came
 * from. The descriptor then answers questions about module name, packages, requires and exports.
 * Plain files go through of. Jar-in-jar bytes go through ofNested, which writes them to a
 * temporary file, reads that file with of, and keeps only the descriptor under the given file
 * name.
 */
package com.dorteza.launcher.youer.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.module.FindException;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The module that Java's module system makes of a jar. Each instance equals only itself, so two
 * modules read from the same file stay apart.
 */
public final class JarModule {

    private final ModuleDescriptor descriptor;
    private final Path source;

    private JarModule(ModuleDescriptor descriptor, Path source) {
        this.descriptor = descriptor;
        this.source = source;
    }

    /**
     * The module as ModuleFinder.of(jar) finds it, or null where no module can be made of the file.
     */
    public static JarModule of(Path jar) {
        try {
            // A path that yields no module reference gives null through orElse. A FindException,
            // as for a file that can't be read as a jar, gives null below.
            return ModuleFinder.of(jar).findAll().stream()
                    .findFirst()
                    .map(reference -> new JarModule(reference.descriptor(), jar))
                    .orElse(null);
        } catch (FindException e) {
            return null;
        }
    }

    /**
     * A jar-in-jar read into memory, named as if its file were called fileName.
     */
    public static JarModule ofNested(byte[] jar, String fileName) {
        try {
            // The bytes are written under fileName in a fresh directory because an automatic
            // module takes its name from the file name. For example, "shared-2.0.jar" gives the
            // module "shared".
            Path directory = Files.createTempDirectory("jarjar");
            Path file = directory.resolve(fileName);
            try {
                Files.write(file, jar);
                JarModule module = of(file);
                // The source becomes the bare fileName, a relative path that names no existing
                // file, since the temporary copy is deleted below.
                return module == null ? null : new JarModule(module.descriptor, Path.of(fileName));
            } finally {
                Files.deleteIfExists(file);
                // The file goes first because Files.delete fails on a directory that isn't empty.
                // deleteIfExists covers a write that never created the file.
                Files.delete(directory);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String name() {
        return descriptor.name();
    }

    public Path source() {
        return source;
    }

    public boolean automatic() {
        return descriptor.isAutomatic();
    }

    public Set<String> packages() {
        return descriptor.packages();
    }

    public Set<String> requires() {
        return requires(true);
    }

    public Set<String> mandatoryRequires() {
        return requires(false);
    }

    /**
     * With withStatic false, "requires static optional" is left out and "requires needed" is kept.
     * The set keeps the descriptor's iteration order.
     */
    private Set<String> requires(boolean withStatic) {
        Set<String> names = new LinkedHashSet<>();
        for (ModuleDescriptor.Requires requires : descriptor.requires()) {
            if (withStatic || !requires.modifiers().contains(ModuleDescriptor.Requires.Modifier.STATIC)) {
                names.add(requires.name());
            }
        }
        return names;
    }

    /**
     * The packages exported to the reader: all of them for an automatic module, else the
     * unqualified exports and the qualified ones that name the reader.
     */
    public Set<String> suppliedTo(String reader) {
        // An automatic module exports every package it holds to every reader, so its whole package
        // set counts.
        if (automatic()) {
            return packages();
        }
        Set<String> packages = new LinkedHashSet<>();
        for (ModuleDescriptor.Exports exports : descriptor.exports()) {
            // "exports pkg.own to elsewhere" counts only for the reader "elsewhere". A plain
            // "exports pkg.own" counts for any reader.
            if (!exports.isQualified() || exports.targets().contains(reader)) {
                packages.add(exports.source());
            }
        }
        return packages;
    }
}

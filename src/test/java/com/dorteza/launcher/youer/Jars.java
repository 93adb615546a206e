/*
 * Builds the jars that the tests need, using ASM and the zip API. classes makes minimal public
 * class bytes keyed "name.class". zip packs entries in map order. write saves the bytes and
 * creates parent folders first. module also writes a module-info.class built from short directive
 * strings.
 */
package com.dorteza.launcher.youer;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Jars that the tests make for themselves.
 */
public final class Jars {

    private Jars() {
    }

    /**
     * A jar holding an empty public class for each internal name given, such as "p/A".
     */
    public static Path jar(Path file, String... classes) throws IOException {
        return write(file, zip(classes(classes)));
    }

    /**
     * An explicit module with directives such as "requires a", "requires static a", "exports p"
     * and "exports p to a", and the classes given.
     */
    public static Path module(Path file, String name, List<String> directives, String... classes) throws IOException {
        // Flags 0 computes no frames or stack sizes, which is enough here because these classes
        // have no methods.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_MODULE, "module-info", null, null, null);
        ModuleVisitor module = writer.visitModule(name, 0, null);
        // An explicit module descriptor must require java.base, or reading it as a module fails.
        module.visitRequire("java.base", Opcodes.ACC_MANDATED, null);
        for (String directive : directives) {
            String[] words = directive.split(" ");
            if (words[0].equals("requires")) {
                // The last word is the module name. Three words mean "requires static", which ASM
                // marks with ACC_STATIC_PHASE.
                module.visitRequire(words[words.length - 1], words.length > 2 ? Opcodes.ACC_STATIC_PHASE : 0, null);
            } else {
                // Dotted package names become internal ones, so "pkg.own" becomes "pkg/own". For
                // "exports p to a", words[3] is the single target.
                module.visitExport(words[1].replace('.', '/'), 0, words.length > 2 ? new String[] {words[3]} : null);
            }
        }
        module.visitEnd();
        writer.visitEnd();
        Map<String, byte[]> entries = classes(classes);
        // Goes in after the classes, so module-info.class is the last zip entry.
        entries.put("module-info.class", writer.toByteArray());
        return write(file, zip(entries));
    }

    public static Map<String, byte[]> classes(String... names) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : names) {
            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
            writer.visitEnd();
            // The entry name is the internal name plus ".class". A repeated name replaces the
            // earlier entry.
            entries.put(name + ".class", writer.toByteArray());
        }
        return entries;
    }

    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return out.toByteArray();
    }

    public static Path write(Path file, byte[] bytes) throws IOException {
        // Creates missing folders, such as the libraries/ folder of a path like
        // libraries/shared-1.0.jar.
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }
}

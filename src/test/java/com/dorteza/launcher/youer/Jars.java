package com.dorteza.launcher.youer;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Jars that the tests make for themselves.
 */
final class Jars {

    private Jars() {
    }

    /**
     * A jar holding an empty public class for each internal name given, such as "p/A".
     */
    static Path jar(Path file, String... classes) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : classes) {
            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
            writer.visitEnd();
            entries.put(name + ".class", writer.toByteArray());
        }
        return write(file, entries);
    }

    static Path write(Path file, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return file;
    }
}

package org.bralevan.axodtc.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Saves a YAML file so that a crash never leaves it half written: the content goes to a temporary
 * file beside the target, which then replaces the target in one atomic move.
 */
public final class AtomicYamlFile {
    private AtomicYamlFile() {
    }

    /**
     * The temporary file is removed when the write or the move fails, and the old target stays.
     */
    public static void save(YamlConfiguration configuration, File target) throws IOException {
        Path folder = target.getAbsoluteFile().getParentFile().toPath();
        Files.createDirectories(folder);
        Path temporary = folder.resolve(target.getName() + ".tmp");
        try {
            configuration.save(temporary.toFile());
            Files.move(temporary, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}

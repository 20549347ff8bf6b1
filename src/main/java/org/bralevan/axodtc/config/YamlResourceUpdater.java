/*
 * Merges a YAML resource bundled in the plugin into a configuration file on disk, adding only what
 * the file lacks. update loads the bundled defaults and the current file, or an empty
 * configuration if there is no file yet. It then fills an empty header or footer, and walks the
 * default keys recursively to add missing sections, values and comments. It writes the file only
 * when it is new or something was added, and it returns the merged configuration.
 */
package org.bralevan.axodtc.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlResourceUpdater {
    /**
     * Provides the bundled resources and the logger used for warnings.
     */
    private final JavaPlugin plugin;

    public YamlResourceUpdater(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing resource throws, but a failed save is only logged and the merged configuration is
     * still returned.
     */
    public YamlConfiguration update(String resourcePath, File targetFile) {
        YamlConfiguration defaults = loadDefaults(resourcePath);
        YamlConfiguration current = targetFile.exists()
                ? YamlConfiguration.loadConfiguration(targetFile)
                : new YamlConfiguration();

        current.options().parseComments(true);
        defaults.options().parseComments(true);
        // Once the defaults are attached, reads of keys the user never set fall back to the
        // bundled values, while isSet below still sees only the file's own keys.
        current.setDefaults(defaults);

        // The or-assign still evaluates copyMissing when the header copy has already flagged a
        // change.
        boolean changed = copyHeaderAndFooter(defaults, current);
        changed |= copyMissing(defaults, current);

        // A missing file is written even when nothing was merged; an existing file is rewritten
        // only when something was added.
        if (!targetFile.exists() || changed) {
            ensureParentFolder(targetFile);
            try {
                current.save(targetFile);
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo guardar " + targetFile.getName() + ": " + exception.getMessage());
            }
        }

        return current;
    }

    private YamlConfiguration loadDefaults(String resourcePath) {
        InputStream resource = plugin.getResource(resourcePath);
        // A null stream means the path is not packaged in the plugin jar.
        if (resource == null) {
            throw new IllegalArgumentException("No existe el recurso " + resourcePath + " dentro del plugin.");
        }

        try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            defaults.options().parseComments(true);
            return defaults;
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo leer el recurso " + resourcePath, exception);
        }
    }

    private boolean copyHeaderAndFooter(YamlConfiguration source, YamlConfiguration target) {
        boolean changed = false;

        List<String> sourceHeader = source.options().getHeader();
        // An empty header is filled, and a header written by the user is kept.
        if (target.options().getHeader().isEmpty() && !sourceHeader.isEmpty()) {
            target.options().setHeader(sourceHeader);
            changed = true;
        }

        List<String> sourceFooter = source.options().getFooter();
        if (target.options().getFooter().isEmpty() && !sourceFooter.isEmpty()) {
            target.options().setFooter(sourceFooter);
            changed = true;
        }

        return changed;
    }

    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;

        // This lists only the direct keys; nested keys are reached by the recursive calls. For
        // example, defaults a.b=1 and a.c=2 against a file with a.b=5 add a.c, keep a.b at 5 and
        // return true.
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                // isSet ignores the defaults, which would make a missing section look present.
                if (target.isSet(key) && target.isConfigurationSection(key)) {
                    changed |= copyCommentsIfMissing(source, target, key);
                    changed |= copyMissing(source.getConfigurationSection(key), target.getConfigurationSection(key));
                    continue;
                }

                // A user value of another type under this key is left untouched
                if (target.isSet(key)) {
                    continue;
                }

                // The new section starts empty, so the recursion fills it with the bundled values
                // and comments.
                target.createSection(key);
                changed = true;
                changed |= copyCommentsIfMissing(source, target, key);
                changed |= copyMissing(source.getConfigurationSection(key), target.getConfigurationSection(key));
                continue;
            }

            // A leaf value is copied only when the key is absent, so an existing user value of any
            // type is kept.
            if (!target.isSet(key)) {
                target.set(key, source.get(key));
                changed = true;
            }
            // Comments are filled in even for keys the user already had, and that alone can
            // trigger a save.
            changed |= copyCommentsIfMissing(source, target, key);
        }

        return changed;
    }

    private boolean copyCommentsIfMissing(ConfigurationSection source, ConfigurationSection target, String key) {
        boolean changed = false;

        List<String> sourceComments = source.getComments(key);
        // Block comments and inline comments are checked separately, and each is copied only when
        // the target has none.
        if (target.getComments(key).isEmpty() && !sourceComments.isEmpty()) {
            target.setComments(key, sourceComments);
            changed = true;
        }

        List<String> sourceInlineComments = source.getInlineComments(key);
        if (target.getInlineComments(key).isEmpty() && !sourceInlineComments.isEmpty()) {
            target.setInlineComments(key, sourceInlineComments);
            changed = true;
        }

        return changed;
    }

    private void ensureParentFolder(File targetFile) {
        File parent = targetFile.getParentFile();
        // A failure in mkdirs is only logged, and update still attempts the save afterward.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta " + parent.getAbsolutePath());
        }
    }
}

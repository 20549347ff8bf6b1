// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a configuration that is saved to a file, with its header and footer.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    private final Options options = new Options();

    public Options options() {
        return options;
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Comments are always read; parseComments(false) leaves them out of what is saved. */
    public static final class Options {
        private boolean parseComments = true;
        private List<String> header = new ArrayList<>();
        private List<String> footer = new ArrayList<>();

        public Options parseComments(boolean value) {
            parseComments = value;
            return this;
        }

        public boolean parseComments() {
            return parseComments;
        }

        public List<String> getHeader() {
            return new ArrayList<>(header);
        }

        public Options setHeader(List<String> lines) {
            header = new ArrayList<>(lines);
            return this;
        }

        public List<String> getFooter() {
            return new ArrayList<>(footer);
        }

        public Options setFooter(List<String> lines) {
            footer = new ArrayList<>(lines);
            return this;
        }
    }
}

// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): YAML read and written through SnakeYAML with its comments. The first key's comments up to
// the first empty line are the header; the comments after the last key are the footer.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration when the file is missing or not valid YAML; the error is printed. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException exception) {
            System.err.println("Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            LoaderOptions loaderOptions = new LoaderOptions();
            loaderOptions.setProcessComments(true);
            Node root = new Yaml(loaderOptions).compose(reader);
            // A top level that is not a mapping leaves the configuration empty with no message
            // here, while Bukkit reports that the top level is not a map.
            if (root instanceof MappingNode mapping) {
                read(mapping, configuration, new ValueConstructor());
                configuration.options().setFooter(text(mapping.getEndComments()));
                String first = configuration.getKeys(false).stream().findFirst().orElse(null);
                List<String> lines = first == null ? List.of() : configuration.getComments(first);
                int blank = lines.indexOf(null);
                if (blank > 0) {
                    configuration.options().setHeader(lines.subList(0, blank));
                    configuration.setComments(first, lines.subList(blank + 1, lines.size()));
                }
            }
        } catch (RuntimeException exception) {
            System.err.println("Cannot load YAML: " + exception.getMessage());
        }
        return configuration;
    }

    private static void read(MappingNode mapping, ConfigurationSection section, ValueConstructor constructor) {
        for (NodeTuple tuple : mapping.getValue()) {
            String key = String.valueOf(constructor.construct(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode child) {
                read(child, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.construct(value));
            }
            section.setComments(key, text(tuple.getKeyNode().getBlockComments()));
            List<CommentLine> inline = new ArrayList<>();
            for (Node node : List.of(tuple.getKeyNode(), value)) {
                if (node.getInLineComments() != null) {
                    inline.addAll(node.getInLineComments());
                }
            }
            section.setInlineComments(key, text(inline));
        }
    }

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(options().parseComments());
        dumperOptions.setIndent(2);
        dumperOptions.setIndicatorIndent(2);
        dumperOptions.setIndentWithIndicator(true);
        dumperOptions.setSplitLines(false);
        Representer representer = new Representer(dumperOptions);
        MappingNode root = write(this, representer);
        if (!root.getValue().isEmpty() && !options().getHeader().isEmpty()) {
            Node firstKey = root.getValue().getFirst().getKeyNode();
            List<String> header = options().getHeader();
            header.add(null);
            List<CommentLine> lines = comments(header, CommentType.BLOCK);
            if (firstKey.getBlockComments() != null) {
                lines.addAll(firstKey.getBlockComments());
            }
            firstKey.setBlockComments(lines);
        }
        root.setEndComments(comments(options().getFooter(), CommentType.BLOCK));
        StringWriter writer = new StringWriter();
        new Yaml(representer, dumperOptions).serialize(root, writer);
        String text = writer.toString();
        return text.equals("{}\n") ? "" : text;
    }

    private static MappingNode write(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child ? write(child, representer) : representer.represent(value);
            keyNode.setBlockComments(comments(section.getComments(key), CommentType.BLOCK));
            (valueNode instanceof MappingNode ? keyNode : valueNode).setInLineComments(comments(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Comment texts without the space after '#'; null for an empty line. */
    private static List<String> text(List<CommentLine> lines) {
        List<String> text = new ArrayList<>();
        for (CommentLine line : lines == null ? List.<CommentLine>of() : lines) {
            String value = line.getValue();
            text.add(line.getCommentType() == CommentType.BLANK_LINE ? null : value.startsWith(" ") ? value.substring(1) : value);
        }
        return text;
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        if (lines.isEmpty()) {
            return null;
        }
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            comments.add(line == null
                ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                : new CommentLine(null, null, " " + line, type));
        }
        return comments;
    }

    /** Builds plain values (texts, numbers, booleans, lists) from YAML nodes. */
    private static final class ValueConstructor extends SafeConstructor {
        private ValueConstructor() {
            super(new LoaderOptions());
        }

        private Object construct(Node node) {
            return constructObject(node);
        }
    }
}

// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a plug-in's plugin.yml, and where its jar's resources are read from.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> softDepend;
    private final String resourceBase;

    private PluginDescriptionFile(YamlConfiguration yaml, String resourceBase) {
        this.name = yaml.getString("name");
        this.version = yaml.getString("version");
        this.main = yaml.getString("main");
        this.softDepend = yaml.getStringList("softdepend");
        this.resourceBase = resourceBase;
    }

    /** Reads the plugin.yml at the URL; the plug-in's other resources sit beside it. */
    public static PluginDescriptionFile read(URL descriptor) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(open(descriptor.toString()), StandardCharsets.UTF_8)) {
            String url = descriptor.toString();
            return new PluginDescriptionFile(YamlConfiguration.loadConfiguration(reader), url.substring(0, url.length() - "plugin.yml".length()));
        }
    }

    /** Null when the plug-in has no such resource. */
    public InputStream resource(String path) {
        try {
            return open(resourceBase + path);
        } catch (IOException exception) {
            return null;
        }
    }

    private static InputStream open(String url) throws IOException {
        URLConnection connection = URI.create(url).toURL().openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}

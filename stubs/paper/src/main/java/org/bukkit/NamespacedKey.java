// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a namespace:key pair.
package org.bukkit;

import java.util.regex.Pattern;

public record NamespacedKey(String namespace, String key) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    /** "block.stone.hit" takes the minecraft namespace; null when either part has other characters. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        return NAMESPACE.matcher(namespace).matches() && KEY.matcher(key).matches() ? new NamespacedKey(namespace, key) : null;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}

// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): lookups of keyed game values.
package org.bukkit;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Registry<T> {
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound.values(), Sound::getKey);

    private final Map<NamespacedKey, T> entries;

    private Registry(T[] values, Function<T, NamespacedKey> key) {
        this.entries = Arrays.stream(values).collect(Collectors.toMap(key, Function.identity()));
    }

    public T get(NamespacedKey key) {
        return entries.get(key);
    }
}

// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a service that a plug-in registered.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}

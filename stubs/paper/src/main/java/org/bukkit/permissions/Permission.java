// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a registered permission.
package org.bukkit.permissions;

import java.util.Map;

public final class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}

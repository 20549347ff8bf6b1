// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): who has a permission that nobody granted.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP
}

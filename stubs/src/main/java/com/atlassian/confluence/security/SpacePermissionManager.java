// Stand-in for the Confluence host API (security): space permission type names mapped onto PermissionManager's grants.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

public class SpacePermissionManager {

    private static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    private static final String SET_SPACE_PERMISSIONS = "SETSPACEPERMISSIONS";

    private final PermissionManager permissionManager;

    public SpacePermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * True when the user holds every one of the listed types in the space; unknown types are never held.
     */
    public boolean hasPermissionForSpace(ConfluenceUser user, List<String> permissionTypes, Space space) {
        if (space == null || permissionTypes == null || permissionTypes.isEmpty()) {
            return false;
        }
        for (String type : permissionTypes) {
            Permission permission = VIEWSPACE_PERMISSION.equals(type) ? Permission.VIEW
                    : SET_SPACE_PERMISSIONS.equals(type) ? Permission.ADMINISTER : null;
            if (permission == null || !permissionManager.hasPermission(user, permission, space)) {
                return false;
            }
        }
        return true;
    }
}

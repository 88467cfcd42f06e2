// Stand-in for the Confluence API: space permission types mapped onto PermissionManager's grants.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.Map;

public class SpacePermissionManager {

    private static final Map<String, Permission> PERMISSIONS = Map.of("VIEWSPACE", Permission.VIEW, "SETSPACEPERMISSIONS", Permission.ADMINISTER);

    private final PermissionManager permissionManager;

    public SpacePermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public boolean hasPermissionForSpace(ConfluenceUser user, List<String> permissionTypes, Space space) {
        return space != null && permissionTypes != null && !permissionTypes.isEmpty() && permissionTypes.stream()
                .allMatch(type -> PERMISSIONS.containsKey(type) && permissionManager.hasPermission(user, PERMISSIONS.get(type), space));
    }
}

// Stand-in for the Confluence host API (security): in-memory space grants per user or group plus system administrators, who may do anything.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionManager {

    private final UserAccessor userAccessor;
    private final Set<String> administrators = ConcurrentHashMap.newKeySet();
    /** "spaceKey/PERMISSION" → names of users and groups ("group:" prefix). */
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();

    public PermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void addAdministrator(String userName) {
        administrators.add(userName.toLowerCase(Locale.ROOT));
    }

    public void grantToUser(String spaceKey, Permission permission, String userName) {
        grantees(spaceKey, permission).add(userName.toLowerCase(Locale.ROOT));
    }

    public void grantToGroup(String spaceKey, Permission permission, String groupName) {
        grantees(spaceKey, permission).add("group:" + groupName.toLowerCase(Locale.ROOT));
    }

    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return user != null && administrators.contains(user.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * The target is a Space or an AbstractPage (checked against its space). ADMINISTER on a space
     * includes VIEW. Anonymous users (null) have no permission.
     */
    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        if (user == null) {
            return false;
        }
        if (isConfluenceAdministrator(user)) {
            return true;
        }
        String spaceKey;
        if (target instanceof Space) {
            spaceKey = ((Space) target).getKey();
        } else if (target instanceof AbstractPage) {
            spaceKey = ((AbstractPage) target).getSpaceKey();
        } else {
            return false;
        }
        if (spaceKey == null) {
            return false;
        }
        return isGranted(user, spaceKey, permission) || (permission == Permission.VIEW && isGranted(user, spaceKey, Permission.ADMINISTER));
    }

    private boolean isGranted(ConfluenceUser user, String spaceKey, Permission permission) {
        Set<String> grantees = grants.get(spaceKey + "/" + permission);
        if (grantees == null) {
            return false;
        }
        String userName = user.getName().toLowerCase(Locale.ROOT);
        return grantees.contains(userName) || grantees.stream()
                .anyMatch(g -> g.startsWith("group:") && userAccessor.hasMembership(g.substring(6), userName));
    }

    private Set<String> grantees(String spaceKey, Permission permission) {
        return grants.computeIfAbsent(spaceKey + "/" + permission, k -> ConcurrentHashMap.newKeySet());
    }
}

// Stand-in for the Confluence API: in-memory space grants to users or groups, page view restrictions and administrators (may do anything).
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
    /** "spaceKey/PERMISSION" (grants), "page/id" (view restriction) or "admin" → names of users and groups ("group:" prefix). */
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();

    public PermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void addAdministrator(String userName) {
        grant("admin", userName);
    }

    public void grantToUser(String spaceKey, Permission permission, String userName) {
        grant(spaceKey + "/" + permission, userName);
    }

    public void grantToGroup(String spaceKey, Permission permission, String groupName) {
        grant(spaceKey + "/" + permission, "group:" + groupName);
    }

    /**
     * Once a page has a view restriction, only the users it names (and administrators) may see it.
     */
    public void restrictViewToUser(long pageId, String userName) {
        grant("page/" + pageId, userName);
    }

    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return user != null && isAmong(user, "admin");
    }

    /**
     * The target is a Space or an AbstractPage (checked against its space and its view restriction).
     * ADMINISTER on a space includes VIEW. Anonymous users (null) have no permission.
     */
    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        if (isConfluenceAdministrator(user)) {
            return true;
        }
        AbstractPage page = target instanceof AbstractPage ? (AbstractPage) target : null;
        String spaceKey = target instanceof Space ? ((Space) target).getKey() : page != null ? page.getSpaceKey() : null;
        if (user == null || spaceKey == null || page != null && grants.containsKey("page/" + page.getId()) && !isAmong(user, "page/" + page.getId())) {
            return false;
        }
        return isAmong(user, spaceKey + "/" + permission) || permission == Permission.VIEW && isAmong(user, spaceKey + "/" + Permission.ADMINISTER);
    }

    private boolean isAmong(ConfluenceUser user, String grantKey) {
        String userName = user.getName().toLowerCase(Locale.ROOT);
        return grants.getOrDefault(grantKey, Set.of()).stream()
                .anyMatch(g -> g.equals(userName) || g.startsWith("group:") && userAccessor.hasMembership(g.substring(6), userName));
    }

    private void grant(String grantKey, String name) {
        grants.computeIfAbsent(grantKey, k -> ConcurrentHashMap.newKeySet()).add(name.toLowerCase(Locale.ROOT));
    }
}

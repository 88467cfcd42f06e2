// Stand-in for the Confluence API: in-memory users, groups and memberships; names match ignoring case.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserAccessor {

    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Set<String> memberships = ConcurrentHashMap.newKeySet();

    public void addUser(ConfluenceUser user) {
        users.put(key(user.getName()), user);
    }

    public void addGroup(Group group) {
        groups.put(key(group.getName()), group);
    }

    public void addMembership(String groupName, String userName) {
        if (getGroup(groupName) == null || getUserByName(userName) == null) {
            throw new IllegalArgumentException("Unknown group or user: " + groupName + ", " + userName);
        }
        memberships.add(key(groupName) + "\n" + key(userName));
    }

    public ConfluenceUser getUserByName(String name) {
        return name != null ? users.get(key(name)) : null;
    }

    public Group getGroup(String name) {
        return name != null ? groups.get(key(name)) : null;
    }

    public boolean hasMembership(String groupName, String userName) {
        return groupName != null && userName != null && memberships.contains(key(groupName) + "\n" + key(userName));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}

// Stand-in for the Confluence host API (users): the signed-in user of the current thread; null for anonymous.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> user = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return user.get();
    }

    public static void set(ConfluenceUser confluenceUser) {
        if (confluenceUser == null) {
            user.remove();
        } else {
            user.set(confluenceUser);
        }
    }

    public static String getUsername() {
        ConfluenceUser confluenceUser = user.get();
        return confluenceUser != null ? confluenceUser.getName() : null;
    }
}

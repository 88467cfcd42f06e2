// Stand-in for the Confluence API: the signed-in user of the current thread; null for anonymous.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> user = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return user.get();
    }

    public static void set(ConfluenceUser confluenceUser) {
        user.set(confluenceUser);
    }

    public static String getUsername() {
        return user.get() != null ? user.get().getName() : null;
    }
}

// Stand-in for the Confluence host API (users): a user group known by name.
package com.atlassian.user;

public interface Group {

    String getName();
}

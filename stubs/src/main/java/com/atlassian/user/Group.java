// Stand-in for the Confluence API: a user group known by name.
package com.atlassian.user;

public interface Group {

    String getName();
}

// Stand-in for the Confluence host API (users): a user known by name.
package com.atlassian.user;

public interface User {

    String getName();
}

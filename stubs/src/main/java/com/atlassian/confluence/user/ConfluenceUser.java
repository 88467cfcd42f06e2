// Stand-in for the Confluence host API (users): a user of the wiki.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {

    @Override
    String getName();
}

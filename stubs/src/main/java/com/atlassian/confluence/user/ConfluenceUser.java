// Stand-in for the Confluence API: a user of the wiki, known by name.
package com.atlassian.confluence.user;

public interface ConfluenceUser {

    String getName();
}

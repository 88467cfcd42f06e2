// Stand-in for the Confluence API: a plain user.
package com.atlassian.confluence.user;

public record ConfluenceUserImpl(String name) implements ConfluenceUser {

    @Override
    public String getName() {
        return name;
    }
}

// Stand-in for the Confluence host API (users): a plain user; users are equal when their names are.
package com.atlassian.confluence.user;

import java.util.Objects;

public class ConfluenceUserImpl implements ConfluenceUser {

    private final String name;

    public ConfluenceUserImpl(String name) {
        this.name = Objects.requireNonNull(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && name.equals(((ConfluenceUser) o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the Confluence host API (users): a plain group; groups are equal when their names are.
package com.atlassian.user.impl;

import com.atlassian.user.Group;

import java.util.Objects;

public class DefaultGroup implements Group {

    private final String name;

    public DefaultGroup(String name) {
        this.name = Objects.requireNonNull(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && name.equals(((Group) o).getName());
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

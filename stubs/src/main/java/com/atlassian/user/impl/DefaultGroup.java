// Stand-in for the Confluence API: a plain group.
package com.atlassian.user.impl;

import com.atlassian.user.Group;

public record DefaultGroup(String name) implements Group {

    @Override
    public String getName() {
        return name;
    }
}

// Stand-in for the Confluence host API (search): content types, with the value the index holds in the "type" field.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }
}

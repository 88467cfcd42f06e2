// Stand-in for the Confluence API: one field of an index document and how it is stored and indexed.
package com.atlassian.confluence.plugins.index.api;

import java.util.Objects;

public record FieldDescriptor(String name, String value, Store store, Index index) {

    public enum Store {
        YES, NO
    }

    public enum Index {
        NO, ANALYZED, NOT_ANALYZED
    }

    public FieldDescriptor {
        Objects.requireNonNull(name);
        Objects.requireNonNull(value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

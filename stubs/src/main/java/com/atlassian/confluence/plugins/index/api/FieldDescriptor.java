// Stand-in for the Confluence host API (search index): one field of an indexed document, with how it is stored and indexed.
package com.atlassian.confluence.plugins.index.api;

import java.util.Objects;

public class FieldDescriptor {

    public enum Store {
        YES, NO
    }

    public enum Index {
        NO, ANALYZED, NOT_ANALYZED
    }

    private final String name;
    private final String value;
    private final Store store;
    private final Index index;

    public FieldDescriptor(String name, String value, Store store, Index index) {
        this.name = Objects.requireNonNull(name);
        this.value = Objects.requireNonNull(value);
        this.store = Objects.requireNonNull(store);
        this.index = Objects.requireNonNull(index);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Store getStore() {
        return store;
    }

    public Index getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return name + "=" + value + " (" + store + ", " + index + ")";
    }
}

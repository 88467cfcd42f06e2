// Stand-in for the Confluence API: a search from query, start offset and limit (100 unless set).
package com.atlassian.confluence.search.v2;

public record ContentSearch(SearchQuery query, int startOffset, int limit) implements ISearch {

    /**
     * The builder methods each give a copy with one value set; build() gives the search itself.
     */
    public static ContentSearch builder() {
        return new ContentSearch(null, 0, 100);
    }

    public ContentSearch query(SearchQuery query) {
        return new ContentSearch(query, startOffset, limit);
    }

    public ContentSearch startOffset(int startOffset) {
        return new ContentSearch(query, startOffset, limit);
    }

    public ContentSearch limit(int limit) {
        return new ContentSearch(query, startOffset, limit);
    }

    public ContentSearch build() {
        return this;
    }
}

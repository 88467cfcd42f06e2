// Stand-in for the Confluence API: an in-memory index of documents (field lists by handle), searched in windows of results.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.SiteSearchPermissionsQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.confluence.search.v2.query.TermRangeQuery;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchManager {

    /** Index documents of pages are named by this prefix and the page id. */
    public static final String PAGE_HANDLE_PREFIX = Page.class.getName() + "-";

    private final Map<String, List<FieldDescriptor>> documents = new LinkedHashMap<>();
    private final PermissionManager permissionManager;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    public SearchManager(PermissionManager permissionManager, PageManager pageManager, SpaceManager spaceManager) {
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    public synchronized void index(String handle, Collection<FieldDescriptor> fields) {
        documents.put(handle, List.copyOf(fields));
    }

    /**
     * Hits come in the order their documents were first indexed.
     */
    public synchronized SearchResults search(ISearch search) throws InvalidSearchException {
        if (search == null || search.query() == null || search.startOffset() < 0 || search.limit() <= 0) {
            throw new InvalidSearchException("A search needs a query, a start offset >= 0 and a limit > 0.");
        }
        List<List<FieldDescriptor>> hits;
        try {
            hits = documents.values().stream().filter(document -> matches(search.query(), document)).toList();
        } catch (IllegalArgumentException e) {
            throw new InvalidSearchException(e.getMessage());
        }
        int from = Math.min(search.startOffset(), hits.size());
        int to = Math.min(from + search.limit(), hits.size());
        return new SearchResults(hits.subList(from, to).stream().map(document -> new SearchResult(document.stream()
                        .filter(f -> f.store() == FieldDescriptor.Store.YES)
                        .collect(Collectors.toMap(FieldDescriptor::name, FieldDescriptor::value, (first, later) -> first)))).toList(),
                to < hits.size() ? new ContentSearch(search.query(), to, search.limit()) : null);
    }

    /**
     * A BooleanQuery needs all its must clauses, one of its should clauses if it has any, and none
     * of its mustNot clauses (so one with mustNot clauses only matches what none of them matches).
     * Term queries compare the terms of the document's fields of that name.
     */
    private boolean matches(SearchQuery query, List<FieldDescriptor> document) {
        if (query instanceof BooleanQuery bool) {
            Predicate<SearchQuery> matching = q -> matches(q, document);
            return bool.must().stream().allMatch(matching)
                    && (bool.should().isEmpty() || bool.should().stream().anyMatch(matching))
                    && bool.mustNot().stream().noneMatch(matching);
        } else if (query instanceof TermQuery term) {
            return terms(document, term.fieldName()).anyMatch(t -> t.equals(term.value()));
        } else if (query instanceof TermRangeQuery range) {
            return terms(document, range.fieldName()).anyMatch(t -> inRange(t, range));
        } else if (query instanceof InSpaceQuery inSpace) {
            return terms(document, "spacekey").anyMatch(t -> t.equals(inSpace.spaceKey()));
        } else if (query instanceof ContentTypeQuery contentType) {
            return terms(document, "type").anyMatch(t -> t.equals(contentType.contentType().getRepresentation()));
        } else if (query instanceof SiteSearchPermissionsQuery permissions) {
            return mayView(permissions, document);
        }
        throw new IllegalArgumentException("Query not supported: " + query);
    }

    /**
     * Not analyzed: the whole value is one term; analyzed: its lower-case words; not indexed: none.
     */
    private static Stream<String> terms(List<FieldDescriptor> document, String fieldName) {
        return document.stream()
                .filter(f -> f.name().equals(fieldName) && f.index() != FieldDescriptor.Index.NO)
                .flatMap(f -> f.index() == FieldDescriptor.Index.NOT_ANALYZED ? Stream.of(f.value())
                        : Arrays.stream(f.value().toLowerCase(Locale.ROOT).split("\\W+")).filter(t -> !t.isEmpty()));
    }

    /**
     * Terms are ordered as strings; a null bound is open.
     */
    private static boolean inRange(String term, TermRangeQuery range) {
        int toLower = range.lowerTerm() != null ? term.compareTo(range.lowerTerm()) : 1;
        int toUpper = range.upperTerm() != null ? term.compareTo(range.upperTerm()) : -1;
        return (toLower > 0 || toLower == 0 && range.includeLower()) && (toUpper < 0 || toUpper == 0 && range.includeUpper());
    }

    /**
     * VIEW permission on the page the handle names (its space and any page restriction), or on the
     * space of the document when the page is not known.
     */
    private boolean mayView(SiteSearchPermissionsQuery query, List<FieldDescriptor> document) {
        String handle = terms(document, "handle").findFirst().orElse("");
        AbstractPage page = handle.startsWith(PAGE_HANDLE_PREFIX)
                ? pageManager.getAbstractPage(Long.parseLong(handle.substring(PAGE_HANDLE_PREFIX.length()))) : null;
        Object target = page != null ? page : terms(document, "spacekey").map(spaceManager::getSpace).filter(Objects::nonNull).findFirst().orElse(null);
        return target != null && permissionManager.hasPermission(query.user(), Permission.VIEW, target);
    }
}

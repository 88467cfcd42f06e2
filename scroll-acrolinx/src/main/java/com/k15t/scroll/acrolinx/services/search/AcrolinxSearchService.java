/*
 * Runs Confluence content searches for the pages of one space and returns every hit as a
 * SearchResult. Both public methods build a set of conditions joined with AND: the space, the page
 * content type, an optional version filter, and an optional permission filter for the current
 * user. The outdated search also adds a score condition. The shared search helper then fetches
 * results page by page and collects them all into one list.
 */
package com.k15t.scroll.acrolinx.services.search;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.confluence.search.v2.query.TermRangeQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcrolinxSearchService {
    /**
     * Index fields and values used by the version filter.
     */
    private static final String INDEX_FIELD_VERSION_ID = "com.k15t.scroll.versions.version-id";
    private static final String INDEX_FIELD_PAGE_TYPE = "com.k15t.scroll.versions.scroll-page-type";
    private static final String PAGE_TYPE_MASTER = "masterPage";
    private static final String PAGE_TYPE_CHANGE = "change";

    @Autowired
    private SearchManager searchManager;

    private final SiteSearchPermissionsQueryFactory siteSearchPermissionsQueryFactory;

    public AcrolinxSearchService(@ComponentImport SiteSearchPermissionsQueryFactory siteSearchPermissionsQueryFactory) {
        this.siteSearchPermissionsQueryFactory = siteSearchPermissionsQueryFactory;
    }

    public List<SearchResult> searchAllPagesInSpace(String spaceKey, boolean filterForCurrentUser, @Nullable String versionId) {
        Set<SearchQuery> queries = new HashSet<>();
        queries.add(new InSpaceQuery(spaceKey));
        queries.add(new ContentTypeQuery(ContentTypeEnum.PAGE));
        // A null or blank versionId adds no version condition. Otherwise a page matches when its
        // version-id term equals versionId, or when its page type is neither master nor change,
        // because the list passed as BooleanQuery's third constructor argument is its must-not
        // set.
        if (StringUtils.isNotBlank(versionId)) {
            queries.add(BooleanQuery.orQuery(
                    new TermQuery(INDEX_FIELD_VERSION_ID, versionId),
                    new BooleanQuery(
                            null,
                            null,
                            ImmutableList.of(
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_MASTER),
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_CHANGE)
                            )
                    )
            ));
        }
        // When this flag is false, no permission restriction is added, and the results can include
        // pages the current user cannot view.
        if (filterForCurrentUser) {
            queries.add(this.siteSearchPermissionsQueryFactory.create());
        }
        // The queries are collected in a HashSet, so their order has no meaning and equal queries
        // count only once in the AND.
        SearchQuery query = BooleanQuery.composeAndQuery(queries);

        // Perform the search
        return search(query);
    }

    public List<SearchResult> searchOutdatedPagesInSpace(String spaceKey, boolean filterForCurrentUser, @Nullable String versionId) {
        Set<SearchQuery> queries = new HashSet<>();
        queries.add(new InSpaceQuery(spaceKey));
        queries.add(new ContentTypeQuery(ContentTypeEnum.PAGE));
        // A page counts as outdated when its score term holds the outdated marker, or when it has
        // no score term in the inclusive range "0" to "999999999", which the nested query's
        // must-not list expresses. The bounds are compared as index terms, not as numbers.
        queries.add(
                BooleanQuery.orQuery(
                        new TermQuery(PageScoreHelper.KEY_ACROLINX_SCORE, PageScoreHelper.VALUE_ACROLINX_SCORE_OUTDATED),
                        new BooleanQuery(
                                null,
                                null,
                                ImmutableList.of(
                                        new TermRangeQuery(PageScoreHelper.KEY_ACROLINX_SCORE, "0", "999999999", true, true)
                                )
                        )
                )
        );
        // Adds the same version condition as searchAllPagesInSpace.
        if (StringUtils.isNotBlank(versionId)) {
            queries.add(BooleanQuery.orQuery(
                    new TermQuery(INDEX_FIELD_VERSION_ID, versionId),
                    new BooleanQuery(
                            null,
                            null,
                            ImmutableList.of(
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_MASTER),
                                    new TermQuery(INDEX_FIELD_PAGE_TYPE, PAGE_TYPE_CHANGE)
                            )
                    )
            ));
        }
        if (filterForCurrentUser) {
            queries.add(this.siteSearchPermissionsQueryFactory.create());
        }
        SearchQuery query = BooleanQuery.composeAndQuery(queries);

        // Perform the search
        return search(query);
    }

    /**
     * Requests 500 hits per page, starting at offset 0. It keeps following getNextPageSearch until
     * the results report the last page or offer no next search, so all matches end up in memory in
     * one list. An InvalidSearchException is rethrown unchecked.
     */
    private List<SearchResult> search(SearchQuery query) {
        List<SearchResult> results = new ArrayList<>();

        ISearch search = ContentSearch.builder()
                                      .query(query)
                                      .startOffset(0)
                                      .limit(500)
                                      .build();

        SearchResults searchResults = null;
        try {
            searchResults = searchManager.search(search);

            do {
                results.addAll(searchResults.getAll());

                if (searchResults.isLastPage()) {
                    searchResults = null;
                } else {
                    ISearch nextPageSearch = searchResults.getNextPageSearch();
                    if (nextPageSearch != null) {
                        searchResults = searchManager.search(nextPageSearch);
                    } else {
                        searchResults = null;
                    }
                }
            } while (searchResults != null);
        } catch (InvalidSearchException e) {
            throw new RuntimeException(e);
        }

        return results;
    }
}

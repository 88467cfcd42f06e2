/*
 * Extracts the numeric page ID from the handle field of a search result.
 */
package com.k15t.scroll.acrolinx.services.search;

import com.atlassian.confluence.search.v2.SearchResult;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SearchUtil {

    @Nullable
    public static Long getConfluencePageId(SearchResult searchResult) {
        // Example: the handle "com.atlassian.confluence.pages.Page-12345" gives 12345. A missing
        // handle or a handle with another prefix gives null, while a non-numeric suffix throws
        // NumberFormatException.
        return Optional.ofNullable(searchResult.getField("handle"))
                       .filter(handle -> StringUtils.startsWith(handle, "com.atlassian.confluence.pages.Page-"))
                       .map(handle -> StringUtils.removeStart(handle, "com.atlassian.confluence.pages.Page-"))
                       .map(StringUtils::trimToNull)
                       .map(Long::parseLong)
                       .orElse(null);
    }
}

// Stand-in for the Confluence API: indexes a page at once into SearchManager, with base fields plus those of the extractors.
package com.atlassian.confluence.search;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor.Index;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor.Store;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * Builds the index document only from the page's title and space plus the added extractors,
 * whereas Confluence also indexes the body and other base fields and gets extractors from plugin
 * modules rather than addExtractor.
 */
public class ConfluenceIndexer {

    private final SearchManager searchManager;
    private final List<Extractor2> extractors = new CopyOnWriteArrayList<>();

    public ConfluenceIndexer(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    public void addExtractor(Extractor2 extractor) {
        extractors.add(extractor);
    }

    /**
     * Base fields: handle ("com.atlassian.confluence.pages.Page-<id>"), type ("page"), spacekey and title.
     * A failing extractor is logged and skipped.
     */
    public void reIndex(AbstractPage page) {
        String handle = SearchManager.PAGE_HANDLE_PREFIX + page.getId();
        List<FieldDescriptor> fields = new ArrayList<>(List.of(new FieldDescriptor("handle", handle, Store.YES, Index.NOT_ANALYZED),
                new FieldDescriptor("type", ContentTypeEnum.PAGE.getRepresentation(), Store.YES, Index.NOT_ANALYZED)));
        if (page.getSpaceKey() != null) {
            fields.add(new FieldDescriptor("spacekey", page.getSpaceKey(), Store.YES, Index.NOT_ANALYZED));
        }
        if (page.getTitle() != null) {
            fields.add(new FieldDescriptor("title", page.getTitle(), Store.YES, Index.ANALYZED));
        }
        for (Extractor2 extractor : extractors) {
            try {
                Collection<FieldDescriptor> extracted = extractor.extractFields(page);
                if (extracted != null) {
                    extracted.stream().filter(Objects::nonNull).forEach(fields::add);
                }
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(ConfluenceIndexer.class).error("Extractor {} failed on page {}", extractor, page, e);
            }
        }
        searchManager.index(handle, fields);
    }
}

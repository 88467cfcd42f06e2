/*
 * Tests the space search against the test context's indexer. Every saved page is reindexed by the
 * real score extractor and by a lambda that adds versioning fields looked up by page title. A test
 * must therefore register a title's fields before the page is indexed. The cases are the outdated
 * scan, the version filter, and a result set large enough to need a follow-up search.
 */
package com.k15t.scroll.acrolinx.services.search;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AcrolinxSearchServiceTest {

    /**
     * Field names the versioning side indexes. field() builds them with a value for one page.
     */
    private static final String VERSION_ID = "com.k15t.scroll.versions.version-id";
    private static final String PAGE_TYPE = "com.k15t.scroll.versions.scroll-page-type";

    /**
     * Instance fields start in order, so the context exists before the two beans are read from it.
     * Each test gets its own context, closed in tearDown.
     */
    private final AnnotationConfigApplicationContext context = PluginTestContext.create();
    private final AcrolinxSearchService service = context.getBean(AcrolinxSearchService.class);
    private final PageScoreHelper helper = context.getBean(PageScoreHelper.class);
    /** What the versioning plugin's extractor would add, by page title. */
    private final Map<String, List<FieldDescriptor>> versionFields = new HashMap<>();

    @BeforeEach
    void setUp() {
        ConfluenceIndexer indexer = context.getBean(ConfluenceIndexer.class);
        // Wired from the context, so it reads the scores stored through the same PageScoreHelper.
        indexer.addExtractor(context.getAutowireCapableBeanFactory().createBean(AcrolinxScoreExtractor.class));
        // Titles without an entry get no versioning fields.
        indexer.addExtractor(page -> versionFields.getOrDefault(((AbstractPage) page).getTitle(), List.of()));
        // Registered so that page() can look the space up by key.
        context.getBean(SpaceManager.class).addSpace(new Space("DOC", "Docs"));
    }

    @AfterEach
    void tearDown() {
        context.close();
    }

    @Test
    void outdatedScanFindsOutdatedAndNeverCheckedPagesButNotScoredOnes() {
        Page fresh = page("Fresh");
        Page scored = page("Scored");
        Page outdated = page("Outdated");
        // Scored keeps a current score. Outdated is scored and then marked outdated. Fresh is
        // never checked, and the scan must return it and Outdated.
        helper.updateScore(new AcrolinxCheckResult(scored.getId(), 1, null, 100, "/scorecard/1", DocumentStatus.GREEN));
        helper.updateScore(new AcrolinxCheckResult(outdated.getId(), 1, null, 5, "/scorecard/2", DocumentStatus.RED));
        helper.markAsOutdated(outdated, null);

        assertEquals(Set.of(fresh.getId(), outdated.getId()), ids(service.searchOutdatedPagesInSpace("DOC", false, null)));
    }

    @Test
    void versionFilterKeepsThePagesOfThatVersionAndPagesWithoutVersions() {
        // Only change pages of v1 and pages without versioning fields match v1. The v2 change and
        // the master page are left out.
        Page ofVersion = page("V1 change", field(VERSION_ID, "v1"), field(PAGE_TYPE, "change"));
        page("V2 change", field(VERSION_ID, "v2"), field(PAGE_TYPE, "change"));
        page("Master", field(PAGE_TYPE, "masterPage"));
        Page unversioned = page("Plain");

        assertEquals(Set.of(ofVersion.getId(), unversioned.getId()), ids(service.searchAllPagesInSpace("DOC", false, "v1")));
    }

    @Test
    void followsTheNextPageSearchPastTheFirstWindow() {
        // 501 pages exceed the first result window, so the count only reaches 501 if the service
        // follows the next-page search.
        for (int i = 0; i < 501; i++) {
            page("Page " + i);
        }
        assertEquals(501, ids(service.searchAllPagesInSpace("DOC", false, null)).size());
    }

    /**
     * The version fields are stored before reIndex because the extractor lambda reads the map
     * during indexing. savePage gives the page its id.
     */
    private Page page(String title, FieldDescriptor... versioning) {
        versionFields.put(title, List.of(versioning));
        Page page = new Page();
        page.setTitle(title);
        page.setSpace(context.getBean(SpaceManager.class).getSpace("DOC"));
        context.getBean(PageManager.class).savePage(page);
        context.getBean(ConfluenceIndexer.class).reIndex(page);
        return page;
    }

    private static FieldDescriptor field(String name, String value) {
        return new FieldDescriptor(name, value, FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
    }

    /**
     * Compared as a set of page ids, so order and repeats do not matter.
     */
    private static Set<Long> ids(List<SearchResult> results) {
        return results.stream().map(SearchUtil::getConfluencePageId).collect(Collectors.toSet());
    }
}

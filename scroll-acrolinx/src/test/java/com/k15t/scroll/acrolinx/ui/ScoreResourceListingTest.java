/*
 * Builds two spaces of indexed pages, scores some of them and checks the DOC listing. Pages the
 * signed-in user can't view are counted, not listed. Each listed page's state follows its stored
 * score: no score gives notChecked, a score gives checked, and a score marked outdated gives
 * outdated.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.search.AcrolinxScoreExtractor;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageCheckState;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageScores;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * GET /score/space/{key}: the space listing read from the search index.
 */
class ScoreResourceListingTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own context, which
     * tearDown closes.
     */
    private final AnnotationConfigApplicationContext context = PluginTestContext.create();

    @AfterEach
    void tearDown() {
        AuthenticatedUserThreadLocal.set(null);
        context.close();
    }

    @Test
    void listsTheCheckStateOfTheVisiblePagesAndCountsTheHiddenOnes() {
        // The score extractor is registered before any page is created, so every reindex in page()
        // runs it.
        context.getBean(ConfluenceIndexer.class).addExtractor(context.getAutowireCapableBeanFactory().createBean(AcrolinxScoreExtractor.class));
        UserAccessor users = PluginTestContext.addWriters(context, "http://localhost:8031", "pw");
        PermissionManager permissions = context.getBean(PermissionManager.class);
        permissions.grantToGroup("DOC", Permission.VIEW, "writers");
        // The writers group may view OTHER too, so the page there is left out of the DOC listing
        // by its space key, not by permission.
        permissions.grantToGroup("OTHER", Permission.VIEW, "writers");
        AuthenticatedUserThreadLocal.set(users.getUserByName("alice"));

        Page fresh = page("DOC", "Fresh");
        Page scored = page("DOC", "Scored");
        Page outdated = page("DOC", "Outdated");
        Page hidden = page("DOC", "Hidden");
        page("OTHER", "Elsewhere");
        // The hidden page stays in DOC, but only another user may view it; it is the one
        // restricted page the assertions expect.
        permissions.restrictViewToUser(hidden.getId(), "bob");
        PageScoreHelper helper = context.getBean(PageScoreHelper.class);
        helper.updateScore(new AcrolinxCheckResult(scored.getId(), 1, null, 87, "/scorecard/7", DocumentStatus.GREEN));
        helper.updateScore(new AcrolinxCheckResult(outdated.getId(), 1, null, 40, "/scorecard/8", DocumentStatus.RED));
        // The outdated page keeps its score and report path but is then marked outdated, which
        // must turn its listed state from checked into outdated.
        helper.markAsOutdated(outdated, null);

        JaxbPageScores scores = (JaxbPageScores) context.getBean(ScoreResource.class).getScoreForPagesInSpace("DOC", null, null).getEntity();

        assertEquals(1, scores.restrictedPages);
        assertEquals(List.of(fresh.getId(), scored.getId(), outdated.getId()), scores.pages.stream().map(p -> p.pageId).toList());
        assertEquals(List.of("notChecked", "checked", "outdated"), scores.pages.stream().map(p -> p.state).toList());
        JaxbPageCheckState checked = scores.pages.get(1);
        assertEquals("Scored", checked.title);
        assertEquals(87, checked.score);
        // The stored path /scorecard/7 comes back behind the plugin's proxy servlet path under the
        // /confluence context path.
        assertEquals("/confluence/plugins/servlet/com.k15t.confluence.acrolinx/proxy/scorecard/7", checked.reportUrl);
        assertEquals("green", checked.documentStatus);
    }

    private Page page(String spaceKey, String title) {
        SpaceManager spaces = context.getBean(SpaceManager.class);
        // Creates the space on first use, with its key also as its name, so one helper serves both
        // DOC and OTHER.
        if (spaces.getSpace(spaceKey) == null) {
            spaces.addSpace(new Space(spaceKey, spaceKey));
        }
        Page page = new Page();
        page.setTitle(title);
        page.setSpace(spaces.getSpace(spaceKey));
        context.getBean(PageManager.class).savePage(page);
        // Reindexing after the save is what puts the page into the index that the listing reads.
        context.getBean(ConfluenceIndexer.class).reIndex(page);
        return page;
    }
}

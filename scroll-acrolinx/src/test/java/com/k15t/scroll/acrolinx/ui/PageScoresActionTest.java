/*
 * Checks that PageScoresAction's index opens the page-scores tab only for a viewer of DOC who also
 * belongs to a configured group. Otherwise it answers "notpermitted". The fixture comes from
 * SettingsActionTest.spaceWithWriters.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PageScoresActionTest {

    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void setUp() {
        context = SettingsActionTest.spaceWithWriters();
        context.getBean(PermissionManager.class).grantToGroup("DOC", Permission.VIEW, "writers");
        // Both users can view DOC, one through the writers group and one by a direct grant, so the
        // two tests differ only in membership of a configured group.
        context.getBean(PermissionManager.class).grantToUser("DOC", Permission.VIEW, "bob");
    }

    @AfterEach
    void signOut() {
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void viewerInAnAcrolinxGroupGetsThePageScoresTab() {
        PageScoresAction action = action("alice");

        assertEquals("success", action.index());
        assertEquals("alx-page-scores-tab-web-item", action.getSparkSelectedWebItemKey());
    }

    @Test
    void viewerOutsideTheAcrolinxGroupsIsNotPermitted() {
        assertEquals("notpermitted", action("bob").index());
    }

    private PageScoresAction action(String userName) {
        AuthenticatedUserThreadLocal.set(context.getBean(UserAccessor.class).getUserByName(userName));
        PageScoresAction action = GettingStartedActionTest.createAction(context, PageScoresAction.class);
        action.setKey("DOC");
        return action;
    }
}

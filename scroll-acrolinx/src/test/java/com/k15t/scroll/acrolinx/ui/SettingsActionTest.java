/*
 * Checks that SettingsAction's index shows the space settings tab only to a space administrator
 * who belongs to a configured group. VIEW alone, even in that group, yields "notpermitted". The
 * spaceWithWriters fixture is shared with PageScoresActionTest.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.PluginTestContext;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SettingsActionTest {

    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void setUp() {
        context = spaceWithWriters();
    }

    @AfterEach
    void signOut() {
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void spaceAdministratorInAnAcrolinxGroupGetsTheSettingsTab() {
        // ADMINISTER is granted directly and without VIEW, and the test shows it suffices on its
        // own.
        context.getBean(PermissionManager.class).grantToUser("DOC", Permission.ADMINISTER, "alice");
        SettingsAction action = action("alice");

        assertEquals("success", action.index());
        // On success the action also exposes a fixed resource path and the key of the web item to
        // mark as selected.
        assertEquals("/com/k15t/scroll/acrolinx/ui/acrolinx-spacetools", action.getSparkResourcePath());
        assertEquals("alx-space-settings-tab-web-item", action.getSparkSelectedWebItemKey());
    }

    @Test
    void viewerIsNotPermittedEvenInAnAcrolinxGroup() {
        context.getBean(PermissionManager.class).grantToUser("DOC", Permission.VIEW, "alice");

        assertEquals("notpermitted", action("alice").index());
    }

    private SettingsAction action(String userName) {
        // The user is signed in before the action is built and before index runs; the two tests
        // differ only in the grants of that signed-in user.
        AuthenticatedUserThreadLocal.set(context.getBean(UserAccessor.class).getUserByName(userName));
        SettingsAction action = GettingStartedActionTest.createAction(context, SettingsAction.class);
        action.setKey("DOC");
        return action;
    }

    /**
     * Space DOC, users alice (in the Acrolinx group "writers") and bob (in no group), no grants yet.
     */
    static AnnotationConfigApplicationContext spaceWithWriters() {
        AnnotationConfigApplicationContext context = PluginTestContext.create();
        context.getBean(SpaceManager.class).addSpace(new Space("DOC", "Documentation"));
        // Besides the users and the writers group, addWriters is given a server URL and password,
        // which the other tests see as a configured plugin.
        PluginTestContext.addWriters(context, "http://localhost:8031", "pw");
        return context;
    }
}

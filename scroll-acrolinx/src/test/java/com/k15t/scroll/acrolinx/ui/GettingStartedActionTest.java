/*
 * Checks that GettingStartedAction reports each setup step with the page that completes it. After
 * a server URL, a password, one enabled group and a default guidance profile are saved, the
 * configuration and profile steps count as done, while both license checks stay false because no
 * license is installed. createAction builds actions the way the other action tests in this package
 * use them.
 */
package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.PluginTestContext;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GettingStartedActionTest {

    @Test
    void reportsEachPartOfTheSetupWithItsPage() throws Exception {
        AnnotationConfigApplicationContext context = PluginTestContext.create();
        ConfigurationManager config = context.getBean(ConfigurationManager.class);
        config.saveConfig(IntegrationConfig.create("http://localhost:8031", "pw", List.of("writers")));
        config.setDefaultGuidanceProfileId("en-standard");
        GettingStartedAction action = createAction(context, GettingStartedAction.class);

        assertEquals("success", action.doDefault());

        assertTrue(action.isServerUrlConfigured());
        assertTrue(action.isEnabledUserGroupsConfigured());
        // Configuration pages are given relative to the /confluence context path, while the
        // license page below is an absolute URL built from BASE_URL.
        assertEquals("/confluence/plugins/servlet/acrolinx-globalconfig/#/config", action.getConfigurationUrl());
        assertFalse(action.isLicenseInstalled());
        assertFalse(action.isLicenseValid());
        assertEquals(PluginTestContext.BASE_URL + "/admin/plugins/acrolinx-connector/license.action", action.getLicenseManagementUrl());
        assertTrue(action.isGuidanceProfilesDefined());
        assertEquals("/confluence/plugins/servlet/acrolinx-globalconfig/#/guidance-profiles", action.getGuidanceProfileManagementUrl());
    }

    /**
     * As the host creates actions: autowired, then its setters filled by type.
     */
    static <T> T createAction(AnnotationConfigApplicationContext context, Class<T> type) {
        AutowireCapableBeanFactory beans = context.getAutowireCapableBeanFactory();
        T action = beans.createBean(type);
        // createBean fills only the annotated injection points. This pass also sets plain setters
        // whose parameter type matches a bean. The false flag skips the dependency check, so a
        // setter with no matching bean is left unset instead of failing.
        beans.autowireBeanProperties(action, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
        return action;
    }
}

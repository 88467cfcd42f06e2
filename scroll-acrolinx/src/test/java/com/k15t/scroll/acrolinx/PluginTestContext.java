/*
 * Builds a Spring context for tests that holds the plugin's scanned components next to plain
 * registrations of the host types they depend on. Test beans passed in win over those of their
 * type. addWriters then fills the context's UserAccessor and saved settings with a small fixed set
 * of users and groups.
 */
package com.k15t.scroll.acrolinx;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.impl.DefaultGroup;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The plugin's components beside the stand-ins of the host components, joined as the host joins
 * them. Beans handed in replace those of their type.
 */
public final class PluginTestContext {

    /**
     * This is the base URL that the context's ApplicationProperties reports, so tests can compare
     * URLs built from it.
     */
    public static final String BASE_URL = "http://localhost:8090/confluence";

    /**
     * ApplicationProperties is not in this list because it needs the base URL through its
     * constructor and is registered separately.
     */
    private static final List<Class<?>> HOST_COMPONENTS = List.of(CacheManager.class, FormatConverter.class,
            ContentPropertyManager.class, FormatSettingsManager.class, SynchronizationManager.class, PageManager.class,
            ConfluenceIndexer.class, SearchManager.class, SiteSearchPermissionsQueryFactory.class, PermissionManager.class,
            SpacePermissionManager.class, BootstrapManager.class, SettingsManager.class, SpaceManager.class, UserAccessor.class,
            EventPublisher.class, PluginAccessor.class, LoginUriProvider.class, I18nResolver.class, LocaleResolver.class,
            PluginSettingsFactory.class, TransactionTemplate.class, UserManager.class);

    /**
     * Instances are never needed, since the class offers only static helpers.
     */
    private PluginTestContext() {
    }

    @SuppressWarnings("unchecked")
    public static AnnotationConfigApplicationContext create(Object... replacements) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(ApplicationProperties.class, () -> new ApplicationProperties(BASE_URL));
        // Registering by class alone lets the container construct each of these types itself.
        HOST_COMPONENTS.forEach(context::registerBean);
        for (Object bean : replacements) {
            // Marking each replacement primary means that, when another bean of a matching type
            // also exists, injection by type picks the replacement instead of failing on two
            // candidates. For example, a subclass of PageManager passed in wins over the
            // PageManager from the list. The cast is needed because getClass returns a wildcard
            // type, which the supplier overload cannot match.
            context.registerBean((Class<Object>) bean.getClass(), () -> bean, definition -> definition.setPrimary(true));
        }
        context.scan("com.k15t.scroll.acrolinx");
        // Refresh creates and wires the beans in one pass, so every registration and the scan must
        // come before it.
        context.refresh();
        return context;
    }

    /**
     * Users alice (in the group "writers") and bob (in no group); the saved settings name the
     * server and "writers" as the Acrolinx users group.
     */
    public static UserAccessor addWriters(AnnotationConfigApplicationContext context, String serverUrl, String ssoPassword) {
        // The accessor taken from the context is the same one that AcrolinxPermissionHelper asks,
        // so the users and memberships added here decide its checks.
        UserAccessor users = context.getBean(UserAccessor.class);
        users.addGroup(new DefaultGroup("writers"));
        users.addUser(new ConfluenceUserImpl("alice"));
        users.addUser(new ConfluenceUserImpl("bob"));
        users.addMembership("writers", "alice");
        // With "writers" as the only configured group, membership checks pass for alice and fail
        // for bob.
        context.getBean(ConfigurationManager.class).saveConfig(IntegrationConfig.create(serverUrl, ssoPassword, List.of("writers")));
        // The accessor is returned so that tests can add further users or memberships.
        return users;
    }
}

/*
 * Declares the Confluence host and shared-library services that the plugin imports through the
 * Atlassian Spring Scanner's @ComponentImport marker, so that they can be injected into the
 * plugin's own beans. The class holds no logic; each field exists only to carry the annotation.
 * Beans such as PageScoreHelper autowire several of these types, so removing an entry here can
 * leave such an autowired field without a matching bean.
 */
package com.k15t.scroll.acrolinx.services;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

/**
 * Declares the host application components that are imported into the plugin via {@link ComponentImport}.
 */
public class ComponentImporter {

    @ComponentImport
    private BootstrapManager bootstrapManager;
    @ComponentImport
    private CacheManager cacheManager;
    /**
     * PageScoreHelper calls reIndex on this service after every score change, so that search
     * results pick up the new score fields.
     */
    @ComponentImport
    private ConfluenceIndexer confluenceIndexer;
    /**
     * Holds the per-page string properties for the score, report path and document status, each
     * keyed with an optional language suffix.
     */
    @ComponentImport
    private ContentPropertyManager contentPropertyManager;
    @ComponentImport
    private EventPublisher eventPublisher;
    @ComponentImport
    private FormatConverter formatConverter;
    /**
     * updateScore uses this to look up the checked page by id, and skips storing the result when
     * the page is gone or has a newer version.
     */
    @ComponentImport
    private PageManager pageManager;
    @ComponentImport
    private PermissionManager permissionManager;
    @ComponentImport
    private PluginAccessor pluginAccessor;
    @ComponentImport
    private SettingsManager settingsManager;
    @ComponentImport
    private SpaceManager spaceManager;
    @ComponentImport
    private UserAccessor userAccessor;
    @ComponentImport
    private SynchronizationManager synchronizationManager;
    @ComponentImport
    private SearchManager searchManager;
    @ComponentImport
    private PluginSettingsFactory pluginSettingsFactory;
    /**
     * Supplies the relative base URL that is prefixed to report paths to build the proxy servlet
     * URLs.
     */
    @ComponentImport
    private ApplicationProperties applicationProperties;
    @ComponentImport
    private I18nResolver i18nResolver;
    @ComponentImport
    private LocaleResolver localeResolver;
    @ComponentImport
    private LoginUriProvider loginUriProvider;
    @ComponentImport
    private TransactionTemplate transactionTemplate;
    @ComponentImport
    private TemplateRenderer templateRenderer;
    @ComponentImport
    private UserManager userManager;
    @ComponentImport
    private FormatSettingsManager formatSettingsManager;
}

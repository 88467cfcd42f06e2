// Stand-in for the Confluence host that starts the plugin: reads atlassian-plugin.xml, joins the host components and the plugin's in Spring, signs in the sample users and serves the modules on Jetty.
package stubs.host;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.model.WebPanel;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.impl.DefaultGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.component.LifeCycle;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

/**
 * Settings: --port (8090), --base-url (http://localhost:port; its path is the context path), --data (instead of the
 * built-in sample-data.json: users, spaces with VIEW and ADMINISTER grants, pages with content properties).
 */
public final class Host {

    static final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private static final Map<String, String> passwords = new HashMap<>();
    /** Jersey warns about each resource given as an instance (a Spring bean) and about WADL; kept so its level stays. */
    private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("org.glassfish.jersey");

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(settings.getOrDefault("--port", "8090"));
        String baseUrl = StringUtils.removeEnd(settings.getOrDefault("--base-url", "http://localhost:" + port), "/");
        Element plugin = SAXReader.createDefault().read(Host.class.getResource("/atlassian-plugin.xml")).getRootElement();

        context.registerBean(ApplicationProperties.class, () -> new ApplicationProperties(baseUrl));
        context.registerBean(I18nResolver.class, () -> new I18nResolver(plugin.elements("resource").stream()
                .filter(r -> "i18n".equals(r.attributeValue("type"))).map(r -> r.attributeValue("location") + ".properties").toArray(String[]::new)));
        context.registerBean(TemplateRenderer.class, Velocity::new);
        List.of(CacheManager.class, FormatConverter.class, ContentPropertyManager.class, FormatSettingsManager.class,
                SynchronizationManager.class, PageManager.class, ConfluenceIndexer.class, SearchManager.class,
                SiteSearchPermissionsQueryFactory.class, PermissionManager.class, SpacePermissionManager.class, BootstrapManager.class,
                SettingsManager.class, SpaceManager.class, UserAccessor.class, EventPublisher.class, PluginAccessor.class,
                LoginUriProvider.class, LocaleResolver.class, PluginSettingsFactory.class, TransactionTemplate.class,
                UserManager.class).forEach(context::registerBean);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        scanner.scan("com.k15t.scroll.acrolinx");
        context.refresh();
        bean(PluginAccessor.class).enablePlugin(plugin.attributeValue("key"));
        for (Element extractor : plugin.elements("extractor2")) {
            bean(ConfluenceIndexer.class).addExtractor(create(extractor));
        }
        String data = settings.get("--data");
        addSampleData(new ObjectMapper().readTree(data != null ? new FileInputStream(data) : Host.class.getResourceAsStream("/sample-data.json")));

        JERSEY_LOG.setLevel(Level.SEVERE);
        ServletContextHandler handler = new ServletContextHandler(StringUtils.defaultIfEmpty(URI.create(baseUrl).getRawPath(), "/"));
        handler.addFilter(Host::signIn, "/*", null);
        for (Element rest : plugin.elements("rest")) {
            handler.addServlet(jersey(ArrayUtils.addAll(context.getBeansWithAnnotation(Path.class).values().toArray(),
                    context.getBeansWithAnnotation(Provider.class).values().toArray())),
                    "/rest" + rest.attributeValue("path") + "/" + rest.attributeValue("version") + "/*");
        }
        handler.addServlet(jersey(new ContentResource()), "/rest/api/*");
        for (Element servlet : plugin.elements("servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) create(servlet));
            servlet.elements("init-param").forEach(p -> holder.setInitParameter(p.elementTextTrim("param-name"), p.elementTextTrim("param-value")));
            servlet.elements("url-pattern").forEach(u -> handler.addServlet(holder, "/plugins/servlet" + u.getTextTrim()));
        }
        handler.addServlet(new ActionServlet(plugin), "*.action");

        Server server = new Server(new InetSocketAddress(URI.create(baseUrl).getHost(), port));
        server.setHandler(handler);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LifeCycle.stop(server);
            context.close();
        }));
        server.start();
        LoggerFactory.getLogger(Host.class).info("Confluence host stand-in with plugin {} at {}/", plugin.attributeValue("key"), baseUrl);
        server.join();
    }

    static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    @SuppressWarnings("unchecked")
    static <T> T create(Element module) {
        return (T) context.getAutowireCapableBeanFactory().createBean(ClassUtils.resolveClassName(module.attributeValue("class"), null));
    }

    /**
     * Users, groups, spaces and grants; then the pages, stored and indexed without events, as on a restart.
     */
    private static void addSampleData(JsonNode data) {
        UserAccessor users = bean(UserAccessor.class);
        PermissionManager permissions = bean(PermissionManager.class);
        for (JsonNode user : data.path("users")) {
            String name = user.path("name").asText();
            passwords.put(name, user.path("password").textValue());
            users.addUser(new ConfluenceUserImpl(name));
            for (JsonNode group : user.path("groups")) {
                users.addGroup(new DefaultGroup(group.asText()));
                users.addMembership(group.asText(), name);
            }
            if (user.path("systemAdmin").asBoolean()) {
                permissions.addAdministrator(name);
            }
        }
        for (JsonNode space : data.path("spaces")) {
            String key = space.path("key").asText();
            bean(SpaceManager.class).addSpace(new Space(key, space.path("name").asText()));
            for (Permission permission : Permission.values()) {
                space.path(permission.name()).path("users").forEach(u -> permissions.grantToUser(key, permission, u.asText()));
                space.path(permission.name()).path("groups").forEach(g -> permissions.grantToGroup(key, permission, g.asText()));
            }
        }
        for (JsonNode json : data.path("pages")) {
            Page page = new Page();
            page.setSpace(bean(SpaceManager.class).getSpace(json.path("space").asText()));
            page.setTitle(json.path("title").asText());
            page.setBodyAsString(json.path("body").asText());
            bean(PageManager.class).savePage(page);
            json.path("properties").properties().forEach(p -> bean(ContentPropertyManager.class).setStringProperty(page, p.getKey(), p.getValue().asText()));
            bean(ConfluenceIndexer.class).reIndex(page);
        }
    }

    /**
     * HTTP Basic sign-in against the sample users (wrong credentials answer 401, none mean anonymous); binds user,
     * request and request cache to the thread for the request.
     */
    private static void signIn(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        ConfluenceUser user = null;
        if (header != null) {
            String[] credentials = new String(Base64.getMimeDecoder().decode(header.substring(header.indexOf(' ') + 1)), StandardCharsets.UTF_8).split(":", 2);
            user = credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])) ? bean(UserAccessor.class).getUserByName(credentials[0]) : null;
            if (user == null) {
                challenge((HttpServletResponse) response);
                return;
            }
        }
        bind(user, (HttpServletRequest) request, new HashMap<>());
        try {
            chain.doFilter(request, response);
        } finally {
            bind(null, null, null);
        }
    }

    private static void bind(ConfluenceUser user, HttpServletRequest request, Map<String, Object> requestCache) {
        AuthenticatedUserThreadLocal.set(user);
        ServletContextThreadLocal.setRequest(request);
        RequestCacheThreadLocal.setRequestCache(requestCache);
    }

    static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
        response.sendError(401);
    }

    /**
     * Jersey with JSON by Jackson and @AdminOnly resource methods for system administrators only.
     */
    private static ServletContainer jersey(Object... components) {
        return new ServletContainer(new ResourceConfig().registerInstances(components).register(JacksonFeature.class)
                .register((DynamicFeature) (resource, features) -> {
                    if (resource.getResourceMethod().isAnnotationPresent(AdminOnly.class)) {
                        features.register((ContainerRequestFilter) request -> {
                            if (!bean(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                                request.abortWith(Response.status(403).type("application/json")
                                        .entity(Map.of("message", "Only administrators may do this.")).build());
                            }
                        });
                    }
                }));
    }

    /**
     * The page create and update of the content REST API: they store the title and body given, reindex the page and
     * publish the page event; an update raises the version. The user needs VIEW on the page's space.
     */
    @Path("/content")
    public static class ContentResource {

        @POST
        public Response create(JsonNode content) {
            Page page = new Page();
            page.setSpace(bean(SpaceManager.class).getSpace(content.at("/space/key").textValue()));
            return save(page, content);
        }

        @PUT
        @Path("/{id}")
        public Response update(@PathParam("id") long id, JsonNode content) {
            return save(bean(PageManager.class).getPage(id), content);
        }

        private Response save(Page page, JsonNode content) {
            // Only VIEW is checked here, unlike Confluence's content REST API, which needs the
            // space permission to add pages for a create and edit permission for an update.
            if (page == null || !bean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                return Response.status(404).entity(Map.of("message", "There is no such page or space that you may edit.")).build();
            }
            page.setTitle(StringUtils.defaultIfBlank(content.at("/title").textValue(), page.getTitle()));
            page.setBodyAsString(content.at("/body/storage/value").asText(page.getBodyAsString()));
            if (page.getTitle() == null) {
                return Response.status(400).entity(Map.of("message", "A page needs a title.")).build();
            }
            boolean created = page.getId() == 0;
            // The version goes up by one whatever the request says. Confluence's content API
            // instead requires the next version number in the body and answers 409 Conflict when
            // it isn't the current one plus one.
            page.setVersion(page.getVersion() + (created ? 0 : 1));
            bean(PageManager.class).savePage(page);
            bean(ConfluenceIndexer.class).reIndex(page);
            bean(EventPublisher.class).publish(created ? new PageCreateEvent(this, page) : new PageUpdateEvent(this, page));
            return Response.ok(Map.of("id", String.valueOf(page.getId()), "title", page.getTitle(), "version", Map.of("number", page.getVersion()))).build();
        }
    }

    /**
     * The host's TemplateRenderer: velocity templates (names are class path locations) and fragments.
     */
    static class Velocity extends VelocityEngine implements TemplateRenderer {

        Velocity() {
            setProperty("resource.loaders", "class");
            setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        }

        @Override
        public void render(String templateName, Map<String, Object> context, Writer writer) {
            mergeTemplate(templateName, "UTF-8", new VelocityContext(new HashMap<>(context)), writer);
        }

        @Override
        public String renderFragment(String fragment, Map<String, Object> context) {
            StringWriter writer = new StringWriter();
            evaluate(new VelocityContext(new HashMap<>(context)), writer, "fragment", fragment);
            return writer.toString();
        }
    }

    /**
     * Actions are found by namespace + "/" + name + ".action" in the descriptor's xwork packages; those under /admin/ are
     * for system administrators only, as in Confluence.
     */
    static class ActionServlet extends HttpServlet {

        private static final String EDITOR = """
                <form id="editor" action="%s">
                <p><input name="title" value="%s"></p>
                <p><textarea name="body" rows="20" cols="80">%s</textarea></p>
                <p><input type="hidden" name="space" value="%s"><button>Save</button></p></form>
                <script>
                document.getElementById('editor').onsubmit = function (event) {
                    event.preventDefault();
                    var f = this.elements;
                    fetch(this.action, {method: '%s', headers: {'Content-Type': 'application/json'}, body: JSON.stringify({type: 'page',
                        title: f.title.value, space: {key: f.space.value}, body: {storage: {value: f.body.value}}})})
                        .then(r => r.json()).then(p => p.id ? location.href = 'editpage.action?pageId=' + p.id : alert(p.message));
                };
                </script>
                """;

        private final Element plugin;
        private final Map<String, Element> actions = new HashMap<>();

        ActionServlet(Element plugin) {
            this.plugin = plugin;
            for (Element xwork : plugin.elements("xwork")) {
                for (Element pkg : xwork.elements("package")) {
                    for (Element action : pkg.elements("action")) {
                        actions.put(pkg.attributeValue("namespace") + "/" + action.attributeValue("name") + ".action", action);
                    }
                }
            }
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String path = request.getServletPath(), query = request.getQueryString();
            String base = bean(ApplicationProperties.class).getBaseUrl(UrlMode.ABSOLUTE);
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            Element action = actions.get(path);
            if (user == null && path.equals("/login.action")) {
                challenge(response);
            } else if (user == null) {
                response.sendRedirect(bean(LoginUriProvider.class).getLoginUri(URI.create(request.getRequestURL() + (query != null ? "?" + query : ""))).toString());
            } else if (path.equals("/login.action")) {
                String destination = request.getParameter("os_destination");
                response.sendRedirect(StringUtils.startsWith(destination, base + "/") ? destination : base + "/");
            } else if (path.matches("/pages/(edit|create)page\\.action|/spaces/tools\\.action")) {
                spacePage(path, request, response);
            } else if (action == null || path.startsWith("/admin/") && !bean(PermissionManager.class).isConfluenceAdministrator(user)) {
                response.sendError(action == null ? 404 : 403);
            } else {
                run(action, request, response, base);
            }
        }

        /**
         * Created per request and autowired; request parameters go to the action's simple setters; the result's template
         * gets $action, $req, $baseUrl and $i18n.
         */
        private void run(Element module, HttpServletRequest request, HttpServletResponse response, String base) throws ServletException, IOException {
            Object action;
            String result;
            try {
                Class<?> type = Class.forName(module.attributeValue("class"));
                Method method = type.getMethod(module.attributeValue("method", "execute"));
                PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
                if (permitted != null && Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(request.getMethod()))) {
                    response.sendError(405);
                    return;
                }
                action = context.getAutowireCapableBeanFactory().autowire(type, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
                BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(action);
                request.getParameterMap().forEach((name, values) -> {
                    // Only writable properties of simple type get a value, and only the first of
                    // several values. Struts in Confluence also fills arrays, collections and
                    // nested properties from request parameters.
                    if (wrapper.isWritableProperty(name) && BeanUtils.isSimpleValueType(wrapper.getPropertyType(name))) {
                        wrapper.setPropertyValue(name, values[0]);
                    }
                });
                // The method is called directly, so no interceptor runs before it. In Confluence,
                // Struts runs an interceptor stack first, including the validation step that calls
                // validate() on actions.
                result = String.valueOf(method.invoke(action));
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
            for (Element template : module.elements("result")) {
                if (template.attributeValue("name").equals(result)) {
                    response.setContentType("text/html;charset=UTF-8");
                    bean(TemplateRenderer.class).render(template.getTextTrim(),
                            Map.of("action", action, "req", request, "baseUrl", base, "i18n", bean(I18nResolver.class)), response.getWriter());
                }
            }
        }

        /**
         * The editor (the editor web panels in the head, a form that saves through /rest/api/content) and the space tools
         * (the space tools web items whose conditions pass) of a space the user may view.
         */
        private void spacePage(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
            Page page = path.startsWith("/pages/edit") ? bean(PageManager.class).getPage(NumberUtils.toLong(request.getParameter("pageId"))) : null;
            Space space = page != null ? page.getSpace() : bean(SpaceManager.class).getSpace(request.getParameter(path.startsWith("/pages/") ? "spaceKey" : "key"));
            if (space == null || !bean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                response.sendError(404);
                return;
            }
            Map<String, Object> context = Map.of("space", space, "spacekey", space.getKey(), "helper", Map.of("spaceKey", space.getKey()));
            String base = bean(ApplicationProperties.class).getBaseUrl(UrlMode.RELATIVE), title, head = "", body;
            if (path.startsWith("/pages/")) {
                title = page != null ? "Edit page" : "Create page";
                // Panels are created from their class and rendered without any check of their
                // conditions, whereas the plugin framework evaluates a web panel's conditions
                // before rendering it.
                head = plugin.elements("web-panel").stream().filter(p -> "atl.editor".equals(p.attributeValue("location")))
                        .map(p -> Host.<WebPanel>create(p).getHtml(context)).collect(Collectors.joining());
                body = EDITOR.formatted(base + "/rest/api/content" + (page != null ? "/" + page.getId() : ""), escapeHtml4(page != null ? page.getTitle() : ""),
                        escapeHtml4(page != null ? page.getBodyAsString() : ""), escapeHtml4(space.getKey()), page != null ? "PUT" : "POST");
            } else {
                title = "Space tools";
                // Conditions are created without a call to init, and their invert attribute and
                // nested conditions groups are ignored. The plugin framework instead passes each
                // condition its params through init, inverts it when asked and combines condition
                // groups.
                body = "<ul>\n" + plugin.elements("web-item").stream()
                        .filter(i -> i.attributeValue("section").startsWith("system.space.tools"))
                        .sorted(Comparator.comparingInt(i -> Integer.parseInt(i.attributeValue("weight"))))
                        .filter(i -> i.elements("condition").stream().allMatch(c -> Host.<BaseConfluenceCondition>create(c).shouldDisplay(context)))
                        .map(i -> "<li id=\"%s\"><a href=\"%s\">%s</a></li>\n".formatted(i.attributeValue("key"),
                                escapeHtml4(base + bean(TemplateRenderer.class).renderFragment(i.elementTextTrim("link"), context)),
                                escapeHtml4(bean(I18nResolver.class).getText(i.element("label").attributeValue("key")))))
                        .collect(Collectors.joining()) + "</ul>\n";
            }
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write("<!DOCTYPE html>\n<html><head><title>%s - %s</title>\n%s</head>\n<body>\n%s</body></html>\n"
                    .formatted(title, escapeHtml4(space.getName()), head, body));
        }
    }
}

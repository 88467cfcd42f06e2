// Stand-in for the Confluence host API (web items): what a condition sees: the space and page of the context map ("space", "page") and the signed-in user.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

public class WebInterfaceContext {

    private final Space space;
    private final AbstractPage page;
    private final ConfluenceUser currentUser;

    public WebInterfaceContext(Map<String, Object> context) {
        Object page = context != null ? context.get("page") : null;
        Object space = context != null ? context.get("space") : null;
        this.page = page instanceof AbstractPage ? (AbstractPage) page : null;
        this.space = space instanceof Space ? (Space) space : this.page != null ? this.page.getSpace() : null;
        this.currentUser = AuthenticatedUserThreadLocal.get();
    }

    public Space getSpace() {
        return space;
    }

    public AbstractPage getPage() {
        return page;
    }

    public ConfluenceUser getCurrentUser() {
        return currentUser;
    }
}

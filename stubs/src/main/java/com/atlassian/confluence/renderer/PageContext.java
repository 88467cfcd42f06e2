// Stand-in for the Confluence host API (rendering): the render context of one page.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {

    private final AbstractPage entity;

    public PageContext(AbstractPage entity) {
        this.entity = entity;
    }

    public AbstractPage getEntity() {
        return entity;
    }
}

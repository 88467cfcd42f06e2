// Stand-in for the Confluence host API (events): published after a page was updated.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent {

    private final Object source;
    private final Page page;

    public PageUpdateEvent(Object source, Page page) {
        this.source = source;
        this.page = page;
    }

    public Object getSource() {
        return source;
    }

    public Page getPage() {
        return page;
    }
}

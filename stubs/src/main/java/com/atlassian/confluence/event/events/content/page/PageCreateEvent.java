// Stand-in for the Confluence host API (events): published after a page was created.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageCreateEvent {

    private final Object source;
    private final Page page;

    public PageCreateEvent(Object source, Page page) {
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

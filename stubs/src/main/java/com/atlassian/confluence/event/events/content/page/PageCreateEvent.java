// Stand-in for the Confluence API: published after a page was created.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public record PageCreateEvent(Object source, Page page) {

    public Page getPage() {
        return page;
    }
}

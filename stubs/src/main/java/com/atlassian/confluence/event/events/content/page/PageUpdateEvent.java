// Stand-in for the Confluence API: published after a page was updated.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public record PageUpdateEvent(Object source, Page page) {

    public Page getPage() {
        return page;
    }
}

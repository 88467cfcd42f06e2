// Stand-in for the Confluence host API (pages): in-memory pages by id; saving gives a new page the next free id.
package com.atlassian.confluence.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PageManager {

    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    /**
     * Stores the page as it is (version and body are the caller's); an id of 0 is replaced by a new id.
     */
    public void savePage(AbstractPage page) {
        if (page.getId() == 0) {
            page.setId(lastId.incrementAndGet());
        } else {
            lastId.accumulateAndGet(page.getId(), Math::max);
        }
        pages.put(page.getId(), page);
    }

    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    /**
     * Null when there is no page with that id.
     */
    public Page getPage(long id) {
        AbstractPage page = pages.get(id);
        return page instanceof Page ? (Page) page : null;
    }
}

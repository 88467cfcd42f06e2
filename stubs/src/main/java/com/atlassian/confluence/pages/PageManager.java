// Stand-in for the Confluence API: in-memory pages by id; saving stores the page as it is, giving id 0 the next free id.
package com.atlassian.confluence.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PageManager {

    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    public void savePage(AbstractPage page) {
        if (page.getId() == 0) {
            page.setId(lastId.incrementAndGet());
        }
        lastId.accumulateAndGet(page.getId(), Math::max);
        pages.put(page.getId(), page);
    }

    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    public Page getPage(long id) {
        return pages.get(id) instanceof Page page ? page : null;
    }
}

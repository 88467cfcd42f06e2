package com.k15t.scroll.acrolinx.model.check;

import java.util.List;

/**
 * Lists the IDs of the pages a score update task checks.
 */
public interface PageListProvider {

    List<Long> getPages();
}

package com.k15t.scroll.acrolinx.ui.jaxb;

import lombok.AllArgsConstructor;

/**
 * The score status of one page; while a check runs, only updating is set.
 */
@AllArgsConstructor
public class JaxbPageStatus {

    public boolean updating;
    public Boolean outdated;
    public Boolean checked;
    public Integer score;
    public String reportUrl;
    public String documentStatus;
}

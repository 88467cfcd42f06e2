/*
 * The constructor is private, so the three factory methods are the only way to build one. State is
 * therefore one of their three strings. Only checked fills score, reportUrl and documentStatus;
 * the other two factories leave those fields null.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.model.check.DocumentStatus;

/**
 * One page of a space listing: "notChecked", "outdated", or "checked" with score, report URL and
 * document status.
 */
public class JaxbPageCheckState {

    public long pageId;
    public String title;
    public String state;
    /**
     * This is an Integer rather than an int, so pages without a result carry null instead of a
     * misleading 0.
     */
    public Integer score;
    public String reportUrl;
    public String documentStatus;

    private JaxbPageCheckState(long pageId, String title, String state) {
        this.pageId = pageId;
        this.title = title;
        this.state = state;
    }

    public static JaxbPageCheckState notChecked(long pageId, String title) {
        return new JaxbPageCheckState(pageId, title, "notChecked");
    }

    public static JaxbPageCheckState outdated(long pageId, String title) {
        return new JaxbPageCheckState(pageId, title, "outdated");
    }

    public static JaxbPageCheckState checked(long pageId, String title, int score, String reportUrl, DocumentStatus documentStatus) {
        JaxbPageCheckState checkState = new JaxbPageCheckState(pageId, title, "checked");
        checkState.score = score;
        checkState.reportUrl = reportUrl;
        // A null status stays null instead of failing on toString.
        checkState.documentStatus = documentStatus != null ? documentStatus.toString() : null;
        return checkState;
    }
}

/*
 * Immutable record of one finished check. DefaultAcrolinxClient fills it from the page id,
 * revision and language key it was called with, plus the score, scorecard path and document status
 * read from the server's answer. All six fields are final and are set once.
 */
package com.k15t.scroll.acrolinx.services.client;

import com.k15t.scroll.acrolinx.model.check.DocumentStatus;

/**
 * The outcome of one check of one page revision in one language.
 */
public class AcrolinxCheckResult {

    private final long confluencePageId;
    /**
     * The revision handed to the check by the caller, not a value the server returned.
     */
    private final int checkedVersion;
    private final String languageKey;
    private final int score;
    private final String reportPath;
    /**
     * Null when the server sent no status, or one that DocumentStatus.parse does not recognize.
     */
    private final DocumentStatus documentStatus;

    /**
     * @param reportPath the scorecard path relative to the Acrolinx server URL, starting with "/"
     */
    public AcrolinxCheckResult(long confluencePageId, int checkedVersion, String languageKey, int score, String reportPath,
                               DocumentStatus documentStatus) {
        this.confluencePageId = confluencePageId;
        this.checkedVersion = checkedVersion;
        this.languageKey = languageKey;
        this.score = score;
        this.reportPath = reportPath;
        this.documentStatus = documentStatus;
    }

    public long getConfluencePageId() {
        return confluencePageId;
    }

    public int getCheckedVersion() {
        return checkedVersion;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public int getScore() {
        return score;
    }

    public String getReportPath() {
        return reportPath;
    }

    public DocumentStatus getDocumentStatus() {
        return documentStatus;
    }

    @Override
    public String toString() {
        return "AcrolinxCheckResult{pageId=" + confluencePageId + ", version=" + checkedVersion + ", language='" + languageKey
                + "', score=" + score + ", reportPath='" + reportPath + "', status=" + documentStatus + '}';
    }
}

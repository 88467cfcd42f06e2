/*
 * Copies one check result into public fields for the JSON answer, adding a report URL that the
 * caller supplies. Lombok adds the no-argument constructor.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class JaxbAcrolinxCheckResult {

    public long pageId;
    public int checkedVersion;
    public String languageKey;
    public int score;
    public String reportUrl;
    public String documentStatus;

    public JaxbAcrolinxCheckResult(AcrolinxCheckResult checkResult, String reportUrl) {
        this.pageId = checkResult.getConfluencePageId();
        this.checkedVersion = checkResult.getCheckedVersion();
        this.languageKey = checkResult.getLanguageKey();
        this.score = checkResult.getScore();
        this.reportUrl = reportUrl;
        // A missing document status stays null rather than failing on toString.
        this.documentStatus = checkResult.getDocumentStatus() != null ? checkResult.getDocumentStatus().toString() : null;
    }
}

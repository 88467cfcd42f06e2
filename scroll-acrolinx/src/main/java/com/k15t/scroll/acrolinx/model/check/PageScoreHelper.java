package com.k15t.scroll.acrolinx.model.check;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.scm.ScmIntegrationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides helper methods to derive and store the check score in the pages contentproperties and to create FieldDescriptor instances from the contentproperties for
 * indexing.
 */
@Component
public class PageScoreHelper {

    /**
     * The key constants double as content property keys and index field names. Per-language values
     * append getSuffix(languageKey), so one page can hold one score, report path and status per
     * language.
     */
    private static final Logger logger = LoggerFactory.getLogger(PageScoreHelper.class);
    public static final String VALUE_ACROLINX_SCORE_OUTDATED = "outdated";
    public static final String VALUE_ACROLINX_SCORE_UPDATING = "updating";
    public static final String KEY_ACROLINX_SCORE = "com.k15t.scroll.acrolinx.score";
    public static final String KEY_ACROLINX_REPORT_PATH = "com.k15t.scroll.acrolinx.report-path";
    public static final String KEY_ACROLINX_DOCUMENT_STATUS = "com.k15t.scroll.acrolinx.document-status";

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private ConfluenceIndexer confluenceIndexer;

    @Autowired
    private PageManager pageManager;

    @Autowired
    private ScmIntegrationService scmIntegrationService;

    /**
     * Gets the Acrolinx score for the specified AbstractPage and language key.
     *
     * @see {@link #getScoreString(AbstractPage, String)}
     * @see #convertToScore(String)
     */
    public Integer getScore(AbstractPage page, String languageKey) {
        // A null or non-numeric stored value, e.g. "outdated", gives a null score. Values are parsed
        // by convertToScore, the same call isValidScore relies on.
        return convertToScore(getScoreString(page, languageKey));
    }

    /**
     * Gets the Acrolinx score for the specified SearchResult and language key.
     *
     * @see {@link #getScoreString(SearchResult, String)}
     * @see #convertToScore(String)
     */
    public Integer getScore(SearchResult searchResult, String languageKey) {
        return convertToScore(getScoreString(searchResult, languageKey));
    }

    /**
     * Returns true when the stored Acrolinx check is there but outdated, false otherwise (i.e. no check done at all)
     *
     * @see {@link #getScoreString(AbstractPage, String)}
     * @see #isOutdatedScore(String)
     */
    public boolean hasOutdatedScore(AbstractPage page, String languageKey) {
        return isOutdatedScore(getScoreString(page, languageKey));
    }

    /**
     * Returns true when the stored Acrolinx check is there but outdated, false otherwise (i.e. no check done at all)
     *
     * @see {@link #getScoreString(SearchResult, String)}
     * @see #isOutdatedScore(String)
     */
    public boolean hasOutdatedScore(SearchResult searchResult, String languageKey) {
        return isOutdatedScore(getScoreString(searchResult, languageKey));
    }

    /**
     * Returns true when the stored score of the specified abstract page is set to {@link #VALUE_ACROLINX_SCORE_UPDATING}.
     *
     * @see {@link #getScoreString(AbstractPage, String)}
     * @see #isUpdating(String)
     */
    public boolean isUpdating(AbstractPage page, String languageKey) {
        return isUpdating(getScoreString(page, languageKey));
    }

    /**
     * Returns true when the stored score is not set to {@link #VALUE_ACROLINX_SCORE_OUTDATED} and there is no valid score integer value
     * or any other value.
     *
     * @see {@link #getScoreString(SearchResult, String)}
     * @see #isOutdatedScore(String)
     * @see #isValidScore(String)
     */
    public boolean isNotChecked(SearchResult searchResult, String languageKey) {
        String score = getScoreString(searchResult, languageKey);
        // null, blank and "updating" all count as not checked. "outdated" and a number such as
        // "87" do not.
        return !isOutdatedScore(score) && !isValidScore(score);
    }

    /**
     * Returns true when the stored score is an integer value, and not set to {@link #VALUE_ACROLINX_SCORE_OUTDATED}.
     *
     * @see {@link #getScoreString(AbstractPage, String)}
     * @see #isValidScore(String)
     */
    public boolean hasValidScore(AbstractPage page, String languageKey) {
        return isValidScore(getScoreString(page, languageKey));
    }

    /**
     * Returns true when the stored score is an integer value, and not set to {@link #VALUE_ACROLINX_SCORE_OUTDATED}.
     *
     * @see {@link #getScoreString(SearchResult, String)}
     * @see #isValidScore(String)
     */
    public boolean hasValidScore(SearchResult searchResult, String languageKey) {
        return isValidScore(getScoreString(searchResult, languageKey));
    }

    /**
     * Gets the Acrolinx score from contentproperties of the specified Abstract page and for the specified language key. Result can be {@link #VALUE_ACROLINX_SCORE_OUTDATED},
     * {@link #VALUE_ACROLINX_SCORE_UPDATING}, null or a string representation of an integer.
     */
    protected String getScoreString(AbstractPage page, String languageKey) {
        // With languageKey "de" this reads "com.k15t.scroll.acrolinx.score.de". With a blank or
        // null key it reads the bare "com.k15t.scroll.acrolinx.score".
        return contentPropertyManager.getStringProperty(page, KEY_ACROLINX_SCORE + getSuffix(languageKey));
    }

    /**
     * Gets the Acrolinx score from the index fields of the specified search result and for the specified language key. Result can be {@link #VALUE_ACROLINX_SCORE_OUTDATED},
     * {@link #VALUE_ACROLINX_SCORE_UPDATING}, null or a string representation of an integer.
     */
    protected String getScoreString(SearchResult searchResult, String languageKey) {
        // The field name matches the content property key because createScoreDescriptor indexes
        // the value under that same name.
        return getFieldValue(searchResult, KEY_ACROLINX_SCORE + getSuffix(languageKey));
    }

    /**
     * Gets the URL for the Acrolinx report of the specified AbstractPage and language key, pointing to the proxy servlet.
     */
    public String getAbsoluteReportUrl(AbstractPage page, String languageKey) {
        return convertRelativePathToAbsoluteReportUrl(getRelativeReportPath(page, languageKey));
    }

    /**
     * Gets the URL for the Acrolinx report of the specified SearchResult and language key, pointing to the proxy servlet.
     */
    public String getAbsoluteReportUrl(SearchResult searchResult, String languageKey) {
        return convertRelativePathToAbsoluteReportUrl(getRelativeReportPath(searchResult, languageKey));
    }

    /**
     * Gets the relative URL path to get the Acrolinx report of the specified AbstractPage and language key.
     */
    public String getRelativeReportPath(AbstractPage page, String languageKey) {
        return contentPropertyManager.getStringProperty(page, KEY_ACROLINX_REPORT_PATH + getSuffix(languageKey));
    }

    /**
     * Gets the relative URL path to get the Acrolinx report of the specified SearchResult and language key.
     */
    public String getRelativeReportPath(SearchResult searchResult, String languageKey) {
        return getFieldValue(searchResult, KEY_ACROLINX_REPORT_PATH + getSuffix(languageKey));
    }

    /**
     * Gets the available language keys for the specified page, which returns at least a list of one language key. One language key can be null (e.g. if scroll translations are turned off for
     * the page space).
     */
    public List<String> getLanguageKeys(AbstractPage page) {
        List<String> ret = new ArrayList<String>();
        // With translations disabled for the space, no keys are added and the null fallback below
        // applies.
        if (scmIntegrationService.isScrollTranslationsEnabled(page.getSpaceKey())) {
            ret.addAll(scmIntegrationService.getLanguageKeys(page.getSpaceKey()));
        }
        // if no language keys for the page could be found, return at least a list with a single null value
        if (ret.isEmpty()) {
            // getSuffix turns this null into an empty suffix, so callers iterating the list still
            // make one pass over the unsuffixed keys.
            ret.add(null);
        }
        return ret;
    }

    /**
     * Converts a relative path like "/display/acrolinx/MYPAGE?language=master" to a URL on the proxy servlet like
     * "/confluence/plugins/servlet/com.k15t.confluence.acrolinx/proxy/display/acrolinx/MYPAGE?language=master", using the relative base URL.
     */
    public String convertRelativePathToAbsoluteReportUrl(String relativePath) {
        // The relative base URL is the context path, e.g. "/confluence". No separator is inserted,
        // so relativePath is expected to start with "/".
        String serverUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/plugins/servlet/com.k15t.confluence.acrolinx/proxy";
        return serverUrl + relativePath;
    }

    /**
     * Gets the last known DocumentStatus of the specified AbstractPage and language key.
     */
    public DocumentStatus getDocumentStatus(AbstractPage page, String languageKey) {
        return DocumentStatus.parse(contentPropertyManager.getStringProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + getSuffix(languageKey)));
    }

    /**
     * Gets the last known DocumentStatus of the specified search result and language key.
     */
    public DocumentStatus getDocumentStatus(SearchResult searchResult, String languageKey) {
        return DocumentStatus.parse(getFieldValue(searchResult, KEY_ACROLINX_DOCUMENT_STATUS + getSuffix(languageKey)));
    }

    /**
     * Creates a new {@link FieldDescriptor} containing the stored score for the specified AbstractPage and language key.
     */
    public FieldDescriptor createScoreDescriptor(AbstractPage page, String languageKey) {
        String score = getScoreString(page, languageKey);
        // "updating" is never written to the index. The null value makes createDescriptor return
        // null, so search results for such a page have no score field and isNotChecked reports
        // true.
        if (isUpdating(score)) {
            score = null;
        }
        return createDescriptor(KEY_ACROLINX_SCORE + getSuffix(languageKey), score);
    }

    /**
     * Creates a new {@link FieldDescriptor} containing the stored report url for the specified AbstractPage and language key.
     */
    public FieldDescriptor createReportUrlDescriptor(AbstractPage page, String languageKey) {
        return createDescriptor(KEY_ACROLINX_REPORT_PATH + getSuffix(languageKey), getRelativeReportPath(page, languageKey));
    }

    /**
     * Creates a new {@link FieldDescriptor} containing the stored document status for the specified AbstractPage and language key.
     */
    public FieldDescriptor createDocumentStatusDescriptor(AbstractPage page, String languageKey) {
        DocumentStatus status = getDocumentStatus(page, languageKey);
        // A missing status gives a null value, and createDescriptor then returns no descriptor.
        return createDescriptor(KEY_ACROLINX_DOCUMENT_STATUS + getSuffix(languageKey), status != null ? status.toString() : null);
    }

    /**
     * Creates a new {@link FieldDescriptor} with the specified key and value, or returns null if the value is blank.
     */
    protected FieldDescriptor createDescriptor(String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            // Stored so SearchResult.getField can return the value. Not analyzed so the whole
            // value is one exact term, e.g. "outdated" or "87".
            return new FieldDescriptor(key, value, FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
        }
        // Callers receive null for blank values and must skip adding a field.
        return null;
    }

    /**
     * Gets the value of the specified field in the given SearchResult or null if there is none.
     */
    protected String getFieldValue(SearchResult searchResult, String fieldname) {
        Object o = searchResult.getField(fieldname);
        // The field object is returned through toString, so callers always get text or null.
        return o != null ? o.toString() : null;
    }

    /**
     * Returns true when there is a score value and it is not set to {@link #VALUE_ACROLINX_SCORE_OUTDATED} and it is a valid integer.
     *
     * @param value
     *            the score to check, e.g. retrieved via {@link #getScoreString(AbstractPage, String)}
     */
    public static boolean isValidScore(String value) {
        // isNotBlank is checked first so null never reaches the parse. The literal text "null" is
        // also treated as no score.
        return StringUtils.isNotBlank(value) && !isOutdatedScore(value) && !isUpdating(value) && !"null".equals(value) && convertToScore(value) != null;
    }

    /**
     * Returns true when the score value is set to the {@link #VALUE_ACROLINX_SCORE_OUTDATED} value.
     */
    public static boolean isOutdatedScore(String value) {
        // Case-insensitive and null-tolerant: "OUTDATED" matches, null does not.
        return VALUE_ACROLINX_SCORE_OUTDATED.equalsIgnoreCase(value);
    }

    /**
     * Returns true when the score value is set to the {@link #VALUE_ACROLINX_SCORE_UPDATING} value.
     */
    public static boolean isUpdating(String value) {
        return VALUE_ACROLINX_SCORE_UPDATING.equalsIgnoreCase(value);
    }

    /**
     * Converts the specified score as a string into an Integer or null if the string is invalid or not a numeric value.
     */
    public static Integer convertToScore(String value) {
        try {
            return NumberUtils.createInteger(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Gets the suffix for contentproperty keys like ".de" in "com.k15t.scroll.acrolinx.score.de" for the specified language key. An
     * empty string will be returned if languageKey is blank.
     */
    protected static String getSuffix(String languageKey) {
        // Blank covers null, "" and whitespace, all giving no suffix.
        if (StringUtils.isBlank(languageKey)) {
            return "";
        }
        return "." + languageKey;
    }

    /**
     * Updates the specified Acrolinx result in the contentproperties.
     */
    public void updateScore(AcrolinxCheckResult checkResult) {
        AbstractPage page = pageManager.getPage(checkResult.getConfluencePageId());
        if (page == null) {
            logger.warn("Page has been deleted while check was performed, not storing Acrolinx check results: {}", checkResult);
            return;
        }
        // Results for an older revision are discarded so a stored score always belongs to the
        // current page version. Whatever value is stored, e.g. "updating", is left unchanged.
        if (page.getVersion() != checkResult.getCheckedVersion()) {
            logger.warn("Page has been updated to revision {} while check was performed, not storing Acrolinx check results: {}", page.getVersion(), checkResult);
            return;
        }
        String suffix = getSuffix(checkResult.getLanguageKey());
        logger.debug("Saving check result for page {} with suffix '{}' to contentproperties: {}", page, suffix, checkResult);
        // The score is always written. Report path and status are written only when present.
        // markAsUpdating removed them beforehand, so a null leaves them absent rather than stale.
        contentPropertyManager.setStringProperty(page, KEY_ACROLINX_SCORE + suffix, Integer.toString(checkResult.getScore()));
        if (checkResult.getReportPath() != null) {
            contentPropertyManager.setStringProperty(page, KEY_ACROLINX_REPORT_PATH + suffix, checkResult.getReportPath());
        }
        if (checkResult.getDocumentStatus() != null) {
            contentPropertyManager.setStringProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + suffix, checkResult.getDocumentStatus().toString());
        }
        // Reindex after all property writes so the fields built by the create*Descriptor methods
        // reflect the new values.
        updateIndexes(page);
    }

    /**
     * Marks the stored score as outdated and removes the stored report path and document status for the page and language key,
     * if a score has previously been stored.
     */
    public void markAsOutdated(AbstractPage page, String languageKey) {
        String suffix = getSuffix(languageKey);
        // Only pages that already have a score value, including "updating", become "outdated".
        // Never-checked pages keep no property and stay not checked.
        if (contentPropertyManager.getStringProperty(page, KEY_ACROLINX_SCORE + suffix) != null) {
            logger.debug("Marking page {} as 'outdated' for language {} with suffix '{}'.", page, languageKey, suffix);
            contentPropertyManager.setStringProperty(page, KEY_ACROLINX_SCORE + suffix, VALUE_ACROLINX_SCORE_OUTDATED);
            contentPropertyManager.removeProperty(page, KEY_ACROLINX_REPORT_PATH + suffix);
            contentPropertyManager.removeProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + suffix);
            updateIndexes(page);
        }
    }

    private void updateIndexes(AbstractPage page) {
        logger.debug("Submitting page {} to re-indexing.", page);
        // The page is resubmitted to the index so the stored properties are turned into fields
        // again.
        confluenceIndexer.reIndex(page);
    }

    /**
     * Marks the page as "updating" for the specified language. Overwrites/delete existing score values.
     */
    public void markAsUpdating(AbstractPage page, String languageKey) {
        String suffix = getSuffix(languageKey);
        logger.debug("Marking page {} as 'updating' for language {} with suffix '{}'.", page, languageKey, suffix);
        // Unlike markAsOutdated, this overwrites unconditionally, so even a never-checked page
        // gets the "updating" marker.
        contentPropertyManager.setStringProperty(page, KEY_ACROLINX_SCORE + suffix, VALUE_ACROLINX_SCORE_UPDATING);
        contentPropertyManager.removeProperty(page, KEY_ACROLINX_REPORT_PATH + suffix);
        contentPropertyManager.removeProperty(page, KEY_ACROLINX_DOCUMENT_STATUS + suffix);
        updateIndexes(page);
    }
}

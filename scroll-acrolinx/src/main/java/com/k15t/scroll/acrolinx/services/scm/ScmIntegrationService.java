/*
 * Declares lookups of per-space translation settings, language keys and page titles; a null
 * language key selects the untranslated title.
 */
package com.k15t.scroll.acrolinx.services.scm;

import com.atlassian.confluence.pages.AbstractPage;

import jakarta.annotation.Nullable;

import java.util.List;

public interface ScmIntegrationService {

    boolean isScrollTranslationsEnabled(String spaceKey);

    List<String> getLanguageKeys(String spaceKey);

    String getScrollPageTitle(AbstractPage page);

    String getScrollPageTitle(AbstractPage page, @Nullable String languageKey);
}

/*
 * Checks that the search extractor turns a page's per-language content properties into index
 * fields. The space has translations enabled for de and en in the settings of the versioning
 * platform. Only the de values come out: en's non-numeric score, the score without a language, and
 * any non-page input yield nothing.
 */
package com.k15t.scroll.acrolinx.services.search;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.scroll.acrolinx.PluginTestContext;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AcrolinxScoreExtractorTest {

    @Test
    void indexesTheStoredValuesOfEachLanguageOfThePage() {
        try (AnnotationConfigApplicationContext context = PluginTestContext.create()) {
            context.getBean(PluginAccessor.class).enablePlugin("com.k15t.scroll.scroll-platform");
            PluginSettings settings = context.getBean(PluginSettingsFactory.class).createSettingsForKey("DOC");
            // Space settings stored as XML under the versioning key, turning translations on for
            // DOC.
            settings.put("com.k15t.scroll.versions.services.space.config", "<com.k15t.scroll.versions.model.config.SpaceConfig>"
                    + "<isTranslationsEnabled>true</isTranslationsEnabled></com.k15t.scroll.versions.model.config.SpaceConfig>");
            // The language list, de and en, from which the extractor takes the languages to look
            // up.
            settings.put("com.k15t.scroll.versions.services.translations.impl.DefaultScrollTranslationManager",
                    "<com.k15t.scroll.versions.model.translation.DefaultLanguageConfig><languageCodes><string>de</string>"
                            + "<string>en</string></languageCodes></com.k15t.scroll.versions.model.translation.DefaultLanguageConfig>");
            Page page = new Page();
            page.setId(3);
            page.setSpace(new Space("DOC", "Docs"));
            ContentPropertyManager properties = context.getBean(ContentPropertyManager.class);
            // de carries a full set: score, report path and document status.
            properties.setStringProperty(page, "com.k15t.scroll.acrolinx.score.de", "87");
            properties.setStringProperty(page, "com.k15t.scroll.acrolinx.report-path.de", "/scorecard/1");
            properties.setStringProperty(page, "com.k15t.scroll.acrolinx.document-status.de", "GREEN");
            // en has only a non-numeric score, and no en field appears in the expected output.
            properties.setStringProperty(page, "com.k15t.scroll.acrolinx.score.en", "updating");
            // A score without a language suffix is not indexed here either.
            properties.setStringProperty(page, "com.k15t.scroll.acrolinx.score", "12");

            // createBean autowires the extractor from the context, so it sees the same property
            // and settings beans.
            AcrolinxScoreExtractor extractor = context.getAutowireCapableBeanFactory().createBean(AcrolinxScoreExtractor.class);

            // Expected order is score, report path, status. The stored status GREEN is indexed in
            // lower case.
            assertEquals(List.of("com.k15t.scroll.acrolinx.score.de=87", "com.k15t.scroll.acrolinx.report-path.de=/scorecard/1",
                    "com.k15t.scroll.acrolinx.document-status.de=green"),
                    extractor.extractFields(page).stream().map(f -> f.getName() + "=" + f.getValue()).toList());
            // Input that is not a page gives an empty list.
            assertTrue(extractor.extractFields("not a page").isEmpty());
        }
    }
}

package com.k15t.scroll.acrolinx.services.search;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adds the stored score, report path and document status of a page to its index document, one
 * set of fields per language key. The host creates it from the extractor2 module.
 */
public class AcrolinxScoreExtractor implements Extractor2 {

    @Autowired
    private PageScoreHelper pageScoreHelper;

    @Override
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        List<FieldDescriptor> fields = new ArrayList<>();
        if (searchable instanceof AbstractPage page) {
            for (String languageKey : pageScoreHelper.getLanguageKeys(page)) {
                Stream.of(pageScoreHelper.createScoreDescriptor(page, languageKey),
                          pageScoreHelper.createReportUrlDescriptor(page, languageKey),
                          pageScoreHelper.createDocumentStatusDescriptor(page, languageKey))
                      .filter(Objects::nonNull)
                      .forEach(fields::add);
            }
        }
        return fields;
    }
}

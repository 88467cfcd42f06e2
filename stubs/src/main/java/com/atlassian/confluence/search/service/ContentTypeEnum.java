// Stand-in for the Confluence API: content types, as the index holds them in the "type" field.
package com.atlassian.confluence.search.service;

import java.util.Locale;

public enum ContentTypeEnum {
    PAGE;

    public String getRepresentation() {
        return name().toLowerCase(Locale.ROOT);
    }
}

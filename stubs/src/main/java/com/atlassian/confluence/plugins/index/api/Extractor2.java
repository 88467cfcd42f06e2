// Stand-in for the Confluence host API (search index): a plugin's contribution of extra fields to a searchable's index document.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

    Collection<FieldDescriptor> extractFields(Object searchable);
}

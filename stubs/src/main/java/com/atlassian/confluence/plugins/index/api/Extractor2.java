// Stand-in for the Confluence API: a plugin's extra fields for a searchable's index document.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

    Collection<FieldDescriptor> extractFields(Object searchable);
}

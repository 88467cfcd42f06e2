// Stand-in for the Confluence API: matches documents of one content type.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

public record ContentTypeQuery(ContentTypeEnum contentType) implements SearchQuery {
}

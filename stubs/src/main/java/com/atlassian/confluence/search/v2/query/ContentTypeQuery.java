// Stand-in for the Confluence host API (search): matches documents of one content type (the "type" field).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

public class ContentTypeQuery implements SearchQuery {

    private final ContentTypeEnum contentType;

    public ContentTypeQuery(ContentTypeEnum contentType) {
        this.contentType = contentType;
    }

    public ContentTypeEnum getContentType() {
        return contentType;
    }
}

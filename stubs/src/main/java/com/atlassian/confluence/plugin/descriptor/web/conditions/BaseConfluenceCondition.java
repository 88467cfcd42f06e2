// Stand-in for the Confluence API: a display condition, asked with the web item's context.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.Map;

public abstract class BaseConfluenceCondition {

    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(new WebInterfaceContext(context));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}

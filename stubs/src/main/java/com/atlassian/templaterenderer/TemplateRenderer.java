// Stand-in for the Confluence API: renders velocity templates; the host implements it.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;

    String renderFragment(String fragment, Map<String, Object> context);
}

// Stand-in for the Confluence API: the editor format here is the storage XHTML itself, so the body passes unchanged.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public class FormatConverter {

    public String convertToEditorFormat(String storageFormat, RenderContext renderContext) {
        return storageFormat;
    }
}

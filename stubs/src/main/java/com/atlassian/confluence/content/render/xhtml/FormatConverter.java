// Stand-in for the Confluence host API (format conversion): the editor format here is the storage XHTML itself, so conversion passes the body through unchanged.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public class FormatConverter {

    public String convertToEditorFormat(String storageFormat, RenderContext renderContext) {
        return storageFormat;
    }
}

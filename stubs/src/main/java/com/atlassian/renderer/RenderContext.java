// Stand-in for the Confluence API: the context a body is rendered or converted in.
package com.atlassian.renderer;

public class RenderContext {
}

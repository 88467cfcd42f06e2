// Stand-in for the Confluence API: a page's id, version, title, space and storage-format body.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;

/**
 * Holds page state in plain fields; toPageContext gives a bare RenderContext that carries nothing
 * of the page, whereas Confluence builds a page context from the page.
 */
public abstract class AbstractPage {

    private long id;
    private int version = 1;
    private String title;
    private Space space;
    private String bodyAsString = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space != null ? space.getKey() : null;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public RenderContext toPageContext() {
        return new RenderContext();
    }

    @Override
    public String toString() {
        return "'" + title + "' (id " + id + ", v." + version + ")";
    }
}

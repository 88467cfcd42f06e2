package com.k15t.scroll.acrolinx.ui.spark;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An action that shows a single-page app in a space's tools: the space comes from the "key"
 * parameter, the view renders the app found at the spark resource path.
 */
public abstract class ConfluenceSpaceAppAction extends ConfluenceActionSupport {

    @Autowired
    private SpaceManager spaceManager;

    private String key;
    private String sparkResourcePath;
    private String sparkSelectedWebItemKey;

    public String index() {
        return SUCCESS;
    }

    public Space getSpace() {
        return spaceManager.getSpace(key);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSparkResourcePath() {
        return sparkResourcePath;
    }

    public void setSparkResourcePath(String sparkResourcePath) {
        this.sparkResourcePath = sparkResourcePath;
    }

    public String getSparkSelectedWebItemKey() {
        return sparkSelectedWebItemKey;
    }

    public void setSparkSelectedWebItemKey(String sparkSelectedWebItemKey) {
        this.sparkSelectedWebItemKey = sparkSelectedWebItemKey;
    }

    public abstract String getTitleAsHtml();
}

/*
 * Space-tools action for the page scores tab. On GET it sets the spark resource path and the
 * selected tab, then returns "notpermitted" unless the user has VIEWSPACE on the space and is in
 * an Acrolinx users group; otherwise it renders through the parent action.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.google.common.collect.ImmutableList;
import com.k15t.scroll.acrolinx.ui.spark.ConfluenceSpaceAppAction;

import org.springframework.beans.factory.annotation.Autowired;

public class PageScoresAction extends ConfluenceSpaceAppAction {

    @Autowired
    AcrolinxPermissionHelper permissionHelper;

    @PermittedMethods({ HttpMethod.GET })
    @Override
    public String index() {

        setSparkResourcePath("/com/k15t/scroll/acrolinx/ui/acrolinx-spacetools");

        setSparkSelectedWebItemKey("alx-page-scores-tab-web-item");


        // do not remove this check
        if (!hasPermissionForSpace(ImmutableList.of("VIEWSPACE"), getSpace())) {
            return "notpermitted";
        }

        if (!permissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
            return "notpermitted";
        }


        return super.index();
    }

    /**
     * Asks the inherited space permission manager whether the authenticated user holds the given
     * permission types on the space.
     */
    protected boolean hasPermissionForSpace(ImmutableList<String> permissionTypes, Space space)
    {
        return spacePermissionManager.hasPermissionForSpace(getAuthenticatedUser(), permissionTypes, space);
    }

    @Override
    public String getTitleAsHtml() {
        return "Page Scores - Acrolinx Connector";
    }
}

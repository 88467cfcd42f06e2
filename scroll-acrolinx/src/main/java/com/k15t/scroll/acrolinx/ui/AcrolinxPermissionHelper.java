/*
 * Decides whether the signed-in user may use the integration by asking UserAccessor about
 * membership in each group from the saved configuration.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Only members of the groups in the global settings may use Acrolinx.
 */
@Component
public class AcrolinxPermissionHelper {

    @Autowired
    private ConfigurationManager configurationManager;

    @Autowired
    private UserAccessor userAccessor;

    public boolean isCurrentUserInAcrolinxUsersGroups() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Without a signed-in user the answer is false before the settings are read. An empty
        // group list also refuses everyone, since anyMatch on an empty stream is false. The check
        // stops at the first group that matches.
        return user != null && configurationManager.getConfig().getGroups().stream()
                .anyMatch(group -> userAccessor.hasMembership(group, user.getName()));
    }
}

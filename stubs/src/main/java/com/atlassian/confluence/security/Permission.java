// Stand-in for the Confluence API: the permissions PermissionManager checks.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, ADMINISTER
}

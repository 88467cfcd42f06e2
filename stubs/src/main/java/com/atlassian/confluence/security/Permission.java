// Stand-in for the Confluence host API (security): the permissions PermissionManager checks.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, ADMINISTER
}

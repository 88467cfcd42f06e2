// Stand-in for the Confluence host API (SAL URLs): which form of the base URL is wanted.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, RELATIVE, CANONICAL, AUTO
}

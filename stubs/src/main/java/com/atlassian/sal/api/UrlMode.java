// Stand-in for the Confluence API: which form of the base URL is wanted.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, RELATIVE
}

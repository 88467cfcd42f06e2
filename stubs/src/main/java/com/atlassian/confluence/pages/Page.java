// Stand-in for the Confluence host API (pages): a wiki page.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
}

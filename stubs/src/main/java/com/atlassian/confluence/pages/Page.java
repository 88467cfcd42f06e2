// Stand-in for the Confluence API: a wiki page.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
}

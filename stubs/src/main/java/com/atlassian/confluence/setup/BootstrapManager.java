// Stand-in for the Confluence API: imported but not called, so declared only.
package com.atlassian.confluence.setup;

public class BootstrapManager {
}

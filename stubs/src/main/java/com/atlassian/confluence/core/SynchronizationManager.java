// Stand-in for the Confluence API: there are no transactions, so the work runs at once, as after a commit.
package com.atlassian.confluence.core;

public class SynchronizationManager {

    public void runOnSuccessfulCommit(Runnable runnable) {
        runnable.run();
    }
}

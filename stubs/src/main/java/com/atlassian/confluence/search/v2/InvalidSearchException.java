// Stand-in for the Confluence API: a search that cannot be run.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {

    public InvalidSearchException(String message) {
        super(message);
    }
}

// Stand-in for the Confluence API: the in-memory stores have no transactions, so the work simply runs.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {

    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}

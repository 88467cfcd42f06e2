// Stand-in for the Confluence API: work to run in a transaction.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}

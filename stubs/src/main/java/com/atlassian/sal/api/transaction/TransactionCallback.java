// Stand-in for the Confluence host API (SAL transactions): work to run in a transaction.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}

/*
 * Tests how the async task manager records the end of a task whose execution throws. An ordinary
 * exception ends FAILED with its message. An ExecutionInterruptedException ends CANCELLED. The
 * tasks are Mockito mocks, and the test polls their state because they run on the manager's own
 * thread.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class DefaultAsyncTaskManagerTest {

    private final DefaultAsyncTaskManager manager = new DefaultAsyncTaskManager();

    @AfterEach
    void tearDown() {
        // A new manager is made per test instance and destroyed after each test.
        manager.destroy();
    }

    @Test
    void aTaskThatThrowsEndsFailedWithItsMessage() throws InterruptedException {
        AsyncTask<String> asyncTask = runUntilFinished(new IllegalStateException("server down"));

        assertEquals(AsyncTaskState.FAILED, asyncTask.getTaskState());
        assertSame(asyncTask, manager.getTask(asyncTask.getId()));
        // The JAXB view carries the failure message from the thrown exception.
        assertEquals("server down", new JaxbAsyncTask<>(asyncTask).failureMessage.getMessage());
    }

    @Test
    void anInterruptedTaskEndsCancelled() throws InterruptedException {
        AsyncTask<String> asyncTask = runUntilFinished(new ExecutionInterruptedException());

        assertEquals(AsyncTaskState.CANCELLED, asyncTask.getTaskState());
    }

    @SuppressWarnings("unchecked")
    private AsyncTask<String> runUntilFinished(RuntimeException thrown) throws InterruptedException {
        SyncTask<String, Void> task = mock(SyncTask.class);
        // Stubbed for a null argument, the same null the task is submitted with.
        when(task.execute(null)).thenThrow(thrown);
        AsyncTask<String> asyncTask = manager.submitTask(task, null, null);
        // Polls every 20 ms and fails after 10,000 ms, so a task that never finishes fails the
        // test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!asyncTask.isFinished()) {
            assertTrue(System.currentTimeMillis() < deadline, "the task did not finish");
            Thread.sleep(20);
        }
        return asyncTask;
    }
}

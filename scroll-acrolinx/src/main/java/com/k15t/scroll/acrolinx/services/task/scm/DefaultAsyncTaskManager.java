package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * Runs tasks on a small pool of its own, each as the user who submitted it, with a copy of the
 * submitting request and a fresh request cache. Every task stays known by its id.
 */
@Component
public class DefaultAsyncTaskManager implements AsyncTaskManager, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(DefaultAsyncTaskManager.class);
    private static final int WORKER_THREADS = 2;

    private final Map<String, AsyncTask<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService executor = Executors.newFixedThreadPool(WORKER_THREADS, runnable -> {
        Thread thread = new Thread(runnable, "acrolinx-async-task-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public <Result, Param> AsyncTask<Result> submitTask(SyncTask<Result, Param> task, HttpServletRequest request, Param param) {
        AsyncTask<Result> asyncTask = new AsyncTask<>(UUID.randomUUID().toString(), task);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // copied now: the original request is gone once its response is sent
        HttpServletRequest clonedRequest = new ClonedHttpServletRequest(request);
        tasks.put(asyncTask.getId(), asyncTask);
        executor.execute(() -> run(asyncTask, task, param, user, clonedRequest));
        return asyncTask;
    }

    private <Result, Param> void run(AsyncTask<Result> asyncTask, SyncTask<Result, Param> task, Param param,
                                     ConfluenceUser user, HttpServletRequest request) {
        try {
            ThreadUtil.setupThreadLocals(user, request, new HashMap<>());
            asyncTask.started();
            asyncTask.completed(task.execute(param));
        } catch (ExecutionInterruptedException e) {
            logger.info("Task {} was cancelled.", asyncTask.getId());
            asyncTask.cancelled();
        } catch (Throwable t) {
            logger.error("Task {} failed.", asyncTask.getId(), t);
            asyncTask.failed(t);
        } finally {
            ThreadUtil.cleanupThreadLocals();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Result> AsyncTask<Result> getTask(String id) {
        return id != null ? (AsyncTask<Result>) tasks.get(id) : null;
    }

    /**
     * Interrupts running tasks, which end as cancelled; queued ones never start.
     */
    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}

package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;

/**
 * Base class of tasks that report their progress and a translated status message through
 * {@link #monitor}.
 */
public abstract class AbstractTask<Result, Param> implements SyncTask<Result, Param> {

    private final String name;
    protected final Monitor monitor;

    protected AbstractTask(String name, I18nResolver i18nResolver) {
        this.name = name;
        this.monitor = new Monitor(i18nResolver);
    }

    public String getName() {
        return name;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    /**
     * Progress of a task, read from other threads while the task runs.
     */
    public static class Monitor {

        private final I18nResolver i18nResolver;
        private volatile int totalWork;
        private volatile int workDone;
        private volatile String statusMessage;

        Monitor(I18nResolver i18nResolver) {
            this.i18nResolver = i18nResolver;
        }

        public void setTotalWork(int totalWork) {
            this.totalWork = totalWork;
        }

        public synchronized void addWorkDone(int work) {
            this.workDone += work;
        }

        public void setStatusMessage(String i18nKey, Serializable... args) {
            this.statusMessage = i18nResolver.getText(i18nKey, args);
        }

        /**
         * Percent done, 0 while the total is unknown.
         */
        public int getProgress() {
            return totalWork > 0 ? Math.min(100, workDone * 100 / totalWork) : 0;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }
}

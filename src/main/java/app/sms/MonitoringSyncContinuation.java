package app.sms;

import app.container.AppContainer;
import ir.galsalix.app.monitor.MonitoringSyncWorker;

import java.util.Iterator;
import java.util.List;

public final class MonitoringSyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public MonitoringSyncWorker currentWorker;
    public AppContainer account;
    public preferences.PreferenceStore settings;
    public TransactionRecord item;
    /**
     * These fields keep the loop's list, iterator, index and current item across suspensions, so
     * resuming continues mid-loop.
     */
    public List items;
    public Iterator iterator;
    public int index;
    public Object result;
    public int label;
    public final MonitoringSyncWorker worker;

    public MonitoringSyncContinuation(MonitoringSyncWorker monitoringSyncWorker, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.worker = monitoringSyncWorker;
    }

    @Override // ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}

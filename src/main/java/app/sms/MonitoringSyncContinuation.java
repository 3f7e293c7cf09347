package app.sms;

import app.container.AppContainer;
import ir.galsalix.app.monitor.MonitoringSyncWorker;

import java.util.Iterator;
import java.util.List;

public final class MonitoringSyncContinuation extends I2.c_2 {
    public MonitoringSyncWorker currentWorker;
    public AppContainer account;
    public X0.j settings;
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

    public MonitoringSyncContinuation(MonitoringSyncWorker monitoringSyncWorker, G2.d_2 completion) {
        super(completion);
        this.worker = monitoringSyncWorker;
    }

    @Override // I2.c_2
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}

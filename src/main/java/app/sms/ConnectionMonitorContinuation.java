package app.sms;

import ir.galsalix.app.monitor.ConnectionMonitorWorker;

public final class ConnectionMonitorContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ConnectionMonitorWorker currentWorker;
    public Object result;
    public int label;
    public final ConnectionMonitorWorker worker;

    public ConnectionMonitorContinuation(ConnectionMonitorWorker connectionMonitorWorker, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.worker = connectionMonitorWorker;
    }

    @Override // ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells doWork it is being resumed with this saved state rather than called
        // fresh.
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}

package app.sms;

import ir.galsalix.app.monitor.InboxSyncWorker;

public final class InboxSyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public InboxSyncWorker currentWorker;
    public Object result;
    public int label;
    public final InboxSyncWorker worker;

    public InboxSyncContinuation(InboxSyncWorker inboxSyncWorker, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.worker = inboxSyncWorker;
    }

    @Override // ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // This marks a resume, so doWork continues from the saved label and fields.
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}

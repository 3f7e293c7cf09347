package app.sms;

public final class PollContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final MonitoringStatusProvider owner;

    public PollContinuation(MonitoringStatusProvider monitoringStatusProvider, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = monitoringStatusProvider;
    }

    @Override // ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // This flags re-entry into getLastTransactionTime with this saved state.
        this.label |= Integer.MIN_VALUE;
        return this.owner.getLastTransactionTime(this);
    }
}

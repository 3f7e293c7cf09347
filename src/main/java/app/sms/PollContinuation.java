package app.sms;

public final class PollContinuation extends I2.c_2 {
    public Object result;
    public int label;
    public final MonitoringStatusProvider owner;

    public PollContinuation(MonitoringStatusProvider monitoringStatusProvider, G2.d_2 completion) {
        super(completion);
        this.owner = monitoringStatusProvider;
    }

    @Override // I2.c_2
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // This flags re-entry into getLastTransactionTime with this saved state.
        this.label |= Integer.MIN_VALUE;
        return this.owner.getLastTransactionTime(this);
    }
}

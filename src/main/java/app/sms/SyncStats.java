package app.sms;

public final class SyncStats {
    public final int enqueued;
    public final int matched;
    public final int scanned;

    /**
     * Arguments run scanned, matched, enqueued, not the order the fields are declared.
     */
    public SyncStats(int scanned, int matched, int enqueued) {
        this.scanned = scanned;
        this.matched = matched;
        this.enqueued = enqueued;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SyncStats)) {
            return false;
        }
        SyncStats syncStats = (SyncStats) obj;
        return this.scanned == syncStats.scanned && this.matched == syncStats.matched && this.enqueued == syncStats.enqueued;
    }

    public final int hashCode() {
        // This hashes exactly the three fields equals compares, so equal stats always hash alike.
        int result = Integer.hashCode(this.scanned) * 31;
        result = (Integer.hashCode(this.matched) + result) * 31;
        return Integer.hashCode(this.enqueued) + result;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("SyncStats(scanned=");
        sb.append(this.scanned);
        sb.append(", matched=");
        sb.append(this.matched);
        sb.append(", enqueued=");
        sb.append(this.enqueued);
        sb.append(")");
        return sb.toString();
    }
}

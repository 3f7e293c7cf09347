package app.sms

/** One call to the server that the dashboard runs and waits for. */
interface SuspendAction<T> {
    suspend operator fun invoke(): T
}

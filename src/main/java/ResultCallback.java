/**
 * Receives an array of timestamped entries on success, or the exception on failure.
 */
public interface ResultCallback {
    void onResult(TimestampedEntry[] result);
    public void onError(Exception e);
}

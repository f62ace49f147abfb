/**
 * Receives the counts of a finished batch, or the error that ended it.
 */
public interface ListListener {

    void batchFinished(int sent, int updated);

    void batchFailed(Exception e);
}

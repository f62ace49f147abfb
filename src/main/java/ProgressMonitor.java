/**
 * Callbacks for one FaxJob transmission, from start through progress in percent to finish.
 */
public interface ProgressMonitor {
    public boolean isCancelled(); // for cancel of the transmission

    public void onStart(FaxJob job); // start method, for i.e progress details

    public void onProgress(int percent); // progress method

    void onSuccess(FaxJob job, Action action);

    public void onError(FaxJob job, Exception exception);

    public void onFinish(FaxJob job);
}

/**
 * Callbacks for one FaxJob transmission, from start through progress in percent to finish.
 */
public interface ProgressMonitor {
    public boolean isCancelled(); // for cancel of the transmission

    public void started(FaxJob job, Action action); // start method, for i.e progress details

    public void setProgress(int percent); // progress method

    void cancelled(FaxJob job);

    public void failed(FaxJob job, Exception exception);

    public void finished(FaxJob job);
}

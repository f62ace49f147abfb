/**
 * Callbacks for one FaxJob's transfer lifecycle, progress and status, plus a cancellation query.
 */
public interface TransferListener {
	void onStart(FaxJob job);

	void onProgress(String message, int current, int total);

	void onStatusChanged(int status);

	void onDone(FaxJob job);

	void onError(FaxJob job, Exception error);

	void onCancel(FaxJob job);

	boolean isCancelled();
}

import java.util.Vector;

/**
 * Receives FaxJob results as a single job, a status flag, a Vector, an array, or an exception.
 */
public interface ResultListener {
    void onDocument(FaxJob faxJob);

    void onDocumentStatus(FaxJob faxJob, boolean status);

    void onDocuments(Vector vector);

    void onDocumentArray(FaxJob[] faxJobs);

    void onError(Exception exc);
}

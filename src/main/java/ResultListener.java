/*
 * Callbacks for storing, deleting and loading fax jobs, and for their errors.
 */
import java.util.Vector;

public interface ResultListener {
    void documentStored(FaxJob faxJob);

    void documentDeleted(FaxJob faxJob, boolean status);

    void validDocumentsLoaded(Vector vector);

    void documentsLoaded(FaxJob[] faxJobs);

    void onError(Exception exc);
}

/**
 * Callback that receives one document.
 */
public interface DocumentCallback
{

    /**
     * Receives a document.
     */
    public void onDocument(FaxJob document);
}

/*
 * A queued request that the document manager's worker thread runs through run(); the kind fixed at
 * construction chooses between loading all jobs, loading the jobs kept by the manager's page
 * cleanup, saving and deleting. Results go to the ResultListener, and store errors reach it
 * through onError, either caught here or thrown back to the worker loop.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class DocumentOperation implements Task
{
    private boolean done;
    private final int kind;
    private final FaxJob document;
    private final ResultListener callback;
    private final DocumentManager manager;

    static final int OP_LOAD = 0x01;
    static final int OP_LOAD_UNSENT = 0x04;
    static final int OP_SAVE = 0x02;
    static final int OP_DELETE = 0x03;

    public DocumentOperation(DocumentManager manager, int op, ResultListener r)
    {
	this.manager = manager;
	this.document = null;
	this.kind = op;
	this.callback = r;
    }

    public DocumentOperation(DocumentManager manager, int op, FaxJob doc, ResultListener r)
    {
	this.manager = manager;
	this.document = doc;
	this.kind = op;
	this.callback = r;
    }

    public boolean isDone()
    {
	return done;
    }

    public void onError(Exception exc)
    {
	if (callback != null)
	{
	    callback.onError(exc);
	}
    }

    public void run() throws Exception 
    {
	switch (kind)
	{
	    case OP_LOAD:
		// The callback becomes the manager's listener, so later stores of new jobs made with no
		// callback, such as after a send, also report documentStored to it.
		DocumentManager.setListener(manager, callback);
		try
		{
		    Vector docs = DocumentManager.loadDocumentsOf(manager);
		    // A null vector from the store becomes an empty array, so the listener gets zero jobs
		    // rather than null.
		    int count = docs != null ? docs.size() : 0;
		    FaxJob[] arr = new FaxJob[count];
		    for (int i = 0; i < count; i++)
		    {
			arr[i] = (FaxJob) docs.elementAt(i);
		    }
		    if (arr != null)
		    {
			DocumentManager.sortDocumentsOf(manager, arr);
		    }
		    callback.documentsLoaded(arr);
		}
		catch (RecordStoreException e)
		{
		    onError(e);
		}
		break;
	    case OP_LOAD_UNSENT:
		  // Exceptions here are not caught, so the worker loop hands them to onError.
		  Vector docs = DocumentManager.loadValidDocumentsOf(manager);
		    if (callback != null)
		    {
		        callback.validDocumentsLoaded(docs);
		    }
		break;
	    case OP_SAVE:
		try
		{
		    boolean isNew = document.isNew();
		    DocumentManager.saveDocumentOf(manager, document);
		    if (isNew && callback != null)
		    {
			callback.documentStored(document);
		    }
		}
		catch (RecordStoreException e)
		{
		    onError(e);
		}
		break;
	    case OP_DELETE:
		boolean deleted = DocumentManager.deleteDocumentOf(manager, document);
		    // The listener is told even when deleted is false, which happens when pages remain or
		    // the record could not be removed.
		    if (callback != null)
		    {
			callback.documentDeleted(document, deleted);
		    }
		break;
	}
    }
}

/*
 * Sends one fax job or checks the delivery status of several, as tasks that the document manager's
 * worker thread runs one at a time. Both paths use the manager's single lazily created sender.
 * They write changed jobs back through storeDocument with no callback, so new jobs are reported to
 * whichever listener the last full load registered.
 */
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class DocumentTask implements Task
{
private ProgressMonitor callback;
private ItemEventListener action;
private FaxJob document;
private Vector documents;
private ListListener listListener;
private final DocumentManager manager;

private int kind;
private boolean done = false;

static final int OP_SINGLE_SEND = 0x01;
static final int OP_CHECK_STATUS = 0x02;

public DocumentTask(DocumentManager manager, int kind, FaxJob job, ProgressMonitor callback, ItemEventListener onComplete)
{
    this.manager = manager;
    this.kind = kind;
    this.document = job;
    this.callback = callback;
    this.action = onComplete;
}

public DocumentTask(DocumentManager manager, int kind, Vector documents, ListListener listener)
{
    this.manager = manager;
    this.kind = kind;
    this.documents = documents;
    this.listListener = listener;
}

public boolean isDone()
{
    return done;
}

/**
 * runSingle and runBatch report their own errors; what reaches here is a send that failed before
 * runSingle, while its files were copied.
 */
public void onError(Exception ex)
{
    if (callback != null)
    {
	callback.failed(document, ex);
    }
}

public void run() throws Exception 
{
    switch (kind)
    {
	case OP_CHECK_STATUS:
	    runBatch(documents, listListener);
	    break;
	case OP_SINGLE_SEND:
	    // A reused job still points at the original job's files. Copying them to new names and
	    // clearing copy first means deleting this job later removes only its own copies.
	    if (document.copy)
	    {
		DocumentManager.renameDocumentFilesOf(manager, document);
		document.copy = false;
	    }
	    runSingle(document, callback, action);
	    break;
    }
}

private void runSingle(FaxJob document, ProgressMonitor callback, ItemEventListener action)
{
    FaxSender session = DocumentManager.getSyncSessionOf(manager);
    try
    {
	// -1 marks sending in progress (kept on failure); 2 means the service holds the whole job and
	// its delivery is still to be checked, 1 that nothing is left to check.
	document.setState(-1);
	callback.started(document, session);
	session.checkTransfer(document, callback, action);
	session.sendFax(document, callback, action);
	if (document.isComplete())
	{
	    document.setState(2);
	}
	else
	{
	    document.setState(1);
	}
	try
	{
	    manager.storeDocument(document, null);
	}
	catch (RecordStoreException ex)
	{
	    Log.error(ex);
	}
	callback.finished(document);
    }
    catch (InterruptedException ex)
    {
	// A cancelled send is not stored, so state -1 is held only in memory.
	callback.cancelled(document);
    }
    catch (InterruptedIOException ex)
    {
	callback.cancelled(document);
    }
    catch (Exception ex)
    {
	// A failed send is still stored, keeping state -1 and whatever the sender changed before the
	// error, and is then reported.
	try
	{
	    manager.storeDocument(document, null);
	}
	catch (RecordStoreException ex2)
	{
	    Log.error(ex2);
	}
	callback.failed(document, ex);
    }
}

private void runBatch(Vector documents, ListListener callback)
{
    if (documents != null && documents.size() > 0)
    {
	FaxSender session = DocumentManager.getSyncSessionOf(manager);
	try
	{
	    // Only the jobs in the returned vector are stored again; its size goes to batchFinished
	    // beside the size of the input list.
	    Vector deleted = session.checkOutbound(documents);
	    for (Enumeration e = deleted.elements(); e.hasMoreElements();)
	    {
		FaxJob document = (FaxJob)e.nextElement();
		try
		{
		    manager.storeDocument(document, null);
		}
		catch (RecordStoreException ex2)
		{
		    Log.error(ex2);
		}
	    }
	    callback.batchFinished(documents.size(), deleted.size());
	}
	catch (Exception ex)
	{
	    callback.batchFailed(ex);
	}
    }
    else
    {
	// A null or empty list completes at once with zero counts, without creating the sender.
	callback.batchFinished(0, 0);
    }
}
}

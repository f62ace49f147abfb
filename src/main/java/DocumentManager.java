import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Owns the record stores and one worker thread; requests are queued as tasks and run one at a
 * time, in order, on that thread.
 */
public class DocumentManager implements Runnable
{
private final String dataStoreName = "numiga.data";
private final String settingsStoreName = "numiga.settings";

private final Vector queue;
private volatile boolean running;

private ComomboMidlet midlet;
private AppSettings settings;

private ResultListener listener;
private FaxSender session = null;

public static Class settingsClass;
public static Class dataClass;

public DocumentManager(ComomboMidlet midlet)
{
    this.midlet = midlet;
    queue = new Vector(5);
    running = true;
    // The worker starts in the constructor, so tasks queued right after construction are run.
    new Thread(this).start();
}

public static Class classForName(String name)
{
    try
    {
	return Class.forName(name);
    }
    catch (ClassNotFoundException ex)
    {
	// A missing class becomes an Error, which callers need not catch.
	throw new NoClassDefFoundError(ex.getMessage());
    }
}

public AppSettings getSettings()
{
    return settings;
}

public void saveSettings()
{
    try
    {
	RecordStoreHelper.save(settings, settingsStoreName);
    }
    catch (RecordStoreException e)
    {
	Log.error(e);
    }
    catch (Exception e)
    {
	Log.error(e);
    }
}

private AppSettings loadSettings() throws RecordStoreException
{
    AppSettings settings = null;
    // The class is looked up once and cached in the static field.
    Vector settingsList = RecordStoreHelper.load(settingsStoreName, settingsClass == null
	? (settingsClass = classForName("AppSettings"))
	: settingsClass);
    if (settingsList != null && settingsList.size() > 0)
    {
	// the first stored element contains our settings object
	settings = (AppSettings) settingsList.elementAt(0);
    }
    else
    {
	settings = AppSettings.createDefault();
	settings.serverUrl = midlet.getAppProperty("Server-URL");
	settings.secondText = ImageUtils.randomId();
    }
    return settings;
}

private Vector loadDocuments() throws RecordStoreException
{
    return RecordStoreHelper.load(dataStoreName, dataClass == null
	? (dataClass = classForName("FaxJob"))
	: dataClass);
}

private void saveDocument(FaxJob document) throws RecordStoreException
{
    RecordStoreHelper.save(document, dataStoreName);
}

public void storeDocument(FaxJob document, ResultListener callback) throws RecordStoreException
{
    // isNew is read before saving, since saving may give the document its record and change the
    // answer.
    boolean isNew = document.isNew();
    saveDocument(document);
    if (isNew)
    {
	// The explicit callback takes precedence; the listener set by the last list load is told only
	// when no callback is given.
	if (callback != null)
	{
	    callback.documentStored(document);
	}
	else if (listener != null && listener != callback)
	{
	    listener.documentStored(document);
	}
    }
    else
    {
	document.notifyChanged();
    }
}

public void requestValidList(ResultListener callback)
{
    enqueue(new DocumentOperation(this, DocumentOperation.OP_LOAD_UNSENT, callback));
}

public void requestList(ResultListener callback)
{
    enqueue(new DocumentOperation(this, DocumentOperation.OP_LOAD, callback));
}

public void requestDelete(FaxJob document, ResultListener callback)
{
    enqueue(new DocumentOperation(this, DocumentOperation.OP_DELETE, document, callback));
}

public void discardDocument(FaxJob document, ResultListener callback)
{
    boolean deleted = deleteDocument(document);
    if (deleted)
    {
	if (callback != null)
	{
	    if (!document.isNew())
	    {
		callback.documentDeleted(document, deleted);
	    }
	}
    }
}

private Vector loadValidDocuments() throws RecordStoreException
{
    Vector result = null;
    Vector documents = loadDocuments();
    if (documents != null)
    {
	result = new Vector(documents.size());
	for (Enumeration e = documents.elements(); e.hasMoreElements();)
	{
	    FaxJob document = (FaxJob) e.nextElement();
	    // Despite its use as a filter, this call also deletes page files; a document is kept only
	    // if it ends with no pages and was either never stored or its record was removed.
	    if (deleteDocument(document))
	    {
		result.addElement(document);
	    }
	}
    }
    return result;
}

/**
 * Remove document and its files, if any.
 */
private boolean deleteDocument(FaxJob document)
{
    FaxPage[] pages = document.getPages();
    for (int i = 0; i < pages.length; i++)
    {
	try
	{
	    FaxPage page = pages[i];
	    // A page whose path matches its source path is a file the user chose, so only the page
	    // entry is dropped. So is the page of a reused job not yet sent: its file is the original
	    // job's until the send copies it.
	    if (!page.path.equals(page.pathSrc) && !document.copy)
	    {
		// delete only if this is not source file
		deleteFile(page);
	    }
	    document.removePage(page);
	}
	catch (IOException ex)
	{
	    Log.trace(this, "deleteDocument()");
	    Log.error(ex);
	}
	catch (SecurityException ex)
	{
	    Log.trace(this, "deleteDocument()");
	    Log.error(ex);
	}
    }
    if (document.getPageCount() == 0)
    {
	// ... only if no pages remain
	if (document.isNew())
	{
	    return true;
	}
	else
	{
	    try
	    {
		RecordStoreHelper.delete(document, dataStoreName);
		return true;
	    }
	    catch (RecordStoreException ex)
	    {
		Log.trace(this, "deleteDocument()");
		Log.error(ex);
	    }
	}
    }
    return false;
}

private void deleteFile(FaxPage page) throws IOException
{
    String name = page.path;
    if (name != null && name.length() > 0)
    {
	FileUtils.deleteFile(name);
    }
}

/**
 * Create copies of original files and assign new file names to document.
 */
private void renameDocumentFiles(FaxJob document) throws IOException
{
    String newName;
    int count = document.getPageCount();
    for (int i = 0; i < count; i++)
    {
	FaxPage page = document.getPage(i);
	int pos = page.path.lastIndexOf('/');
	String prefix = page.path.substring(0, pos + 1);
	String ext = page.path.substring(page.path.lastIndexOf('.'));
	// Names come from the current time in milliseconds and the page's index, as the pages of a
	// job are copied within the same millisecond.
	newName = prefix + System.currentTimeMillis() + "-" + i + ext;
	Log.log("newFileName: " + newName);
	FileUtils.copyFile(page.path, newName);
	page.path = newName;
    }
}

/**
 * Insertion sort in descending order of compareByTime().
 */
private final void sortDocuments(FaxJob[] elements)
{
    if (elements != null && elements.length >= 2)
    {
	int n = elements.length;
	for (int i = 1; i < n; i++)
	{
	    FaxJob tmp = elements[i];
	    int j;
	    // Shifts while the earlier element compares lower, giving descending order; equal elements
	    // keep their relative order.
	    for (j = i; j > 0 && elements[j - 1].compareByTime(tmp) < 0; j--)
	    {
		elements[j] = elements[j - 1];
	    }
	    elements[j] = tmp;
	}
    }
}

/**
 * Adds task to execution queue.
 */
private void enqueue(Task task)
{
    if (queue != null)
    {
	// The queue is a Vector and so synchronized; the lock here is held only for notify.
	queue.addElement(task);
	// wake up run() in case it is waiting
	synchronized (this)
	{
	    notify();
	}
    }
}

public void run()
{
    while (running)
    {
	while (queue.size() > 0)
	{
	    // The task is removed only after it has run, so enqueue during execution appends after it.
	    Task task = (Task) queue.firstElement();
	    try
	    {
		if (!task.isDone())
		{
		    task.run();
		}
	    }
	    catch (Exception ex)
	    {
		// A task that throws is still removed; onError is its only report.
		task.onError(ex);
	    }
	    queue.removeElement(task);
	}
	// The queue is checked again under the lock that enqueue notifies under, so a task queued
	// after the loop above is not left waiting for the next enqueue.
	synchronized (this)
	{
	    try
	    {
		if (queue.isEmpty())
		{
		    this.wait();
		}
	    }
	    catch (InterruptedException e)
	    {
	    }
	}
    }
}

/**
 * Lazily creates the sender, configured from the settings
 * and the application properties.
 */
private FaxSender getSyncSession()
{
    // Created on first use and then reused; later settings changes do not reach an existing
    // sender.
    if (session == null)
    {
	session = new FaxSender(getSettings());
	session.appId = midlet.getAppProperty("App-ID");
	session.platform = System.getProperty("microedition.platform");
	session.version = midlet.getAppProperty("MIDlet-Version");
    }
    return session;
}

public void loadAsync()
{
    enqueue(new LoadTask(this));
}

public void submitStatusCheck(Vector documents, final ListListener callback)
{
    enqueue(new DocumentTask(this, DocumentTask.OP_CHECK_STATUS, documents, callback));
}

public void submitTask(FaxJob task, final ProgressMonitor callback, final ItemEventListener onComplete)
{
    enqueue(new DocumentTask(this, DocumentTask.OP_SINGLE_SEND, task, callback, onComplete));
}

public void submitKeyed(String id, ContentListener listener)
{
    enqueue(new ActionTask(1, id, listener));
}

public void loadImage(String id, ContentListener listener)
{
    enqueue(new ActionTask(2, id, listener));
}

public void submitRequest(FaxJob job, TransferListener listener, AppSettings settings)
{
    enqueue(new ImageExporter(job, listener, settings));
}

public void startFetch(ResultCallback callback, long delay)
{
    enqueue(new FetchTask(1, callback, delay));
}

/**
 * Static accessors let tasks reach private members of the manager.
 */
public static AppSettings setSettings(DocumentManager manager, AppSettings settings)
{
    manager.settings = settings;
    return settings;
}

public static AppSettings loadSettingsOf(DocumentManager manager) throws RecordStoreException
{
    return manager.loadSettings();
}

public static AppSettings getSettingsOf(DocumentManager manager)
{
    return manager.settings;
}

public static ComomboMidlet getMidlet(DocumentManager manager)
{
    return manager.midlet;
}

public static ResultListener setListener(DocumentManager manager, ResultListener listener)
{
    manager.listener = listener;
    return listener;
}

public static Vector loadDocumentsOf(DocumentManager manager) throws RecordStoreException
{
    return manager.loadDocuments();
}

public static void sortDocumentsOf(DocumentManager manager, FaxJob[] documents)
{
    manager.sortDocuments(documents);
}

public static void saveDocumentOf(DocumentManager manager, FaxJob document) throws RecordStoreException
{
    manager.saveDocument(document);
}

public static boolean deleteDocumentOf(DocumentManager manager, FaxJob document)
{
    return manager.deleteDocument(document);
}

public static Vector loadValidDocumentsOf(DocumentManager manager) throws RecordStoreException
{
    return manager.loadValidDocuments();
}

public static void renameDocumentFilesOf(DocumentManager manager, FaxJob document) throws IOException
{
    manager.renameDocumentFiles(document);
}

public static FaxSender getSyncSessionOf(DocumentManager manager)
{
    return manager.getSyncSession();
}
}

/*
 * Talks to a fax server over HTTP POST with form-encoded bodies whose op field picks the
 * operation: login, initTransfer, transferFax or checkOutbound. Every request goes through post,
 * which follows redirects by updating url, keeps the session cookie from Set-cookie and sends it
 * back on later requests. checkTransfer comes before sendFax: it drops the session if the stored
 * credentials differ, asks the server to start a transfer, and logs in once if the server asks for
 * that. The open connection and streams are kept in fields, so perform can close them from another
 * thread to cancel a running request.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

public class FaxSender implements Action {
		
	private boolean redirected = false;
		
	public boolean enabled = false;
	public String url;
	private AppSettings settings;
	public String language;
	public String version;
	public String platform;
	public String appId;
	public String serialId;
	
	private String user;
	private String password;
			
	public String cookie;
	
	private HttpConnection connection = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	
	/**
	 * Set by perform on another thread and read in post's finally block; volatile so the request
	 * thread sees the change. post resets it at each attempt.
	 */
	private volatile boolean cancelled = false;
	
	public FaxSender(AppSettings settings) {
		this.settings = settings;
		this.url = settings.serverUrl;
		this.language = settings.language;
		this.serialId = settings.secondText;
	}
	
	private void clearSessionIfChanged() {
		if( settings != null && cookie != null ) {
			// Drops the session cookie when the stored user or password no longer match settings;
			// user and password are set only by login, so a cookie set before any login is dropped too.
			if( !settings.getLabel().equals(user) || !settings.password.equals(password) ) {
				cookie = null;
			}
		}
	}
	
	public void checkTransfer(FaxJob job,
			ProgressMonitor progressMonitor, ItemEventListener listener)
					throws IOException, CodedException, InterruptedException {
		
		// reset session if user or password changed
		clearSessionIfChanged();
		
		// a length of 1 means a new session: log in and retry
		Response response = initTransfer(job);
		// login throws CodedException(100) on failure, so the retry runs only after a successful
		// login; a second failure goes to the error path below.
		if (!response.isOk() && response.getLength() == 1) {
			login(settings.getLabel(), settings.password, listener, job);
			response = initTransfer(job);
		}
		
		// The listener gets the failed response tagged with the job before the exception, so it
		// can show the server's reply.
		if (!response.isOk() ) {
			response.setRequest(job);
			listener.onItemChanged(response);
			throw new CodedException(200);
		}
	}
		
	public void sendFax(FaxJob job, ProgressMonitor progressMonitor,
			ItemEventListener listener)
					throws IOException, CodedException, InterruptedException {
		
		Response response = transferFax(job, progressMonitor);
		response.setRequest(job);
		
		if (!response.isOk()) {
			listener.onItemRemoved(response);
			throw new CodedException(200);
		}
		// The server's reason text becomes the transfer id, which checkOutbound later sends to ask
		// for this job's status.
		job.transId = response.reason;
		listener.onItemAdded(response);
	}
	
	public Vector checkOutbound(Vector jobs)
		throws IOException, CodedException, InterruptedException {
		
		Vector result = new Vector();
		Hashtable table = new Hashtable(jobs.size());
		
		// Build transferIds string list
		StringBuffer buffer = new StringBuffer();
		buffer.append("&op=checkOutbound");
		buffer.append("&lang=").append(language);
		buffer.append("&transIds=");
		// Ids are trimmed in place on the jobs and joined with ';', e.g. '&transIds=a1;b2'. The
		// table maps each trimmed id back to its job, and with duplicate ids the later job wins.
		for(Enumeration en = jobs.elements(); en.hasMoreElements();) {
			FaxJob faxJob = (FaxJob)en.nextElement();
			faxJob.transId = faxJob.transId.trim();
			table.put(faxJob.transId, faxJob);
			buffer.append(faxJob.transId);
			if( en.hasMoreElements() ) {
				buffer.append(";");
			}
		}
		Log.log("checkOutbound: ");
		Log.log("\t'" + buffer.toString() + "'");
		
		
		// Request actual statuses
		Response response = post(buffer.toString().getBytes("UTF-8"), null, null, 0);
		
		if( response.isOk() ) {
			// The reply is read as 'id:status[:x:message]' entries separated by ';'. A status that
			// does not parse becomes 0, and the fourth field, if present, is the error text.
			// Entries with unknown ids or fewer than two fields are skipped, so the result holds
			// only jobs the server reported.
			String[] pairs = ImageUtils.splitString(response.reason, ';');
			for (int i = 0; i < pairs.length; i++) {
				String pair = pairs[i];
				String[] status = ImageUtils.splitString(pair, ':');
				if (status.length > 1) {
					String transId = status[0];
					int statusCode = 0;
					try {
						statusCode = Integer.parseInt(status[1]);
					} catch (NumberFormatException ex) {
					}
					
					String errMessage = null;
					FaxJob item;
					
					if( (item = (FaxJob)table.get(transId)) != null ) {
						result.addElement(item);
						if( status.length > 3 ) {
							errMessage = status[3];
						}
						item.setStatus(statusCode, errMessage);
					}
					
				}
			}
		}
		return result;
	}
	
	private void login(String user, String password, ItemEventListener listener, FaxJob item)
			throws IOException, CodedException, InterruptedException {
		
		// Stored before posting, so clearSessionIfChanged compares later settings with the
		// credentials of this login even if it fails.
		this.user = user;
		this.password = password;
				
		StringBuffer buffer = new StringBuffer();
		buffer.append("&op=login");

		buffer.append("&u=");
		buffer.append(user);
		buffer.append("&p=");
		// The password's bounds within the request are recorded so the log line can replace
		// exactly that span with '***'.
		int passwordStart = buffer.length();
		buffer.append(password);
		int passwordEnd = buffer.length();
		
		buffer.append("&lang=");
		buffer.append(language);
		
		buffer.append("&version=");
		buffer.append(version);
		
		buffer.append("&platform=");
		buffer.append(platform);
		
		buffer.append("&appId=");
		buffer.append(appId);
		buffer.append("&serialId=");
		buffer.append(serialId);
		
		buffer.append(deviceParams());

		// the password is masked in the log output
		String request = buffer.toString();
		System.out.println("login: ");
		System.out.println("\t'" + request.substring(0, passwordStart) + "***"
				+ request.substring(passwordEnd) + "'");
		
		Response response = post(buffer.toString().getBytes("UTF-8"), null, null, 0);
		// A failed login is passed to the listener and stops the caller with code 100.
		if( !response.isOk() ) {
			response.setRequest(item);
			listener.onItemSelected(response);
			throw new CodedException(100);
		}
	} 
	
	private Response initTransfer(FaxJob job)
			throws IOException, CodedException, InterruptedException {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("&op=initTransfer");
		buffer.append(faxParams(job));
		buffer.append("&pagesCount=").append(job.getPageCount());
		
		System.out.println("initTransfer: ");
		System.out.println("\t'" + buffer.toString() + "'");
		
		return post(buffer.toString().getBytes("UTF-8"), null, null, 0);
	}
	
	private Response transferFax(FaxJob job, ProgressMonitor progressMonitor)
			throws IOException, CodedException, InterruptedException {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("&op=transferFax");
		buffer.append(faxParams(job));
		buffer.append(userParams(settings));

		System.out.println("transferFax: ");
		System.out.println("\t'" + buffer.toString() + "'");
		
		// Pages are gathered in job order; post appends their Base64 data after the form fields,
		// and job.totalSize scales the progress bar.
		FaxPage[] pages = new FaxPage[job.getPageCount()];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = job.getPage(i);
		}
		return post(buffer.toString().getBytes("UTF-8"), pages, progressMonitor, job.totalSize);
	}
	
	/**
	 * Returns an empty string when there are no settings, so the login request then leaves out br
	 * and ma.
	 */
	private String deviceParams() {
		if( settings != null ) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("&br=");
			buffer.append(Integer.toString(settings.count));
			buffer.append("&ma=");
			buffer.append(Integer.toString(settings.pageSize));
			return buffer.toString();
		}
		return "";
	}
	
	private String userParams(AppSettings settings) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("&myName=");
		buffer.append(settings.senderName);
		buffer.append("&myFaxNumber=");
		buffer.append(settings.getSummary());
		return buffer.toString();
	}
	
	private String faxParams(FaxJob job) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("&docType=");
		buffer.append(job.kind);
		buffer.append("&faxNumber=");
		buffer.append(job.username);
		buffer.append("&eMailTo=");
		buffer.append(job.realName);
		buffer.append("&eMailSubject=");
		buffer.append(job.phone);
		buffer.append("&withCover=");
		buffer.append(job.enabled ? 1 : 0);
		buffer.append("&branded=");
		buffer.append(job.blocked ? 1 : 0);
		return buffer.toString();
	}
	
	private Response post(byte[] header, FaxPage[] pages, ProgressMonitor progressMonitor, long totalLength)
		throws IOException, CodedException, InterruptedException {
		Response response = null;
		
		try {
			
			// At most three attempts: each redirect closes the connection and retries at the
			// Location url, and an OK reply sets n to 3 to end the loop. If three redirects come
			// in a row, no response is parsed and null is returned.
			for (int n = 0; n < 3 ; n++) {
							
				System.out.println("connecting to: " + url);
				cancelled = false;
				connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
				setHeaders(connection);

				outputStream = ((OutputConnection)connection).openOutputStream();
				outputStream.write(header, 0, header.length);
	
				if( pages != null ) {
					writePages(pages, outputStream, progressMonitor, totalLength);
				}
				
				outputStream.close();
				outputStream = null;
				
				int code = connection.getResponseCode();
				
				// Only the name=value part before the first ';' is kept, so 'sid=abc; Path=/'
				// becomes 'sid=abc'.
				String cookieString = connection.getHeaderField("Set-cookie");
				if( cookieString != null ) {
					int cookieEnd = cookieString.indexOf(';');
					cookie = cookieEnd >= 0 ? cookieString.substring(0, cookieEnd) : cookieString;
				}
	
				switch(code) {
				// A permanent move also sets redirected, then falls through to the same handling
				// as the temporary redirects.
				case HttpConnection.HTTP_MOVED_PERM:
					redirected = true;
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_TEMP_REDIRECT:
					url = connection.getHeaderField("Location");
					connection.close();
					connection = null;
					break;
					
				case HttpConnection.HTTP_OK:
					inputStream = ((InputConnection)connection).openInputStream();
					response = Response.parse(readResponse(inputStream));
					n = 3;
					break;
	
				// Any other status aborts with code 500 carrying the numeric status.
				default:
					throw new CodedException(500, Integer.toString(code));
				}
			}
		} finally {
			// A cancel from perform has already closed everything, so the InterruptedIOException
			// replaces whatever the closed streams threw and close is skipped. On every other exit
			// close releases the connection.
			if( cancelled ) {
				Log.log("call(): throw new InterruptedIOException()");
				throw new InterruptedIOException();
			}
			close();
		}
		return response;
	}
	
	/**
	 * Cancels a running post from another thread by closing its connection and streams, which
	 * makes blocked reads or writes fail. Only the first call acts until post resets the flag.
	 */
	public synchronized void perform() {
		Log.log("cancel()()");
		if( !cancelled ) {
			cancelled = true;
			close();
		}
	}
	
	/**
	 * Each resource is closed once and its field set to null, so repeated calls from post and
	 * perform do nothing more; close errors are ignored.
	 */
	public synchronized void close() {
		Log.log("close()");
		if (outputStream != null) {
			try { outputStream.close(); } catch (Throwable t) { }
			outputStream = null;
		}
		if (inputStream != null) {
			try { inputStream.close(); } catch (Throwable t) { }
			inputStream = null;
		}
		if (connection != null) {
			try { connection.close(); } catch (Throwable t) { }
			connection = null;
		}
	}

	private void setHeaders(HttpConnection connection)
		throws IOException {
		// The session cookie is sent only after post has received one.
		if (cookie != null) {
			connection.setRequestProperty("cookie", cookie);
		}
		connection.setRequestMethod(HttpConnection.POST);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Content-Language", "de-DE");
	}
	
	private String readResponse(InputStream inputStream)
		throws IOException {

		String serverResponse;
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] dataBuffer = new byte[256];
			
		int isLen;
		while (true) {
			// Reads in 256-byte pieces until end of stream, then decodes as UTF-8, falling back to
			// the platform encoding if UTF-8 is unsupported.
			if (-1 == (isLen = inputStream.read(dataBuffer, 0, dataBuffer.length)))
				break;
			bao.write(dataBuffer, 0, isLen);
		}
		bao.flush();
		
		byte[] result = bao.toByteArray();
		
		try {
			serverResponse = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			serverResponse = new String(result);
		}
		System.out.println("ServerResponse: " + serverResponse);
		return serverResponse;
	}

	private void writePages(FaxPage[] pages, OutputStream outputStream,
			ProgressMonitor progressMonitor, long totalLength)
					throws InterruptedException, IOException {
		int i;
		long length = 0;

		StringBuffer buffer = new StringBuffer();

		// Cancellation is checked before each page; length sums the sizes of the files written so
		// far and becomes the next page's progress offset.
		for (i = 0; i < pages.length; i++) {
			if (progressMonitor != null && progressMonitor.isCancelled())
				throw new InterruptedException("Operation Canceled");

			FaxPage page = pages[i];
			String path = page.path;
			
			buffer.append("&page_").append(i).append("=").append(FileUtils.getFileName(path));
			buffer.append("&page_").append(i).append("_type=").append(page.type);
			
			length += writePage(path, outputStream, progressMonitor, totalLength, length);
		}
		// After all page data, the page names, types and count are added as form fields, e.g. for
		// two pages '&page_0=a.jpg&page_0_type=...&page_1=...&pagesCount=2'.
		buffer.append("&pagesCount=").append(Integer.toString(i));
		System.out.println(buffer.toString());
		outputStream.write(buffer.toString().getBytes());
	}
	
	private long writePage(String path, OutputStream outputStream,
			ProgressMonitor progressMonitor, long totalLength, long offset)
					throws IOException, InterruptedException {
		
		FileConnection fconn = null;
		InputStream pageStream = null;
		long length = 0;
		int maxBufferSize = 1024 * 50;
		
		// Progress is counted in Base64 characters: totalLength 300 becomes 400 characters, so
		// scale is 0.25, and a page starting after 150 bytes begins at 200 characters, which is 50
		// percent.
		float scale = (100F / (((totalLength + 2) / 3) * 4));
		long totalFileLength = ((totalLength + 2) / 3) * 4; 
		long relativeOffset = ((offset + 2) / 3) * 4; 

		try {
			fconn = FileUtils.openForRead(path);
			// A missing file writes nothing and returns 0, so it adds nothing to the offset.
			if (fconn.exists()) {
				length = fconn.fileSize();
				
				String key = "&" + FileUtils.getFileName(path) + "=";
				
				outputStream.write(key.getBytes());
				pageStream = fconn.openInputStream();
				
				int offs, len;
				if (length >= maxBufferSize) {
					// 51249 is a multiple of 3 and readFully fills every piece but the last, so only
					// the last piece is padded and the pieces join into one valid Base64 stream.
					byte[] buffer = new byte[maxBufferSize + 49];
					
					StringBuffer chunk = null;
					while (0 < (len = FileUtils.readFully(pageStream, buffer))){
						
						chunk = Base64Encoder.encode(buffer, 0, len, null);
						
						byte[] binary = chunk.toString().getBytes();
						offs = 0;
						
						do {
							if (progressMonitor != null && progressMonitor.isCancelled())
								throw new InterruptedException("Operation Canceled");

							// Encoded data is written in 1026-character slices, with a cancel
							// check before each slice and a progress update after it.
							int count = 4 + 1022;
							if (offs + count > binary.length) {
								count = binary.length - offs;
							}
							outputStream.write(binary, offs, count);
							
							relativeOffset += count;
							
							if (progressMonitor != null)
								progressMonitor.setProgress((int)((relativeOffset) * scale));
							
							offs += count;
						}
						while (offs < binary.length);
					}
				} 
				else {
					
					// Files under 50 KB are read and encoded in one buffer of their exact size and
					// written in 1024-character slices.
					byte[] buffer = new byte[(int)length];
	
					StringBuffer chunk = null;
					int lenBuf = FileUtils.readFully(pageStream, buffer);
					chunk = Base64Encoder.encode(buffer, 0, lenBuf, chunk);
	
					byte[] binary = chunk.toString().getBytes();
					offs = 0;
					
					do {
						
						if (progressMonitor != null && progressMonitor.isCancelled())
							throw new InterruptedException("Operation Canceled");

						int count = 1024;
						if (offs + count > binary.length) {
							count = binary.length - offs;
						}
						outputStream.write(binary, offs, count);
						
						relativeOffset += count;
						
						if (progressMonitor != null)
							progressMonitor.setProgress((int)((relativeOffset) * scale));
					
						offs += count;
					}
					while (offs < binary.length);
			
				}
			}
		} finally {
			// Both the file connection and its stream are closed on every exit, a cancel included;
			// close errors are ignored.
			if (fconn != null) {
				try {
					fconn.close();
				} catch (IOException e) {}
			}
			if (pageStream != null) {
				try {
					pageStream.close();
				} catch (IOException e) {}
			}
		}
		return length;
	}

}

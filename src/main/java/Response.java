/**
 * Holds a parsed reply. parse reads a first line of status code, length and reason separated by
 * tabs, an optional revision line holding a number with an optional tab and note, and the rest as
 * body. For example, 200, 5 and OK on the first line, then 3 and fixed, then hello give status
 * 200, length 5, reason OK, revision 3, note fixed and body hello. parse returns null when the
 * first line splits into fewer than three tab parts or its numbers fail to parse, and then drops
 * the revision and body too. Each step is printed to standard output. isOk accepts only 200, and
 * hasBody needs more than one character.
 */
public class Response {
	public int statusCode;
	public int length;
	public String reason;
	public int revision;
	public String body;
	public String revisionNote;
	private FaxJob request;

	public Response(int statusCode, int length, String reason) {
		this.statusCode = statusCode;
		this.length = length;
		this.reason = reason;
	}

	public boolean isOk() {
		return statusCode == 200;
	}

	public boolean hasBody() {
		return body != null && body.length() > 1;
	}

	public int getLength() {
		return length;
	}

	public void setRequest(FaxJob request) {
		this.request = request;
	}

	public FaxJob getRequest() {
		return request;
	}

	public static Response parse(String recvdData) {

		Response response = null;

		String[] lines = ImageUtils.splitString(recvdData, '\n');
		for (int i = 0; i < lines.length; ++i) {
			System.out.println("parseResponse->Line: '" + lines[i] + "'");
		}


		int nextLine = recvdData.indexOf('\n');

		String firstLine = null;
		String rest = null;


		if(nextLine != -1) {
			firstLine =  recvdData.substring(0, nextLine);

			if(nextLine != recvdData.length())
				rest = recvdData.substring(nextLine + 1);

		} else {
			firstLine = recvdData;
		}

		System.out.println("firstLine: " + firstLine);


		String[] chunks = ImageUtils.splitString(firstLine, '\t');

		for (int i = 0; i < chunks.length; ++i) {
			System.out.println("chunks->chunks[" + i + "]: '" + chunks[i] + "'");
		}


		if (chunks != null && chunks.length >= 3) {
			try {

				int statusCode = Integer.parseInt(chunks[0]);
				int size = Integer.parseInt(chunks[1]);
				String reason = chunks[2].trim();

				response = new Response(statusCode, size, reason);
			} catch (NumberFormatException e) {
				System.out.println(e.getClass().getName() + ": " + e.getMessage());
			}
		}


		// get the revision number now if it exists

		if(rest != null) {
			int nl = rest.indexOf('\n');

			String revisionNote = null;
			int revision = 0;
			String body = null;

			if(nl != -1) {
				try {
					String revisionLine = rest.substring(0, nl);

					int rvnIdx = revisionLine.indexOf('\t');
					String rvnStr = null;

					if(rvnIdx != -1) {
						revisionNote = revisionLine.substring(rvnIdx + 1).trim();
						rvnStr = revisionLine.substring(0, rvnIdx).trim();
					} else {
						rvnStr = revisionLine.trim();
					}

					// A non-numeric line is no revision line: it throws here, and the catch keeps the
					// whole remainder as body, as with no second newline.
					revision = Integer.parseInt(rvnStr);

					body = rest.substring(nl + 1);


				} catch (Exception e) {
					System.out.println(e.getClass().getName() + ": " + e.getMessage());
					revisionNote = null;
					body = rest;
				}
			} else {
				body = rest;
			}

			if(response != null) {
				response.revision = revision;
				response.revisionNote = revisionNote;
				response.body = body;
			}
		}


		System.out.println(response);

		return response;

	}
}

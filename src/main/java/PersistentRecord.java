/*
 * Base for records stored as byte arrays: getData runs the subclass's writeFields into a buffer,
 * and setData feeds bytes to readFields. recordId starts at -1, which isNew treats as not yet
 * stored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PersistentRecord implements ByteBuffer {
	public int recordId = -1;
	public PersistentRecord() {
	}

	/**
	 * size and setSize read and write the record id, not a byte count.
	 */
	public int size() {
		return recordId;
	}

	public void setSize(int value) {
		this.recordId = value;
	}

	public byte[] getData() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			// An IOException ends writing early, and the bytes written so far are returned.
			writeFields(out);
		} catch (IOException e) { } finally {
			try { out.close(); } 
			catch (IOException e) {}
		}
		return bout.toByteArray();
	}

	public void setData(byte[] data) {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bin);
		try {
			readFields(in);
		} catch (IOException e) {
		} finally {
			try { in.close();	}
			catch (final IOException e) {}
		}
	}

	public boolean isNew() {
		return recordId == -1;
	}

	public abstract void writeFields(DataOutputStream out) throws IOException;

	public abstract void readFields(DataInputStream in) throws IOException;

	public String toString() {
		return "recID: " + recordId;
	}
}
// End of file

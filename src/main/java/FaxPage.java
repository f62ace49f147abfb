import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FaxPage {
	public String type;
	public String path;
	public String pathSrc;
	public long size;

	public ImageEvent preview;
	
	public FaxPage() {}
	
	public FaxPage(String type, String path, long size) {
		this.type = type;
		this.path = path;
		this.size = size;
	}

	public boolean hasPreview() {
		return (this.preview != null);
	}
	
	/**
	 * Nulls are written as empty strings, so after read these fields are "" rather than null.
	 * preview is not stored. The field order must match read.
	 */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeUTF(type == null ? "" : type);
		stream.writeUTF(path == null ? "" : path);
		stream.writeUTF(pathSrc == null ? "" : pathSrc);
		stream.writeLong(size);
	}
	
	public void read(DataInputStream stream) throws IOException {
		type = stream.readUTF();
		path = stream.readUTF();
		pathSrc = stream.readUTF();
		size = stream.readLong();
	}
	
	public String toString() {
		return "Page\n\ttype: " + type + "\n\tpath: " + path + "\n\tpathSrc: " + pathSrc + "\n\tsize: " + size;
	}
}

/**
 * Accessors for a byte array and a size that is set separately.
 */
public interface ByteBuffer {
    int size();

    void setSize(int size);

    byte[] getData();

    void setData(byte[] data);
}

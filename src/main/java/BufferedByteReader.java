/*
 * Reads an input stream one byte at a time through a fixed buffer. readByte hands out unsigned
 * values 0 to 255 and returns -1 once the stream is exhausted. close closes the wrapped stream if
 * one was given.
 */
import java.io.IOException;
import java.io.InputStream;

public class BufferedByteReader {
    public InputStream input;
    public byte[] buffer;
    public int count = 0;
    public int position = 0;

    public BufferedByteReader(InputStream input, int bufferSize) {
        this.input = input;
        buffer = new byte[bufferSize];
    }

    public int readByte() throws IOException {
        if (position == count) {
            int bufferCount = buffer.length;
            int p = 0;
            int bytesRead;
            // Refills until the buffer is full or read returns -1, so several short reads are
            // gathered into one batch.
            for (; p < bufferCount; p += bytesRead) {
                bytesRead = input.read(buffer, p, bufferCount - p);
                if (bytesRead == -1) {
                    break;
                }
            }
            count = p;
            position = 0;
        }
        if (position < count) {
            return buffer[position++] & 0xff;
        }
        else {
            return -1;
        }
    }

    public void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }
}

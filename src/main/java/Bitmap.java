/**
 * Reports an image's size and copies a rectangle of its pixels into an int buffer, each row
 * starting scanlength entries after the previous one.
 */
public interface Bitmap {
    int getWidth();

    int getHeight();

    void getRGB(int[] buffer, int offset, int scanlength, int x, int y, int width, int height);
}

/**
 * Receives size changes and errors.
 */
public interface ListListener {

    void onResize(int width, int height);

    void onError(Exception e);
}

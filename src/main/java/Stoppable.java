/**
 * Told of a decoder's progress in percent and its end; isDone asks the decoder to stop.
 */
public interface Stoppable {
    void setProgress(int percent);

    void onFinish();

    boolean isDone();
}

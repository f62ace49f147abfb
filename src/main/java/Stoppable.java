/**
 * Callback with setValue, clear and isActive; the meaning of each is left to implementers.
 */
public interface Stoppable {
    void setValue(int i);

    void clear();

    boolean isActive();
}

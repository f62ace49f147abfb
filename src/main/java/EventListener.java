/**
 * Single callback, onAction, handed the ScreenCanvas an action concerns.
 */
public interface EventListener {

    void onAction(ScreenCanvas screen);
    
}

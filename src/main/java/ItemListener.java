/**
 * Callback that receives the component whose value has changed.
 */
public interface ItemListener {

    public void onItemChanged(Component component);

}

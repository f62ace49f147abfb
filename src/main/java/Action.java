/**
 * A task to run with no arguments and no result.
 */
public interface Action
{

    /**
     * Executes this action.
     */
    public void perform();
}

/**
 * Unit of work with a completion flag and error callback.
 */
public interface Task {
    
    public void run() throws Exception;
    
    public boolean isDone();
    
    public void onError(Exception e);

}

/**
 * Receives the FaxJob that an implementing view should display.
 */
public abstract interface DocumentListener
{
  public abstract void setDocument(FaxJob document);
}

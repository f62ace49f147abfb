/**
 * Callback einer Ansicht
 */
public interface ViewCallback
{

	/**
	 * Die Ansicht ist gescrollt worden
	 */
	public void onScrollChanged(int x,int y);

	/**
	 * Ein Element wurde ausgewählt
	 */
	public void onItemSelected(int slot,int rIndex, int hIndex);

	/**
	 * Liefert das anzuzeigende Modell
	 */
	public Bitmap getModel();

}

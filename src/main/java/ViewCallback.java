/**
 * Empfänger der Pixel eines dekodierten Bildes
 */
public interface ViewCallback
{

	/**
	 * Setzt Breite und Höhe des Bildes
	 */
	public void setSize(int width,int height);

	/**
	 * Setzt ein Pixel des Bildes
	 */
	public void setPixel(int x,int y, int value);

	/**
	 * Liefert das fertige Bild
	 */
	public Bitmap getBitmap();

}

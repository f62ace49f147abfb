import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an optional icon before the text.
 */
public class IconLabel extends TextItem{
	private Image icon;

	public IconLabel(String label, String text) {
		super(label, text, AppDisplay.x);
	}

    public void setIcon(Image icon){
    	this.icon = icon;
    }
    
    public void paintContent(int x, int y, int aWidth, int aHeight, Graphics graphics){
    	if( icon != null ){
    		// The icon's x comes from the item height plus 8 and is raised 10 pixels, independent
    		// of x.
    		graphics.drawImage(icon, aHeight+8, y-10, Graphics.TOP | Graphics.LEFT);
    	}
    	super.paintContent(x,  y, aWidth, aHeight, graphics );
    }
}
// End of file

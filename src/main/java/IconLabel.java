import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an optional icon before the text.
 */
public class IconLabel extends TextItem{
	private Image icon;

	public IconLabel(String label, String text) {
		super(label, text, AppDisplay.iconLabelStyle);
	}

    public void setIcon(Image icon){
    	this.icon = icon;
    	invalidate();
    }
    
    /** The text takes the width the icon and its gap leave, the content at least the icon's height. */
    public void initContent(int firstLineWidth, int lineWidth){
    	int iconWidth = icon == null ? 0 : icon.getWidth() + gap;
    	super.initContent(firstLineWidth - iconWidth, lineWidth - iconWidth);
    	if( icon != null ){
    		contentWidth += iconWidth;
    		contentHeight = Math.max(contentHeight, icon.getHeight());
    	}
    }

    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics graphics){
    	int iconWidth = 0;
    	if( icon != null ){
    		graphics.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
    		iconWidth = icon.getWidth() + gap;
    	}
    	super.paintContent(x + iconWidth, y, leftBorder + iconWidth, rightBorder, graphics );
    }
}
// End of file

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Custom-Item mit Autoscrolling innerhalb eines scrollenden Containers.
 */
public abstract class BaseCustomItem
	extends Component
{

	private static final Font defaultFont = Font.getDefaultFont();
	private int[] rectBuffer = new int[4];
	private int clipHeight;
    private int clipWidth;
	private boolean inputHandled;
	/** Keys the item does not consume go on to the base class (default command, focus moves). */
	public boolean passKeys = true;

	public BaseCustomItem(String label)
	{
		this(label, null);
	}

	public BaseCustomItem(String label, Localizer style)
	{
		super(label, 0, 3, style);
		rectBuffer = new int[4];
	}

	/**
	 * Muss den Inhalt selber layouten - gezeichnet wird dann danach bei der Repaint-Methode
	 */
	public abstract int computeWidth(int width);
	
	public abstract int computeHeight(int width);
	
	public void onSizeChanged(int width, int height){
		
	}

	public abstract void paintContent(Graphics g, int width, int height);

	public boolean handleTraverse(int direction, int width, int height, int[] visRect_inout)
	{
		return false;
	}

	public void onAttach()
	{
	}

	public void onKeyDown(int keyCode)
	{
	}

	public void onKeyHeld(int keyCode)
	{
	}

	public void onKeyUp(int keyCode)
	{
	}

	public String getDefaultStyleName()
	{
		return "customitem"; //$NON-NLS-1$
	}

	/**
	 * Berechnet Breite und Höhe des Items
	 */
	public void initContent(int firstLineWidth, int lineWidth)
	{
		// Measured without a width limit (-1) first. The height is then computed for the possibly
		// clamped width.
		int width = computeWidth(-1);
		requestedWidth = width;
		boolean clamped = false;
		if (width > lineWidth)
		{
			// Kein Platz mehr vorhanden: auf die verfügbare Breite begrenzen
			width = lineWidth;
			clamped = true;
		}
		int height = computeHeight(width);
		this.requestedHeight = height;

		// onSizeChanged is called only when the width had to be cut down.
		if (clamped)
		{
			onSizeChanged(width,height);
		}

		// Wenn kleiner als die aktuelle Höhe muss evtl. Autoscroll
		if (contentHeight > height)
		{
			if (parent instanceof ItemHost)
			{
				((ItemHost) parent).scroll(0, 0,
					relativeY, width, height);
			}
		}
		
		// Stored last, because the autoscroll check above compares against the previous height.
		this.contentWidth = width;
		this.contentHeight = height;
	}

	/**
	 * Zeichnet in den Clipp-Bereich des Grafikobjektes (=Der Container setzt den Y-Offset der Zeile)
	 * @param startX wo beginnt das Item in der Zeile
	 */
	public void paintContent(int startX, int startY, int leftBorder, int rightBorder, Graphics g)
	{
		// Only the old clip origin is kept locally. The clip size goes into fields that
		// handleTraverse also receives.
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		this.clipWidth = g.getClipWidth();
		this.clipHeight = g.getClipHeight();

		// clipRect intersects with the current clip, so the item cannot draw outside its own box.
		// After translate, paintContent draws relative to the item's origin.
		g.clipRect(startX, startY, contentWidth, contentHeight);
		g.translate(startX, startY);

		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);
		g.setFont(defaultFont);
		paintContent(g, contentWidth, contentHeight);

		g.translate(-startX, -startY);
		g.setClip(oldX, oldY, clipWidth, clipHeight);
	}

	/**
	 * Modifiziert, dass onAttach aufgerufen wird
	 */
	public void defocus(Localizer originalStyle)
	{
		super.defocus(originalStyle);
		onAttach();
	}

	public Localizer focus(Localizer newStyle, int direction)
	{
		// Records whether the item does its own traversal. handleKeyPressed tries internal
		// traversal only when this is true.
		this.inputHandled = handleTraverse(direction, this.clipWidth, clipHeight, this.rectBuffer);

		return super.focus(newStyle,direction); // Rückwärts / Vorwärts
	}

	/**
	 * Tastendruck weiterreichen
	 */
	public boolean handleKeyPressed(int keyCode, int gameAction)
	{
		if (this.inputHandled)
		{
			// Number keys 2, 4, 6 and 8 map to directions but are not treated as traversal here;
			// they fall through to onKeyDown.
			if ((gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
				|| (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
				|| (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
				|| (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6))
			{
				// Resets the rectangle to the whole content before each traversal call.
				this.rectBuffer[0] = 0;
				this.rectBuffer[1] = 0;
				this.rectBuffer[2] = this.contentWidth;
				this.rectBuffer[3] = this.contentHeight;
				// The visible rectangle that handleTraverse returns is copied into the internal
				// fields so the container scrolls to it.
				if (this.handleTraverse(gameAction, this.clipWidth, this.clipHeight, this.rectBuffer))
				{
					// Wurde schon behandelt, nur das wir hier noch Scrolling erzwingen -> bei Container
					this.internalX = this.rectBuffer[0];
					this.internalY = this.rectBuffer[1];
					this.internalWidth = this.rectBuffer[2];
					this.internalHeight = this.rectBuffer[3];
					return true;
				}
			}
		}
		onKeyDown(keyCode);
		// With passKeys false, every key counts as consumed.
		if (this.passKeys)
		{
			return super.handleKeyPressed(keyCode, gameAction);
		}
		return true;
	}

	public boolean handleKeyReleased(int keyCode, int gameAction)
	{
		onKeyUp(keyCode);

		if (this.passKeys)
		{
			return super.handleKeyReleased(keyCode, gameAction);
		}
		return true;
	}

	public boolean handleKeyRepeated(int keyCode, int gameAction)
	{
		onKeyHeld(keyCode);

		if (this.passKeys)
		{
			return super.handleKeyRepeated(keyCode, gameAction);
		}
		return true;
	}

}

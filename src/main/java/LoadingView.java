/*
 * Shows a load in progress: a centered thumbnail, or a wait icon and text when there is none, with
 * the top part of the full image revealed as progress rises. setContent sets thumbnail and image
 * and restarts the reveal at zero. setProgress maps a percentage to the number of image rows
 * shown. The item's size comes entirely from applyStyle.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingView extends BaseCustomItem {
	private boolean initialized = false;
	private int viewWidth;
	private int viewHeight;

	private Image thumb;
	private Image image;
	private int revealedHeight;

	private Font font;
	private int textColor;
	private String loadingText = Strings.getString( 187 );

	public static Image waitImage; // loading icon

	static {
		try {
			waitImage = Image.createImage( "/wait.png" );
		} catch (IOException e) {
		}
	}

	public LoadingView() {
		super( null, AppDisplay.loadingViewStyle );
	}

	private void init() {
		initialized = true;
	}

	public void setContent( Image preview, Image full ) {
		// Content is replaced only when the thumbnail changes; a new full image with the same
		// thumbnail is ignored.
		if( this.thumb != preview ) {
			this.revealedHeight = 0;
			this.thumb = preview;
			this.image = full;
			invalidate();
		}
	}

	public void setProgress( int percent ) {
		if( this.image != null ) {
			// Rows shown scale with percent; for example, 45 percent of a 200-row image gives 90
			// rows.
			this.revealedHeight = (int) ( this.image.getHeight() * ( percent / 100.0 ) );
			invalidate();
		}
	}

	/**
	 * init only sets the flag, so the size returned is whatever applyStyle stored, or 0 before it
	 * has run.
	 */
	public int getViewWidth() {
		if( !initialized )
			init();
		return viewWidth;
	}

	public int getViewHeight() {
		if( !initialized )
			init();
		return viewHeight;
	}

	public int computeWidth( int maxWidth ) {
		return getViewWidth();
	}

	public int computeHeight( int maxHeight ) {
		return getViewHeight();
	}

	public void paintContent( Graphics g, int w, int h ) {
		int x = 0;
		int y = 0;

		if( this.thumb != null ) {

			// center the thumbnail
			x = w - this.thumb.getWidth() >> 1;
			y = h - this.thumb.getHeight() >> 1;

			g.drawImage( thumb , x, y, Graphics.TOP | Graphics.LEFT );

			// No frame is drawn when the thumbnail is the shared wait icon.
			if( thumb != waitImage ) {
				g.setColor( 0x0 );
				g.drawRect( x - 1, y - 1, thumb.getWidth() + 1, thumb
						.getHeight() + 1 );
			}
		} else {
			// draw wait icon, tell user to wait.
			int waitWidth = this.waitImage.getWidth();
			int waitHeight = this.waitImage.getHeight();
			int sh = this.font.getHeight();
			int totalH = waitHeight + ( sh << 1 );
			int posx = ( w - waitWidth ) >> 1;
			int posy = ( h - totalH ) >> 1;

			// Moves the centered icon-and-text block 20 pixels down.
			posy += 20;
			// draw wait icon at center
			g.drawImage( this.waitImage , posx, posy,
						Graphics.TOP | Graphics.LEFT );

			// draw Loading... text
			x = ( w - this.font.stringWidth( this.loadingText ) ) >> 1;
			// add height of loading icon
			y = posy + waitHeight + sh;
			g.setFont( this.font );
			g.setColor( this.textColor );
			g.drawString( this.loadingText , x, y,
						Graphics.TOP | Graphics.LEFT );
		}

		// Drawn at whatever x, y the branch above left: the thumbnail's top-left corner, or the
		// text position when there is no thumbnail.
		if( this.image != null ) {
			// paint the already loaded part of the image
			g.drawRegion( this.image, 0, 0, this.image.getWidth(), this.revealedHeight,
					0, x, y,
					Graphics.TOP | Graphics.LEFT );

		}
	}

	public void applyStyle( Localizer s ) {
		this.font = s.font;
		this.textColor = s.getFontColor();
		// Both style values are unboxed directly, so the style must provide them.
		this.viewWidth = s.getInteger( 58 ).intValue();
		this.viewHeight = s.getInteger( 144 ).intValue();
		super.applyStyle( s );
	}

}

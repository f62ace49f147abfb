/*
 * Shows a bitmap or decoded image through a fixed-size window, copying the visible pixels into a
 * buffer on each paint and marking scrollable sides with arrows. Arrow key presses move the window
 * by up to 40 pixels and switch on a small overview box showing where the window lies in the whole
 * image. A background thread, started from key repeats through startScrollThread, hides the
 * overview once no key has come for longer than overviewDelay. While the overview is hidden, the
 * thread waits on the item's monitor, and dispose ends it. The view size defaults in initSize and
 * may be replaced by style values in applyStyle.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageViewer extends BaseCustomItem implements Runnable {
	/**
	 * Shared by all viewers; the other three arrows are rotated or mirrored copies of arrowLeft
	 * made in the static block.
	 */
	private static Image arrowLeft;
	private static Image arrowUp;
	private static Image arrowRight;
	private static Image arrowDown;
	private static Image waitImage = null; // loading icon

	private int overviewWidth;
	private int overviewHeight;
	private int viewportMarkWidth;
	private int viewportMarkHeight;
	/**
	 * Overview pixels per image pixel, used to place the viewport mark inside the overview box.
	 */
	private double scaleX;
	private double scaleY;

	private String loadingText;

	// flag: zeigen wir das Übersichtsfenster an
	private volatile boolean showOverview = false;

	// Bildlaufthread und Zeitsteuerung für das Übersichtsfenster
	private Thread scrollThread = null;
	private long lastKeyTime;
	// Verzögerungszeit bis zum Ausblenden der Übersicht
	private long overviewDelay = 1000;

	/**
	 * When both sources are set, paintContent reads from bitmap; when both are null, it draws the
	 * loading state.
	 */
	private Bitmap bitmap = null;
	private DecodedImage decodedImage = null;
	/**
	 * Buffer for the visible window, allocated on the first setSource or setImageSource from the
	 * view size at that moment. paintContent writes w*h pixels into it with scanline w, so it must
	 * hold at least that many.
	 */
	private int[] pixels = null;

	private int scrollX = 0;
	private int scrollY = 0;

	private int imageWidth = 0;
	private int imageHeight = 0;
	private int stepX = 40;
	private int stepY = 40;

	// ermöglicht Vorberechnen der Größen
	private boolean sizeInitialized = false;
	private int viewWidth;
	private int viewHeight;

	private Font font;
	private int textColor;

	static {
		try {
			arrowLeft = Image.createImage("/arrl.png");
			waitImage = Image.createImage("/wait.png");
		} catch (IOException e) {
			// If either resource fails to load, arrowLeft falls back to a 1x1 image so the rotated
			// copies below can still be made; waitImage then keeps its null.
			Image im = Image.createImage(1, 1);
			arrowLeft = arrowLeft == null ? im : arrowLeft;
		}
		// Transforms 5, 2 and 6 are Sprite.TRANS_ROT90, TRANS_MIRROR and TRANS_ROT270, turning the
		// left arrow to point up, right and down.
		arrowUp = Image.createImage(arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 5);
		arrowRight = Image.createImage(arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2);
		arrowDown = Image.createImage(arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 6);
	}

	public ImageViewer() {
		super(null, AppDisplay.imageViewerStyle);
		this.loadingText = Strings.getString(63);
	}

	private void initSize() {
		// These are the defaults until applyStyle supplies style values. sizeInitialized keeps
		// later getViewWidth and getViewHeight calls from resetting the values.
		this.viewWidth = 232;
		this.viewHeight = 256;
		this.sizeInitialized = true;
	}

	public void setSource(Bitmap source) {
		setSourceAt(source, 0, 0);
	}

	/**
	 * Unlike setSourceAt, this always resets the scroll to the origin. On a null image, the
	 * previous width, height and scale are kept.
	 */
	public void setImageSource(DecodedImage image) {
		if (this.pixels == null)
			this.pixels = new int[this.viewWidth * this.viewHeight];

		this.decodedImage = image;
		this.scrollX = 0;
		this.scrollY = 0;

		if (image != null) {
			this.imageWidth = image.getWidth();
			this.imageHeight = image.getHeight();
			// The overview box is 80x60 for landscape and 60x80 otherwise, so the scale is
			// computed per axis; an 800x600 image gets scaleX=80/800=0.1 and scaleY=60/600=0.1.
			if (this.imageWidth > this.imageHeight) {
				this.overviewWidth = 80;
				this.overviewHeight = 60;
			} else {
				this.overviewWidth = 60;
				this.overviewHeight = 80;
			}
			this.scaleX = this.overviewWidth * 1.0 / this.imageWidth;
			this.scaleY = this.overviewHeight * 1.0 / this.imageHeight;
		}
		invalidate();
	}

	// Shows the bitmap; the start offset is only taken over when the bitmap changes.
	public void setSourceAt(Bitmap bitmap, int shiftX, int shiftY) {
		if (this.pixels == null)
			this.pixels = new int[this.viewWidth * this.viewHeight];

		// Passing the same bitmap again keeps the current scroll, but sizes and scale are still
		// refreshed below.
		if (this.bitmap != bitmap) {
			this.bitmap = bitmap;
			this.scrollX = shiftX;
			this.scrollY = shiftY;
		}

		if (bitmap != null) {
			this.imageWidth = bitmap.getWidth();
			this.imageHeight = bitmap.getHeight();
			if (this.imageWidth > this.imageHeight) {
				this.overviewWidth = 80;
				this.overviewHeight = 60;
			} else {
				this.overviewWidth = 60;
				this.overviewHeight = 80;
			}
			this.scaleX = this.overviewWidth * 1.0 / this.imageWidth;
			this.scaleY = this.overviewHeight * 1.0 / this.imageHeight;
		} else {
			// A null bitmap zeroes the image size; dispose clears the bitmap through this path via
			// setSource(null).
			this.imageWidth = 0;
			this.imageHeight = 0;
		}
		invalidate();
	}

	public int getViewWidth() {
		if (!this.sizeInitialized) {
			initSize();
		}
		return this.viewWidth;
	}

	public int getViewHeight() {
		if (!this.sizeInitialized) {
			initSize();
		}
		return this.viewHeight;
	}

	public int computeWidth(int maxWidth) {
		return getViewWidth();
	}

	public int computeHeight(int maxWidth) {
		return getViewHeight();
	}

	public void paintContent(Graphics g, int w, int h) {
		int midx = w >> 1;
		int midy = h >> 1;

		// In the loading state, icon and text are centered as one block of icon height plus two
		// text lines, with the text one line below the icon. font is set in applyStyle, which
		// therefore must have run before this paint.
		if (this.bitmap == null && this.decodedImage == null) {
			// draw wait icon, tell user to wait.
			int waitWidth = this.waitImage.getWidth();
			int waitHeight = this.waitImage.getHeight();
			int sh = this.font.getHeight();
			int totalH = waitHeight + (sh << 1);
			int posx = (w - waitWidth) >> 1;
			int posy = (h - totalH) >> 1;
			// draw wait icon at center
			g.drawImage(this.waitImage, posx, posy, Graphics.TOP | Graphics.LEFT);

			// draw Loading... text
			posx = (w - this.font.stringWidth(this.loadingText)) >> 1;
			posy += waitHeight + sh;
			g.setColor(this.textColor);
			g.setFont(this.font);
			g.drawString(this.loadingText, posx, posy, Graphics.TOP | Graphics.LEFT);
		} else {

			if (this.bitmap != null) {
				// The window is read at scrollX/scrollY using the painted size w and h, not
				// viewWidth/viewHeight.
				this.bitmap.getRGB(this.pixels, 0, w, this.scrollX, this.scrollY, w, h);

			} else if (this.decodedImage != null) {
				try {
					this.decodedImage.getRGB(this.pixels, 0, w, this.scrollX, this.scrollY, w, h);
				} catch (Exception e) {
				}

			}

			g.drawRGB(this.pixels, 0, w, 0, 0, w, h, false);


			if (this.showOverview) {
				// find the mapping of both images
				this.viewportMarkWidth = w * this.overviewWidth / this.imageWidth;
				this.viewportMarkHeight = h * this.overviewHeight / this.imageHeight;

				// overview
				int posx = w - this.overviewWidth - 2;
				int posy = 0;

				g.setColor(0x7FE8F5FD);
				g.fillRect(posx, posy, this.overviewWidth - 1, this.overviewHeight);
				g.setColor(0xB0CFE9);
				g
						.fillRect((int) (posx + this.scrollX * this.scaleX),
								(int) (posy + this.scrollY * this.scaleY), this.viewportMarkWidth, this.viewportMarkHeight);
				g.setColor(0xB0CFE9);
				g
						.drawRect(posx + 0, posy, this.overviewWidth - 1, this.overviewHeight);
			}

			// arrows
			if (this.scrollX > 0)
				g.drawImage(this.arrowLeft, 0, midy, Graphics.LEFT | Graphics.VCENTER);

			// The right and down arrows compare against the painted size w and h, while key
			// handling limits scrolling by viewWidth and viewHeight.
			if (this.scrollX < this.imageWidth - w)
				g.drawImage(this.arrowRight, w, midy, Graphics.RIGHT | Graphics.VCENTER);

			if (this.scrollY > 0)
				g.drawImage(this.arrowUp, midx, 0, Graphics.HCENTER | Graphics.TOP);

			if (this.scrollY < this.imageHeight - h)
				g.drawImage(this.arrowDown, midx, h, Graphics.HCENTER | Graphics.BOTTOM);

		}
	}

	/**
	 * Each arrow press records the time and shows the overview, even when the window is already at
	 * that edge, and returns true. Example to the right: imageWidth 500 and viewWidth 232 give a
	 * limit of 268; from scrollX 240 a full step would reach 280, so only 28 is added and scrollX
	 * stops at 268.
	 */
	public boolean handleKeyPressed(int type, int keyCode) {
		Log.log("handleKeyPressed");

		// no image set
		if (this.bitmap == null && this.decodedImage == null) {
			return super.handleKeyPressed(type, keyCode);
		} else {
			// move right
			if (keyCode == Canvas.RIGHT) {
				this.lastKeyTime = System.currentTimeMillis();
				this.showOverview = true;
				if (this.scrollX < this.imageWidth - this.viewWidth) {
					this.scrollX += this.scrollX + this.stepX <= this.imageWidth - this.viewWidth ? this.stepX : this.imageWidth - this.scrollX - this.viewWidth;
				}
				return true;
			} else if (keyCode == Canvas.LEFT) {
				// move left
				this.lastKeyTime = System.currentTimeMillis();
				this.showOverview = true;
				if (this.scrollX > 0) {
					// Left example: from scrollX 30, 30-40 is not above 0, so the whole 30 is
					// subtracted and scrollX lands on 0.
					this.scrollX -= this.scrollX - this.stepX > 0 ? this.stepX : this.scrollX;
					this.showOverview = true;
				}
				return true;
			} else if (keyCode == Canvas.DOWN) {
				// move down
				this.lastKeyTime = System.currentTimeMillis();
				this.showOverview = true;
				if (this.scrollY < this.imageHeight - this.viewHeight)
					this.scrollY += this.scrollY + this.stepY <= this.imageHeight - this.viewHeight ? this.stepY : this.imageHeight - this.scrollY - this.viewHeight;
				return true;
			} else if (keyCode == Canvas.UP) {
				// move up
				this.lastKeyTime = System.currentTimeMillis();
				this.showOverview = true;
				if (this.scrollY > 0)
					this.scrollY -= this.scrollY - this.stepY > 0 ? this.stepY : this.scrollY;
				return true;
			}
			return super.handleKeyPressed(type, keyCode);
		}
	}

	/**
	 * Repeated arrow keys only start or wake the overview thread and return false; the window
	 * itself moves only on presses.
	 */
	public boolean handleKeyRepeated(int type, int keyCode) {
		if (this.bitmap == null && this.decodedImage == null) {
			return super.handleKeyRepeated(type, keyCode);
		} else {
			// scroll content
			switch (keyCode) {
				case Canvas.RIGHT:
				case Canvas.LEFT:
				case Canvas.DOWN:
				case Canvas.UP:
					this.startScrollThread();
					return false;
				default:
					return super.handleKeyRepeated(type, keyCode);
			}
		}
	}

	/**
	 * The first call creates the thread. Later calls wake it if it is waiting on this monitor
	 * after hiding the overview.
	 */
	private void startScrollThread() {
		this.lastKeyTime = System.currentTimeMillis();
		if (this.scrollThread == null) {
			(this.scrollThread = new Thread(this)).start();
		} else {
			synchronized (this) {
				notify();
			}
		}
	}

	public void run() {
		// The loop ends once scrollThread no longer refers to this thread, which dispose causes by
		// nulling it and notifying. While the overview is shown, the thread checks once a second,
		// so the overview disappears between overviewDelay and about one second later after the
		// last key.
		while (Thread.currentThread() == this.scrollThread) {
			if (this.showOverview) {
				if ((System.currentTimeMillis() - this.lastKeyTime) > this.overviewDelay) {
					this.showOverview = false;
					invalidate();
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			} else {
				synchronized (this) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Clears both sources and stops the overview thread; notify wakes the thread if it is waiting,
	 * so it can see the null scrollThread and leave run.
	 */
	public void dispose() {
		setSource(null);
		this.decodedImage = null;
		this.scrollThread = null;
		synchronized (this) {
			notify();
		}
	}

	public void applyStyle(Localizer s) {
		System.out.println("setStyle");
		super.applyStyle(s);
		// initSize runs first so a style lacking either value keeps the default size. The style's
		// width has the left and right padding taken off; its height is used as given.
		if (!this.sizeInitialized)
			initSize();
		Integer w = s.getInteger(59);
		if (w != null)
			this.viewWidth = w.intValue() - paddingLeft - paddingRight;
		w = s.getInteger(145);
		if (w != null)
			this.viewHeight = w.intValue();
		this.font = s.font;
		this.textColor = s.getFontColor();
	}
}

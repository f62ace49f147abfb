/*
 * Draws one grid cell for an image file, loading its thumbnail on demand. setImageFile only
 * records the file and marks a load as pending. The next paint submits the load to the document
 * manager with this view as listener, and handleImageEvent stores a thumbnail scaled to the last
 * painted size, clears loading and refreshes the grid. Until then the cell shows a wait box, and a
 * file whose load ended without an image shows an info box. Both the thumbnail and the info box
 * carry a tick image showing whether the grid contains the file.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Displays a thumbnail of the current image file, with wait and info placeholders
public class ThumbnailView implements ContentListener {

	private static String waitText = Strings.getString(187);
	private static String infoLine1 = Strings.getString(89);
	private static String infoLine2 = Strings.getString(129);

	private DocumentManager loader;
	private PageGridScreen host;
	private TimestampedEntry imageFile = null;
	private Image thumbnail = null;
	private volatile boolean loadPending = false;
	private volatile boolean loading = false;
	private Font font;
	private int textColor;
	private int viewWidth, viewHeight;
	
	private static Image waitImage, infoImage,checkedImage,checkImage;
	static {
		try {
			waitImage = Image.createImage("/waits.png");
			infoImage = Image.createImage("/info.png");
			checkedImage = Image.createImage("/imgchks.png");
			checkImage=Image.createImage("/imgchk.png");
			
		} catch (IOException e) {}
	}

	public ThumbnailView(PhotoScreenController controller, PageGridScreen grid) {
		loader = controller.getDocumentManager();
		host = grid;
		font = grid.font;
		textColor = grid.color;
	}

	public void setImageFile(TimestampedEntry file) {
		System.out.println("setImageFile: " + file.name );
		// Entries are compared by identity: setting the same entry again keeps its thumbnail and
		// starts no new load.
		if (imageFile != file) {
			thumbnail = null;
			imageFile = file;
			loadPending = true;
		}
	}

	public TimestampedEntry getImageFile() {
		return imageFile;
	}

	public void paint(Graphics graphics, int w, int h, boolean selected) {
			// Remembered so handleImageEvent can size the thumbnail to the last painted area.
			viewWidth = w;
			viewHeight = h;
			if (imageFile != null) {
				if (thumbnail != null) {
					int width = thumbnail.getWidth();
					int height = thumbnail.getHeight();
					int left = (w - width) >> 1;
					int top = (h - height) >> 1;
					graphics.drawImage(thumbnail, left, top, 0);	
					graphics.setColor(0);
					graphics.drawRect(left, top, width, height);
					if (host.contains(imageFile))	graphics.drawImage(checkedImage,left + width - 2, top + height - 2, Graphics.RIGHT|Graphics.BOTTOM);	
					else graphics.drawImage(checkImage,left + width - 2, top + height - 2, Graphics.RIGHT|Graphics.BOTTOM);
				} else if (loadPending) {
					// The flags change before submitting, so later paints don't submit the same
					// load twice.
					loadPending = false;
					loading = true;
					// The load key joins the entry's value and name.
					loader.submitKeyed(imageFile.value + imageFile.name, this);
				} else if (!loading) {
					int left = 0;
					int size =  w - left;
					// The box is w tall and three quarters of w wide, rounded down to a multiple
					// of 3: w = 62 gives 45 by 62.
					int width = (int) (size / 4.0) * 3;
					graphics.setColor(0xFFFFFF);
					graphics.fillRect((w - width) >> 1, (h - size) >> 1, width, size);
					graphics.setColor(0xE6E6E6);
					graphics.drawRect((w - width) >> 1, (h - size) >> 1, width,size);
					int lineHeight = font.getHeight();
					int textWidth1 = font.stringWidth(infoLine1);
					int imageHeight = infoImage.getHeight();
					int imageWidth = infoImage.getWidth();
					int imageLeft = (w - imageWidth) >> 1;
					int imageTop = (h - (imageHeight + lineHeight * 2)) >> 1;
					graphics.drawImage(infoImage, imageLeft, imageTop, 0);
					graphics.setFont(font);
					graphics.setColor(textColor);
					int textTop = imageTop + imageHeight + lineHeight;
					graphics.drawString(infoLine1, (w - textWidth1) >> 1, textTop, 0);
					int textWidth2 = font.stringWidth(infoLine2);
					graphics.drawString(infoLine2, (w - textWidth2) >> 1, textTop + lineHeight, 0);
					// A photo without a thumbnail shows its tick in the box's bottom-right corner.
					graphics.drawImage(host.contains(imageFile) ? checkedImage : checkImage,
							((w + width) >> 1) - 2, ((h + size) >> 1) - 2, Graphics.RIGHT|Graphics.BOTTOM);
				}
			}
			// Checked after the branch above, so a load submitted during this paint shows the wait
			// box at once.
			if (loading) {
				int left = 0;
				int size =  w - left;
				int width = (int) (size / 4.0) * 3;
				graphics.setColor(0xFFFFFF);
				graphics.fillRect((w - width) >> 1, (h - size) >> 1, width, size);
				graphics.setColor(0xE6E6E6);
				graphics.drawRect((w - width) >> 1, (h - size) >> 1, width, size);
				int lineHeight = font.getHeight();
				int textWidth = font.stringWidth(waitText);
				int imageHeight = waitImage.getHeight();
				int imageWidth = waitImage.getWidth();
				int imageLeft = (w - imageWidth) >> 1;
				int imageTop = (h - (imageHeight + lineHeight * 2)) >> 1;
				graphics.drawImage(waitImage, imageLeft, imageTop, 0);
				graphics.setFont(font);
				graphics.setColor(textColor);
				graphics.drawString(waitText, (w - textWidth) >> 1, imageTop + imageHeight + lineHeight,0);
		}
	}


	public void handleImageEvent(ImageEvent createdImage) {
		if (createdImage != null) {
			// Scaled to fit 17 pixels inside the last painted cell size.
			thumbnail = createdImage.toScaledImage( viewWidth - 17, viewHeight - 17, true);
		} 
		else thumbnail = null;
		loading = false;
		host.refresh();
	}

	/**
	 * Only image events and exceptions change this view.
	 */
	public void handleBitmap(Bitmap bitmap) {}
	
	public void handleException(Exception exception) {
		loading = false;
		host.refresh();
	}

	public void handleDecodedImage(DecodedImage decodedImage) {}
}
// End of file

/*
 * Lays out and draws one row of a page list: a portrait thumbnail frame on the left and, to its
 * right, a page title line and a file size line. The constructor builds both strings and picks the
 * thumbnail source once. Each paint call works out the text positions again from the row height
 * and font. The frame size is set on the first paint and the scaled thumbnail is made once, and
 * both are cached for later repaints.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FaxItemView {

	private boolean sizeInitialized = false;
	
	private ListView owner;
	private FaxJob job;
	private FaxPage page;
		
	private String title;
	private String info;
	
	private ImageEvent thumbnail;
	private Image thumbnailImage;
	private boolean thumbnailReady;
	
	private int frameX, frameY, frameWidth, frameHeight;
	
	private int imageX, imageY, imageWidth, imageHeight;
	
	private int lineHeight, textX, titleY, infoY;

	public FaxItemView(ListView owner, FaxJob job, FaxPage page) {
		this.owner = owner;
		this.job = job;
		this.page = page;

		title = Strings.getString(112) 
			+ " " + job.getPageLabel(page) + "/" + job.getPageCount();
		
		// Size is shown in whole KB below 1000 KB and otherwise in whole MB by integer division,
		// so 512000 bytes gives 500 KB and 1500000 bytes (1464 KB) gives 1 MB.
		int size = (int)(page.size / 1024);
		info = Strings.getString(206) + " " + (size < 1000 ?
				Integer.toString(size)  + " KB" : Integer.toString(size / 1000) + " MB");
		
		
		// A stored preview is used as it is; otherwise the thumbnail is read from the page file,
		// and a load error is logged and leaves an empty frame.
		if (page.hasPreview()) {
			thumbnailReady = true;
			thumbnailImage = null;
			thumbnail = page.preview;
		} else {
			thumbnailReady = true;
			thumbnailImage = null;
			thumbnail = null;
			try {
				thumbnail = ImageUtils.loadThumbnail(page.path);
				// A page without an Exif thumbnail (a converted TIFF) is shown as an empty frame.
				thumbnailReady = thumbnail != null;
			} catch(Exception ex) {
				thumbnailReady = false;
				Log.error(ex);
			}
		}
	}

	public void paint(Graphics g, int width, int height, Font font) {
		
		g.setFont(font);
		
		lineHeight = font.getHeight();
		// Splits the height left after two text lines into three margins; with height 60 and font
		// height 16 this is (60 - 32 + 1) / 3 = 9, giving titleY 13 (12 in bold) and infoY 38.
		int marginY = (height - lineHeight * 2 + 1) / 3;

		titleY = marginY + 4;
		if( font.getStyle() == Font.STYLE_BOLD) {
			titleY--;
		}
		
		
		// Only the first height is used, so later paints with another height reuse the frame;
		// height 60 gives a 45 x 56 frame at (2, 2) and text at x 83.
		if (!sizeInitialized) {
			frameHeight = height - 4;
			frameWidth = (int)(((height / 4D) * 3D));
			frameY = (height - frameHeight) >> 1;
			frameX = frameY;
			
			sizeInitialized = true;
		}
		
		infoY = titleY + lineHeight + marginY;
		
		textX = frameX + frameWidth + 36;
		
		if( thumbnailReady ) {
			// The thumbnail is scaled to fit inside the frame border and centred in it, and later
			// paints reuse the cached image and position.
			if (thumbnailImage == null) {
				thumbnailImage = thumbnail.toScaledImage(frameWidth - 2, frameHeight - 2, true);
				imageWidth = thumbnailImage.getWidth();
				imageHeight = thumbnailImage.getHeight();
				imageY = ((frameHeight - imageHeight) >> 1) + frameY;
				imageX = ((frameWidth - imageWidth) >> 1) + frameX;
			}

			if (thumbnailImage != null) {
				g.drawImage(thumbnailImage, imageX, imageY, 0);
				g.drawRect(imageX, imageY, imageWidth, imageHeight);
			}
		}
		else {
			g.drawRect(frameX, frameY, frameWidth, frameHeight);
		}

		g.drawString(title, textX, titleY, 0);
		g.drawString(info, textX, infoY, 0);
	}

	public FaxPage getPage() {
		return page;
	}

}

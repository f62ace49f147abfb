/*
 * Shows one image in the form's content area and lets the user pan over it. setPreview fits the
 * image, turning a landscape one a quarter turn and enlarging a narrow one, then centres a
 * viewport on it. paintMenu draws the visible region, with an arrow on each side that still has
 * hidden image. Up, left, right and down actions move the viewport up to five pixels at a time.
 * Until setPreview runs, or after initialize, keys go to the superclass.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PreviewScreen extends FormScreen {
	private Image arrowIcon;
	private final int stepSize = 5;
	private volatile boolean painted = false;
	private Image previewImage;
	private boolean loading;
	private int offsetX;
	private int offsetY;
	private int visibleWidth;
	private int visibleHeight2;
	private int leftPad;
	private int topPad;
	private int drawX, drawY;
	private int areaWidth;
	private int areaHeight;
	private int imageWidth;
	private int imageHeight;
	private int arrowX;
	private int arrowY;

	public PreviewScreen() {
		super("Preview", AppDisplay.previewScreenStyle);
		painted = false;
		try {arrowIcon = Image.createImage("/arrl.png");} 
		catch (IOException e) {Log.error(e);}
		painted = false;
		loading = true;
	}

	public void setPreview(Image image) {
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		// A 16-pixel strip is kept out of the width, 8 pixels on each side, matching the 8 added
		// to drawX.
		areaWidth = contentWidth - 16;
		areaHeight = contentHeight;
		if (imageWidth > imageHeight) {
			// Transform 5 is Sprite's 90-degree rotation, so width and height are read again
			// afterwards.
			image = Image.createImage(image, 0, 0, imageWidth, imageHeight, 5);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		}
		float target = areaWidth * 0.65f;
		if (imageWidth < target) {
			// Narrow images are scaled up to 65% of the area width: with a 160-pixel area, an
			// 80-pixel image is scaled by 104/80 = 1.3.
			image = ImageUtils.scaleImage(image, target / imageWidth);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		}
		this.previewImage = image;
		// A negative offset means the image is smaller than the area on that axis, so it becomes
		// padding and the offset starts at 0. An image 104 wide in a 160 area gets 28 pixels of
		// left padding.
		offsetX = (imageWidth - areaWidth) / 2;
		if (offsetX < 0) {
			leftPad = -offsetX;
			offsetX = 0;
		} else {
			leftPad = 0;
		}
		offsetY = (imageHeight - areaHeight) / 2;
		if (offsetY < 0) {
			topPad = -offsetY;
			offsetY = 0;	
		} else {
			topPad = 0;
		}
		visibleWidth = Math.min(imageWidth, areaWidth);
		visibleHeight2 = Math.min(imageHeight, areaHeight);
		drawX = contentX + leftPad + 8;
		drawY = contentY + topPad;
		arrowX = drawX + (areaWidth >> 1);
		arrowY = drawY + (areaHeight >> 1);
		loading = false;
		DisplayUtil.refresh(this);
	}

	public boolean isPainted() {
		return painted;
	}

	public void paintMenu(Graphics graphics){
		if (previewImage != null) {
			graphics.drawRegion(previewImage, offsetX, offsetY, visibleWidth, visibleHeight2, 0, drawX, drawY, 0);
			graphics.setColor(0);
			graphics.drawRect(drawX, drawY, visibleWidth, visibleHeight2);
			// One icon serves every edge, drawn with a different transform and anchor for each.
			if (offsetX > 0) graphics.drawImage(arrowIcon, drawX, arrowY, 6);
			if (offsetX + visibleWidth < imageWidth) graphics.drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 3, drawX + visibleWidth, arrowY, 10);
			if (offsetY > 0) graphics.drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 5, arrowX, drawY, 17);
			if (offsetY + visibleHeight2 < imageHeight) graphics.drawRegion(arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 6, arrowX, drawY + visibleHeight2 - 4, 33);
		}
		super.paintMenu(graphics);
		// The field is volatile, so a thread polling isPainted sees the first paint.
		painted = true;
	}

	public boolean handleMenuKeyRepeat(int key, int action) {
		if (previewImage != null) {
			switch (action) {
				case 1:
				case 2:
				case 5:
				case 6:
					return scroll(action);
		}
		return super.handleMenuKeyRepeat(key, action);
		}
		else return super.handleMenuKeyRepeat(key, action);
	}

	/**
	 * Non-scroll keys are passed to the super key-down handler.
	 */
	public boolean handleMenuKeyDown(int key, int action) {
		if (previewImage != null) {
			switch (action) {
				case 1:
				case 2:
				case 5:
				case 6:
					return scroll(action);
			}
		return super.handleMenuKeyDown(key, action);
		}
		else return super.handleMenuKeyDown(key, action);
		}

	/**
	 * A key that cannot scroll its way any further does nothing.
	 */
	private boolean scroll(int action) {
		switch (action) {
			case 5: //right
				if (offsetX + visibleWidth < imageWidth) {
					// Each step is at most 5 pixels and never passes the edge: with 3 pixels left,
					// it moves 3.
					offsetX += Math.min(stepSize, imageWidth - (offsetX + visibleWidth));
					return true;
				}
				break;
			case 2: //left
				if (offsetX > 0) {
					offsetX -= Math.min(stepSize, offsetX);
					return true;
				}
				break;
			case 6: //down
				if (offsetY + visibleHeight2 < imageHeight) {
					offsetY += Math.min(stepSize, imageHeight - (offsetY + visibleHeight2));
					return true;
				}
				break;
			case 1: //up
				if (offsetY > 0) {
					offsetY -= Math.min(stepSize, offsetY);
					return true;
				}
		}
		return false;
	}

	public void initialize() {
		previewImage = null;
		}
}
// End of file

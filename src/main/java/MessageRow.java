/*
 * Draws one list row for a FaxJob. loadMessage runs from the constructor and from setDocument; it
 * registers the row as a listener on the job, turns the job's fields into display strings and
 * finds a preview for its first page. setDocument then tells the host view that the row changed.
 * paint lays the row out, computing the content box and icon position on its first call only. It
 * then draws the preview or the alert icon, three text lines, the size, and a status icon chosen
 * from the job type and the selection state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Zeile für einen MessageSummary
 */
public class MessageRow
	implements DocumentListener
{
	// Status-Icons:
	private static Image errorIcon;
	private static Image errorIconSelected;
	/**
	 * statusIcon is static, so it is shared by every row; paint assigns it before each use.
	 */
	private static Image statusIcon;
	private static Image okIcon;
	private static Image okIconSelected;
	private static Image warnIcon;
	private static Image warnIconSelected;
	private static Image alertIcon;
	// Die Nachricht
	private int statusCode;
	private String subject;
	private String sender;
	private String note;
	private String dateLine;
	private String sizeText;
	private ImageEvent preview;
	private Image previewImage;
	private boolean layoutDone=false;

	private boolean hasPreview = false;
	private ThumbnailListView host;
	public FaxJob message;
	private Font normalFont;
	private Font boldFont;
    private int contentX;
	private int contentY; 
	private int contentWidth;
	private int contentHeight;
	private int previewX;
	private int previewY;
    private int previewWidth;
	private int previewHeight;
	private int iconX;
	private int iconY;
	private int iconWidth;
	private int iconHeight; 
	private int lineHeight;
	private int textX;
	private int sizeX;
    private int line1Y;
	private int line2Y;
	private int line3Y;

	static
	{
		try
		{
			errorIcon = Image.createImage("/stserr.png"); //$NON-NLS-1$
			errorIconSelected = Image.createImage("/stserrs.png"); //$NON-NLS-1$
			okIcon = Image.createImage("/stsok.png"); //$NON-NLS-1$
			okIconSelected = Image.createImage("/stsoks.png"); //$NON-NLS-1$
			warnIcon = Image.createImage("/stswarn.png"); //$NON-NLS-1$
			warnIconSelected = Image.createImage("/stswarns.png"); //$NON-NLS-1$
			alertIcon = Image.createImage("/alerterr.png"); //$NON-NLS-1$
		}
		catch (IOException e)
		{
			// Icons bleiben null
		}
	}

	public MessageRow(ThumbnailListView host, FaxJob message)
	{
		this.host = host;
		this.normalFont = host.font;
		this.boldFont = host.boldFont;
		loadMessage(message);
	}

	/**
	 * (Ersetzt die Nachricht!)
	 */
	public void setDocument(FaxJob message)
	{
		loadMessage(message);
		this.host.onItemChanged(this);
	}
	
	private void loadMessage(FaxJob message)
	{
		this.message = message;
		this.message.addListener(this);// Selber registrieren
		this.statusCode = message.type;
		this.subject = message.phone;
		String id = Integer.toString(message.recordId);
		// The sender falls back from username to realName to an empty string, skipping null and
		// empty values.
		this.sender = (message.username != null && message.username.length() > 0) ? message.username : (message.realName != null
			&& message.realName.length() > 0) ? message.realName : ""; //$NON-NLS-1$
		this.note = (message.phone != null) ? message.phone : ""; //$NON-NLS-1$
		this.dateLine = ImageUtils.formatDate(message.createdTime) + "   " + Strings.formatString(1, id); //$NON-NLS-1$
		// Sizes are whole kilobytes, shown as whole megabytes from 1000 KB up: 512000 bytes give
		// "500 KB", while 2500000 bytes give 2441 KB and then "2 MB".
		int size = (int) (message.totalSize / 1024);
		this.sizeText = (size < 1000) ? Integer.toString(size) + " KB" //$NON-NLS-1$
			: Integer.toString(size / 1000) + " MB"; //$NON-NLS-1$
		// A job without a first page keeps hasPreview false, so paint draws the alert icon with a
		// border.
		hasPreview = false;
		FaxPage p = message.getPage(0);
		if (p != null)
		{
			if (p.hasPreview())
			{
				hasPreview = true;
				previewImage = null;
				preview = p.preview;
			} else 
			{
			
				hasPreview = true;
				this.previewImage = null;
				preview = null;
				try
				{
					// Thumbnail
					preview = ImageUtils.loadThumbnail(p.path);
					// A page without an Exif thumbnail (a converted TIFF) gets the alert icon.
					hasPreview = preview != null;
				}
				catch (Exception e)
				{
					hasPreview = false;
					Log.error(e);
				}
			}
		}
	}
	
	/**
	 * Layout: Border, Preview-Bild, Texte, Status-Icon
	 */
	public void paint(Graphics g, int width, int height, boolean selected)
	{
		Font font = normalFont;
		if (selected)
		{
			font = boldFont;
		}
		g.setFont(font);
		lineHeight = font.getHeight();
		
		// Einlgendes Padding
		int lineMargin = (height - 3 * lineHeight + 1) / 4;
		// For an unselected row with height 60 and a 14-pixel font, lineMargin is (60 - 42 + 1) /
		// 4 = 4, so the lines sit at y 9, 27 and 45; a selected row draws in bold, one pixel
		// higher.
		line1Y = lineMargin + 5;
		if (selected)
		{
			line1Y--;
			switch (message.type)
			{
				// Type -1 gets the error icon, 1 the OK icon, and 2, 3 or any other value the
				// warning icon.
				case -1:
					statusIcon = errorIconSelected;
					break;
				case 1:
					statusIcon = okIconSelected;
					break;
				case 2:
					statusIcon = warnIconSelected;
					break;
				case 3:
				default:
					statusIcon = warnIconSelected;
			}
		}
		else
		{
			switch (message.type)
			{
				case -1:
					statusIcon = errorIcon;
					break;
				case 1:
					statusIcon = okIcon;
					break;
				case 2:
					statusIcon = warnIcon;
					break;
				case 3:
				default:
					statusIcon = warnIcon;
			}
		}
		
		// Once layoutDone is set, the content box and icon position are kept, so later paints with
		// another width or height reuse the first layout.
		if (!layoutDone)
		{
			iconWidth = statusIcon.getWidth();
			iconHeight = statusIcon.getHeight();
			iconX = width - iconWidth;
			iconY = 2; // oben
			// For height 60: contentHeight is 56, contentWidth is 60 / 4 * 3 = 45, contentY is (60
			// - 56) >> 1 = 2, and contentX reuses that same margin.
			contentHeight = height - 4;
			contentWidth = (int) (height / 4.0 * 3.0);
			contentY = (height - contentHeight) >> 1;
			contentX = contentY;
			layoutDone = true;
		}
		
		line2Y = line1Y + lineHeight + lineMargin;
		line3Y = line2Y + lineHeight + lineMargin;
		
		// Text starts six pixels right of the content box. sizeX is recomputed on every paint
		// because the bold and normal fonts give different widths, which keeps the size
		// right-aligned two pixels from the edge.
		textX = contentX + contentWidth + 6;
		sizeX = width - 2 - font.stringWidth(sizeText);
		
		if (hasPreview)
		{
			// The preview is scaled once and centred in the content box; if scaling returns null,
			// the alert icon is drawn and the next paint tries again.
			if (previewImage == null)
			{
				previewImage = preview.toScaledImage(contentWidth - 2, contentHeight - 2, true);
				previewWidth = previewImage.getWidth();
				previewHeight = previewImage.getHeight();
				previewY = ((contentHeight - previewHeight) >> 1) + contentY;
				previewX = ((contentWidth - previewWidth) >> 1) + contentX;
			}

			if (previewImage != null)
			{
				// Vorschaubild:
				g.drawImage(previewImage, previewX, previewY, 0);
				// Border zeichnen
				g.drawRect(previewX, previewY, previewWidth, previewHeight);
			} else {
				if (alertIcon != null)
				{
					g.drawImage(alertIcon, contentX + ((contentWidth - alertIcon.getWidth()) >> 1), contentY
						+ ((contentHeight - alertIcon.getHeight()) >> 1), 0);
				}
			}
			
		} else {
			if (alertIcon != null)
			{
				g.drawImage(alertIcon, contentX + ((contentWidth - alertIcon.getWidth()) >> 1), contentY
					+ ((contentHeight - alertIcon.getHeight()) >> 1), 0);
			}
			// Border:
			g.drawRect(contentX + 2, contentY + 2, contentWidth - 5, contentHeight - 4);
		}

		g.drawString(sender, textX, line1Y, 0);
		g.drawString(note, textX, line2Y, 0);
		g.drawString(dateLine, textX, line3Y, 0);
		g.drawString(sizeText, sizeX, line3Y, 0);
		// Status-Icon setzen:
		g.drawImage(statusIcon, iconX, iconY, 0);
	}
}

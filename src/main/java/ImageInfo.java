import javax.microedition.lcdui.Image;

public class ImageInfo
{
	/** The EXIF orientation of the image. */
	public int orientation;
	/** The date and time the image was taken. */
	public String dateTime;
	/** The EXIF compression. */
	public int compression;
	/** The EXIF distance. */
	public int distance;
	/** The EXIF sceneType. */
	public int sceneType;
	/** The EXIF height of the image. */
	public int height;
	/** The EXIF width of the image. */
	public int width;
	/** The file size of the image in bytes. */
	public long fileSize;
	
	/** Holds the thumbnail embedded in the Exif segment, as an array of bytes. */
	private byte[] thumbnail;
	
	public boolean hasThumbnail()
	{
		// An empty array counts as no thumbnail, so the JPEG decode below is never tried on zero
		// bytes.
		return ((this.thumbnail != null) && (this.thumbnail.length > 0));
	}

	public Image getThumbnailImage()
	{
		if (hasThumbnail())
		{
		// createImage throws if the bytes cannot be decoded.
		return Image.createImage(thumbnail, 0, thumbnail.length);
		}
		return null;
	}

	public byte[] getThumbnail()
	{
		return this.thumbnail;
	}

	/**
	 * Sets the thumbnail of this Exif class. Note that the given array of bytes is
	 * not copied into this section.
	 * 
	 * @param thumbnail The thumbnail to set.
	 */
	public void setThumbnail(byte[] thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	/**
	 * Returns a {@link String} representation of all all the data read from the
	 * EXIF section.
	 * 
	 * @return A {@link String} representation of all the data read from the EXIF
	 *         section.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("DateTime: " + this.dateTime);
		buffer.append("\nimageWidht: " + this.width);
		buffer.append("\nimageHeight: " + this.height);
		buffer.append("\nOrientation: " + this.orientation);
		buffer.append("\nCompression: " + this.compression);
		buffer.append("\nDistance: " + this.distance);
		buffer.append("\nSceneTyp: " + this.sceneType);
		buffer.append("\nhasThumbnail: " + hasThumbnail()); 
		
		return buffer.toString();
	}
}

/**
 * Callback for decoded images, bitmaps, image events and exceptions raised while loading content.
 */
public interface ContentListener {
    public void handleDecodedImage(DecodedImage image);
    public void handleBitmap(Bitmap bitmap);
    public void handleImageEvent(ImageEvent event);
    public void handleException(Exception e);
}

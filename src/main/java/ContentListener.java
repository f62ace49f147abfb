/**
 * Receives decoded content events, and any exception raised while producing them.
 */
public interface ContentListener {
    public void onDecodedImage(DecodedImage image);
    public void onBitmap(Bitmap bitmap);
    public void onImageEvent(ImageEvent event);
    public void handleException(Exception e);
}

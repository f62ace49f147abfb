/**
 * Runs one queued image job chosen by the op code given at construction and reports the result to
 * the listener. Op code 1 loads a thumbnail. Op code 2 loads a full image: JPEG paths are read as
 * raw bytes and decoded, and other paths are loaded as a bitmap. Other codes do nothing. Errors
 * thrown from run reach the listener through onError.
 */
public class ActionTask implements Task {

   private boolean finished = false;

   private final int opCode;
   private final String arg;
   private final ContentListener listener;


   public ActionTask(int opcode, String arg, ContentListener listener) {

      this.opCode = opcode;
      this.arg = arg;
      this.listener = listener;
   }

   public void run() throws Exception {

      switch (opCode) {
         case 1: {
            ImageEvent event = null;
            try {
               // Any exception here is dropped, so a failed thumbnail load reaches the listener as
               // a null event.
               event = ImageUtils.loadThumbnail(arg);
            } catch (Exception e) {
            }
            listener.handleImageEvent(event);
            break;
         }
         case 2: {
            Log.log("OP_CODE_GET_IMAGE: " + arg);
            String extension = arg.toLowerCase();
            // The suffix test is on the lowercased path, so "a.JPG" and "b.jpeg" take the decode
            // branch while "c.png" goes to loadImage.
            if (extension.endsWith("jpeg") || extension.endsWith("jpg")) {

               try {
                  Thread.sleep(300L);
               } catch (InterruptedException e) {
               }

               byte[] fileBytes = FileUtils.readAllBytes(arg);
               ByteBuffer2 buff = new ByteBuffer2();
               buff.setData(fileBytes);
               DecodedImage decodedImage = new DecodedImage(buff);
               listener.handleDecodedImage(decodedImage);
            } else {
               Bitmap result = ImageUtils.loadImage(arg);
               listener.handleBitmap(result);
            }
            break;
         }
         default:
            break;
      }
   }

   public void onError(Exception e) {
      Log.trace(this, "");
      Log.error(e);
      // The exception is logged first, then passed to the listener.
      listener.handleException(e);
   }

   public boolean isDone() {
      return finished;
   }
}

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Splash screen showing the logo, claim and web images around a progress bar.
 */
public class AboutScreen extends FormScreen {

   public ImageItem logoItem, claimItem, webItem;
   private ProgressBar progressBar;

   public AboutScreen() {
      super(null, AppDisplay.splashScreen);
      progressBar = new ProgressBar(null);
      // A determinate bar, so the values passed to setProgress are shown.
      progressBar.setIndeterminate(false);

      try {
         logoItem = new ImageItem("", Image.createImage("/clogo.png"),
                                     0, "", AppDisplay.splashImageItem);
         claimItem = new ImageItem("", Image.createImage("/claim.png"),
                  0, "", AppDisplay.splashImageItem);
         webItem = new ImageItem("", Image.createImage("/web.png"),
                  0, "", AppDisplay.splashImageItem);

      } catch (IOException ioe) {}

      append2(logoItem);
      // Fixed spacers set the vertical gaps between the images and the bar.
      append2(new Spacer(200, 48));
      append2(claimItem);
      append2(new Spacer(200, 30));
      addItem(progressBar, AppDisplay.progressBarItemSplash);
      append2(new Spacer(200, 28));
      append2(webItem);
   }

   /**
    * Shows the given progress and refreshes the screen.
    */
   public void setProgress(int n) {
      progressBar.setValue(n);
      // The screen is refreshed right away so each progress step appears.
      DisplayUtil.refresh(this);
   }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class DocumentScreen
  extends FormScreen
  implements CommandListener
{
  private ListView documentView;
  /**
   * Command arguments are label, type and priority. Type 1 is SCREEN, 3 is CANCEL and 8 is ITEM.
   */
  private Command backCommand = new Command(Strings.getString(26), 1, 5);
  private Command showCommand = new Command(Strings.getString(176), 1, 5);
  private Command transferCommand = new Command(Strings.getString(172), 3, 5);
  private Command returnCommand = new Command(Strings.getString(119), 1, 1);
  private Command shareCommand;
  private Command grayFilterCommand;
  private Command negativeFilterCommand;
  private Command blurFilterCommand;
  private Command printCommand;
  private Command rotateCommand;
  private Command flipCommand;
  private Command editCommand = new Command(Strings.getString(9), 8, 1);
  private Command openItemCommand;
  private FaxJob document;
  private PhotoScreenController controller;
  
  public DocumentScreen(PhotoScreenController controller)
  {
    super(Strings.getString(61), AppDisplay.overviewScreen);
    this.openItemCommand = new Command(Strings.getString(67), 8, 1);
    
    this.printCommand = new Command(Strings.getString(164), 1, 2);
    this.rotateCommand = new Command(Strings.getString(7), 1, 1);
    this.flipCommand = new Command(Strings.getString(37), 1, 1);
    this.shareCommand = new Command(Strings.getString(12), 1, 2);
    
    this.grayFilterCommand = new Command(Strings.getString(213), 1, 1);
    
    this.negativeFilterCommand = new Command(Strings.getString(182), 1, 1);
    
    this.blurFilterCommand = new Command(Strings.getString(142), 1, 1);
    this.controller = controller;
    this.documentView = new ListView(this);
    append2(this.documentView);
    addCommand(this.transferCommand);
    addCommand(this.openItemCommand);
    addCommand(this.returnCommand);
    addCommand(this.backCommand);
    addCommand(this.showCommand);
    setCommandListener(this);
  }
  
  private void edit() {}
  
  private void rotate() {}
  
  private void flip() {}
  
  /**
   * Matched by identity; any command not held in these fields does nothing.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == this.grayFilterCommand) {
      applyImageFilter(5);
    } else if (command == this.negativeFilterCommand) {
      applyImageFilter(6);
    } else if (command == this.blurFilterCommand) {
      applyImageFilter(3);
    } else if (command == this.editCommand) {
      edit();
    } else if (command == this.rotateCommand) {
      rotate();
    } else if (command == this.flipCommand) {
      flip();
    } else if (command == this.returnCommand) {
      this.controller.onReturn(this, this.document);
    } else if (command == this.openItemCommand) {
      // Acts only when the view has a current page. openDocumentItem does the same for a given
      // page.
      FaxPage page = this.documentView.getCurrentPageContent();
      if (page != null) {
        this.controller.transferAndReturn(page, this.document);
      }
    } else if (command == this.backCommand) {
      this.controller.showDisplayable(this);
    } else if (command == this.showCommand) {
      this.controller.onDisplayed(this, this.document);
    } else if (command == this.transferCommand) {
      this.controller.transferDocument2(this.document);
    }
  }
  
  /**
   * transform is a Sprite transform for Image.createImage: 5 rotates 90°, 6 rotates 270° and 3
   * rotates 180°. A transformed copy of the whole image is built, so 5 and 6 swap width and
   * height. The item is updated only when it holds an image.
   */
  private void applyImageFilter(int transform)
  {
    ImageItem imageItem = (ImageItem)getCurrentItem();
    Image image = null;
    if (imageItem != null)
    {
      image = imageItem.getImage();
      if (image != null) {
        image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
      }
    }
    if ((imageItem != null) && (image != null)) {
      imageItem.setImage(image);
    }
  }
  
  /**
   * The job is stored before the view is filled, so later commands act on the job the view shows.
   */
  public void setDocument(FaxJob document)
  {
    Log.log("setDocument");
    this.document = document;
    this.documentView.setDocuments(document);
    DisplayUtil.refresh(this);
  }
  
  public void openDocumentItem(FaxPage page)
  {
    this.controller.transferAndReturn(page, this.document);
  }
}

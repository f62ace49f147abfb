/*
 * Shows a FaxJob's pages in a ListView and turns its commands into calls on the
 * PhotoScreenController. Each controller call passes the stored document, which stays null until
 * setDocument runs. Opening a page goes through the ListView's current page or openDocumentItem to
 * showPage, while the rotate commands replace the current ImageItem's image with a transformed
 * copy.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DocumentScreen
  extends FormScreen
  implements CommandListener
{
  private ListView documentView;
  private Command helpCommand = new Command(Strings.getString(26), Command.SCREEN, 5);
  private Command backCommand = new Command(Strings.getString(176), Command.SCREEN, 5);
  /**
   * The only command typed CANCEL, which CommandController treats as a candidate for the right
   * soft key.
   */
  private Command sendCommand = new Command(Strings.getString(172), Command.CANCEL, 5);
  private Command discardCommand = new Command(Strings.getString(119), Command.SCREEN, 1);
  private Command shareCommand;
  private Command rotateRightCommand;
  private Command rotateLeftCommand;
  private Command rotate180Command;
  private Command printCommand;
  private Command rotateCommand;
  private Command flipCommand;
  private Command editCommand = new Command(Strings.getString(9), Command.ITEM, 1);
  private Command openItemCommand;
  private FaxJob document;
  private PhotoScreenController controller;
  
  public DocumentScreen(PhotoScreenController controller)
  {
    super(Strings.getString(61), AppDisplay.overviewScreen);
    this.openItemCommand = new Command(Strings.getString(67), Command.ITEM, 1);
    
    this.printCommand = new Command(Strings.getString(164), Command.SCREEN, 2);
    this.rotateCommand = new Command(Strings.getString(7), Command.SCREEN, 1);
    this.flipCommand = new Command(Strings.getString(37), Command.SCREEN, 1);
    this.shareCommand = new Command(Strings.getString(12), Command.SCREEN, 2);
    
    this.rotateRightCommand = new Command(Strings.getString(213), Command.SCREEN, 1);
    
    this.rotateLeftCommand = new Command(Strings.getString(182), Command.SCREEN, 1);
    
    this.rotate180Command = new Command(Strings.getString(142), Command.SCREEN, 1);
    this.controller = controller;
    this.documentView = new ListView(this);
    append2(this.documentView);
    addCommand(this.sendCommand);
    addCommand(this.openItemCommand);
    addCommand(this.discardCommand);
    addCommand(this.helpCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
  }
  
  private void edit() {}
  
  private void rotate() {}
  
  private void flip() {}
  
  public void commandAction(Command command, Displayable displayable)
  {
    // Dispatches by identity against the command fields; an unmatched command does nothing.
    if (command == this.rotateRightCommand) {
      rotateImage(Sprite.TRANS_ROT90);
    } else if (command == this.rotateLeftCommand) {
      rotateImage(Sprite.TRANS_ROT270);
    } else if (command == this.rotate180Command) {
      rotateImage(Sprite.TRANS_ROT180);
    } else if (command == this.editCommand) {
      edit();
    } else if (command == this.rotateCommand) {
      rotate();
    } else if (command == this.flipCommand) {
      flip();
    } else if (command == this.discardCommand) {
      this.controller.discard(this, this.document);
    } else if (command == this.openItemCommand) {
      FaxPage page = this.documentView.getCurrentPageContent();
      // When no page is current the command is ignored.
      if (page != null) {
        this.controller.showPage(page, this.document);
      }
    } else if (command == this.helpCommand) {
      this.controller.showHelp(this);
    } else if (command == this.backCommand) {
      this.controller.stepBack(this, this.document);
    } else if (command == this.sendCommand) {
      this.controller.send(this.document);
    }
  }
  
  /**
   * transform is a Sprite transform for Image.createImage. A transformed copy of the whole image
   * is built, so TRANS_ROT90 and TRANS_ROT270 swap width and height. The item is updated only
   * when it holds an image.
   */
  private void rotateImage(int transform)
  {
    // The current item must be an ImageItem or null; any other item type makes the cast throw
    // ClassCastException.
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
  
  public void setDocument(FaxJob document)
  {
    Log.log("setDocument");
    this.document = document;
    // The field is set before the view is refreshed, so commands fired afterwards use the new job.
    this.documentView.setDocuments(document);
    DisplayUtil.refresh(this);
  }
  
  public void openDocumentItem(FaxPage page)
  {
    // Same path as the open command, but with a page chosen by the caller.
    this.controller.showPage(page, this.document);
  }
}

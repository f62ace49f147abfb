/**
 * A titled screen that holds its components in the inherited menu. Items can be added at
 * construction or one at a time. Each added item gets a back-reference to the screen and
 * optionally a style, and the screen repaints only while it is visible.
 */
public class FormScreen extends ScreenCanvas {

   public FormScreen(String title, Localizer style) {
      this(title, null, style);
   }

   public FormScreen(String title, Component[] contents, Localizer style) {
      super(title, style, true);

      // A null array leaves the form empty. The items added here get no screen back-reference,
      // unlike those added through addItem.
      if (contents == null) return;

      for (int i = 0; i < contents.length; i++) {
         Component element = contents[i];
         super.menu.add(element);
      }
   }

   public int append(Component item) {
      return addItem(item, null);
   }

   /** The screens' name for append. */
   public int append2(Component item) {
      return append(item);
   }

   public int addItem(Component item, Localizer style) {

      item.screen = this;
      super.menu.add(item);

      if (style != null) {
         item.applyStyle(style);
      }

      if (DisplayUtil.isVisible(this)) {
         DisplayUtil.refresh(this);
      }

      // The item was appended last, so its index is size minus one. The third item added to an
      // empty form returns 2.
      return super.menu.size() - 1;
   }


   public int addText(String text, Localizer style) {

      // The style goes to the TextItem constructor, and addItem receives null, so applyStyle is
      // not called a second time here.
      return addItem(new TextItem(null, text, style), null);
   }


   public void clear() {

      super.menu.clear();
      super.menu.focusPending = true;

      if (DisplayUtil.isVisible(this)) {
         DisplayUtil.refresh(this);
      }
   }

   public String computeTitle() {
      return "form";
   }
}

/*
 * Blank component of fixed content size, used to space form items apart. Painting and layout do
 * nothing, and any command or label set on it throws IllegalStateException.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class Spacer extends Component {
    public Spacer(int width, int height) {
        this.contentWidth = width;
        this.contentHeight = height;
    }

    public void addCommand(Command command) {
        throw new IllegalStateException("Spacer cannot have a command.");
    }

    public void setLabel(String label) {
        throw new IllegalStateException("Spacer cannot have a label.");
    }

    public void paintContent(int x, int y, int w, int h, Graphics g) {
    }

    /**
     * Left empty so that the size set in the constructor is kept.
     */
    public void initContent(int w, int h) {
    }

    public String getDefaultStyleName() {
        return "spacer";
    }
}

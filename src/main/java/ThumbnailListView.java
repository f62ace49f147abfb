import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The outbox: the jobs of an ItemListScreen as a column of up to visibleRows MessageRow cells,
 * newest first, with one selected cell and a scroll bar when there are more jobs than cells.
 * UP/LEFT and DOWN/RIGHT move the selection and tell the owner the new position.
 */
public class ThumbnailListView extends BaseCustomItem {
    public Font font = AppDisplay.font;
    public Font boldFont = AppDisplay.boldFont;
    private ItemListScreen owner;
    private Vector rows = new Vector();
    private int viewWidth;
    private int viewHeight;
    private int textColor;
    private int visibleRows = 3;
    /**
     * Index of the job in the top cell; select keeps selected between firstVisible and
     * firstVisible + visibleRows - 1.
     */
    private int firstVisible;
    private int selected;

    public ThumbnailListView(ItemListScreen owner) {
        super(null, AppDisplay.genericViewItem);
        this.owner = owner;
    }

    /**
     * A null array empties the list. The selection returns to the top.
     */
    public void setItems(FaxJob[] items) {
        rows.removeAllElements();
        for (int i = 0; items != null && i < items.length; i++) {
            rows.addElement(new MessageRow(this, items[i]));
        }
        // Also scrolls back to the top, since 0 is below any firstVisible other than 0.
        select(0);
    }

    public int getItemCount() {
        return rows.size();
    }

    /**
     * A new job is the newest, so it goes on top and is selected.
     */
    public void addItem(FaxJob job) {
        rows.insertElementAt(new MessageRow(this, job), 0);
        select(0);
    }

    public void removeItem(FaxJob job) {
        int i = indexOf(job);
        if (i != -1) {
            rows.removeElementAt(i);
        }
        // Selects the top even when the job was not listed, so selected stays a valid index after
        // the list shrinks.
        select(0);
    }

    /**
     * Drops the given jobs (loaded again from the store, so matched by record id).
     */
    public void removeItems(Vector removed) {
        // Each job is looked up after the previous removal, so the index always refers to the
        // current rows.
        for (int i = 0; i < removed.size(); i++) {
            int index = indexOf((FaxJob) removed.elementAt(i));
            if (index != -1) {
                rows.removeElementAt(index);
            }
        }
        select(0);
    }

    /**
     * The listed jobs, a new Vector of FaxJob.
     */
    public Vector getItems() {
        Vector jobs = new Vector(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            jobs.addElement(((MessageRow) rows.elementAt(i)).message);
        }
        return jobs;
    }

    public FaxJob getSelectedItem() {
        // selected is below rows.size() here, because every change to rows resets it to 0 and the
        // keys wrap it modulo the count.
        return rows.isEmpty() ? null : ((MessageRow) rows.elementAt(selected)).message;
    }

    /** A row's job changed (its status after sending or checking). */
    public void onItemChanged(MessageRow row) {
        repaint();
    }

    /**
     * Compares record ids only, so any object for the same record finds the row.
     */
    private int indexOf(FaxJob job) {
        for (int i = 0; i < rows.size(); i++) {
            if (((MessageRow) rows.elementAt(i)).message.recordId == job.recordId) {
                return i;
            }
        }
        return -1;
    }

    private void select(int index) {
        selected = index;
        if (selected < firstVisible) {
            firstVisible = selected;
        } else if (selected >= firstVisible + visibleRows) {
            // For example visibleRows 3 and selected 5 give firstVisible 3, so the cells show 3, 4
            // and 5.
            firstVisible = selected - visibleRows + 1;
        }
        repaint();
    }

    public int computeWidth(int width) {
        return viewWidth;
    }

    public int computeHeight(int width) {
        return viewHeight;
    }

    public void paintContent(Graphics g, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // 3 px left inset, 11 px for the scroll bar, 6 px between the cells.
        int cellWidth = w - 3 - 11;
        // Spreads h over the cells with 6 px gaps and 1 px spare: h 200 gives (200 - 12 - 1) / 3 =
        // 62, cells at y 0, 68 and 136.
        int cellHeight = (h - 6 * (visibleRows - 1) - 1) / visibleRows;
        for (int slot = 0; slot < visibleRows && firstVisible + slot < rows.size(); slot++) {
            int index = firstVisible + slot;
            int y = (cellHeight + 6) * slot;
            if (index == selected) {
                g.setColor(0xE8F5FD);
                g.fillRoundRect(3, y, cellWidth, cellHeight, 8, 8);
                g.setColor(0xB0CFE9);
            } else {
                g.setColor(0xE6E6E6);
            }
            g.drawRoundRect(3, y, cellWidth, cellHeight, 8, 8);
            // The row paints at its own origin, 2 px inside the border (3 + 2 = 5), clipped to
            // stay 2 px off each side.
            g.translate(5, y + 2);
            g.setClip(0, 0, cellWidth - 4, cellHeight - 4);
            g.setColor(textColor);
            ((MessageRow) rows.elementAt(index)).paint(g, cellWidth - 4, cellHeight - 4, index == selected);
            // Translate back before restoring, because the saved clip is in the untranslated
            // coordinates.
            g.translate(-5, -(y + 2));
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (rows.size() > visibleRows) {
            // Integer division, so the thumb may stop short of the bottom: h 200 and 7 jobs give
            // step 28, and at firstVisible 4 the thumb ends at 196.
            int step = h / rows.size();
            g.setColor(0xFBA34A);
            g.fillRect(w - 5, step * firstVisible, 4, step * visibleRows);
            g.setColor(0x00467F);
            g.drawRect(w - 6, 0, 5, h - 2);
        }
    }

    public boolean handleKeyPressed(int keyCode, int gameAction) {
        int count = rows.size();
        boolean down = gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT;
        if (count > 0 && (down || gameAction == Canvas.UP || gameAction == Canvas.LEFT)) {
            // Wraps around at either end.
            select((selected + (down ? 1 : count - 1)) % count);
            // The title gets the position only after select has moved it.
            owner.updateTitle(selected, count);
            return true;
        }
        return super.handleKeyPressed(keyCode, gameAction);
    }

    /**
     * The size comes from keys 59 and 145 less the padding, the fonts and text colour from the
     * style.
     */
    public void applyStyle(Localizer lg) {
        super.applyStyle(lg);
        Integer value = lg.getInteger(59);
        if (value != null) {
            // Without the key the width keeps its last value, 0 before any style.
            viewWidth = value.intValue() - paddingLeft - paddingRight;
        }
        value = lg.getInteger(145);
        if (value != null) {
            viewHeight = value.intValue() - paddingTop - paddingBottom;
        }
        font = lg.font;
        // The bold font follows the style's face and size.
        boldFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        textColor = lg.getFontColor();
    }
}

/*
 * Scrolling list of a fax job's pages, drawn as rounded cells, visiblePages at a time, with a
 * selection that Up and Down move and that wraps at both ends. applyStyle supplies the font, size
 * and colors. setDocuments then ends the loading state, works out the scrollbar sizes from
 * maxHeight and builds one FaxItemView per page. paintContent draws one of three states: a wait
 * image with loading text, the visible cells with an optional scrollbar, or the empty text.
 * prevPage and nextPage keep currentPage equal to firstVisiblePage plus selectedSlot.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListView extends BaseCustomItem {
    /**
     * Stays true until setDocuments runs, and while it does, paint shows only the wait image and
     * loading text.
     */
    private boolean loading = true;
    private DocumentScreen host;
    private int pageWidth;
    private int maxHeight;
    private Font font;
    private Font selectedFont;
    private int textColor;
    private String loadingText;
    private String emptyText;
    private Image waitImage;
    private FaxItemView[] pages;
    private int pageCount;
    /**
     * The number of cells on screen. Cell height, the scrollbar length and the scroll rules in
     * nextPage and prevPage all depend on it.
     */
    private int visiblePages = 4;
    private final int normalBorderColor = 15132390;
    private final int selectedBorderColor = 11587561;
    private final int selectedFillColor = 15267325;
    /**
     * firstVisiblePage + selectedSlot always equals currentPage after setDocuments, nextPage or
     * prevPage.
     */
    private int firstVisiblePage;
    private int currentPage;
    private int selectedSlot;
    /**
     * Both stay 0 unless the job has more pages than visiblePages, and then the scrollbar is
     * drawn.
     */
    private int scrollbarHeight = 0;
    private int scrollStep = 0;
    private boolean wrap = true;

    public ListView(DocumentScreen host) {
        super(null, AppDisplay.genericViewItem);
        loadingText = Strings.getString(140);
        emptyText = Strings.getString(137);
        try {
            waitImage = Image.createImage("/wait.png");
        } catch (IOException e) {
        }
        this.host = host;
    }

    public void setDocuments(FaxJob documents) {
        Log.log("DocView.setDocuments[");
        loading = false;
        // A null job gives 0 pages, so createPages never touches it and paint shows the empty
        // text.
        pageCount = documents != null ? documents.getPageCount() : 0;
        if (pageCount > visiblePages) {
            // scrollStep is the bar's pixels per page, truncated. For example, maxHeight 200 with
            // 10 pages gives 20, and the bar is 80 pixels long for 4 visible pages. maxHeight
            // comes from applyStyle, so the style must be applied first.
            scrollStep = (int) ((double) maxHeight * 1.0d / (double) pageCount);
            scrollbarHeight = scrollStep * visiblePages;
        }
        pages = new FaxItemView[pageCount];
        Log.log(new StringBuffer().append("\tpagesCount: ").append(pageCount).toString());
        firstVisiblePage = 0;
        currentPage = 0;
        selectedSlot = 0;
        createPages(documents);
        Log.log("]");
    }

    /**
     * Returns null until setDocuments has run, and for a job without pages.
     */
    public FaxPage getCurrentPageContent() {
        // currentPage is always below pageCount here, so the index is in range.
        if (pageCount > 0) {
            return pages[currentPage].getPage();
        }
        return null;
    }

    private void createPages(FaxJob documents) {
        for (int i = 0; i < pageCount; i++) {
            pages[i] = new FaxItemView(this, documents, documents.getPage(i));
        }
    }

    public int computeWidth(int width) {
        return pageWidth;
    }

    public int computeHeight(int height) {
        return maxHeight;
    }

    public void paintContent(Graphics graphics, int w, int h) {
        if (loading) {
            Log.log("paint: 1");
            int imageWidth = waitImage.getWidth();
            int imageHeight = waitImage.getHeight();
            int fontHeight = font.getHeight();
            // The block is the image, one blank line of font height, then the text, and it is
            // centred as a whole.
            int contentHeight = imageHeight + (fontHeight * 2);
            // The shift binds more loosely than the minus, so this is (w - imageWidth) / 2. For
            // example, w 176 and an image 32 wide give 72.
            int imageX = w - imageWidth >> 1;
            int imageY = h - contentHeight >> 1;
            graphics.drawImage(waitImage, imageX, imageY, 0);
            int textX = w - font.stringWidth(loadingText) >> 1;
            int textY = imageY + imageHeight + fontHeight;
            graphics.setColor(textColor);
            graphics.setFont(font);
            graphics.drawString(loadingText, textX, textY, 0);
        } else if (pageCount > 0) {
            Log.log("paint: 2");
            // The translation and clip are saved so that each cell's changes can be undone before
            // the next cell is drawn.
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // This leaves a 3-pixel left margin and 11 pixels on the right where the scrollbar
            // goes. For example, w 176 gives cells 162 wide.
            int cellWidth = (w - 3) - 11;
            // The height, less the 6-pixel gaps between cells and one pixel, is split evenly. For
            // example, h 200 gives (200 - 18 - 1) / 4 = 45.
            int cellHeight = ((h - (6 * (visiblePages - 1))) - 0 - 1) / visiblePages;
            for (int slot = 0; slot < visiblePages; slot++) {
                int index = slot + firstVisiblePage;
                // With fewer pages than slots left, the remaining slots stay empty.
                if (index > pages.length - 1) {
                    break;
                }
                int x = 3;
                int y = 0 + ((cellHeight + 6) * slot);
                if (slot == selectedSlot) {
                    graphics.setColor(selectedFillColor);
                    graphics.fillRoundRect(x, y, cellWidth, cellHeight, 8, 8);
                    graphics.setColor(selectedBorderColor);
                    graphics.drawRoundRect(x, y, cellWidth, cellHeight, 8, 8);
                } else {
                    graphics.setColor(normalBorderColor);
                    graphics.drawRoundRect(x, y, cellWidth, cellHeight, 8, 8);
                }
                int x2 = x + 2;
                int y2 = y + 2;
                // The cell content is drawn 2 pixels inside the border and clipped to the cell
                // size less 4, so a FaxItemView paints from its own 0,0 origin.
                graphics.translate(x2, y2);
                graphics.setClip(0, 0, cellWidth - 4, cellHeight - 4);
                graphics.setColor(textColor);
                if (slot == selectedSlot) {
                    pages[index].paint(graphics, cellWidth - 4, cellHeight - 4, selectedFont);
                } else {
                    pages[index].paint(graphics, cellWidth - 4, cellHeight - 4, font);
                }
                // translate is relative, so moving by the difference back to the saved origin
                // undoes this cell's offset.
                graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            if (pageCount > visiblePages) {
                Log.log("paint: 3");
                int barInset = 6;
                int barWidth = 4;
                int barHeight = scrollbarHeight;
                // The bar's top moves by scrollStep for each page scrolled off the top. For
                // example, step 20 with firstVisiblePage 3 gives 60.
                int barY = scrollStep * firstVisiblePage;
                int barX = w - barInset;
                graphics.setColor(16491338);
                graphics.fillRect(barX + 1, barY, barWidth, barHeight);
                graphics.setColor(18047);
                graphics.drawRect(barX, 0, barWidth + 1, h - 2);
            }
        } else {
            Log.log("paint: 4");
            int emptyX = w - font.stringWidth(emptyText) >> 1;
            int emptyY = h - font.getHeight() >> 1;
            graphics.setColor(textColor);
            graphics.setFont(font);
            graphics.drawString(emptyText, emptyX, emptyY, 0);
        }
    }

    /**
     * Returns false only on the first page when wrap is off or there is at most one page. Wrapping
     * to the last page with 6 pages and 4 slots gives firstVisiblePage 2 and slot 3. With 3 pages,
     * the start would be -1, so the list starts at 0 and slot 2 is selected.
     */
    private boolean prevPage() {
        if (currentPage == 0) {
            if (!wrap || pageCount <= 1) {
                return false;
            }
            currentPage = pageCount - 1;
            firstVisiblePage = pageCount - visiblePages;
            if (firstVisiblePage < 0) {
                selectedSlot = pageCount - 1;
                firstVisiblePage = 0;
            } else {
                selectedSlot = visiblePages - 1;
            }
        } else {
            currentPage--;
            // The selection moves up until slot 1, and after that the list scrolls, so one earlier
            // page stays visible above it. Only when page 0 is reached does the selection move
            // into slot 0.
            if (selectedSlot > 1) {
                selectedSlot--;
            } else if (currentPage == 0) {
                selectedSlot--;
            } else {
                firstVisiblePage--;
            }
        }
        return true;
    }

    /**
     * The selection stops at the second-to-last slot and the list scrolls instead, except when
     * stepping onto the last page. For example, with 6 pages, current 3 moves to first 2 and slot
     * 2, then current 5 moves to slot 3.
     */
    private boolean nextPage() {
        if (currentPage + 1 == pageCount) {
            if (!wrap || pageCount <= 1) {
                return false;
            }
            // Going past the last page wraps to the top with no scroll offset.
            currentPage = 0;
            selectedSlot = 0;
            firstVisiblePage = 0;
        } else {
            currentPage++;
            if (selectedSlot + 2 == visiblePages) {
                if (currentPage + 1 == pageCount) {
                    selectedSlot++;
                } else {
                    firstVisiblePage++;
                }
            } else {
                selectedSlot++;
            }
        }
        return true;
    }

    /**
     * Down and Right go forward, Up and Left go back, and Fire opens the current entry. Any other key
     * goes to the base class.
     */
    public boolean handleKeyPressed(int type, int keyCode) {
        if (keyCode == Canvas.DOWN || keyCode == Canvas.RIGHT) {
            return nextPage();
        } else if (keyCode == Canvas.UP || keyCode == Canvas.LEFT) {
            return prevPage();
        } else if (keyCode == Canvas.FIRE && pageCount > 0) {
            host.openDocumentItem(getCurrentPageContent());
            return true;
        } else {
            return super.handleKeyPressed(type, keyCode);
        }
    }

    public void applyStyle(Localizer lg) {
        System.out.println("setStyle");
        super.applyStyle(lg);
        Integer width = lg.getInteger(59);
        if (width != null) {
            // The configured width is reduced by the horizontal padding, so computeWidth reports
            // content width only.
            pageWidth = width.intValue() - paddingLeft - paddingRight;
        }
        Integer height = lg.getInteger(145);
        if (height != null) {
            maxHeight = height.intValue();
        }
        font = lg.font;
        // The selected cell uses a bold font with the same face and size, so it needs lg.font to
        // be set.
        selectedFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        textColor = lg.getFontColor();
    }
}

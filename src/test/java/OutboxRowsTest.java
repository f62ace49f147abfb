import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The outbox rows and page cells: the rules the outbox (ThumbnailListView, MessageRow) and the
 * page list (FaxItemView) rest on, painted into an image.
 */
public class OutboxRowsTest {

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start("UiCoreTestMidlet");
    }

    /** A converted page: a file without an Exif thumbnail. */
    private static FaxPage convertedPage() throws Exception {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/outbox");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "page.tif"));
        out.write(new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0});
        out.close();
        return new FaxPage("image/tiff", "file:///c/outbox/page.tif", 8);
    }

    private static FaxJob job(int id, int type) throws Exception {
        FaxJob job = new FaxJob();
        job.recordId = id;
        job.type = type;
        job.addPage(convertedPage());
        return job;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Without a thumbnail the row shows the alert icon and the page cell an empty frame. */
    @Test
    public void pageWithoutThumbnailPaintsAFrame() throws Exception {
        FaxJob job = job(1, 1);
        Image image = Image.createImage(160, 56);
        new MessageRow(new ThumbnailListView(null), job).paint(image.getGraphics(), 160, 56, false);
        Image cell = Image.createImage(160, 56);
        new FaxItemView(null, job, job.getPage(0)).paint(cell.getGraphics(), 160, 56, AppDisplay.font);
        assertEquals(0x000000, pixel(cell, 2, 20));
    }

    /** A job of a status outside error, ok and warning (a new record's 0) gets the warning icon. */
    @Test
    public void statusOutsideTheSwitchShowsTheWarningIcon() throws Exception {
        Image warn = Image.createImage("/stswarn.png");
        Image image = Image.createImage(160, 56);
        new MessageRow(new ThumbnailListView(null), job(2, 0)).paint(image.getGraphics(), 160, 56, false);
        assertEquals(pixel(warn, warn.getWidth() / 2, warn.getHeight() / 2),
                pixel(image, 160 - warn.getWidth() / 2 - 1, 2 + warn.getHeight() / 2));
    }

    /** Delete-all hands back the deleted jobs as loaded again: they leave the list by record id. */
    @Test
    public void deletedJobsLeaveTheListByRecordId() throws Exception {
        ThumbnailListView list = new ThumbnailListView(null);
        FaxJob kept = job(3, 1);
        list.setItems(new FaxJob[] {job(4, 1), kept, job(5, -1)});
        Vector deleted = new Vector();
        deleted.addElement(job(4, 1));
        deleted.addElement(job(5, 1));
        list.replaceItems(deleted);
        assertEquals(1, list.getItemCount());
        assertSame(kept, list.getSelectedItem());
    }
}

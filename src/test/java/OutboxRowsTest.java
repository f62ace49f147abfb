import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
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
        // An 8-byte little-endian TIFF header whose first IFD offset points past the end of the
        // file, so the page has no thumbnail to read; its length matches the 8 passed to FaxPage.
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
        // The alpha byte is masked off so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Without a thumbnail the row shows the alert icon and the page cell an empty frame. */
    @Test
    public void pageWithoutThumbnailPaintsAFrame() throws Exception {
        FaxJob job = job(1, 1);
        Image image = Image.createImage(160, 56);
        // The row is only painted, not checked; it must paint a page without a thumbnail without
        // failing.
        new MessageRow(new ThumbnailListView(null), job).paint(image.getGraphics(), 160, 56, false);
        Image cell = Image.createImage(160, 56);
        new FaxItemView(null, job, job.getPage(0)).paint(cell.getGraphics(), 160, 56, AppDisplay.font);
        // Pixel (2, 20) is expected to lie on the frame's black line.
        assertEquals(0x000000, pixel(cell, 2, 20));
    }

    /** A job of a status outside error, ok and warning (a new record's 0) gets the warning icon. */
    @Test
    public void statusOutsideTheSwitchShowsTheWarningIcon() throws Exception {
        Image warn = Image.createImage("/stswarn.png");
        Image image = Image.createImage(160, 56);
        new MessageRow(new ThumbnailListView(null), job(2, 0)).paint(image.getGraphics(), 160, 56, false);
        // Both points are the icon's centre, with the icon drawn at the row's right edge, 2 pixels
        // from the top. For a 16×16 icon that is (151, 10).
        assertEquals(pixel(warn, warn.getWidth() / 2, warn.getHeight() / 2),
                pixel(image, 160 - warn.getWidth() / 2 - 1, 2 + warn.getHeight() / 2));
    }

    /** A row given a job without pages drops the thumbnail of the job it showed before. */
    @Test
    public void jobWithoutPagesReplacesTheThumbnail() throws Exception {
        byte[] thumb = ImagingTest.encode(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg");
        File photo = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/outbox/photo.jpg");
        photo.getParentFile().mkdirs();
        // The black 16×12 JPEG is embedded as the Exif thumbnail of a black photo.
        Files.write(photo.toPath(), ImagingTest.exifJpeg(ImagingTest.photo(Color.BLACK), thumb, thumb.length));
        FaxJob job = new FaxJob();
        job.addPage(new FaxPage("image/jpeg", "file:///c/outbox/photo.jpg", photo.length()));
        MessageRow row = new MessageRow(new ThumbnailListView(null), job);
        Image image = Image.createImage(160, 56);
        row.paint(image.getGraphics(), 160, 56, false);
        assertEquals(0x000000, pixel(image, 23, 28)); // the black thumbnail
        row.setDocument(new FaxJob());
        // This is a fresh image, so thumbnail pixels left from the first paint cannot satisfy the
        // next check.
        image = Image.createImage(160, 56);
        row.paint(image.getGraphics(), 160, 56, false);
        Image alert = Image.createImage("/alerterr.png");
        assertEquals(pixel(alert, 12, 12), pixel(image, 23, 28));
    }

    /** Delete-all hands back the deleted jobs as loaded again: they leave the list by record id. */
    @Test
    public void deletedJobsLeaveTheListByRecordId() throws Exception {
        ThumbnailListView list = new ThumbnailListView(null);
        FaxJob kept = job(3, 1);
        // Job 5 is -1 here but 1 in the deleted list, and all of the deleted jobs are new objects.
        // The removal can only match them by record id.
        list.setItems(new FaxJob[] {job(4, 1), kept, job(5, -1)});
        Vector deleted = new Vector();
        deleted.addElement(job(4, 1));
        deleted.addElement(job(5, 1));
        list.removeItems(deleted);
        assertEquals(1, list.getItemCount());
        // The job that was kept becomes the selected one.
        assertSame(kept, list.getSelectedItem());
    }
}

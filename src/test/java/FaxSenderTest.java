import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sending through FaxSender as DocumentTask calls it, against the fax service stand-in
 * (stubs/FaxServer.java) started here on a free loopback port.
 */
public class FaxSenderTest {

    /**
     * The server process, the directory where the server keeps each sent job's pages under the
     * job's transId, and the service URL built from the chosen port.
     */
    static Process server;
    static Path store;
    static String url;

    /** Records the replies FaxSender hands to its listener, and the last progress. */
    static class Listener implements ItemEventListener, ProgressMonitor {
        /**
         * Only the last callback is kept, because each reply callback overwrites event and
         * response.
         */
        String event;
        Response response;
        int progress;

        public void onItemSelected(Response r) { event = "loginRefused"; response = r; }
        public void onItemAdded(Response r) { event = "sent"; response = r; }
        public void onItemRemoved(Response r) { event = "uploadRefused"; response = r; }
        public void onItemChanged(Response r) { event = "initRefused"; response = r; }
        /**
         * Never asks to cancel, so every send runs to its end.
         */
        public boolean isCancelled() { return false; }
        public void setProgress(int percent) { progress = percent; }
        public void started(FaxJob job, Action session) { }
        public void finished(FaxJob job) { }
        public void cancelled(FaxJob job) { }
        public void failed(FaxJob job, Exception e) { event = "failed"; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The emulator device must exist before FaxSender and file URLs are used, since MIDP
        // classes work only after it.
        Emulator.device();
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Path tmp = Files.createDirectories(Paths.get(System.getProperty("user.home"), "faxserver"));
        store = tmp.resolve("store");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the single source file with this JDK's java launcher, from the basedir property's
        // directory so the relative script path resolves; its output goes to server.log.
        server = new ProcessBuilder(java, "stubs/FaxServer.java", Integer.toString(port), store.toString(),
                "me@example.com", "secret").directory(new File(System.getProperty("basedir", ".")))
                .redirectErrorStream(true).redirectOutput(tmp.resolve("server.log").toFile()).start();
        url = "http://localhost:" + port + "/fax";
        // Tries a connection every 100 ms until the server accepts it, and rethrows after more
        // than 300 failures (about 30 s) or once the process has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (java.io.IOException e) {
                if (i > 300 || !server.isAlive()) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Only "secret" matches the password the server was started with, so any other value is
     * refused at login.
     */
    static FaxSender sender(String password) {
        AppSettings settings = AppSettings.createDefault();
        settings.serverUrl = url;
        settings.setLabel("me@example.com");
        settings.password = password;
        FaxSender sender = new FaxSender(settings);
        sender.appId = "comombo";
        sender.version = "1.0.0";
        return sender;
    }

    /** A fax job with the given pages, written into the emulator's file system root c/. */
    static FaxJob job(String number, byte[][] pages) throws Exception {
        Path dir = Files.createDirectories(Paths.get(System.getProperty("user.home"),
                ".microemulator", "filesystem", "c", "fax"));
        FaxJob job = new FaxJob(1);
        job.username = number;
        for (int i = 0; i < pages.length; i++) {
            // nanoTime names keep the page files of different jobs apart within one run.
            String name = "p" + System.nanoTime() + ".tiff";
            Files.write(dir.resolve(name), pages[i]);
            job.addPage(new FaxPage("image/tiff", "file:///c/fax/" + name, pages[i].length));
        }
        return job;
    }

    /**
     * Seeding Random with the size gives the same bytes for the same size; the first four bytes
     * become the little-endian TIFF header "II", 42, 0.
     */
    static byte[] tiff(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        data[0] = 'I';
        data[1] = 'I';
        data[2] = 42;
        data[3] = 0;
        return data;
    }

    /** As DocumentTask.runSingle: checkTransfer (logs in on "no session"), then sendFax. */
    static Listener send(FaxSender sender, FaxJob job) throws Exception {
        Listener listener = new Listener();
        // checkTransfer has to come first, since it logs in when there is no session yet.
        sender.checkTransfer(job, listener, listener);
        sender.sendFax(job, listener, listener);
        return listener;
    }

    @Test
    public void sendsJobAndServerStoresPagesByteForByte() throws Exception {
        // 120001 bytes go in three Base64 pieces, the last one padded.
        byte[][] pages = { tiff(120001), tiff(2000) };
        FaxJob job = job("+49 30 1234567", pages);
        Listener listener = send(sender("secret"), job);
        assertEquals("sent", listener.event);
        assertSame(job, listener.response.getRequest());
        // The send sets transId, which names the server's store directory for this job.
        assertTrue(job.transId.length() > 0);
        assertEquals(100, listener.progress);
        for (int i = 0; i < pages.length; i++) {
            String name = job.getPage(i).path.substring("file:///c/fax/".length());
            assertArrayEquals(pages[i], Files.readAllBytes(store.resolve(job.transId).resolve(name)));
        }
    }

    @Test
    public void wrongPasswordEndsInLoginRefused() throws Exception {
        FaxJob job = job("+49 30 1234567", new byte[][] { tiff(100) });
        Listener listener = new Listener();
        try {
            // A refused login throws CodedException with code 100 and reaches the listener's
            // onItemSelected.
            sender("wrong").checkTransfer(job, listener, listener);
            fail();
        } catch (CodedException e) {
            assertEquals(100, e.getCode());
        }
        assertEquals("loginRefused", listener.event);
        assertSame(job, listener.response.getRequest());
    }

    @Test
    public void checkOutboundTakesStatusAndMessageFromServer() throws Exception {
        FaxSender sender = sender("secret");
        FaxJob good = job("0049301234567", new byte[][] { tiff(100) });
        // The server refuses this short number, and the check below then expects type -1 and its
        // message.
        FaxJob bad = job("+49 12", new byte[][] { tiff(100) });
        send(sender, good);
        send(sender, bad);
        // This job was never sent and has a made-up transId, so it is not among the updated jobs
        // and ends with type 3.
        FaxJob unknown = new FaxJob(2);
        unknown.transId = "123abc";
        Vector jobs = new Vector();
        jobs.addElement(good);
        jobs.addElement(bad);
        jobs.addElement(unknown);
        // A new sender without a session; only the two jobs the server knows count as updated.
        Vector updated = sender("secret").checkOutbound(jobs);
        assertEquals(2, updated.size());
        assertEquals(1, good.type);
        assertEquals("delivered", good.status);
        assertEquals(-1, bad.type);
        assertEquals("no such fax number", bad.status);
        assertEquals(3, unknown.type);
    }

    /** A cookie the server set before any login: the next check drops it, logs in and the send goes through. */
    @Test
    public void cookieSetBeforeLoginIsDropped() throws Exception {
        FaxSender sender = sender("secret");
        // This cookie is preset with no login behind it.
        sender.cookie = "sid=1";
        assertEquals("sent", send(sender, job("0049301234567", new byte[][] { tiff(100) })).event);
    }

    /** A reply whose lines after the status line hold no revision keeps them all as its body. */
    @Test
    public void replyWithoutRevisionKeepsBody() {
        // The status line "200\t0\tok" is followed by two lines that hold no revision, so both
        // come back as the body.
        assertEquals("first\nsecond\n", Response.parse("200\t0\tok\nfirst\nsecond\n").body);
    }

    /** A reused job whose page files are gone: the worker tells the progress monitor that the send failed. */
    @Test
    public void reusedJobWithoutPageFilesFails() throws Exception {
        FaxJob job = job("0049301234567", new byte[][] { tiff(100) });
        Files.delete(Paths.get(System.getProperty("user.home"), ".microemulator", "filesystem",
                job.getPage(0).path.substring("file:///".length())));
        Listener listener = new Listener();
        // The worker runs on another thread, so the loop below polls up to 50 times at 100 ms for
        // its event.
        new DocumentManager(null).submitTask(job.copy(), listener, listener);
        for (int i = 0; i < 50 && listener.event == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("failed", listener.event);
    }
}

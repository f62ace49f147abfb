import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the fax web service that FaxSender talks to; it is not part of the MIDlet. Run it
 * beside the app with
 *     java stubs/FaxServer.java <port> <folder> <account> <password>
 * It listens on the loopback address only, at any path (the JAD's Server-URL points at it).
 *
 * Requests are POSTs whose raw body is "&op=...&name=value..." (not URL-encoded). Replies are
 * "<status>\t<length>\t<reason>\n<revision>\n"; status 200 is success, a length of 1 tells the
 * client to log in and retry. op=login checks the account the server was started with and starts
 * a session (cookie). initTransfer and transferFax need that session and check the job: a fax job
 * (docType 1, TIFF pages) needs a fax number, any other job an e-mail address, and at least one
 * page. transferFax decodes each page's Base64, checks it is what its type says and stores the
 * pages and the job under <folder>/<transfer id>/, answering the id. No phone line or mail server
 * is behind it: the stored job is marked delivered, or failed when its fax number or e-mail
 * address could not be reached (not a plausible one); that mark is written to job.properties,
 * which can be edited. checkOutbound reports "id:status:code:message" for every known id
 * (1 delivered, -1 failed); it needs no session, as the client sends it without logging in.
 */
public class FaxServer {

    static Path folder;
    static String account;
    static String password;
    static final Map<String, String> sessions = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java stubs/FaxServer.java <port> <folder> <account> <password>");
            System.exit(2);
        }
        folder = Files.createDirectories(Paths.get(args[1]));
        account = args[2];
        password = args[3];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", FaxServer::handle);
        server.start();
        System.out.println("FaxServer listening on " + server.getAddress() + ", storing in " + folder);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> f = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String op = get(f, "op");
            System.out.println("op=" + op);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            boolean session = cookie != null && sessions.containsKey(cookie.trim());
            if ("login".equals(op)) {
                if (account.equals(get(f, "u")) && password.equals(get(f, "p"))) {
                    String sid = "sid=" + newId();
                    sessions.put(sid, account);
                    ex.getResponseHeaders().add("Set-Cookie", sid + "; Path=/");
                    reply(ex, 200, 0, "ok");
                } else {
                    reply(ex, 401, 0, "login refused");
                }
            } else if ("initTransfer".equals(op) || "transferFax".equals(op)) {
                if (!session) {
                    reply(ex, 401, 1, "no session");
                    return;
                }
                String error = checkJob(f);
                if (error != null) {
                    reply(ex, 400, 0, error);
                } else if ("initTransfer".equals(op)) {
                    reply(ex, 200, 0, "ok");
                } else {
                    transfer(ex, f);
                }
            } else if ("checkOutbound".equals(op)) {
                StringBuilder out = new StringBuilder();
                for (String id : get(f, "transIds").split(";")) {
                    Path file = folder.resolve(id.trim()).resolve("job.properties");
                    if (!id.trim().matches("[0-9a-f]+") || !Files.exists(file)) {
                        continue;
                    }
                    Properties job = load(file);
                    out.append(out.length() > 0 ? ";" : "").append(id.trim()).append(':')
                            .append(job.getProperty("status")).append(':')
                            .append(job.getProperty("code")).append(':')
                            .append(job.getProperty("message"));
                }
                reply(ex, 200, 0, out.toString());
            } else {
                reply(ex, 400, 0, "unknown op");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, 0, "server error");
        }
    }

    /** Returns why the job can't be sent, or null. */
    static String checkJob(Map<String, String> f) {
        if (isFax(f) ? get(f, "faxNumber").isEmpty() : get(f, "eMailTo").isEmpty()) {
            return isFax(f) ? "no fax number" : "no e-mail address";
        }
        return get(f, "pagesCount").matches("[1-9][0-9]*") ? null : "no pages";
    }

    static boolean isFax(Map<String, String> f) {
        return "1".equals(get(f, "docType"));
    }

    static void transfer(HttpExchange ex, Map<String, String> f) throws IOException {
        int count = Integer.parseInt(get(f, "pagesCount"));
        String[] names = new String[count];
        byte[][] pages = new byte[count][];
        for (int i = 0; i < count; i++) {
            names[i] = get(f, "page_" + i);
            String type = get(f, "page_" + i + "_type");
            String data = get(f, names[i]);
            if (names[i].isEmpty() || names[i].contains("/") || names[i].startsWith(".") || data.isEmpty()
                    || names[i].equals("job.properties")) {
                reply(ex, 400, 0, "page " + i + " missing");
                return;
            }
            try {
                pages[i] = Base64.getDecoder().decode(data.replace("\r", "").replace("\n", ""));
            } catch (IllegalArgumentException e) {
                reply(ex, 400, 0, "page " + i + " is not Base64");
                return;
            }
            if (!isType(pages[i], type)) {
                reply(ex, 415, 0, "page " + i + " is not " + type);
                return;
            }
        }
        String id = newId();
        Path dir = Files.createDirectories(folder.resolve(id));
        Properties job = new Properties();
        String[] fields = { "docType", "faxNumber", "eMailTo", "eMailSubject", "withCover", "branded",
                "myName", "myFaxNumber" };
        for (String name : fields) {
            job.setProperty(name, get(f, name));
        }
        for (int i = 0; i < count; i++) {
            Files.write(dir.resolve(names[i]), pages[i]);
            job.setProperty("page_" + i, names[i]);
        }
        boolean reachable = isFax(f) ? isFaxNumber(get(f, "faxNumber")) : isAddress(get(f, "eMailTo"));
        job.setProperty("status", reachable ? "1" : "-1");
        job.setProperty("code", reachable ? "0" : "404");
        job.setProperty("message", reachable ? "delivered" : isFax(f) ? "no such fax number" : "no such address");
        try (OutputStream out = Files.newOutputStream(dir.resolve("job.properties"))) {
            job.store(out, "transfer " + id);
        }
        System.out.println("stored " + count + " pages as " + id);
        reply(ex, 200, 0, id);
    }

    /** An international number: '+' or 00/011, then 7 to 15 digits; spaces, '-', '/' allowed. */
    static boolean isFaxNumber(String number) {
        String digits = number.replaceAll("[ \\-/()]", "");
        return digits.matches("(\\+|00|011)[1-9][0-9]{6,14}");
    }

    static boolean isAddress(String address) {
        return address.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    static boolean isType(byte[] d, String type) {
        if ("image/tiff".equals(type)) {
            return d.length > 4 && (d[0] == 'I' && d[1] == 'I' && d[2] == 42 && d[3] == 0
                    || d[0] == 'M' && d[1] == 'M' && d[2] == 0 && d[3] == 42);
        } else if ("image/gif".equals(type)) {
            return d.length > 6 && new String(d, 0, 6, StandardCharsets.ISO_8859_1).matches("GIF8[79]a");
        } else if ("image/jpeg".equals(type)) {
            return d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff;
        }
        return false;
    }

    /** Splits the raw body at '&' and each field at its first '='; a value "null" counts as empty. */
    static Map<String, String> parse(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                String value = field.substring(eq + 1);
                fields.put(field.substring(0, eq), "null".equals(value) ? "" : value);
            }
        }
        return fields;
    }

    static String get(Map<String, String> f, String name) {
        String value = f.get(name);
        return value != null ? value.trim() : "";
    }

    static String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, int length, String reason) throws IOException {
        byte[] body = (status + "\t" + length + "\t" + reason + "\n1\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
